/*
 * Holds a title and data text, plus an optional red-colour flag.
 */
package com.briderio.timebiller

data class ClientSummaryRow(val title : String, val data : String, val redColour : Boolean = false)
