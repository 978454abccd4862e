/*
 * Edits a mileage expense through start odometer, end odometer, distance and rate boxes. On the
 * first update it fills these boxes from the expense record. While the user edits, it keeps end
 * odometer and distance in step whenever focus leaves either box. On save it parses the start
 * odometer, distance and rate text back into the record. Only start odometer, distance and rate
 * are stored, so the end odometer is always derived as start plus distance. The status decides
 * whether the currency, rate and contact controls are enabled.
 */
package com.briderio.timebiller

import android.os.Bundle
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText

class MileExpenseEditFragment: BaseExpenseEditFragment() {

    override fun getLayoutID() : Int {
        return R.layout.mileexpenseform
    }

    override fun getExpenseType() : Int {
        return ExpenseRec.MILEAGE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the end odometer box loses focus, distance is recomputed as end minus start, with
        // unparsable text in either box counted as 0 and a negative result clamped to 0; for
        // example, start 1200 and end 1250 give 50, while start 1200 and end 1100 give 0.
        requireView().findViewById<TextInputEditText>(R.id.endOdoBox).setOnFocusChangeListener { _ , focused ->
            if (!focused)
            { // end odo
                var startOdo = 0
                var distance = 0
                try {
                    distance = requireView().findViewById<TextInputEditText>(R.id.endOdoBox).text.toString().toInt()
                } catch (e: NumberFormatException) {
                }
                try {
                    startOdo = requireView().findViewById<TextInputEditText>(R.id.startOdoBox).text.toString().toInt()
                } catch (e: NumberFormatException) {
                }
                distance -= startOdo
                if (distance < 0)
                    distance = 0
                requireView().findViewById<TextInputEditText>(R.id.distanceBox).setText(distance.toString())
            }
        }

        // When the distance box loses focus, the end odometer is rewritten as start plus distance,
        // with unparsable text counted as 0; for example, start 1200 and distance 50 give 1250,
        // while start 100 and distance -300 give -200, which is clamped to 0.
        requireView().findViewById<TextInputEditText>(R.id.distanceBox).setOnFocusChangeListener { _ , focused ->
            if (!focused) // distance
            {
                var startOdo = 0
                var distance = 0
                try {
                    startOdo = requireView().findViewById<TextInputEditText>(R.id.startOdoBox).text.toString().toInt()
                } catch (e: NumberFormatException) {
                }
                try {
                    distance = requireView().findViewById<TextInputEditText>(R.id.distanceBox).text.toString().toInt()
                } catch (e: NumberFormatException) {
                }
                var endOdo = distance + startOdo
                if (endOdo < 0)
                    endOdo = 0
                requireView().findViewById<TextInputEditText>(R.id.endOdoBox).setText(endOdo.toString())
            }
        }
        // The end odometer box is filled from startOdo + distance because the record's end value
        // is derived, not read.
        if (initialUpdate) {
            // initialize the text boxes
            requireView().findViewById<TextInputEditText>(R.id.startOdoBox).setText(expense.startOdo.toString())
            requireView().findViewById<TextInputEditText>(R.id.endOdoBox).setText((expense.startOdo+expense.distance).toString())
            requireView().findViewById<TextInputEditText>(R.id.distanceBox).setText(expense.distance.toString())
            // A rate of zero or below leaves the rate box empty instead of showing 0.0.
            if (expense.rate > 0.0) {
                requireView().findViewById<TextInputEditText>(R.id.rateBox).setText(expense.rate.toString())
            }
        }
    }

    /**
     * Each box is parsed on its own, so text that does not parse is saved as 0 instead of blocking
     * the save; the result is always true.
     */
    override fun saveEdits(): Boolean {

        var rate = 0.0
        try {
            rate = requireView().findViewById<TextInputEditText>(R.id.rateBox).text.toString()
                .toDouble()
        } catch (e: NumberFormatException) {/* must be invalid input */
        }
        expense.rate = rate

         var startOdo = 0
        try {
            startOdo = requireView().findViewById<TextInputEditText>(R.id.startOdoBox).text.toString()
                .toInt()
        } catch (e: NumberFormatException) {/* must be invalid input */
        }
        expense.startOdo = startOdo

         var distance = 0
        try {
            distance = requireView().findViewById<TextInputEditText>(R.id.distanceBox).text.toString()
                .toInt()
        } catch (e: NumberFormatException) {/* must be invalid input */
        }
        expense.distance = distance
        return true
    }

    override fun updateUI(type: StatusType)
    {
        super.updateUI(type)

        // The superclass update runs first. Only NONBILLABLE disables the currency, rate and
        // contact controls, and every other status, PAID included, enables them.
        when (type) {
            StatusType.NONBILLABLE -> {
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = false
                requireView().findViewById<TextInputEditText>(R.id.rateBox).isEnabled = false
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = false
            }

            StatusType.PAID -> {
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.rateBox).isEnabled = true
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = true
            }

            else -> {
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.rateBox).isEnabled = true
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = true
            }
        }
    }


}
