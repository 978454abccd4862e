package com.briderio.timebiller

/**
 * data2 is optional and defaults to an empty string.
 */
data class ViewData1(val title : String, val data1 : String, val data2 : String = "")
