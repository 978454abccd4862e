/*
 * Builds a client or project cursor for a search list from Bundle arguments, and publishes it only
 * after the query has run.
 */
package com.briderio.timebiller

import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DataViewModel.loadSearchListDataTask(args: Bundle) {
    // A missing FilterText gives null, which picks the unfiltered query.
    val filter: String? = args.getString("FilterText")
    val cursor = if (!args.getBoolean("IsPrjType")) { // if clients, else projects
        if (filter == null) db.getClients()
        else db.getClients(filter)
    } else {
        if (filter == null) db.getProjectsCursor(args.getLong("ClientID"), args.getBoolean("IncNonPrj"))
        else db.getProjectsCursor(args.getLong("ClientID"), args.getBoolean("IncNonPrj"), filter)
    }

    // Forcing the count runs the query on the IO dispatcher
    withContext(Dispatchers.IO) { cursor.count }
    // Set after withContext returns, back on the caller's dispatcher.
    cursorData.value = cursor
}
