/*
 * Holds the app-wide demo state in a companion object and enforces the demo limit. Each checkDemo
 * overload takes an activity or a fragment and counts entries and expenses through DataViewModel's
 * database. While in demo mode it refuses with a message dialog once 30 are stored. MainActivity
 * sets isDemo from its key check.
 */
package com.briderio.timebiller

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.briderio.utility.MessageDialog

/**
 * Application class, contains static demo mode values
 */
class MainApplication : Application() {
    companion object {
        /**
         * MainActivity.onActivityResult compares this with the key string returned by the check
         * activity.
         */
        const val REFKEY = "z5Wp2aDwbY"
        var isDemo = true

        fun checkDemo(activity: FragmentActivity): Boolean {
            // Through the lazy delegate the ViewModel and its database are reached only when
            // isDemo is true.
            val model by lazy {
                ViewModelProviders.of(activity).get(DataViewModel::class.java)
            }
            if (MainApplication.isDemo) {
                val count = model.db.getEntriesExpensesCount()
                // The limit is inclusive: with 29 stored the call returns true, which lets the
                // count reach 30; at 30 or more it returns false.
                if (count >= 30L) {
                    // demo version, beyond limit
                    val msg = activity.getString(R.string.demomsg)
                    MessageDialog.showDialog(
                        activity.supportFragmentManager,
                        R.string.demomsg,
                        msg
                    )
                    return false
                }
            }
            return true
        }

        fun checkDemo(f: Fragment): Boolean {
            val model by lazy {
                // Unlike the activity overload, this ViewModel is scoped to the fragment itself,
                // not shared with its activity.
                ViewModelProviders.of(f).get(DataViewModel::class.java)
            }

            if (MainApplication.isDemo) {
                val count = model.db.getEntriesExpensesCount()
                if (count >= 30L) {
                    // demo version, beyond limit
                    val msg = f.getString(R.string.demomsg)
                    // The parent fragment manager shows the dialog through the manager that hosts
                    // this fragment.
                    MessageDialog.showDialog(f.parentFragmentManager, R.string.demomsg, msg)
                    return false
                }
            }
            return true
        }
    }
}
