/*
 * Lists a timer's states with stable integer codes for bundles and intents; valueOf decodes a code
 * and maps any unknown one to UNUSED.
 */
package com.briderio.timebiller

enum class TimerState(val value: Int) {
    UNUSED(0),
    RUNNING(1),
    PAUSED(2),
    STOPPED(3)
    ;
    companion object {
        fun valueOf(value: Int): TimerState =
            when (value) {
                0 -> UNUSED
                1 -> RUNNING
                2 -> PAUSED
                3 -> STOPPED
                else -> UNUSED
            }
    }
}
