/*
 * Shows a dialog with four number pickers for weeks, days, hours and minutes, filled from the
 * fragment arguments. Pressing the ok menu item stores the four values in an Intent under the same
 * keys, sets the inherited result fields to RESULT_OK and dismisses.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment
import android.widget.NumberPicker
import com.google.android.material.appbar.MaterialToolbar

class SetTimeSpanFragment:BaseDialogFragment() {
  /**
   * Each getter looks the view up again on every access, so the pickers can be used only while the
   * fragment's view exists.
   */
  private val toolbar get() = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
  private val nweek get() = requireView().findViewById<NumberPicker>(R.id.nweek)
  private val nday get() = requireView().findViewById<NumberPicker>(R.id.nday)
  private val nhour get() = requireView().findViewById<NumberPicker>(R.id.nhour)
  private val nmin get() = requireView().findViewById<NumberPicker>(R.id.nmin)
  override fun getLayoutID(): Int {
    return R.layout.timeinput
  }

  /**
   * The navigation icon and the home item dismiss without setting a result; only the ok item calls
   * saveData.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
      toolbar.setTitle(R.string.timeest)
    toolbar.setNavigationOnClickListener { dismiss() }
    toolbar.inflateMenu(R.menu.ok)
    toolbar.setOnMenuItemClickListener {
      when(it.itemId){
        android.R.id.home->{
          dismiss()
          true
        }R.id.ok->{
        saveData()
        true
      }
        else->false
      }

    }
    // Each picker spans 0 to 9999, and a missing argument key starts the picker at 0.
    nweek.minValue=0
    nweek.maxValue=9999
    nweek.value=requireArguments().getInt("Weeks",0)
    nday.minValue=0
    nday.maxValue=9999
    nday.value=requireArguments().getInt("Days",0)
    nhour.minValue=0
    nhour.maxValue=9999
    nhour.value=requireArguments().getInt("Hours",0)
    nmin.minValue=0
    nmin.maxValue=9999
    nmin.value=requireArguments().getInt("Mins",0)
  }
  private fun saveData(){
    //commit any pending edits, then send the picked values back
    nweek.clearFocus()
    nday.clearFocus()
    nhour.clearFocus()
    nmin.clearFocus()
    // The Intent uses the same four keys that were read from the arguments.
    resultData=Intent()
    resultData?.putExtra("Weeks",nweek.value)
    resultData?.putExtra("Days",nday.value)
    resultData?.putExtra("Hours",nhour.value)
    resultData?.putExtra("Mins",nmin.value)
    resultCode= Activity.RESULT_OK
    dismiss()
  }
}
