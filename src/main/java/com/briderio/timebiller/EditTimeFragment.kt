package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TimePicker
import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar

/**
 * Edits a timer's running time and break time, both passed and returned in seconds under
 * "Duration" and "BreakTime". The pickers show hours and minutes; the seconds of each value are
 * kept.
 */
class EditTimeFragment : BaseDialogFragment() {

    override fun getLayoutID(): Int {
        return R.layout.edittime
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.edittime)
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.inflateMenu(R.menu.ok)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.ok -> {
                    saveData()
                    true
                }
                else -> false
            }
        }

        val durationBox = requireView().findViewById<TimePicker>(R.id.durationBox)
        val breakBox = requireView().findViewById<TimePicker>(R.id.breakBox)
        // Lengths of time, not clock times, so both use the 24-hour view.
        durationBox.setIs24HourView(true)
        breakBox.setIs24HourView(true)
        // The pickers keep their own state after recreation.
        if (savedInstanceState == null) {
            val duration = requireArguments().getInt("Duration", 0)
            val breakTime = requireArguments().getInt("BreakTime", 0)
            durationBox.currentHour = duration / 3600
            durationBox.currentMinute = duration / 60 % 60
            breakBox.currentHour = breakTime / 3600
            breakBox.currentMinute = breakTime / 60 % 60
        }
    }

    private fun saveData() {
        val durationBox = requireView().findViewById<TimePicker>(R.id.durationBox)
        val breakBox = requireView().findViewById<TimePicker>(R.id.breakBox)
        // Clearing focus commits a value still being typed.
        durationBox.clearFocus()
        breakBox.clearFocus()

        resultData = Intent()
        resultData?.putExtra("Duration", durationBox.currentHour * 3600 + durationBox.currentMinute * 60 + requireArguments().getInt("Duration", 0) % 60)
        resultData?.putExtra("BreakTime", breakBox.currentHour * 3600 + breakBox.currentMinute * 60 + requireArguments().getInt("BreakTime", 0) % 60)
        resultCode = Activity.RESULT_OK
        dismiss()
    }
}
