/*
 * Maps stored integer codes to view styles. Any unrecognised code falls back to DAY.
 */
package com.briderio.timebiller

enum class ViewStyle(val value: Int) {
    DAY(1),
    WEEK(2),
    MONTH(3),
    PERIOD(4);

    companion object {
        fun valueOf(value: Int) = when (value) {
            1 -> DAY
            2 -> WEEK
            3 -> MONTH
            4 -> PERIOD
            else -> DAY
        }
    }
}
