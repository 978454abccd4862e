package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briderio.timebiller.report.RptGroupBy
import com.briderio.utility.DateTime

internal suspend fun DataViewModel.runGroupByReport(context: Context, args: Bundle, uri: Uri) {
    val rptGb = RptGroupBy(context)
    rptGb.onRestoreInstance(context, args)
    // The cast throws if "StartDate" is missing or is not a DateTime.
    rptGb.startDate = args.getSerializable("StartDate") as DateTime
    rptGb.endDate = args.getSerializable("EndDate") as DateTime

    // The range is assigned after onRestoreInstance, so these dates replace any the restore set.
    // The grouped query sorts by the group column and adds the status name that grouping by
    // status reads.
    rptGb.generate(context, uri, db.getReportGroupedEntries(args, rptGb.groupField))
}
