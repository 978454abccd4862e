/*
 * Builds an invoice report from the Bundle arguments and the matching report entries, writing the
 * result to uri.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briderio.timebiller.report.RptInvoice

internal suspend fun DataViewModel.runInvoiceReport(context: Context, args: Bundle, uri: Uri) {
    val rptInv = RptInvoice(context)
    rptInv.onRestoreInstance(context, args)
    rptInv.generate(context, uri, db.getReportEntries(args))
}
