/*
 * Shows one time entry or expense as an expandable list of labelled rows under group headings,
 * built from an EntryViewData filled from the activity-scoped DataViewModel's db. The entry id
 * comes from arguments, saved state or setEntryID, and every path ends in loadData, which rebuilds
 * data and installs a fresh DataListAdapter that reads data on each call. In single-pane layouts
 * the fragment shows its own toolbar and edit button, which opens the matching edit dialog with
 * this fragment as target, so a successful edit comes back through onActivityResult and reloads
 * the list. In dual-pane layouts both controls are hidden, and clear can empty the list.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class EntryViewFragment : BaseDialogFragment() {
    /**
     * Scoped to the activity, so this fragment shares one DataViewModel and its db with anything
     * else in that activity.
     */
    private val model by lazy {ViewModelProvider(requireActivity()).get(DataViewModel::class.java)}
    /**
     * Replaced by each loadData; the adapter reads it on every call rather than keeping its own
     * copy.
     */
    private lateinit var data: EntryViewData
    private lateinit var adapter : DataListAdapter
    /**
     * 0 means no entry: loadData does nothing for it, and clear resets to it.
     */
    private var entryID = 0L
    private var dualPane = false
    /**
     * Chooses between the mileage and general expense editors; loadData sets it from
     * generateExpense, and it is carried across recreation in saved state.
     */
    private var isMileageExpense = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val detailFrame = requireActivity().findViewById<View>(R.id.details)
        // A missing or hidden R.id.details frame in the activity layout gives false, so the
        // fragment runs single-pane.
        dualPane = detailFrame?.visibility == View.VISIBLE

        if (dualPane) {
            // In dual-pane mode the fragment shows no toolbar or edit button of its own.
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.editFab).hide()
        } else {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
                dismiss()
            }

            // The TimeEntry argument picks time-entry or expense editing; for expenses
            // isMileageExpense picks the editor, and both expense editors take the id under
            // ExpenseID rather than EntryID.
            requireView().findViewById<FloatingActionButton>(R.id.editFab).setOnClickListener {
                val args = Bundle()
                if (requireArguments().getBoolean("TimeEntry")) {
                    val editFrag = EntryEditFragment()
                    args.putLong("EntryID", entryID)
                    editFrag.arguments = args
                    // The target fragment and EDITENTRYREQ send the editor's result back to
                    // onActivityResult here.
                    editFrag.setTargetFragment(this, EDITENTRYREQ)
                    editFrag.show(parentFragmentManager, "editentry")
                } else {
                    if (isMileageExpense) {
                        val editFrag = MileExpenseEditFragment()
                        args.putLong("ExpenseID", entryID)
                        editFrag.arguments = args
                        editFrag.setTargetFragment(this, EDITENTRYREQ)
                        editFrag.show(parentFragmentManager, "newmileage")
                    } else {
                        val editFrag = GenExpenseEditFragment()
                        args.putLong("ExpenseID", entryID)
                        editFrag.arguments = args
                        editFrag.setTargetFragment(this, EDITENTRYREQ)
                        editFrag.show(parentFragmentManager, "newgeneral")
                    }
                }
            }
        }

        // A fresh start reads the id from the arguments; after recreation the saved id wins, so an
        // id set later by setEntryID survives rotation.
        if (savedInstanceState == null) {
            entryID = requireArguments().getLong("EntryID")
        } else {
            entryID = savedInstanceState.getLong("EntryID")
            isMileageExpense = savedInstanceState.getBoolean("IsMileage")
        }
        loadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("EntryID", entryID)
        outState.putBoolean("IsMileage", isMileageExpense)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result from this fragment's own editors reloads; any other result goes
        // to the default handling.
        if (requestCode == EDITENTRYREQ && resultCode == Activity.RESULT_OK) {
            loadData()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun loadData() {
        if (entryID == 0L) return

        val ctx = requireContext()
        data = EntryViewData(ctx)

        val isTimeEntry = requireArguments().getBoolean("TimeEntry")
        if (isTimeEntry) {
            // When generate reports failure the method returns before building an adapter, so the
            // list keeps what it showed before.
            if (!data.generate(ctx, model.db, entryID)) {
                return
            }
        } else {
            // For expenses the returned boolean is stored as the mileage marker that the edit
            // button uses, not checked as a success flag.
            isMileageExpense = data.generateExpense(ctx, model.db, entryID)
        }

        // Each load makes a new adapter, and then every group is expanded; for example, groupCount
        // 3 expands groups 0, 1 and 2.
        adapter = DataListAdapter()
        val lv = requireView().findViewById<ExpandableListView>(R.id.expandlist)
        lv.setAdapter(adapter)

        for (i in 0 until data.groupCount) {
            requireView().findViewById<ExpandableListView>(R.id.expandlist).expandGroup(i)
        }
    }

    fun clear() {
        // Returns quietly before the view exists or after it is destroyed, when requireView would
        // throw.
        if (view == null) return
        // The cast picks the ExpandableListAdapter overload of setAdapter, because a bare null
        // would be ambiguous with the ListAdapter overload.
        requireView().findViewById<ExpandableListView>(R.id.expandlist).setAdapter(null as com.briderio.timebiller.EntryViewFragment.DataListAdapter?)
        entryID = 0
    }

    override fun getLayoutID(): Int = R.layout.entryview

    val currentEntryID: Long
        get() = entryID

    /**
     * Switching entries reloads at once; an id of 0 leaves the current list in place because
     * loadData returns early.
     */
    fun setEntryID(entryID: Long) {
        this.entryID = entryID
        loadData()
    }
    /**
     * Inner, so it reads the fragment's current data and activity: groups map to data's groups,
     * and children map to ViewItem rows.
     */
    inner class DataListAdapter : BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int): Any {
            return data.getGroup(groupPosition)
        }

        override fun getGroupId(groupPosition: Int): Long {
            // Group ids are positions, which stay fixed until loadData installs a new adapter;
            // hasStableIds relies on this.
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
                                  convertView: View?, parent: ViewGroup?): View {

            var view = convertView
            if (view == null) { //no view to re-use, create new
                val inflater = requireActivity().getLayoutInflater()
                view = inflater.inflate(R.layout.folderrow, null)
            }

            // set group name
            view!!.findViewById<ImageView>(R.id.image).visibility = View.GONE
            val group = view.findViewById<TextView>(R.id.text)
            // Group values must be CharSequence, or this cast throws.
            group.setText(data.getGroup(groupPosition) as CharSequence)

            return view
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return data.getChildItem(groupPosition, childPosition)
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Child ids are the ViewItem keys; a null child throws here.
            val value = getChild(groupPosition, childPosition) as ViewItem?
            return value!!.key.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int,
                                  isLastChild: Boolean, convertView: View?,
                                  parent: ViewGroup?): View {

            var view = convertView
            if (view == null) { //no view to re-use, create new
                val inflater = requireActivity().getLayoutInflater()
                view = inflater.inflate(R.layout.viewrow, null)
            }

            //get item
            val entry = data.getChildItem(groupPosition, childPosition)
            view!!.findViewById<ImageView>(R.id.StatusImg).setImageResource(entry.icon)
            view.findViewById<TextView>(R.id.headerView).setText(entry.header)
            view.findViewById<TextView>(R.id.text).setText(entry.value)
            return view
        }

        override fun getGroupCount(): Int {
            return data.groupCount
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // A group with no children list counts as having 0 children.
            val list = data.getChildren(groupPosition)
            return list?.size ?: 0
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }
}
