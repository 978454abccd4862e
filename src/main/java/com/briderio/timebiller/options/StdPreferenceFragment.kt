/*
 * Base class for the settings screens that makes list and text entries show their current value as
 * their summary. On creation it walks the screen, going into categories, to set the first
 * summaries. While the screen is resumed, it listens for shared-preference changes and refreshes
 * the summary for the changed key. Subclasses supply the XML and can extend updatePrefSummary.
 */
package com.briderio.timebiller.options

import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

abstract class StdPreferenceFragment: PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate runs the subclass's onCreatePreferences, so the screen already exists
        // when this loop runs.
        repeat(preferenceScreen.preferenceCount) { i ->
            val p = preferenceScreen.getPreference(i)
            initializeSummary(p)
        }
    }

    override fun onPause() {
        super.onPause()
        // The listener is active only between onResume and onPause; changes made while paused do
        // not refresh summaries until the next creation.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == null) return
        // Keys with no matching entry on this screen are ignored.
        val p = findPreference<Preference>(key) ?: return
        updatePrefSummary(p)
    }

    private fun initializeSummary(p: Preference) {
        // Categories are walked recursively, so nested entries also get summaries.
        if (p is PreferenceCategory) {
            repeat(p.preferenceCount) { i ->
                initializeSummary(p.getPreference(i))
            }
        } else {
            updatePrefSummary(p)
        }
    }

    protected open fun updatePrefSummary(p: Preference) {
        // Other preference types keep their summary unchanged.
        if (p is ListPreference) {
            p.summary = p.entry
        }
        if (p is EditTextPreference) {
            p.summary = p.text
        }
    }
}
