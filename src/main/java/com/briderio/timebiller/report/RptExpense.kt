/*
 * Builds the general expense report. It sets the localized title, appends its columns to the
 * fields list inherited from RptExpenseBase, and reports its type as IReport.RPTGENERALEXP.
 */
package com.briderio.timebiller.report

import android.content.Context
import com.briderio.timebiller.R

// General expense report: EntryDate, Description, Client, Project, Currency, Amount, Receipt, Custom1, Custom2, Category, Note, PaidDate
class RptExpense(context: Context) : RptExpenseBase() {

    init {
        title = context.getString(R.string.generalrpt)
        fields.add(ReportField.EntryDate(context))
        fields.add(ReportField.Description(context))
        fields.add(ReportField.Client(context))
        fields.add(ReportField.Project(context))
        fields.add(ReportField.Currency(context))
        fields.add(ReportField.Amount(context))
        fields.add(ReportField.Receipt(context))
        // Passing true makes the two custom column headers use the expense custom names rather
        // than the time-entry ones.
        fields.add(ReportField.Custom1(context, true))
        fields.add(ReportField.Custom2(context, true))
        fields.add(ReportField.Category(context))
        fields.add(ReportField.Note(context))
        fields.add(ReportField.PaidDate(context))
    }

    override val reportType: Int
        get() = IReport.RPTGENERALEXP

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
