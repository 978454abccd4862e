package com.briderio.timebiller

/**
 * Working-time settings the period callbacks of the quick summary refer to.
 */
object MyPrefs {
    class Week {
        /** Hours in a working day. */
        val dayHours = 8
    }

    val week = Week()
}
