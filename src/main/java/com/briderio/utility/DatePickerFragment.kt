package com.briderio.utility

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * <h1>Date Picker (DialogFragment)</h1>
 *
 * Dialog for selecting a date, returning the selection to the target fragment
 */

class DatePickerFragment : DialogFragment() {

    companion object {
        /**
         * id becomes the request code the parent gets back in onActivityResult, telling it which
         * picker answered.
         */
        fun showDialog(parent : Fragment, id : Int, date : DateTime) {
            var fragment = DatePickerFragment()

            var bundle = Bundle()
            // These values go straight into DatePickerDialog, whose month is zero-based (0 =
            // January), and the picked month is passed unchanged to date.set, so getMonth and set
            // must share that base.
            bundle.putInt("Year", date.year)
            bundle.putInt("Month", date.month)
            bundle.putInt("Day", date.day)

            fragment.arguments = bundle

            fragment.setTargetFragment(parent, id)
            fragment.show(parent.parentFragmentManager, "DatePicker")
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are restored when the dialog is recreated. requireArguments throws if the
        // fragment was shown without showDialog.
        val bundle = requireArguments()

        val year = bundle.getInt("Year")
        val month = bundle.getInt("Month")
        val day = bundle.getInt("Day")

        val datePickerDialog = DatePickerDialog(requireActivity(),
            { view, year, month, day ->
                var date = DateTime()
                date.set(year, month, day)
                // Clears the time of day so the result carries only the picked date.
                date.setMidnight()

                // pack date selection in intent

                val intent = Intent()
                // The target must read the same "SelectedDate" key.
                intent.putExtra("SelectedDate", date)

                // send data to target fragment, letting it know the result was good (RESULT_OK)

                // Called directly on the target, not through the activity. Nothing is sent if no
                // target is set or the dialog is cancelled.
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }, year, month, day)

        return datePickerDialog
    }

}
