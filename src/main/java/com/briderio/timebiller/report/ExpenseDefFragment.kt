/*
 * Report-definition dialog for expense reports, which builds either a general expense report or a
 * mileage report depending on the "Type" argument. To the base fragment's field list it adds a
 * title box and an issue-date button. The title is read from its view only when updateReportObj
 * runs, while a picked date is stored in the report at once and shown on the button.
 */
package com.briderio.timebiller.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.briderio.timebiller.ExpenseRec
import com.briderio.timebiller.R
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.textfield.TextInputEditText
import com.mobeta.android.dslv.DragSortListView

class ExpenseDefFragment : BaseReportDefFragment() {
    override fun initializeFieldList(): DragSortListView {
        return requireView().findViewById(R.id.fieldsList)
    }

    override fun initializeReport(): IReport {
        // A missing "Type" counts as general; any other value gives a mileage report.
        return if (requireArguments().getInt("Type", ExpenseRec.GENERAL) == ExpenseRec.GENERAL) {
            RptExpense(
                requireContext()
            )
        } else {
            RptMileage(requireContext())
        }
    }

    override fun updateReportObj() {
        (report as RptExpenseBase).title = requireView().findViewById<TextInputEditText>(R.id.nameBox).text.toString()
    }

    override fun getLayoutID(): Int = R.layout.rptexpense

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // After recreation the text box keeps its own restored text, which may hold edits that the
        // report has not yet received.
        if (savedInstanceState == null) {
            requireView().findViewById<TextInputEditText>(R.id.nameBox).setText((report as RptExpenseBase).title)
        }
        // The date is always redrawn from the report, which the base class has already restored.
        setDisplayDate(
            R.id.dateBtn,
            (report as RptExpenseBase).dateIssued
        )
        requireView().findViewById<AppCompatButton>(R.id.dateBtn).setOnClickListener { _ ->
            DatePickerFragment.showDialog(
                this, R.id.dateBtn, (report as RptExpenseBase).dateIssued
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The date picker answers with the button's id as the request code.
        if (requestCode == R.id.dateBtn && resultCode == Activity.RESULT_OK && data != null) {
            (report as RptExpenseBase).dateIssued = data.getSerializableExtra("SelectedDate") as DateTime
            setDisplayDate(R.id.dateBtn, (report as RptExpenseBase).dateIssued)
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The view with this id shows dt's time as a full date.
     */
    private fun setDisplayDate(id: Int, dt: DateTime) {
        val button = requireView().findViewById<TextView>(id)
        button.text = DateUtility.formatFullDate(requireContext(), dt.time)
    }
}
