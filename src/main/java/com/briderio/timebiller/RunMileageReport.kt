/*
 * Builds a mileage report from the Bundle arguments and the matching expense rows, writing the
 * result to uri.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briderio.timebiller.report.RptMileage

internal suspend fun DataViewModel.runMileageReport(context: Context, args: Bundle, uri: Uri) {
    val rptMi = RptMileage(context)
    rptMi.onRestoreInstance(context, args)
    rptMi.generate(context, uri, db.getReportExpenses(args))
}
