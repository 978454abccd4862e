package com.briderio.timebiller.options

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.briderio.timebiller.R

/**
 * Hosts the option screens: a list of the groups, each opening its preference fragment in place.
 * Back or Up returns to the list, then to the caller, which reloads its lists on return.
 */
class OptionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.options)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setResult(Activity.RESULT_OK)

        val list = findViewById<ListView>(R.id.optionlist)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayOf(
            getString(R.string.prefgeneral), getString(R.string.prefdefaults),
            getString(R.string.prefcustom), getString(R.string.preftimer)))
        list.setOnItemClickListener { _, _, position, _ ->
            val fragment = when (position) {
                0 -> GeneralPreferenceFragment()
                1 -> DefaultsPreferenceFragment()
                2 -> CustomPreferenceFragment()
                else -> TimerPreferenceFragment()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.optionscontent, fragment)
                .addToBackStack(null)
                .commit()
        }
        // The list is hidden while a group is shown over it.
        supportFragmentManager.addOnBackStackChangedListener {
            list.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }
        list.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        if (!supportFragmentManager.popBackStackImmediate())
            finish()
        return true
    }
}
