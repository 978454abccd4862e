/*
 * Builds a tabular report from the Bundle arguments and the report entries, writing the result to
 * uri.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briderio.timebiller.report.RptTabular
import com.briderio.utility.DateTime

internal suspend fun DataViewModel.runTabularReport(context: Context, args: Bundle, uri: Uri) {
    val rptTabular = RptTabular(context)
    rptTabular.onRestoreInstance(context, args)
    // Assigned after onRestoreInstance, so these dates replace any range the restore set.
    rptTabular.startDate = args.getSerializable("StartDate") as DateTime
    rptTabular.endDate = args.getSerializable("EndDate") as DateTime

    rptTabular.generate(context, uri, db.getReportEntries(args))
}
