/*
 * Shows find results in two swipeable tabs, entries and expenses, each given the same search text.
 * PageAdapter builds both child fragments once and copies the FindText argument into each.
 * onActivityCreated then sets up the toolbar, installs the adapter and links the tab strip to the
 * pager.
 */
package com.briderio.timebiller

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Locale

class FindFragment : BaseDialogFragment() {

    /**
     * Reads the outer fragment's arguments in init, so it can only be built once FindFragment's
     * arguments exist, as they do in onActivityCreated.
     */
    inner class PageAdapter : FragmentStateAdapter(this@FindFragment) {
        private val entries: EntryFindFragment = EntryFindFragment()
        private val expenses: ExpenseFindFragment = ExpenseFindFragment()

        init {
            val entryBundle = Bundle()
            // A missing FindText becomes an empty string, so each child always receives the key.
            entryBundle.putString(
                "FindText", requireArguments().getString(
                    "FindText",
                    ""
                )
            )
            entries.arguments = entryBundle
            val expBundle = Bundle()
            expBundle.putString(
                "FindText", requireArguments().getString(
                    "FindText",
                    ""
                )
            )
            expenses.arguments = expBundle
        }

        /**
         * Hands back the same two instances each time; any position other than 1 gets the entries
         * page.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> entries
                1 -> expenses
                else -> entries
            }
        }

        override fun getItemCount(): Int {
            // Must stay in step with the two cases in createFragment and in the tab labeller.
            return 2
        }

    }

    override fun getLayoutID(): Int {
        return R.layout.findbase
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.findresults)
        // The navigation button closes the whole dialog.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<ViewPager2>(R.id.mainpager).adapter = PageAdapter()
        // Labels tabs from string resources upper-cased in the device locale; attach() keeps tab
        // selection and pages in step.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.maintab),
            requireView().findViewById<ViewPager2>(R.id.mainpager)
        ) { tab: TabLayout.Tab, position: Int ->
            when (position) {
                0 -> {
                    tab.text = getString(R.string.entry).uppercase(
                        Locale.getDefault()
                    )
                }
                1 -> {
                    tab.text = getString(R.string.expense).uppercase(
                        Locale.getDefault()
                    )
                }
            }
        }.attach()
        requireView().findViewById<ViewPager2>(R.id.mainpager).currentItem = 0
    }

}
