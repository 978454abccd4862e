package com.briderio.timebiller

import android.content.Context
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

/**
 * A single day, from midnight to its last second. Moving between days fires onDateChanged.
 */
class DayPeriod(callback: () -> Unit) : IDateAction {
    private var startDate = DateTime.today()
    override var onDateChanged: () -> Unit = callback

    override var start: DateTime
        get() = startDate
        set(value) {
            startDate = value
            startDate.setMidnight()
            onDateChanged()
        }

    override var end: DateTime
        get() {
            // A fresh object, so callers can't shift startDate through the returned end.
            val endDate = DateTime.fromTimeMs(startDate.timeInMillis)
            endDate.addDays(1)
            endDate.addSeconds(-1)
            return endDate
        }
        // The end is always derived from the start.
        set(_) {}

    override fun back() {
        startDate.addDays(-1)
        onDateChanged()
    }

    override fun forward() {
        startDate.addDays(1)
        onDateChanged()
    }

    override fun today() {
        start = DateTime.today()
    }

    override fun toDisplayString(context: Context): String {
        return DateUtility.formatFullDate(context, start.time, false)
    }

    /**
     * Both ends of the day are inclusive.
     */
    override fun isWithinPeriod(date: DateTime): Boolean {
        return !(start > date || end < date)
    }
}
