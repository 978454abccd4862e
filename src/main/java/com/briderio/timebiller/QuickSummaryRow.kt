package com.briderio.timebiller

/**
 * percent is optional and defaults to an empty string.
 */
data class QuickSummaryRow(val title : String, val value : String, val percent : String = "")
