package com.briderio.utility

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A Calendar in the device's time zone with the shortcuts the app uses. Months are 0-based, as in
 * Calendar and DatePicker.
 */
class DateTime : GregorianCalendar() {

    companion object {
        private const val serialVersionUID = 1L

        /** Midnight at the start of the current day. */
        fun today(): DateTime {
            val date = DateTime()
            date.setMidnight()
            return date
        }

        fun now(): DateTime {
            return DateTime()
        }

        fun fromTimeMs(ms: Long): DateTime {
            val date = DateTime()
            date.timeInMillis = ms
            return date
        }
    }

    val year: Int
        get() = get(Calendar.YEAR)

    val month: Int
        get() = get(Calendar.MONTH)

    val day: Int
        get() = get(Calendar.DAY_OF_MONTH)

    val hour: Int
        get() = get(Calendar.HOUR_OF_DAY)

    val minute: Int
        get() = get(Calendar.MINUTE)

    val second: Int
        get() = get(Calendar.SECOND)

    /** Sunday is 1 and Saturday is 7, as Calendar.DAY_OF_WEEK. */
    fun getDayOfWeek(): Int {
        return get(Calendar.DAY_OF_WEEK)
    }

    /** Keeps the date and sets the time of day. */
    fun setTime(hour: Int, minute: Int, second: Int) {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, second)
        set(Calendar.MILLISECOND, 0)
    }

    fun setMidnight() {
        setTime(0, 0, 0)
    }

    fun addDays(days: Int) {
        add(Calendar.DAY_OF_MONTH, days)
    }

    fun addMonths(months: Int) {
        add(Calendar.MONTH, months)
    }

    fun addMinutes(minutes: Int) {
        add(Calendar.MINUTE, minutes)
    }

    fun addSeconds(seconds: Int) {
        add(Calendar.SECOND, seconds)
    }
}
