/*
 * Defines the mileage expense report, which takes its behaviour from RptExpenseBase and supplies
 * only its report type, default title and default columns.
 */
package com.briderio.timebiller.report

import android.content.Context

import com.briderio.timebiller.R

class RptMileage(context: Context)
    : RptExpenseBase() {
    public override fun clone(): Any {
        return super.clone()
    }

    override val reportType: Int
        get() = IReport.RPTMILEAGEEXP

    /**
     * The order of this list sets the column order, and the two custom fields are created with an
     * extra true argument.
     */
    init {
        title = context.getString(R.string.mileagerpt)
        fields.add(ReportField.EntryDate(context))
        fields.add(ReportField.Description(context))
        fields.add(ReportField.Client(context))
        fields.add(ReportField.Project(context))
        fields.add(ReportField.StartOdo(context))
        fields.add(ReportField.EndOdo(context))
        fields.add(ReportField.Distance(context))
        fields.add(ReportField.Currency(context))
        fields.add(ReportField.Rate(context))
        fields.add(ReportField.Amount(context))
        fields.add(ReportField.Receipt(context))
        fields.add(ReportField.Custom1(context, true))
        fields.add(ReportField.Custom2(context, true))
        fields.add(ReportField.Note(context))
        fields.add(ReportField.PaidDate(context))
    }
}
