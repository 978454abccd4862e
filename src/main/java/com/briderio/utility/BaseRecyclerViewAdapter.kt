/*
 * Holds the list shown by a RecyclerView together with two separate selection states: one
 * click-selected position, where -1 means none, and a set of selected positions kept as map keys.
 * Most selection changes call notifyDataSetChanged so that every row is rebound, and subclasses
 * read isSelected or isSingleSelected while binding. Selections are keyed by position, not by
 * item.
 */
package com.briderio.utility

import androidx.recyclerview.widget.RecyclerView

/**
 * <h1>Base Class for RecyclerView Adapter</h1>
 *
 * This class contains the basic support routines for recycler view adapters
 */

abstract class BaseRecyclerViewAdapter<T: RecyclerView.ViewHolder, D>(data: List<D>) : RecyclerView.Adapter<T>() {


    var data: List<D> = data                                        // data to be presented
    public var selectionMode: Boolean = false                       // are we in selection mode?
    /**
     * Holds -1 when nothing is click-selected; clearSingleSelection puts it back to -1.
     */
    private var selection : Int = -1                                // position of click selection
    /**
     * Only true values are ever kept, because deselecting removes the key, so the map size equals
     * the number of selected rows.
     */
    private val selectedItems = mutableMapOf<Int,Boolean>()         // selection of items (typically through LONG click)

    /**
     * For example, if position 3 is absent it is stored as true, and a second call removes it
     * again.
     */
    fun toggleSelection(pos: Int) {
        var isSelected = selectedItems[pos] == true
        if (isSelected) {
            selectedItems.remove(pos)
        }
        else {
            selectedItems[pos] = true
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike the other setters, this does not call notifyDataSetChanged, so the caller must
     * refresh the rows.
     */
    fun setSelection(pos: Int, isSelected: Boolean) {
        if (!isSelected) {
            selectedItems.remove(pos)
        }
        else {
            selectedItems[pos] = isSelected
        }
    }

    fun setSelections(sels: ArrayList<Int>) {
        for (sel in sels) {
            selectedItems[sel] = true
        }
        notifyDataSetChanged()
    }

    /**
     * Covers positions 0 to data.size - 1, because getItemCount returns the size of the list.
     */
    fun selectAll() {
        var count : Int = getItemCount()
        for (i in 0 until count) {
            selectedItems[i] = true
        }
        notifyDataSetChanged()
    }

    var singleSelection: Int
        get() = selection
        set(value) {
            selection = value
            notifyDataSetChanged()
        }

    fun isSingleSelected(pos: Int): Boolean {
        return pos == selection
    }

    fun isSelected(pos: Int): Boolean {
        return selectedItems[pos] ?: false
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
        get() = selectedItems.size

    /**
     * The order follows insertion order, since mutableMapOf keeps keys in the order they were
     * added.
     */
    fun getSelectedItems(): ArrayList<Int> {
        val items = ArrayList<Int>(selectedItems.size)
        for ( element in selectedItems.keys) {
            items.add(element)
        }
        return items
    }

    fun getItem(pos: Int) : D {
        return data[pos]
    }

    /**
     * Selected positions are kept, so after the list is replaced they may point at different
     * items.
     */
    fun updateData(newData : List<D>) {
        data = newData
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
