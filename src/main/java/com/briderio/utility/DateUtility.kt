/*
 * Formats Date values for display through android.text.format.DateFormat, following the device
 * locale and user settings. formatFullDate and formatMonthYear build their own pattern by walking
 * the locale's date field order and adding one field per recognized letter. The other methods hand
 * off to the platform's ready-made formatters.
 */
package com.briderio.utility

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object DateUtility {

    /**
     * Builds a pattern of weekday (abbreviated when shortWeekname is true), then year, abbreviated
     * month and day in locale order, and formats the date's millisecond time with it.
     */
    fun formatFullDate(context: Context, date: Date, shortWeekname: Boolean = false): String {
        val order = DateFormat.getDateFormatOrder(context)
        val b = StringBuilder()
        if (shortWeekname)
            b.append("EEE")
        else
            b.append("EEEE")
        b.append(", ")
        // For an order of M, d, y the loop yields "EEEE, MMM d yyyy "; any other character adds
        // nothing.
        order.forEach {
            if ((it == 'y') || (it == 'Y')) {
                repeat(4) { b.append('y') }

                b.append(' ')
            } else if ((it == 'm') || (it == 'M')) {
                repeat(3) { b.append('M') }

                b.append(' ')
            } else if ((it == 'd') || (it == 'D')) {
                b.append("d ")
            }
        }
        val formatStr = b.toString()
        val time = date.getTime()
        val dt = DateFormat.format(formatStr, time).toString()
        // Trims characters at or below a space from both ends. The pattern always ends with a
        // space, so at least that one goes.
        return dt.trim { it <= ' ' }
    }

    fun formatFullDate(context: Context, date: Date): String {
        return formatFullDate(context, date, false)
    }

    fun formatFullDateTime(context: Context, date: Date): String {
        // The date part uses the short weekday, and two spaces separate it from the locale time.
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
     * Same walk as formatFullDate, but with no weekday or day and a full month name: order M, d, y
     * gives "MMMM yyyy ".
     */
    fun formatMonthYear(context: Context, date: Date): String {
        val order = DateFormat.getDateFormatOrder(context)
        val b = StringBuilder()

        order.forEach {
            if ((it == 'y') || (it == 'Y')) {
                repeat(4) { b.append('y') }

                b.append(' ')
            } else if ((it == 'm') || (it == 'M')) {
                repeat(4) { b.append('M') }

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
