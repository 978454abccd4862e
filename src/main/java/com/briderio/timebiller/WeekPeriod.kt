/*
 * Models one week whose start is snapped to midnight on the week's first day, which is Monday if
 * the StartOnMonday preference is set and Sunday otherwise. The start is a mutable DateTime that
 * the start setter, back and forward change, and each of these then calls the onDateChanged
 * callback. The end is recomputed from the start on every read. toDisplayString builds the label
 * from the start date and adds the week number when ShowWeekNumber is set.
 */
package com.briderio.timebiller

import android.content.Context
import android.preference.PreferenceManager

import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

import java.lang.ref.WeakReference
import java.util.Calendar

internal class WeekPeriod(context: Context, callback: () -> Unit) : IDateAction {
    private var startDate: DateTime = DateTime()
    private val appContext: WeakReference<Context> = WeakReference(context)

    override var start: DateTime
        get() =  startDate
        set(value) {
            startDate = value
            // weekStartDelta reads the day of week from startDate, so the assignment has to come
            // before this shift.
            startDate.addDays(weekStartDelta())
            startDate.setMidnight()
            onDateChanged()
        }

    override var end: DateTime
        get() {
            val endDate = DateTime()
            endDate.timeInMillis = startDate.timeInMillis
            endDate.addDays(7)
            // Taking one second off after adding seven days makes the end the week's last second;
            // a start of Monday 00:00 gives an end of Sunday 23:59:59.
            endDate.addSeconds(-1)
            return endDate
        }
        // The end is always derived from the start, so setting it has no effect.
        set(value) {
        }
    override var onDateChanged: () -> Unit = callback

    init {
        startDate.addDays(weekStartDelta())
        startDate.setMidnight()
    }

    override fun back() {
        startDate.addDays(-7)
        onDateChanged()
    }

    override fun forward() {
        startDate.addDays(7)
        onDateChanged()
    }

    override fun today() {
        start = DateTime.today()
    }

    override fun toDisplayString(context: Context): String {
        return with(StringBuilder(context.getString(R.string.weekof))) {
            append(" ")
            append(DateUtility.formatMediumDate(context, start.time))
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowWeekNumber", false))
            {
                append(String.format(" [%d]", weekNumber))
            }
            toString()
        }
    }

    override fun isWithinPeriod(date: DateTime): Boolean {
        // Both bounds are inclusive.
        if (start > date) return false
        if (end < date) return false
        return true
    }

    val weekNumber: Int
        get() = start.get(Calendar.WEEK_OF_YEAR)

    // Number of days to move back to reach the first day of the week (Sunday or Monday).
    private fun weekStartDelta(): Int {
        var dayDelta: Int
        // If the context has been collected, the week starts on Sunday.
        val startOnMonday = appContext.get()?.let { PreferenceManager.getDefaultSharedPreferences(it).getBoolean("StartOnMonday", false) } ?: false
        if (startOnMonday) {
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; with a Monday start, Wednesday (4)
            // gives 2, and Sunday gives -1, which is remapped to 6.
            dayDelta = start.get(Calendar.DAY_OF_WEEK) -2
            if (dayDelta == -1) dayDelta = 6;
        } else
            dayDelta = start.get(Calendar.DAY_OF_WEEK) - 1
        return -dayDelta
    }
}
