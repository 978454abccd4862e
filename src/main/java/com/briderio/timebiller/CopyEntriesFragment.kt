/*
 * Shows a dialog for copying an entry: the user picks a copy type, an end date, a duration and
 * whether weekends are included, and OK packs these into a result Intent. The arguments supply
 * EndDate, Duration in minutes, EntryID and HideDuration. On first creation endDate is moved one
 * day past the date passed in; it is then kept in saved state so it is not shifted again. The date
 * button opens DatePickerFragment with its own id as request code, and onActivityResult matches
 * that id to take the chosen date back.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class CopyEntriesFragment : BaseDialogFragment() {
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
		view!!.findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
		// OK saves and closes, and home closes with no result; any other item returns false so it
		// is left to other handlers.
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

		// This value is only applied when initialUpdate is set, so the zero left here after a
		// restore never reaches the picker.
		var startDuration = 0

		// Set defaults
		if (savedInstanceState == null) {
			// Marks a fresh creation so the duration is seeded only once; after a restore the
			// picker keeps the value it had.
			initialUpdate = true

			endDate = requireArguments().getSerializable("EndDate") as DateTime
			// The end date offered starts the day after the date passed in.
			endDate.addDays(1)

			startDuration = requireArguments().getInt("Duration", 0)
		} else {
			endDate = savedInstanceState.getSerializable("EndDate") as DateTime
		}

		// Hidden on every creation, as the views come back visible after a restore. A hidden
		// duration picker still holds startDuration, so saveData returns that value unchanged.
		if (requireArguments().getBoolean("HideDuration", false)) {
			view!!.findViewById<TextView>(R.id.durp).visibility = View.GONE
			view!!.findViewById<TimePicker>(R.id.durationBox).visibility = View.GONE
		}

		// Setup the acutal box...
		view!!.findViewById<Spinner>(R.id.copyTypeBox).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// Position 1 of the copy type list disables the date button, so that choice does
				// not let the user change the end date.
				this@CopyEntriesFragment.view!!.findViewById<MaterialButton>(R.id.dateBtn).isEnabled = position != 1
			}

			override fun onNothingSelected(parentView: AdapterView<*>?) {

			}
		}

		// BUTTONS
		view!!.findViewById<MaterialButton>(R.id.dateBtn).setOnClickListener { DatePickerFragment.showDialog(this@CopyEntriesFragment, R.id.dateBtn, endDate) }
		// The label shows endDate and stays in step with it because onActivityResult rewrites both
		// together.
		view!!.findViewById<MaterialButton>(R.id.dateBtn).text = DateUtility.formatFullDate(requireContext(), endDate.time)

		// Duration is entered as hours and minutes
		view!!.findViewById<TimePicker>(R.id.durationBox).setIs24HourView(true)

		// Does initial setup
		if (initialUpdate) {
			// hour/minute replace currentHour/currentMinute from API 23
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Minutes are split into hours and remaining minutes, so 135 becomes 2 h 15 min.
				view!!.findViewById<TimePicker>(R.id.durationBox).hour = startDuration / 60
				view!!.findViewById<TimePicker>(R.id.durationBox).minute = startDuration % 60
			} else {
				view!!.findViewById<TimePicker>(R.id.durationBox).currentHour = startDuration / 60
				view!!.findViewById<TimePicker>(R.id.durationBox).currentMinute = startDuration % 60
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putSerializable("EndDate", endDate)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			outState.putInt("DurationHour", view!!.findViewById<TimePicker>(R.id.durationBox).hour)
			outState.putInt("DurationMin", view!!.findViewById<TimePicker>(R.id.durationBox).minute)
		} else {
			outState.putInt("DurationHour", view!!.findViewById<TimePicker>(R.id.durationBox).currentHour)
			outState.putInt("DurationMin", view!!.findViewById<TimePicker>(R.id.durationBox).currentMinute)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// The request code must match the R.id.dateBtn passed to showDialog; every other result
		// goes to the base class.
		if ((requestCode == R.id.dateBtn) && (resultCode == Activity.RESULT_OK) && (data != null)) {
			endDate = data.getSerializableExtra("SelectedDate") as DateTime
			view!!.findViewById<MaterialButton>(R.id.dateBtn).text = DateUtility.formatFullDate(requireContext(), endDate.time)
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun getLayoutID(): Int =
		R.layout.copyentries

	private fun saveData() {
		val result = Intent()
		// -1 is sent when the arguments carry no EntryID.
		result.putExtra("EntryID", requireArguments().getLong("EntryID", -1))
		// Commits a duration that is still being typed before the picker is read.
		view!!.findViewById<TimePicker>(R.id.durationBox).clearFocus()

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Joins the picker back into minutes, so 2 h 15 min gives 135.
			result.putExtra("Duration", view!!.findViewById<TimePicker>(R.id.durationBox).hour * 60 + view!!.findViewById<TimePicker>(R.id.durationBox).minute)
		} else {
			result.putExtra("Duration", view!!.findViewById<TimePicker>(R.id.durationBox).currentHour * 60 + view!!.findViewById<TimePicker>(R.id.durationBox).currentMinute)
		}

		// Sent as the raw list position, so the receiver must use the same item order as the
		// spinner.
		result.putExtra("CopyType", view!!.findViewById<Spinner>(R.id.copyTypeBox).selectedItemPosition)
		result.putExtra("EndDate", endDate)
		result.putExtra("IncludeWeekends", view!!.findViewById<CheckBox>(R.id.incWeekend).isChecked)

		// The result is stored on the base dialog before dismiss; in this class only this path
		// sets RESULT_OK.
		resultData = result
		resultCode = Activity.RESULT_OK
		dismiss()
	}

	private lateinit var endDate: DateTime
	private var initialUpdate: Boolean = false
}
