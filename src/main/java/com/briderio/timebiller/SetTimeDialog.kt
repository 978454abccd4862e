/*
 * Edits a work entry's start time, break and end time with three TimePickers, then returns start,
 * break and duration. The arguments supply "StartTime" in milliseconds, plus "BreakTime" and
 * "Duration" in minutes; the end picker starts at start + duration + break. The Update button
 * recomputes the end from the picked start and break, using the argument Duration. OK computes
 * Duration as end − start − break and returns it with RESULT_OK. Every picker access branches on
 * API 23, and picker values survive recreation through the saved-state bundle.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DateTime
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class SetTimeDialog : BaseDialogFragment() {

	override fun getLayoutID(): Int { return R.layout.settime }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.settime)
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
			dismiss()
		}
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
			when (item.getItemId()) {
				R.id.ok -> {
					saveData()
					return@OnMenuItemClickListener true
				}
			}
			false
		})

		// A missing StartTime becomes 0 ms, and BreakTime is in minutes.
		val startTime = DateTime.fromTimeMs(requireArguments().getLong("StartTime", 0))
		val breakTime = requireArguments().getInt("BreakTime", 0)

        // Start and end follow the device's 12/24-hour setting.
        requireView().findViewById<TimePicker>(R.id.startBox).setIs24HourView(com.briderio.utility.DateUtility.is24HourFormat(requireContext()))
        requireView().findViewById<TimePicker>(R.id.endBox).setIs24HourView(com.briderio.utility.DateUtility.is24HourFormat(requireContext()))

        // The break is a length, so it is always shown as 24-hour; in 12-hour mode a break of 0
        // hours would read as 12 AM.
        requireView().findViewById<TimePicker>(R.id.breakBox).setIs24HourView(true)

        // The hour/minute accessors exist from API 23; older releases only have
        // setCurrentHour/setCurrentMinute.
        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TimePicker>(R.id.startBox).setHour(startTime.hour)
            requireView().findViewById<TimePicker>(R.id.startBox).setMinute(startTime.minute)

            // The break's minutes are split into hours and minutes, e.g. 90 → 1 h 30 min.
            requireView().findViewById<TimePicker>(R.id.breakBox).setHour(breakTime / 60)
            requireView().findViewById<TimePicker>(R.id.breakBox).setMinute(breakTime % 60)

            // startTime is changed in place and from here holds the end, e.g. 09:00 + 480 + 30 →
            // 17:30.
            startTime.addMinutes(requireArguments().getInt("Duration", 0))
            startTime.addMinutes(breakTime)
            requireView().findViewById<TimePicker>(R.id.endBox).setHour(startTime.hour)
            requireView().findViewById<TimePicker>(R.id.endBox).setMinute(startTime.minute)



        } else {
            requireView().findViewById<TimePicker>(R.id.startBox).setCurrentHour(startTime.hour)
            requireView().findViewById<TimePicker>(R.id.startBox).setCurrentMinute(startTime.minute)

            requireView().findViewById<TimePicker>(R.id.breakBox).setCurrentHour(breakTime / 60)
            requireView().findViewById<TimePicker>(R.id.breakBox).setCurrentMinute(breakTime % 60)

            startTime.addMinutes(requireArguments().getInt("Duration", 0))
            startTime.addMinutes(breakTime)
            requireView().findViewById<TimePicker>(R.id.endBox).setCurrentHour(startTime.hour)
            requireView().findViewById<TimePicker>(R.id.endBox).setCurrentMinute(startTime.minute)



        }


        requireView().findViewById<MaterialButton>(R.id.updateBtn).setOnClickListener{
            // Read again from the arguments to keep the entry's date; only the time of day is then
            // taken from the picker.
            val startQ = DateTime.fromTimeMs(requireArguments().getLong("StartTime", 0))

            // Clearing focus commits a value still being typed into a picker field before it is
            // read.
            requireView().findViewById<TimePicker>(R.id.startBox).clearFocus()
            requireView().findViewById<TimePicker>(R.id.breakBox).clearFocus()
            requireView().findViewById<TimePicker>(R.id.endBox).clearFocus()

            if (Build.VERSION.SDK_INT >= 23) {
                startQ.setTime(
                    requireView().findViewById<TimePicker>(R.id.startBox).hour,
                    requireView().findViewById<TimePicker>(R.id.startBox).minute,
                    0
                )
                val breakTime = requireView().findViewById<TimePicker>(R.id.breakBox).hour * 60 + requireView().findViewById<TimePicker>(R.id.breakBox).minute

                // The argument Duration is used, not the end picker, so Update overwrites any end
                // time the user entered.
                startQ.addMinutes(requireArguments().getInt("Duration", 0))
                startQ.addMinutes(breakTime)
                requireView().findViewById<TimePicker>(R.id.endBox).setHour(startQ.hour)
                requireView().findViewById<TimePicker>(R.id.endBox).setMinute(startQ.minute)
            } else {
                val hourS = requireView().findViewById<TimePicker>(R.id.startBox).currentHour
                val minS = requireView().findViewById<TimePicker>(R.id.startBox).currentMinute
                startQ.setTime(hourS, minS, 0)
                val breakTime = requireView().findViewById<TimePicker>(R.id.breakBox).currentHour * 60 + requireView().findViewById<TimePicker>(R.id.breakBox).currentMinute

                startQ.addMinutes(requireArguments().getInt("Duration", 0))
                startQ.addMinutes(breakTime)
                requireView().findViewById<TimePicker>(R.id.endBox).setCurrentHour(startQ.hour)
                requireView().findViewById<TimePicker>(R.id.endBox).setCurrentMinute(startQ.minute)
            }
        }



    }
	
    /**
     * This runs after onActivityCreated, so restored picker values replace the ones derived from
     * the arguments.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState);

        // Null on first creation, when the argument values stay in place.
        if (null == savedInstanceState) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TimePicker>(R.id.startBox).setHour(savedInstanceState.getInt("StartHour"))
            requireView().findViewById<TimePicker>(R.id.startBox).setMinute(savedInstanceState.getInt("StartMin"))

            requireView().findViewById<TimePicker>(R.id.breakBox).setHour(savedInstanceState.getInt("BreakHour"))
            requireView().findViewById<TimePicker>(R.id.breakBox).setMinute(savedInstanceState.getInt("BreakMin"))

            requireView().findViewById<TimePicker>(R.id.endBox).setHour(savedInstanceState.getInt("EndHour"))
            requireView().findViewById<TimePicker>(R.id.endBox).setMinute(savedInstanceState.getInt("EndMin"))

        } else {
            requireView().findViewById<TimePicker>(R.id.startBox).setCurrentHour(savedInstanceState.getInt("StartHour"))
            requireView().findViewById<TimePicker>(R.id.startBox).setCurrentMinute(savedInstanceState.getInt("StartMin"))

            requireView().findViewById<TimePicker>(R.id.breakBox).setCurrentHour(savedInstanceState.getInt("BreakHour"))
            requireView().findViewById<TimePicker>(R.id.breakBox).setCurrentMinute(savedInstanceState.getInt("BreakMin"))

            requireView().findViewById<TimePicker>(R.id.endBox).setCurrentHour(savedInstanceState.getInt("EndHour"))
            requireView().findViewById<TimePicker>(R.id.endBox).setCurrentMinute(savedInstanceState.getInt("EndMin"))

        }
    }

    /**
     * These keys must match the ones read in onViewStateRestored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);

        if (Build.VERSION.SDK_INT >= 23) {
            outState.putInt("StartHour", requireView().findViewById<TimePicker>(R.id.startBox).hour)
            outState.putInt("StartMin", requireView().findViewById<TimePicker>(R.id.startBox).minute)
            outState.putInt("BreakHour", requireView().findViewById<TimePicker>(R.id.breakBox).hour)
            outState.putInt("BreakMin", requireView().findViewById<TimePicker>(R.id.breakBox).minute)
            outState.putInt("EndHour", requireView().findViewById<TimePicker>(R.id.endBox).hour)
            outState.putInt("EndMin", requireView().findViewById<TimePicker>(R.id.endBox).minute)

        } else {
            outState.putInt("StartHour", requireView().findViewById<TimePicker>(R.id.startBox).currentHour)
            outState.putInt("StartMin", requireView().findViewById<TimePicker>(R.id.startBox).currentMinute)
            outState.putInt("BreakHour", requireView().findViewById<TimePicker>(R.id.breakBox).currentHour)
            outState.putInt("BreakMin", requireView().findViewById<TimePicker>(R.id.breakBox).currentMinute)
            outState.putInt("EndHour", requireView().findViewById<TimePicker>(R.id.endBox).currentHour)
            outState.putInt("EndMin", requireView().findViewById<TimePicker>(R.id.endBox).currentMinute)

        }
    }

    private fun saveData() {

        // Created first so the putExtra calls below have a target.
        resultData = Intent()

        // Keeps the argument's date; only hour, minute and second are replaced below.
        val startQ = DateTime.fromTimeMs(requireArguments().getLong("StartTime"))

        requireView().findViewById<TimePicker>(R.id.startBox).clearFocus()
        requireView().findViewById<TimePicker>(R.id.breakBox).clearFocus()
        requireView().findViewById<TimePicker>(R.id.endBox).clearFocus()
        // endQ starts on the same date as startQ. An end time earlier than the start is taken
        // as the next day, below.
        val endQ = DateTime.fromTimeMs(requireArguments().getLong("StartTime"))



        // Kept outside the branches because the duration below subtracts it.
        var breakTime = 0
        if (Build.VERSION.SDK_INT >= 23) {
            startQ.setTime(requireView().findViewById<TimePicker>(R.id.startBox).hour, requireView().findViewById<TimePicker>(R.id.startBox).minute, 0)
            resultData?.putExtra("StartTime", startQ.timeInMillis)
            breakTime = requireView().findViewById<TimePicker>(R.id.breakBox).hour * 60 + requireView().findViewById<TimePicker>(R.id.breakBox).minute
            resultData?.putExtra("BreakTime", breakTime)
            // Seconds are set to 0 for both ends, so their difference is a whole number of
            // minutes.
            endQ.setTime(requireView().findViewById<TimePicker>(R.id.endBox).hour, requireView().findViewById<TimePicker>(R.id.endBox).minute, 0)
        } else {
            val hourS = requireView().findViewById<TimePicker>(R.id.startBox).currentHour
            val minS = requireView().findViewById<TimePicker>(R.id.startBox).currentMinute
            startQ.setTime(hourS, minS, 0)
            resultData?.putExtra("StartTime", startQ.timeInMillis)
            breakTime = requireView().findViewById<TimePicker>(R.id.breakBox).currentHour * 60 + requireView().findViewById<TimePicker>(R.id.breakBox).currentMinute
            resultData?.putExtra("BreakTime", breakTime)
            val hourE = requireView().findViewById<TimePicker>(R.id.endBox).currentHour
            val minE = requireView().findViewById<TimePicker>(R.id.endBox).currentMinute
            endQ.setTime(hourE, minE, 0)
        }
        // A shift past midnight, e.g. 22:00 to 02:00, ends on the following day.
        if (endQ.timeInMillis < startQ.timeInMillis) endQ.addDays(1)

        // Converts milliseconds to minutes. For example, 22:00 to 02:00 rolls to the next day and
        // gives 240; rint rounds to the nearest minute.
        var diffMin = ((endQ.timeInMillis - startQ.timeInMillis) / (1000.0f * 60))
        diffMin = Math.rint(diffMin.toDouble()).toFloat()
        // The returned Duration excludes the break, e.g. 240 − 30 = 210, which matches how
        // onActivityCreated adds the break back.
        resultData?.putExtra("Duration", (diffMin - breakTime).toInt())

		resultCode = Activity.RESULT_OK

        dismiss()


    }
}
