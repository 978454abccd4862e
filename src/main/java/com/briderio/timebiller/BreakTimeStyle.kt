/*
 * Integer codes for the two break-time styles, MANUAL and COUNT.
 */
package com.briderio.timebiller

object BreakTimeStyle {
    const val MANUAL = 0
    const val COUNT = 1
}
