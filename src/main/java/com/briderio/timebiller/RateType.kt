/*
 * Lists rate kinds with fixed int codes for parceling; rateImages holds one drawable per kind in
 * code order, so value can index it.
 */
package com.briderio.timebiller

enum class RateType(val value: Int) {
    NORMAL(0), OVERTIME(1), WEEKEND(2), FIXED(3), DISCOUNT(4);

    companion object {
        val rateImages = intArrayOf(R.drawable.ratenormal, R.drawable.rateovertime, R.drawable.rateweekend, R.drawable.ratefixed, R.drawable.ratediscount)

        /**
         * Codes outside 0 to 4 fall back to NORMAL.
         */
        fun valueOf(i: Int): RateType {
            return when (i) {
                0 -> NORMAL
                1 -> OVERTIME
                2 -> WEEKEND
                3 -> FIXED
                4 -> DISCOUNT
                else -> NORMAL
            }
        }
    }
}
