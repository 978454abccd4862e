/*
 * Shows and edits the invoice-specific settings of an RptInvoice inside the shared report
 * definition screen. On start it fills the invoice number field and the issued-date label from the
 * report object. The date button opens a date picker whose result comes back through
 * onActivityResult and is written into the report at once. The invoice number, by contrast, is
 * copied from its text field into the report only when updateReportObj runs.
 */
package com.briderio.timebiller.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.briderio.timebiller.R
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.textfield.TextInputEditText
import com.mobeta.android.dslv.DragSortListView

class InvoiceDefFragment : BaseReportDefFragment() {

    override fun initializeFieldList(): DragSortListView {
        return requireView().findViewById(R.id.fieldsList)
    }

    override fun initializeReport(): IReport {
        return RptInvoice(requireContext())
    }

    override fun updateReportObj() {
        val rpt = report as RptInvoice
        // Only the invoice number is copied here, because the issued date was already stored in
        // the report when the picker returned.
        rpt.invoiceNo = requireView().findViewById<TextInputEditText>(R.id.invoiceNo).text.toString()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val rpt = report as RptInvoice
        requireView().findViewById<TextInputEditText>(R.id.invoiceNo).setText(rpt.invoiceNo)
        setDisplayDate(R.id.dateIssued, rpt.dateIssued)

        requireView().findViewById<AppCompatButton>(R.id.dateBtn).setOnClickListener {
            // The date label's view id doubles as the request code, which is how onActivityResult
            // recognises this picker's answer.
            DatePickerFragment.showDialog(this, R.id.dateIssued, (report as RptInvoice).dateIssued)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // A cancelled picker or a missing Intent falls through to the base class and leaves
            // the stored date unchanged.
            requestCode == R.id.dateIssued && resultCode == Activity.RESULT_OK && data != null -> {
                val rpt = report as RptInvoice
                // The picker must put a DateTime under "SelectedDate"; any other type makes this
                // cast throw.
                rpt.dateIssued = data.getSerializableExtra("SelectedDate") as DateTime
                setDisplayDate(requestCode, rpt.dateIssued)
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The id serves as both the request code and the TextView to update.
     */
    private fun setDisplayDate(id: Int, date: DateTime) {
        val view = requireView().findViewById<TextView>(id)
        view.text = DateUtility.formatFullDate(requireContext(), date.time)
    }

    override fun getLayoutID(): Int {
        return R.layout.rptinvoice
    }


}
