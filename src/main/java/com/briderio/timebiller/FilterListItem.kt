package com.briderio.timebiller

/**
 * One choice of a filter spinner. An id of -1 stands for all.
 */
class FilterListItem(val id: Long, val name: String) {

    /** ArrayAdapter shows this text. */
    override fun toString(): String {
        return name
    }
}
