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

/**
 * Lists entries matching the FindText argument and opens the selected one as a dialog or in the
 * details pane.
 */
class EntryFindFragment : Fragment() {

	//UI
	private var dualPane: Boolean = false
	private lateinit var adapter: EntriesAdapter

	//Data
	private val model:DataViewModel by lazy{
		ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
	}
	private var lastSelection = -1
	private var currentEntryID = -1L


	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.findresult, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// DualPane decides whether an entry opens in a dialog or in the R.id.details pane.
		dualPane = resources.getBoolean(R.bool.DualPane)

		// view is non-null here because onCreateView has already returned it.
		view!!.findViewById<RecyclerView>(R.id.mainList).setHasFixedSize(true)
		view!!.findViewById<RecyclerView>(R.id.mainList).layoutManager = LinearLayoutManager(requireContext())

		val findText = requireArguments().getString("FindText", "")
		performSearch(findText)
	}

	//When there are updates to entries, renew the search query
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// 1012 matches the target request code set on the dialog, so edits made there rerun the
		// search.
		if (requestCode == VIEWENTRYREQ) { //Edit entry window
			val findText = requireArguments().getString("FindText", "")
			performSearch(findText)
		} else super.onActivityResult(requestCode, resultCode, data)
	}

	private fun performSearch(query: String){
		// Each search builds a new adapter, so earlier selection highlighting is lost.
		val cursor = model.db.getEntryDisplayData(query)
		adapter = EntriesAdapter(cursor,
			{ _, position: Int -> openItem(position) },
			{ _,_ ->	false },
			{ _, position: Int -> openItem(position) })
		val list = view!!.findViewById<RecyclerView>(R.id.mainList)
		list.adapter = adapter
	}

	private fun openItem(position: Int) {
		lastSelection = position
		adapter.setSingleSelection(position)
		val cursor = adapter.getItem(position)
		cursor?.let {
			// Column 0 of the display cursor is read as the entry ID.
			currentEntryID = it.getLong(0)
			//Show existing entry information
			showEntrySummary(currentEntryID)
		}
	}

	private fun showEntrySummary(entryID: Long) {
		//Set up the data, we will either need a new dialog or fragment, both need the same information
		val args = Bundle()
		args.putLong("EntryID", entryID)
		args.putBoolean("TimeEntry", true)
		if (!dualPane) {   //We don't have the fragment, so we need to open a dialog
			val details = EntryViewFragment()
			details.arguments = args
			// The target fragment lets the dialog report back to onActivityResult with 1012.
			details.setTargetFragment(this, VIEWENTRYREQ)
			details.show(parentFragmentManager, "viewentry")
		} else { //We can do a fragment swap without worrying about IDs or if the dialog has been made
			//Highlight the selected item
			adapter.setSingleSelection(lastSelection)
			//Verify that the proper viewer is open
			val detail = parentFragmentManager.findFragmentById(R.id.details)
					as EntryViewFragment?
			if(detail == null || detail.currentEntryID != entryID) {
				//Create fragments
				val details = EntryViewFragment()
				// The pane is replaced only when it is empty or showing a different entry.
				details.arguments = args
				//Make fragment transactions
				parentFragmentManager
					.beginTransaction()
					.replace(R.id.details, details).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commit()
			}
		}
	}

}
