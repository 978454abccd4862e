/*
 * Holds a duration as separate week, day, hour and minute counts that can be set directly or by
 * splitting a minute total with setFromMinutes. totalMinutes adds them back up, and formatTimeSpan
 * turns them into text such as "2 weeks 3 hours".
 */
package com.briderio.utility

class TimeSpan {
  var weeks = 0
  var days = 0
  var hours = 0
  var mins = 0
  /**
   * Computed on each read from the current fields, so hand-set fields are summed as they stand:
   * mins = 90 gives 90.
   */
  val totalMinutes: Int
    get() = mins + hours * 60 + days * 1440 + weeks * 10080;

  constructor()

  constructor(totalMins: Int) {
    setFromMinutes(totalMins)
  }

  /**
   * Splits into the largest units first: 13144 gives 1 week, 2 days, 3 hours and 4 mins, and 1440
   * gives 1 day. Every unit is set, so an earlier value leaves nothing behind.
   */
  fun setFromMinutes(min: Int) {
    val minTemp: Int

    if (min >= 10080) {
      weeks = min / 10080
      minTemp = min - (weeks * 10080)
    } else {
      weeks = 0
      minTemp = min
    }

    val minRemaining: Int
    if (min >= 1440) {
      days = minTemp / 1440
      minRemaining = minTemp - (days * 1440)
    } else {
      days = 0
      minRemaining = minTemp
    }

    var minLeft: Int
    if (min >= 60) {
      hours = minRemaining / 60
      minLeft = minRemaining - (hours * 60)
    } else {
      hours = 0
      minLeft = minRemaining
    }

    mins = minLeft
  }

  fun formatTimeSpan(): String{
    val sb = StringBuilder()

    if (weeks > 0) {
      sb.append(String.format("%d weeks ", weeks))
    }

    if (days > 0) {
      sb.append(String.format("%d days ", days))
    }

    if (hours > 0) {
      sb.append(String.format("%d hours ", hours))
    }

    if (mins > 0) {
      sb.append(String.format("%d minutes ", mins))
    }

    // Each part ends with a space, and this drops the last one. All-zero units give an empty
    // string.
    if (sb.length > 0) {
      sb.deleteCharAt(sb.length - 1)
    }

    return sb.toString()
  }
}
