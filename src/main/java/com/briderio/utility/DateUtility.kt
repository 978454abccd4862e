package com.briderio.utility

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object DateUtility {

    /**
     * Builds a pattern from the device's date order: a weekday, then year, month and day in that
     * order. For example, the order M, d, y gives "EEEE, MMM d yyyy ".
     */
    fun formatFullDate(context: Context, date: Date, shortWeekname: Boolean = false): String {
        val order = DateFormat.getDateFormatOrder(context)
        val b = StringBuilder()
        if (shortWeekname)
            b.append("EEE")
        else
            b.append("EEEE")
        b.append(", ")
        order.forEach {
            // Either letter case is accepted for each field; any other character in the order is
            // skipped.
            if ((it == 'y') || (it == 'Y')) {
                var i = 0
                while (i < 4) {
                    b.append('y')
                    i++
                }

                b.append(' ')
            } else if ((it == 'm') || (it == 'M')) {
                var i = 0
                while (i < 3) {
                    b.append('M')
                    i++
                }

                b.append(' ')
            } else if ((it == 'd') || (it == 'D')) {
                b.append("d ")
            }
        }
        val formatStr = b.toString()
        val time = date.getTime()
        val dt = DateFormat.format(formatStr, time).toString()
        // Trims characters at or below a space from both ends. The pattern always ends with a
        // space, so at least that one goes. An empty result gives end = -1, the loop never runs,
        // and an empty string comes back.
        var start = 0
        var end = dt.length - 1
        var prefix = true
        while (start <= end) {
            val c = dt.get(if (prefix) start else end)

            val wasSpace = (c <= ' ')
            if (prefix) {
                if (wasSpace) {
                    start++
                } else {
                    prefix = false
                }
            } else {
                if (wasSpace) {
                    end--
                } else
                    break
            }
        }
        return dt.subSequence(start, end+1).toString()
    }

    fun formatFullDate(context: Context, date: Date): String {
        return formatFullDate(context, date, false)
    }

    fun formatFullDateTime(context: Context, date: Date): String {
        // Uses the short weekday, with two spaces between the date and the time.
        return formatFullDate(context, date, true) + "  " + formatTime(context, date)
    }

    fun formatLongDate(context: Context, date: Date): String {
        val fmt = DateFormat.getLongDateFormat(context)
        return fmt.format(date)
    }

    fun formatMediumDate(context: Context, date: Date): String {
        val fmt = DateFormat.getMediumDateFormat(context)
        return fmt.format(date)
    }

    fun formatShortDate(context: Context, date: Date): String {
        val fmt = DateFormat.getDateFormat(context)
        return fmt.format(date)
    }

    fun formatTime(context: Context, date: Date): String {
        val fmt = DateFormat.getTimeFormat(context)
        return fmt.format(date)
    }

    /**
     * Same approach as formatFullDate but with no weekday or day. MMMM gives the full month name,
     * and the result is not trimmed.
     */
    fun formatMonthYear(context: Context, date: Date): String {
        val order = DateFormat.getDateFormatOrder(context)
        val b = StringBuilder()

        order.forEach {
            if ((it == 'y') || (it == 'Y')) {
                var i = 0
                while (i < 4) {
                    b.append('y')
                    i++
                }

                b.append(' ')
            } else if ((it == 'm') || (it == 'M')) {
                var i = 0
                while (i < 4) {
                    b.append('M')
                    i++
                }

                b.append(' ')
            }
        }

        val formatStr = b.toString()
        val time = date.getTime()
        val dt = DateFormat.format(formatStr, time).toString()

        return dt

    }

    fun is24HourFormat(context: Context) : Boolean {
        return DateFormat.is24HourFormat(context)
    }
}
