/*
 * Builds the rows of a quick summary screen for one period, using filter values read from a Bundle
 * and totals from the view model's database helper. The first two rows always give the period type
 * and the period's display text. The Expense flag then picks one of two branches. The expense
 * branch lists mileage and general expense totals, then the expense totals by category, by project
 * and by client. The hours branch lists durations by status, project and client, then walks the
 * summary cursor once to add up billed, unpaid and paid amounts.
 */
package com.briderio.timebiller

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import com.briderio.utility.DateTime
import java.util.HashMap

fun generateQuickSummaryResult(context: Context, args: Bundle, model: DataViewModel): ArrayList<QuickSummaryRow> {
    // Running totals shared by both branches; several are reused as scratch values inside loops,
    // so each holds only the latest entry after a loop ends.
    var t_total_expense = 0.0
    var t_hours = 0
    var t_billable = 0L
    var t_billed = 0L
    var t_paid = 0L
    var t_nonbillable = 0L
    var r_billed = 0.0
    var r_paid = 0.0
    var r_unpaid = 0.0
    var r_total = 0.0
    var r_mileage_total = 0L
    var r_mileage = 0.0
    var fCnt = 0
    var sum = 0.0
    val results: ArrayList<QuickSummaryRow> = ArrayList()
    // PeriodType is one-based against the periods string array: value 1 selects element 0.
    results.add(QuickSummaryRow(context.getString(R.string.periodtype), context.resources.getStringArray(R.array.periods)[args.getInt("PeriodType", 0) - 1]))
    val period: IDateAction
    val start: DateTime = args.getSerializable("StartDate") as DateTime
    // Every branch assigns the val period, so the later call to toDisplayString can compile.
    when (ViewStyle.valueOf(args.getInt("PeriodType", 0))) {
        ViewStyle.DAY -> {
            // Each period type gets the same lambda reading MyPrefs.week.dayHours, and its start
            // is set after it is built.
            period = DayPeriod { MyPrefs.week.dayHours };
            period.start = start
        }

        ViewStyle.WEEK -> {

            period = WeekPeriod(context) { MyPrefs.week.dayHours };
            period.start = start
        }

        ViewStyle.MONTH->{
            period = MonthPeriod { MyPrefs.week.dayHours };
            period.start = start
        }

        ViewStyle.PERIOD->{
            period = CustomPeriod { MyPrefs.week.dayHours };
            period.start = start
            // Only a custom period takes an explicit end, and only when the Bundle carries
            // EndDate.
            if (args.containsKey("EndDate"))
                period.end = args.getSerializable("EndDate") as DateTime
        }
    }

    results.add(QuickSummaryRow(context.getString(R.string.period), period.toDisplayString(context)))
    // The same args Bundle is passed to every database query, so all totals share one filter.
    if (args.getBoolean("Expense", false)) {
        r_mileage_total = model.db.getTotalMileage(args)
        results.add(QuickSummaryRow(context.getString(R.string.totalmile), r_mileage_total.toString()))
        r_mileage = model.db.getTotalMileageAmount(args);
        results.add(QuickSummaryRow(context.getString(R.string.totalmileamt), String.format("%.02f", r_mileage)))
        r_total = model.db.getTotalGeneralExpense(args);

        results.add(QuickSummaryRow(context.getString(R.string.totalgen), String.format("%.02f", r_total)))
        // Category shares are measured against general expenses only, without mileage; for example
        // a category of 25.00 out of 200.00 shows "12.50%".
        var expenses: HashMap<String, Double> = model.db.getExpensesByCategory(args);
        for (entry in expenses) {
            var category = entry.key;
            t_total_expense = entry.value;
            // A null category key is shown with the no-category label and still gets its own row.
            if (category == null)
                category = context.getString(R.string.nocate)

            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalexpensefor, category),
                    String.format("%.02f", t_total_expense),
                    String.format("%.02f%%", if (r_total > 0) t_total_expense / r_total * 100.0 else 0.0)
                )
            )
        }
        // Total expense (mileage plus general) is the denominator for the per-project and
        // per-client shares below.
        val totalExpense = r_mileage + r_total

        results.add(QuickSummaryRow(context.getString(R.string.totalexpense), String.format("%.02f", totalExpense)))
        // Mileage totals are merged into the general totals by project key: a project with 40.00
        // general and 10.00 mileage becomes 50.00, and a mileage-only project is inserted as is.
        expenses = model.db.getGeneralExpensesByProject(args)
        for (entry in model.db.getMileageExpensesByProject(args)) {
            if (expenses.containsKey(entry.key))
                expenses[entry.key] = entry.value + if (expenses[entry.key] == null) 0.0 else expenses[entry.key]!!
            else
                expenses[entry.key] = entry.value
        }
        for (entry in expenses) {
            var key = entry.key;
            t_total_expense = entry.value;
            // A null project key is shown with the non-project expense label.
            if (key == null)
                key = context.getString(R.string.expnonprj)
            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalexpensefor, key),
                    String.format("%.02f", t_total_expense),
                    String.format("%.02f%%", if (totalExpense > 0) t_total_expense / totalExpense * 100.0 else 0.0)
                )
            )
        }
        // Client totals are merged the same way as the project totals, by adding mileage onto
        // general per key.
        expenses = model.db.getGeneralExpensesByClient(args)
        for (entry in model.db.getMileageExpensesByClient(args)) {
            if (expenses.containsKey(entry.key))
                expenses[entry.key] = entry.value + if (expenses[entry.key] == null) 0.0 else expenses[entry.key]!!
            else
                expenses[entry.key] = entry.value
        }
        for (entry in expenses) {
            var key = entry.key
            t_total_expense = entry.value
            // A null client key is formatted as an empty name rather than a placeholder label.
            if (key == null)
                key = ""
            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalexpensefor, key),
                    String.format("%.02f", t_total_expense),
                    String.format("%.02f%%", if (totalExpense > 0) t_total_expense / totalExpense * 100.0 else 0.0)
                )
            )
        }
    } else {
        // Status -1 is used for the overall total, which is then the denominator of every hour
        // percentage; toInt drops any fraction.
        t_hours = model.db.getTotalDuration(args, -1).toInt();

        // Durations are divided by 60 before display; for example 150 shows as "2.50", and against
        // a total of 600 it gives "25.00%".
        results.add(QuickSummaryRow(context.getString(R.string.totalhours), String.format("%.02f", t_hours.toDouble() / 60.0)))
        t_billable = model.db.getTotalDuration(args, StatusType.BILLABLE.value);

        results.add(
            QuickSummaryRow(
                context.getString(R.string.totalbillablehours),
                String.format("%.02f", t_billable.toDouble() / 60.0),
                String.format("%.02f%%", if (t_hours > 0) t_billable.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
            )
        )
        t_billed = model.db.getTotalDuration(args, StatusType.BILLED.value);

        results.add(
            QuickSummaryRow(
                context.getString(R.string.totalbilledhours),
                String.format("%.02f", t_billed.toDouble() / 60.0),
                String.format("%.02f%%", if (t_hours > 0) t_billed.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
            )
        )
        t_paid = model.db.getTotalDuration(args, StatusType.PAID.value);

        results.add(
            QuickSummaryRow(
                context.getString(R.string.totalpaidhours),
                String.format("%.02f", t_paid.toDouble() / 60.0),
                String.format("%.02f%%", if (t_hours > 0) t_paid.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
            )
        )
        t_nonbillable = model.db.getTotalDuration(args, StatusType.NONBILLABLE.value);

        results.add(
            QuickSummaryRow(
                context.getString(R.string.totalnonbillablehours),
                String.format("%.02f", t_nonbillable.toDouble() / 60.0),
                String.format("%.02f%%", if (t_hours > 0) t_nonbillable.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
            )
        )

        var projectName: String
        // Per-project and per-client durations are truncated to Int in fCnt before they are scaled
        // and given as a share of t_hours.
        val rows = model.db.getHoursByProject(args);

        for (entry in rows) {
            projectName = entry.key;
            fCnt = entry.value.toInt();

            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalhoursfor, projectName),
                    String.format("%.02f", fCnt.toDouble() / 60.0),
                    String.format("%.02f%%", if (t_hours > 0) fCnt.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
                )
            )
        }

        var clientName: String
        val clientRows = model.db.getHoursByClient(args);

        for (entry in clientRows) {
            clientName = entry.key;
            fCnt = entry.value.toInt();

            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalhoursfor, clientName),
                    String.format("%.02f", fCnt.toDouble() / 60.0),
                    String.format("%.02f%%", if (t_hours > 0) fCnt.toDouble() / t_hours.toDouble() * 100.0 else 0.0)
                )
            )
        }

        val projectAmounts: HashMap<String, Double> = HashMap<String, Double>()
        val clientAmounts: HashMap<String, Double> = HashMap<String, Double>()

        // use closes the cursor when the loop ends, including when it ends with an exception.
        val data: Cursor = model.db.getEntriesForSummary(args)
        data.use {
            if (data.moveToFirst()) {
                do {
                    var amount = 0.0;
                    val entry = model.db.getEntry(context, data)
                    // Non-billable entries keep amount 0.0 but still fall through, so their
                    // project and client still appear with a zero total.
                    if (entry.status != StatusType.NONBILLABLE) {
                        amount = entry.amount;
                        // continue in a do-while jumps to the moveToNext check, so paid amounts
                        // never reach the project or client maps.
                        if (entry.status == StatusType.PAID) {
                            r_paid += amount;
                            // paid entries stay out of the per-project and per-client unpaid amounts
                            continue
                        } else {
                            // Billed entries count toward both r_unpaid and r_billed, so billed is
                            // a subset of unpaid.
                            r_unpaid += amount;
                            if (entry.status == StatusType.BILLED)
                                r_billed += amount;
                        }
                    }

                    // Columns are read by position, 18 for project and 17 for client, so they
                    // depend on the column order of getEntriesForSummary.
                    var proj = data.getString(18);
                    if (projectAmounts.containsKey(proj))
                        sum = amount + if (projectAmounts[proj] == null) 0.0 else projectAmounts[proj]!!
                    else
                        sum = amount

                    projectAmounts.set(proj, sum)

                    val cli = data.getString(17);
                    if (clientAmounts.containsKey(cli))
                        sum = amount + if (clientAmounts[cli] == null) 0.0 else clientAmounts[cli]!!
                    else
                        sum = amount

                    clientAmounts.set(cli, sum)
                } while (data.moveToNext())
            }
        }

        // The grand total is unpaid plus paid; non-billable entries add nothing to it.
        results.add(QuickSummaryRow(context.getString(R.string.totalamt), String.format("%.02f", r_unpaid + r_paid)))
        results.add(QuickSummaryRow(context.getString(R.string.totalunpaidamt), String.format("%.02f", r_unpaid)))
        results.add(QuickSummaryRow(context.getString(R.string.totalbilledamt), String.format("%.02f", r_billed)))
        results.add(QuickSummaryRow(context.getString(R.string.totalpaidamt), String.format("%.02f", r_paid)))

        // Project and client amounts hold only unpaid entries, so shares are measured against
        // r_unpaid; for example 100.00 of 400.00 shows "25.00%".
        for (entry in projectAmounts) {
            val proj = entry.key;
            sum = entry.value;
            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalamtfor, proj),
                    String.format("%.02f", sum),
                    String.format("%.02f%%", if (r_unpaid > 0) sum / r_unpaid * 100.0 else 0.0)

                )
            )
        }


        // Client rows use the same totalamtfor label as project rows and follow them, so both
        // appear in one list.
        for (entry in clientAmounts) {
            val cli = entry.key
            sum = entry.value;
            results.add(
                QuickSummaryRow(
                    context.getString(R.string.totalamtfor, cli),
                    String.format("%.02f", sum),
                    String.format("%.02f%%", if (r_unpaid > 0) sum / r_unpaid * 100.0 else 0.0)
                )
            )
        }
    }
    // Rows come out in insertion order, but HashMap iteration order decides the order within each
    // per-key group.
    return results
}
