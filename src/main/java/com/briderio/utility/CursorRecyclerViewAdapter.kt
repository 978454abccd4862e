/*
 * Binds RecyclerView rows to a Cursor: each bind first moves the cursor to the row, then calls the
 * abstract three-argument onBindViewHolder. An inner DataSetObserver is registered on the current
 * cursor, so that changes or invalidation of that cursor set mDataValid and rebind all rows.
 * swapCursor moves this observer from the old cursor to the new one. Row ids come from the "_id"
 * column. Selection works as in the list-based adapter, but positions are stored in a
 * SparseBooleanArray.
 */
package com.briderio.utility

import android.database.Cursor
import android.database.DataSetObserver
import android.util.SparseBooleanArray
import androidx.recyclerview.widget.RecyclerView

/**
 * <h1>Base Class for RecyclerView Adapter</h1>
 *
 * This class contains the basic support routines for recycler view adapters backed by a cursor
 */

abstract class CursorRecyclerViewAdapter<VH : RecyclerView.ViewHolder>(cursor: Cursor?)
    : RecyclerView.Adapter<VH>() {

    var cursor: Cursor? = null
        private set
    public var selectionMode: Boolean = false                       // are we in selection mode?
    private var selection : Int = -1                                // position of click selection
    protected var selectedItems : SparseBooleanArray                // selection of items (typically through LONG click)

    /**
     * While this is false, getItemCount returns 0, getItem returns null, getItemId returns 0 and
     * onBindViewHolder throws.
     */
    private var mDataValid: Boolean = false                         // is data valid (cursor has contents)?
    /**
     * The constructor uses getColumnIndex, which gives -1 when there is no "_id" column, while
     * swapCursor uses getColumnIndexOrThrow.
     */
    private var mRowIdColumn: Int = -1                              // index of primary key for _id field
    private val mDataSetObserver: DataSetObserver                   // observer tracking data changes

    /**
     * The observer is registered on the constructor's cursor so that its later changes reach this
     * adapter.
     */
    init {
        this.cursor = cursor
        this.mDataValid = cursor != null
        this.mRowIdColumn = if (mDataValid) cursor!!.getColumnIndex("_id") else -1
        this.mDataSetObserver = NotifyingDataSetObserver()
        if (cursor != null) cursor.registerDataSetObserver(this.mDataSetObserver)
        selectedItems = SparseBooleanArray()
    }

    abstract fun onBindViewHolder(viewHolder: VH, cursor: Cursor?, position: Int)

    override fun getItemCount(): Int {
        return if (mDataValid && cursor != null) cursor!!.count else 0
    }

    /**
     * Moves the shared cursor as a side effect; for example, if the row at position 2 has _id 17,
     * this returns 17.
     */
    override fun getItemId(position: Int): Long {
        return if (mDataValid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor!!.getLong(mRowIdColumn)
        } else 0
    }

    /**
     * Returns the shared cursor positioned at the row, not a copy, so values must be read before
     * another getItem or bind moves it.
     */
    fun getItem(position: Int): Cursor? {
        return if (mDataValid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor
        } else null
    }

    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(true)
    }

    /**
     * check throws IllegalStateException while the data is invalid, and moveToPosition fails for
     * positions out of range, such as 5 on a cursor with 5 rows.
     */
    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        check(mDataValid) { "this should only be called when the cursor is valid" }
        if (!cursor!!.moveToPosition(position)) {
            throw IllegalStateException("couldn't move cursor to position $position")
        }
        onBindViewHolder(viewHolder, cursor!!, position)
    }

    /**
     * Closes the cursor that was replaced, whereas swapCursor hands it back to the caller; passing
     * the current cursor returns null, so nothing is closed.
     */
    fun changeCursor(cursor: Cursor) {
        val old = swapCursor(cursor)
        old?.close()
    }

    /**
     * Unregistering from the old cursor before registering on the new one stops the old cursor's
     * changes from refreshing this adapter.
     */
    fun swapCursor(newCursor: Cursor): Cursor? {
        if (newCursor == cursor) {
            return null
        }
        val oldCursor = cursor
        if (cursor != null) {
            cursor!!.unregisterDataSetObserver(mDataSetObserver)
        }
        cursor = newCursor
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver)
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id")
            mDataValid = true
            // notify the observers about the new cursor
            notifyDataSetChanged()
        } else {
            mRowIdColumn = -1
            mDataValid = false
            // notify the observers about the lack of a data set
            notifyDataSetChanged()
        }
        return oldCursor
    }

    /**
     * onChanged marks the data valid and onInvalidated marks it invalid; both rebind every row.
     */
    private inner class NotifyingDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            mDataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            mDataValid = false
            notifyDataSetChanged()
        }
    }


    fun toggleSelection(pos : Int) {
        // Reads with a default of false; deselecting deletes the key, so size() counts only
        // selected rows.
        if (selectedItems[pos, false]) {
            selectedItems.delete(pos)
        }
        else {
            selectedItems.put(pos, true)
        }
        notifyDataSetChanged()
    }

    /**
     * This does not call notifyDataSetChanged, so the caller must refresh the rows.
     */
    fun setSelection(pos: Int, isSelected: Boolean) {
        if (!isSelected) {
            selectedItems.delete(pos)
        }
        else {
            selectedItems.put(pos, isSelected)
        }
    }

    fun setSelections(sels: ArrayList<Int>) {
        for (sel in sels) {
            selectedItems.put(sel, true)
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        var count : Int = getItemCount()
        for (i in 0 until count) {
            selectedItems.put(i, true)
        }
        notifyDataSetChanged()
    }

    /**
     * Passing -1 has the same effect as clearSingleSelection.
     */
    fun setSingleSelection(pos: Int) {
        selection = pos
        notifyDataSetChanged()
    }

    fun isSingleSelected(pos: Int): Boolean {
        return selection == pos
    }

    fun getSingleSelection(): Int {
        return selection
    }

    /**
     * SparseBooleanArray.get returns false for a position that was never stored.
     */
    fun isSelected(pos: Int): Boolean {
        return selectedItems[pos]
    }

    fun clearSingleSelection() {
        selection = -1
        notifyDataSetChanged()
    }

    fun clearSelections() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    val selectedItemCount: Int
        get() = selectedItems.size()

    /**
     * keyAt walks the keys in ascending order, so positions selected as 7 and then 2 come back as
     * [2, 7].
     */
    fun getSelectedItems(): ArrayList<Int> {
        val items = ArrayList<Int>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            items.add(selectedItems.keyAt(i))
        }
        return items
    }

}
