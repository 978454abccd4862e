/*
 * Models one calendar month as a date range. The start is pinned to day 1 at midnight, and the end
 * is derived on each read. back, forward, today and the start setter each move the range and then
 * invoke the onDateChanged callback.
 */
package com.briderio.timebiller

import android.content.Context
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

class MonthPeriod(callback: () -> Unit) : IDateAction {
    private var startDate = DateTime()
    override var onDateChanged: () -> Unit

    init {
        startDate.set(java.util.Calendar.DATE, 1)
        startDate.setMidnight()
        onDateChanged = callback
    }

    override var start: DateTime
        get() {
            return startDate
        }
        set(value) {
            // The assigned object itself is then moved to day 1 at midnight.
            startDate = value
            startDate.set(java.util.Calendar.DATE, 1)
            startDate.setMidnight()
            onDateChanged()
        }
    override var end: DateTime
        get() {
            // A fresh object is built on each read, so March 1 00:00 yields March 31 23:59:59, one
            // second before April begins.
            var range = DateTime()
            range.timeInMillis = startDate.timeInMillis
            range.addMonths(1)
            range.addSeconds(-1)
            return range
        }
        set(_) {}


    override fun back() {
        startDate.add(java.util.Calendar.MONTH, -1)
        onDateChanged()
    }

    override fun forward() {
        startDate.add(java.util.Calendar.MONTH, 1)
        onDateChanged()
    }

    /**
     * Going through the start setter normalizes the date and fires the callback once.
     */
    override fun today() {
        start = DateTime.today()
    }

    override fun toDisplayString(context: Context): String {
        // return the period's month as text
        return DateUtility.formatMonthYear(context, start.time)
    }

    /**
     * Both ends are inclusive, so a date equal to start or end counts as inside the period.
     */
    override fun isWithinPeriod(date: DateTime): Boolean {
        val startCompareResult = start.compareTo(date)
        if (startCompareResult == 1)  // start is later!
            return false

        val endCompareResult = end.compareTo(date)
        return endCompareResult != -1 // end is earlier!

    }

}
