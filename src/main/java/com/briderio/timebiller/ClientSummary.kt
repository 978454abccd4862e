/*
 * Builds the label and value rows of a client summary from a Bundle holding ClientID and,
 * optionally, ProjectID and TaskID. Rows are appended in display order: the client, project and
 * task names, then the first and last entry dates, then hour totals by status. Amount totals
 * follow, gathered by walking each matching entry. Time and cost budget rows come last in their
 * groups and share one ProjectRec, fetched once when a project but no task is selected.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Bundle

import com.briderio.utility.DateUtility

/**
 * Returns the rows in the order they were added, each value already a display string with numbers
 * at two decimal places.
 */
fun generateClientSummaryResult(
    context: Context,
    model: DataViewModel,
    args: Bundle
): ArrayList<ClientSummaryRow> {
    val data = ArrayList<ClientSummaryRow>()

    data.add(ClientSummaryRow(context.getString(R.string.client), model.db.getClient(args.getLong("ClientID", -1))))
    // A missing ProjectID or TaskID falls back to -1 here, which leaves out that name row.
    if (args.getLong("ProjectID", -1) != -1L)
        data.add(ClientSummaryRow(context.getString(R.string.project), model.db.getProject(args.getLong("ProjectID", -1))))
    if (args.getLong("TaskID", -1) != -1L)
        data.add(ClientSummaryRow(context.getString(R.string.task), model.db.getTask(args.getLong("TaskID", -1))))
    // From here on the ids are read with plain getLong, which gives 0 rather than -1 for an absent
    // key, and they are passed to the database as read.
    model.db.getEntriesRange(
        args.getLong("ClientID"),
        args.getLong("ProjectID"),
        args.getLong("TaskID")
    ).use {
        if (it.moveToFirst()) {
            // Column 0 feeds the first-date row and column 1 the last-date row, both parsed from
            // database date strings; a null column leaves its row out.
            if (!it.isNull(0))
                data.add(
                    ClientSummaryRow(
                        context.getString(R.string.datefirst),
                        DateUtility.formatFullDate(
                            context,
                            DataAccess.getDatabaseDate(it.getString(0)).time
                        )
                    )
                )
            if (!it.isNull(1))
                data.add(
                    ClientSummaryRow(
                        context.getString(R.string.datelast),
                        DateUtility.formatFullDate(
                            context,
                            DataAccess.getDatabaseDate(it.getString(1)).time
                        )
                    )
                )
        }
    }
    // This call passes -1 instead of a StatusType value, and its result is kept because the time
    // budget below subtracts it.
    val totalDuration = model.db.getTotalDuration(
        args.getLong("ClientID"),
        args.getLong("ProjectID"),
        args.getLong("TaskID"),
        -1
    )
    // Durations are divided by 60 for display, so a total of 150 becomes 2.50.
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalhours),
            "%.02f".format(totalDuration.toDouble() / 60.0)
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalbillablehours),
            "%.02f".format(
                model.db.getTotalDuration(
                    args.getLong("ClientID"),
                    args.getLong("ProjectID"),
                    args.getLong("TaskID"),
                    StatusType.BILLABLE.value
                ) / 60.0
            )
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalbilledhours),
            "%.02f".format(
                model.db.getTotalDuration(
                    args.getLong("ClientID"),
                    args.getLong("ProjectID"),
                    args.getLong("TaskID"),
                    StatusType.BILLED.value
                ) / 60.0
            )
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalpaidhours),
            "%.02f".format(
                model.db.getTotalDuration(
                    args.getLong("ClientID"), args.getLong("ProjectID"),
                    args.getLong("TaskID"), StatusType.PAID.value
                ) / 60.0
            )
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalnonbillablehours),
            "%.02f".format(
                model.db.getTotalDuration(
                    args.getLong("ClientID"), args.getLong("ProjectID"),
                    args.getLong("TaskID"), StatusType.NONBILLABLE.value
                ) / 60.0
            )
        )
    )
    var project: ProjectRec? = null
    // Budget rows apply only when a project is chosen without a task, and a zero or negative
    // estimate adds none.
    if (args.getLong("ProjectID") != -1L && args.getLong("TaskID") == -1L) {
        project = model.db.getProjectRecord(args.getLong("ProjectID"))
        if (project != null && project.timeEstimate > 0) {
            data.add(
                ClientSummaryRow(
                    context.getString(R.string.budgettime),
                    "%.02f".format(project.timeEstimate.toDouble() / 60.0)
                )
            )
            // A negative remainder sets the row's flag: an estimate of 600 against 690 gives -90,
            // shown as -1.50 and flagged.
            val remaining = project.timeEstimate - totalDuration
            data.add(
                ClientSummaryRow(
                    context.getString(R.string.budgettimeremain),
                    "%.02f".format(remaining.toDouble() / 60.0),
                    remaining < 0
                )
            )
        }
    }
    var totalAmt = 0.0
    var totalAmtPaid = 0.0
    var totalAmtRemain = 0.0
    var totalAmtBilled = 0.0
    model.db.getEntries(
        args.getLong("ClientID"),
        args.getLong("ProjectID"),
        args.getLong("TaskID"), -1
    )
        .use {
            if (it.moveToFirst()) {
                do {
                    val entry = model.db.getEntry(context, it)
                    // Nonbillable entries add to no total; paid ones go to the paid total, every
                    // other status counts as unpaid, and billed ones are also added to the billed
                    // total.
                    if (entry.status != StatusType.NONBILLABLE) {

                        if (entry.status == StatusType.PAID) totalAmtPaid += entry.amount
                        else {
                            totalAmtRemain += entry.amount
                            if (entry.status == StatusType.BILLED) totalAmtBilled += entry.amount
                        }
                    }
                } while (it.moveToNext())
            }
        }
    // For example, paid 100, billed 50 and billable 30 give unpaid 80, billed 50 and a total of
    // 180.
    totalAmt = totalAmtPaid + totalAmtRemain
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalamt),
            "%.02f".format(totalAmt)
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalunpaidamt),
            "%.02f".format(totalAmtRemain)
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalbilledamt),
            "%.02f".format(totalAmtBilled)
        )
    )
    data.add(
        ClientSummaryRow(
            context.getString(R.string.totalpaidamt),
            "%.02f".format(totalAmtPaid)
        )
    )
    // Reuses the record read for the time budget, so it is set only under that same
    // project-without-task condition.
    if (args.getLong("ProjectID") != -1L && args.getLong("TaskID") == -1L && project != null) {
        if (project.costEstimate > 0) {
            data.add(
                ClientSummaryRow(
                    context.getString(R.string.budgetcost),
                    "%.02f".format(project.costEstimate)
                )
            )
            // Paid and unpaid amounts both count against the estimate, so 500 against 180 leaves
            // 320.
            val remaining = project.costEstimate - totalAmtRemain - totalAmtPaid
            data.add(
                ClientSummaryRow(
                    context.getString(R.string.budgettimeremain),
                    "%.02f".format(remaining),
                    remaining < 0
                )
            )
        }
    }
    return data
}
