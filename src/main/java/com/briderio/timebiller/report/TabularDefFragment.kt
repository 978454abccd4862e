/*
 * Connects a tabular report definition screen to an RptTabular object. The base class obtains the
 * layout, the reorderable field list and the report through these overrides. updateReportObj
 * copies the name box and date-type spinner into that report, and onActivityCreated copies them
 * back out when the screen is built.
 */
package com.briderio.timebiller.report

import android.os.Bundle
import android.widget.Spinner
import com.briderio.timebiller.R
import com.google.android.material.textfield.TextInputEditText
import com.mobeta.android.dslv.DragSortListView

class TabularDefFragment : BaseReportDefFragment() {
    override fun getLayoutID(): Int =
        R.layout.rpttabular

    override fun initializeFieldList(): DragSortListView {
        return requireView().findViewById(R.id.fieldsList)
    }

    override fun initializeReport(): IReport {
        return RptTabular(requireContext())
    }

    override fun updateReportObj() {
        (report as RptTabular).title = requireView().findViewById<TextInputEditText>(R.id.nameBox).text.toString()
        (report as RptTabular).dateType = requireView().findViewById<Spinner>(R.id.dateTypeBox).selectedItemPosition
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is filled in only on a fresh start, so text restored into the box after
        // recreation is not overwritten; the spinner is set from the report every time.
        if (savedInstanceState == null) {
            val box = requireView().findViewById<TextInputEditText>(R.id.nameBox)
            box.setText((report as RptTabular).title)
        }
        requireView().findViewById<Spinner>(R.id.dateTypeBox).setSelection((report as RptTabular).dateType)
    }
}
