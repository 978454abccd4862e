/*
 * Builds an expense report: the options reach the report through onRestoreInstance, and the same
 * options select the expense rows passed to generate with the target Uri.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.briderio.timebiller.report.RptExpense

fun generateExpenseReportTask(context: Context, options: Bundle, uri: Uri, model: DataViewModel){
    val reportExpense = RptExpense(context)
    reportExpense.onRestoreInstance(context, options)
    val cExpenses = model.db.getReportExpenses(options)
    reportExpense.generate(context, uri, cExpenses)
}
