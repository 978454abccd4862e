/*
 * Immutable record of an integer key and icon with header and value text.
 */
package com.briderio.timebiller

data class ViewItem(val key : Int, val icon : Int, val header : String, val value : String)
