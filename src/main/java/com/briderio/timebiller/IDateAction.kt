/*
 * Contract for a date period that can step back, forward or to today, describe itself, test dates
 * and signal changes.
 */
package com.briderio.timebiller

import android.content.Context

import com.briderio.utility.DateTime

interface IDateAction {
    fun back()
    fun forward()
    fun today()
    fun toDisplayString(context: Context) : String
    fun isWithinPeriod(date: DateTime) : Boolean
    var start: DateTime
    var end: DateTime
    var onDateChanged: (() -> (Unit))
}
