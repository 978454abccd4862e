/*
 * Kinds of stored list data, each with a fixed Int code.
 */
package com.briderio.timebiller

enum class ListType(val value:Int) {
    PHASE(3),
    CURRENCY(5),
    CUSTOM1(7),
    CUSTOM2(8),
    CUSTOM3(9),
    CATEGORY(11),
    DESCRIPTION(12)
}
