/*
 * Names the buttons a timer row reports to its listener, each with a fixed integer code.
 */
package com.briderio.timebiller

enum class TimerButton(val value: Int) {
    RECORD(1),
    EDITNOTE(2),
    EDITTIMER(3),
    COMPLETETIMER(4),
    CANCELTIMER(5)
}
