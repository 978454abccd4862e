/*
 * Shows a searchable dialog list and returns the ID of the row the user taps. Each change to the
 * query copies the fragment arguments, adds "FilterText" and asks the activity-scoped
 * DataViewModel to reload. The model's cursor LiveData then feeds the list adapter. A tap puts the
 * cursor's first column into resultData as "ID", sets RESULT_OK and dismisses.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar

class SearchListFragment : BaseDialogFragment() {

	override fun getLayoutID(): Int { return R.layout.findlist }

    /**
     * Scoped to the activity, so the same model instance is shared with the activity and any other
     * fragment that asks the same provider.
     */
    private val model : DataViewModel by lazy { ViewModelProvider(requireActivity()).get(DataViewModel::class.java) }

	private lateinit var searchView: SearchView 
	private lateinit var adapter: SimpleCursorAdapter
	
	/**
	 * The last filter sent to the model; an empty string means no filter.
	 */
	private var filterText: String 	= ""

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
			dismiss()
		}
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.find)

		searchView = requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.find).actionView as SearchView
		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(newText: String?): Boolean {
				return true
			}
			override fun onQueryTextChange(newText: String?): Boolean {
				// An empty query is treated as null, so clearing the box counts as "no filter".
				val text = if (TextUtils.isEmpty(newText)) null else newText
				// Skips a reload when the list is already unfiltered and the box is still empty.
				if (0 == filterText.length && null == text) {
					return true
				}
				
				if (0 < filterText.length && filterText.equals(text)) {
					return true
				}
				filterText = text ?: ""

				// Works on a copy so the fragment's own arguments keep no "FilterText".
				val args = Bundle(requireArguments())
				args.putString("FilterText", filterText)
				model.loadSearchListData(args)
				
				return true
			}
		})
		requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
			when (item.getItemId()) {
				android.R.id.home -> {
					dismiss()
					return@OnMenuItemClickListener true
				}
			}
			false
		})
		searchView.requestFocus()

		requireView().findViewById<ListView>(R.id.itemList).setEmptyView(requireView().findViewById<TextView>(R.id.emptytext))

		adapter = SimpleCursorAdapter(
			requireContext(),
			android.R.layout.simple_list_item_1,
			null,
			arrayOf (if (requireArguments().getBoolean("IsPrjType")) "Project" else "Name"),
			intArrayOf (android.R.id.text1),
			0
		)

		requireView().findViewById<ListView>(R.id.itemList).adapter = adapter

		requireView().findViewById<ListView>(R.id.itemList).setOnItemClickListener{ _, _, position, _ ->
			val resultIntent = Intent()
			
			// getItem returns the adapter's cursor moved to this row; column 0 is read as the ID,
			// so the loaded query must put the ID first.
			val item = adapter.getItem(position) as Cursor
			resultIntent.putExtra("ID", item.getLong(0))
			
			resultData = resultIntent
			resultCode = Activity.RESULT_OK
			dismiss()
		}

		val args = Bundle(requireArguments())
		// The first load sends null for no filter, while a later cleared query sends an empty
		// string.
		args.putString("FilterText", if (filterText.length == 0) null else filterText)
		model.loadSearchListData(args)

        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

		model.getDataCursor().observe(viewLifecycleOwner, Observer { cursor ->
			if (null != cursor) {
				// changeCursor closes the previous cursor, and only non-null cursors reach the
				// list.
				adapter.changeCursor(cursor)
				model.clearSearchData()
			}
		})

	}


}
