/*
 * Writes time entries or expenses as CSV to the given Uri: the Bundle filters the database rows
 * and TextExport writes them out.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle

// reportID 5 exports time entries, 6 exports expenses
fun exportCsvTask(reportID: Int,model:DataViewModel, args: Bundle, context: Context, uri: Uri){
    // Any other report id matches no branch and writes nothing.
    when (reportID) {
        EXPORTENTRYCSV -> {
            val cEntries = model.db.getEntriesByFilter(args)
            TextExport.exportEntryCsv(context, uri, cEntries)
        }

        EXPORTEXPENSECSV -> {
            val cExpenses = model.db.getExpensesByFilter(args)
            TextExport.exportExpenseCsv(context, uri, cExpenses)
        }

    }
}
