/*
 * Maps integer codes 0–3 to billing states, and unknown codes become NONBILLABLE; statusImages is
 * indexed by value, so its order must match.
 */
package com.briderio.timebiller

enum class StatusType(val value: Int) {
    NONBILLABLE(0),
    BILLABLE(1),
    BILLED(2),
    PAID(3);
    companion object {

		fun valueOf(value: Int): StatusType {
			return when (value) {
				0 -> NONBILLABLE
				1 -> BILLABLE
				2 -> BILLED
				3 -> PAID
				else -> NONBILLABLE
			}
		}

        val statusImages: IntArray = intArrayOf(
            R.drawable.nonbillable,
            R.drawable.billable,
            R.drawable.billed,
            R.drawable.paid)
    }
}
