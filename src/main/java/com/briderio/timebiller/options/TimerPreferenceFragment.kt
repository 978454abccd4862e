/*
 * Settings screen that loads the preftimer XML and inherits summary handling from
 * StdPreferenceFragment.
 */
package com.briderio.timebiller.options

import android.os.Bundle

import com.briderio.timebiller.R

class TimerPreferenceFragment : StdPreferenceFragment() {
     override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preftimer, rootKey)
     }
}
