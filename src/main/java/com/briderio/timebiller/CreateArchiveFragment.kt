/*
 * Asks for an archive range and whether to delete entries afterwards, and returns StartDate,
 * EndDate and DelAfter in the result Intent when OK is pressed. The two date pickers are seeded
 * from the StartDate and EndDate arguments on first creation only. After a restore the pickers
 * keep their own state, since this class saves nothing itself. Each picker is read into a new
 * DateTime through set(year, month, day), in the same order its values were passed to updateDate.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.DatePicker
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DateTime
import com.google.android.material.appbar.MaterialToolbar

class CreateArchiveFragment : BaseDialogFragment() {
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
		// OK builds the result and closes, and home closes with no result; any other item returns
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
		if (savedInstanceState == null) {
			// Use the arguments to set the initial values
			var date1 = requireArguments().getSerializable("StartDate") as DateTime
			view!!.findViewById<DatePicker>(R.id.startBox).updateDate(date1.year, date1.month, date1.day)

			date1 = requireArguments().getSerializable("EndDate") as DateTime
			view!!.findViewById<DatePicker>(R.id.endBox).updateDate(date1.year, date1.month, date1.day)
		}
	}

	override fun getLayoutID(): Int =
		R.layout.archiveinput

	private fun saveData() {
		val result = Intent()

		// Clearing focus commits a typed value before the pickers are read.
		view!!.findViewById<DatePicker>(R.id.startBox).clearFocus()
		view!!.findViewById<DatePicker>(R.id.endBox).clearFocus()

		var date1 = DateTime()
		date1.set(view!!.findViewById<DatePicker>(R.id.startBox).year,
				view!!.findViewById<DatePicker>(R.id.startBox).month, view!!.findViewById<DatePicker>(R.id.startBox).dayOfMonth)
		result.putExtra("StartDate", date1)
		date1 = DateTime()
		date1.set(view!!.findViewById<DatePicker>(R.id.endBox).year,
				view!!.findViewById<DatePicker>(R.id.endBox).month, view!!.findViewById<DatePicker>(R.id.endBox).dayOfMonth)
		result.putExtra("EndDate", date1)

		// The checkbox state is only passed back here; this class deletes nothing itself.
		result.putExtra("DelAfter", view!!.findViewById<CheckBox>(R.id.delCheck).isChecked)

		// The result is set on the base dialog before dismiss so it is there when the dialog
		// closes.
		resultData = result
		resultCode = Activity.RESULT_OK
		dismiss()
	}
}
