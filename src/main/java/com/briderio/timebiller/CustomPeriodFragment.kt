/*
 * Edits the custom period kept in Configs. Both date pickers start from the stored start and end,
 * or from today and tomorrow when none is stored, and OK writes the picked dates back. Across a
 * restore, the picker values travel in the saved state as StartDate and EndDate and are put back
 * into the pickers. OK sets RESULT_OK with no result data, so the caller must read the new range
 * from Configs.
 */
package com.briderio.timebiller

import android.app.Activity
import android.os.Bundle
import android.widget.DatePicker
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DateTime
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar

class CustomPeriodFragment : BaseDialogFragment() {
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
		// OK validates and saves, and home closes with nothing written; any other item returns
		// false.
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
			when (item.itemId) {
				R.id.ok -> {
					saveData()
					return@setOnMenuItemClickListener true
				}
				android.R.id.home -> {
					dismiss()
					return@setOnMenuItemClickListener true

				}
			}

			false
		}

		// Set defaults
		val minDate = DateTime()
		minDate.set(1990, 1, 1)
		val maxDate = DateTime()
		maxDate.set(2047, 12, 31)

		val configs = Configs(requireContext())
		var startDate: DateTime?
		var endDate: DateTime?

		if (savedInstanceState == null) {
			startDate = configs.customPeriodStart ?: DateTime.today()
			// also runs addDays on the new value before it is assigned, so the default end is the
			// day after today.
			endDate = configs.customPeriodEnd ?: DateTime.today().also { it.addDays(1) }

			view!!.findViewById<DatePicker>(R.id.startBox).updateDate(startDate.year, startDate.month, startDate.day)
			view!!.findViewById<DatePicker>(R.id.endBox).updateDate(endDate.year, endDate.month, endDate.day)
		} else {
			startDate = savedInstanceState.getSerializable("StartDate") as DateTime
			endDate = savedInstanceState.getSerializable("EndDate") as DateTime

			view!!.findViewById<DatePicker>(R.id.startBox).updateDate(startDate.year, startDate.month, startDate.day)
			view!!.findViewById<DatePicker>(R.id.endBox).updateDate(endDate.year, endDate.month, endDate.day)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Start
		val date1 = DateTime()
		// Reads the pickers as they are now rather than the values loaded at creation, so the
		// user's edits survive a rotation.
		date1.set(view!!.findViewById<DatePicker>(R.id.startBox).year, view!!.findViewById<DatePicker>(R.id.startBox).month, view!!.findViewById<DatePicker>(R.id.startBox).dayOfMonth)
		outState.putSerializable("StartDate", date1)
		// End
		val date2 = DateTime()
		date2.set(view!!.findViewById<DatePicker>(R.id.endBox).year, view!!.findViewById<DatePicker>(R.id.endBox).month, view!!.findViewById<DatePicker>(R.id.endBox).dayOfMonth)
		outState.putSerializable("EndDate", date2)
	}

	override fun getLayoutID(): Int =
		R.layout.customperiod

	private fun saveData() {
		// Commits values that are still being typed before the pickers are read.
		view!!.findViewById<DatePicker>(R.id.startBox).clearFocus()
		view!!.findViewById<DatePicker>(R.id.endBox).clearFocus()

		// Start
		val date1 = DateTime()
		date1.set(view!!.findViewById<DatePicker>(R.id.startBox).year, view!!.findViewById<DatePicker>(R.id.startBox).month, view!!.findViewById<DatePicker>(R.id.startBox).dayOfMonth)

		// End
		val date2 = DateTime()
		date2.set(view!!.findViewById<DatePicker>(R.id.endBox).year, view!!.findViewById<DatePicker>(R.id.endBox).month, view!!.findViewById<DatePicker>(R.id.endBox).dayOfMonth)

		// Only a start after the end is rejected, and equal dates pass, so a one-day period is
		// allowed. For example, a start on the 10th and an end on the 9th shows badperiod and
		// keeps the dialog open with nothing saved.
		if (date1.compareTo(date2) > 0) {
			Snackbar.make(view!!.findViewById<DatePicker>(R.id.startBox), R.string.badperiod, Snackbar.LENGTH_LONG).show()
			return
		}

		val configs = Configs(requireContext())
		configs.customPeriodStart = date1
		configs.customPeriodEnd = date2

		// Reached only after the range check passed and both dates were written to Configs.
		resultCode = Activity.RESULT_OK
		dismiss()
	}
}
