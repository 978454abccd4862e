/*
 * Registers a recent-search suggestions provider under a fixed authority that stores past search
 * queries through the platform's suggestions database.
 */
package com.briderio.timebiller

import android.content.SearchRecentSuggestionsProvider

@Suppress("unused")
class SuggestionProvider : SearchRecentSuggestionsProvider() {
    companion object {
        const val AUTHORITY = "com.briderio.timebiller.SuggestionProvider"
        const val MODE = DATABASE_MODE_QUERIES
    }

    init {
        setupSuggestions(AUTHORITY, MODE)
    }
}
