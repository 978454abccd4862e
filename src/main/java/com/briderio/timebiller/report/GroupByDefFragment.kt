/*
 * Report-definition dialog for group-by reports, with a title box and two spinners for the date
 * type and the grouping field. The spinner selections are stored in RptGroupBy as plain positions
 * and are set again from the report each time the dialog is created. The grouping choices come
 * from a string array whose last three entries are replaced by the configured custom field names.
 */
package com.briderio.timebiller.report

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.briderio.timebiller.Configs
import com.briderio.timebiller.R
import com.google.android.material.textfield.TextInputEditText
import com.mobeta.android.dslv.DragSortListView

class GroupByDefFragment : BaseReportDefFragment() {

    override fun getLayoutID(): Int = R.layout.rptgroupby

    override fun initializeFieldList(): DragSortListView {
        return requireView().findViewById(R.id.fieldsList)
    }

    override fun initializeReport(): IReport {
        return RptGroupBy(requireContext())
    }

    /**
     * The spinner positions are stored as they are, so reordering the spinner entries would change
     * what saved reports mean.
     */
    override fun updateReportObj() {
        (report as RptGroupBy).title =
            requireView().findViewById<TextInputEditText>(R.id.nameBox).text.toString()
        (report as RptGroupBy).dateType =
            requireView().findViewById<Spinner>(R.id.dateTypeBox).selectedItemPosition
        (report as RptGroupBy).groupField =
            requireView().findViewById<Spinner>(R.id.groupBox).selectedItemPosition
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // After recreation the text box keeps its restored text instead.
        if (savedInstanceState == null) {
            requireView().findViewById<TextInputEditText>(R.id.nameBox).setText((report as RptGroupBy).title)
        }
        requireView().findViewById<Spinner>(R.id.dateTypeBox).setSelection((report as RptGroupBy).dateType)

        val config = Configs(requireContext())
        // The last three entries are replaced by the configured custom field names
        val grpVals = resources.getStringArray(R.array.grpfields)
        // For an array of N entries, indices N-3, N-2 and N-1 become the custom names, so the
        // array needs at least three entries.
        grpVals[grpVals.size - 3] = config.custom1
        grpVals[grpVals.size - 2] = config.custom2
        grpVals[grpVals.size - 1] = config.custom3
        val grpAdapt =
            ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item,
                grpVals
            )
        grpAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.groupBox).adapter = grpAdapt
        // The selection is set after the adapter is assigned, once the spinner has its items.
        requireView().findViewById<Spinner>(R.id.groupBox).setSelection((report as RptGroupBy).groupField)
    }
}
