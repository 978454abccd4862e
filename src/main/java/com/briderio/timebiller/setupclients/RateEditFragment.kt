/*
 * Creates or edits one rate record for a client and writes it to the database. The record comes
 * from saved state when the dialog is recreated, otherwise from the "Rate" argument, or starts as
 * a fresh RateRec. Pressing OK validates the form, adds or updates the row, and places the record
 * with an IsNew flag in resultData before dismissing. onSaveInstanceState keeps the record so that
 * it survives recreation.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.widget.Spinner

import androidx.lifecycle.ViewModelProvider

import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.RateRec
import com.briderio.timebiller.RateType
import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.briderio.timebiller.R

class RateEditFragment : BaseDialogFragment() {
    private lateinit var rate : RateRec
    /**
     * Shared with the activity; its db field performs the add and update calls.
     */
    private val model by lazy{ ViewModelProvider(requireActivity()).get(DataViewModel::class.java)}

    override fun getLayoutID(): Int {
        return R.layout.rateform
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when(it.itemId){
                android.R.id.home-> {
                    dismiss()
                    true
                }
                R.id.ok->{
                    saveData()
                    true
                }
                else-> false
            }
        }

        // Saved state wins over arguments, so a recreated dialog keeps the record as it was last
        // saved rather than the one first passed in.
        rate =
            if (savedInstanceState == null){
                requireArguments().getParcelable<RateRec>("Rate")?:RateRec()}
            else
                savedInstanceState.getParcelable("Rate")?:RateRec()
        // -1 marks a record with no client yet, for example a new RateRec, which then takes
        // ClientID from the arguments.
        if(rate.clientID == -1L)
            rate.clientID = requireArguments().getLong("ClientID",-1)
        // The spinner position is rateType.value, and saveData maps it back with RateType.valueOf,
        // so the spinner's item order must match those values.
        requireView().findViewById<Spinner>(R.id.rateType).setSelection(rate.rateType.value)
        requireView().findViewById<TextInputEditText>(R.id.nameEdit).setText(rate.name)
        // A rate of 0.0 or less leaves the field empty instead of showing "0.0".
        if(rate.rate > 0.0)
            requireView().findViewById<TextInputEditText>(R.id.rateEdit).setText( rate.rate.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("Rate", rate)
    }

    private fun saveData(){
        val resultInt = Intent()
        // Written into the record before the name check, so it is kept even when the save is
        // refused.
        rate.rateType = RateType.valueOf( requireView().findViewById<Spinner>(R.id.rateType).selectedItemPosition)
        val name = requireView().findViewById<TextInputEditText>(R.id.nameEdit).text.toString()
        // Only a zero-length name is refused; a name of spaces passes.
        if(name.isEmpty()){
            Snackbar.make(requireView().findViewById<TextInputEditText>(R.id.nameEdit), R.string.nonemptystr, Snackbar.LENGTH_LONG).show()
            return
        }
        rate.name = name
        val rt = requireView().findViewById<TextInputEditText>(R.id.rateEdit).text.toString()
        // A blank field keeps the rate the record already had; one that is not a number keeps
        // the dialog open.
        if(rt.isNotEmpty())
            try { rate.rate = rt.toDouble() }
            catch (ex: NumberFormatException){
                Snackbar.make(requireView().findViewById<TextInputEditText>(R.id.rateEdit), ex.message?:"", Snackbar.LENGTH_LONG).show()
                return
            }
        try {
            // -1 means the record is not yet stored; addRate's returned ID is kept in the record,
            // so saving it again updates that row.
            if (rate.rateID == -1L) {
                rate.rateID = model.db.addRate(rate)
                resultInt.putExtra("IsNew", true)
            } else {
                model.db.updateRate(rate)
                resultInt.putExtra("IsNew", false)
            }
            // The returned record includes any newly assigned rateID.
            resultInt.putExtra("Rate", rate)
        }
        catch (ex: SQLiteException){
            Snackbar.make(requireView().findViewById<TextInputEditText>(R.id.nameEdit), ex.message?:"", Snackbar.LENGTH_LONG).show()
            return
        }

        // Reached only after a successful write; every earlier return leaves the result unset and
        // the dialog open.
        resultCode = Activity.RESULT_OK
        resultData = resultInt
        dismiss()
    }
}
