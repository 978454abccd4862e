/*
 * Holds a user-chosen date range whose start snaps to midnight and whose end runs to the last
 * second of its day, so both bounds count as inside the period.
 */
package com.briderio.timebiller

import android.content.Context
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

class CustomPeriod(callback: () -> Unit) : IDateAction {

	override var onDateChanged = callback

	override fun forward() {
	}

	override fun back() {
	}

	override fun today() {
	}

	override var start: DateTime
		get() = startDate
		set(value) {
			// Unlike end, setting start does not fire onDateChanged, so callers should set start
			// first and end last.
			startDate = value
			startDate.setMidnight()
		}

	override var end: DateTime
		get() = endDate
		set(value) {
			// For example, a value at 14:30 becomes midnight, then one day later, then one second
			// earlier: 23:59:59 on the same day.
			endDate = value
			endDate.setMidnight()
			endDate.addDays(1)
			endDate.addSeconds(-1)

			// Only notify when we finally set it
			onDateChanged()
		}

	override fun toDisplayString(context: Context): String {
		return String.format("%s - %s", DateUtility.formatShortDate(context, start.time), DateUtility.formatShortDate(context, end.time))
	}

	override fun isWithinPeriod(date: DateTime): Boolean {
		// True unless start is after date or end is before it, so a date equal to either bound is
		// inside.
		return !(start.compareTo(date) == 1 || end.compareTo(date) == -1)
	}

	private var startDate: DateTime = DateTime()

	private var endDate: DateTime = DateTime()


	init {
		// Default to a single day
		endDate.addDays(1)
		endDate.addSeconds(-1)
	}
}
