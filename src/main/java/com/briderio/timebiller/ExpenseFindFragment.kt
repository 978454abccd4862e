/*
 * Lists the expenses that match the "FindText" argument and opens the tapped one in an entry
 * viewer. performSearch loads a cursor from the activity-scoped DataViewModel's database into a
 * new ExpensesAdapter. Row taps and icon taps both go through openItem, which highlights the row
 * and passes its ID to showExpenseSummary. On single-pane layouts the viewer is a dialog whose
 * result reruns the search, and on dual-pane layouts it replaces the details container.
 */
package com.briderio.timebiller

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ExpenseFindFragment : Fragment() {
    private val model: DataViewModel by lazy { ViewModelProvider(requireActivity()).get(DataViewModel::class.java) }
    private var dualPane: Boolean = false
    /**
     * Adapter position of the last opened row, applied again as the highlight when the details
     * pane is updated.
     */
    private var lastSelection = -1
    private var currentExpenseID = -1L //no expense selected
    private lateinit var adapter: ExpensesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.findresult, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This resource value decides whether entries open as a dialog or in the side details
        // pane.
        dualPane = resources.getBoolean(R.bool.DualPane)
        requireView().findViewById<RecyclerView>(R.id.mainList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mainList).layoutManager = LinearLayoutManager(requireContext())
        val findText = requireArguments().getString("FindText", "")
        performSearch(findText)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode)
        {
            // Only results from the viewer dialog started in showExpenseSummary are handled here,
            // and the list is rebuilt with the same query so edited rows show their current
            // values.
            VIEWENTRYREQ -> {
                //expense info has changed, probably, update information
                val findText = requireArguments().getString("FindText", "")
                performSearch(findText)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun performSearch(query: String)
    {
        // Each search builds a new adapter over a new cursor and replaces the old one, and long
        // presses return false so they are not consumed.
        adapter = model.db.getExpenseDisplayData(query).let {c ->
            ExpensesAdapter(c, { _: View, pos: Int -> openItem(pos) }, { _: View, _: Int -> false }, {_:View, pos->
                openItem(pos) }) }
        requireView().findViewById<RecyclerView>(R.id.mainList).adapter = adapter
    }

    private fun  openItem(pos:Int)
    {
        lastSelection = pos
        adapter.setSingleSelection(pos)
        adapter.getItem(pos)?.let { item ->
            currentExpenseID = item.getLong(0)
            showExpenseSummary(currentExpenseID)
        }
    }

    private fun showExpenseSummary(entryID: Long)
    {
        val data = Bundle().apply{
            putLong("EntryID", entryID)
            putBoolean("TimeEntry", false)
        }
        if (!dualPane) {
            val viewer = EntryViewFragment().apply {
                arguments = data
                // The target fragment links the dialog back here, so onActivityResult receives
                // VIEWENTRYREQ when the dialog finishes.
                setTargetFragment(this@ExpenseFindFragment, VIEWENTRYREQ)
            }
            viewer.show(parentFragmentManager, "viewentry")
        }
        else
        {
            adapter.setSingleSelection(lastSelection)
            //check if fragment is already current
            var viewer = parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
            if (viewer == null || viewer.currentEntryID != entryID)
            {
                viewer = EntryViewFragment().apply {
                    arguments = data
                }
                parentFragmentManager.beginTransaction().replace(R.id.details, viewer)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
            }

        }
    }
}
