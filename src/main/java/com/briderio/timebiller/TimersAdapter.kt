/*
 * Shows every slot of a TaskTimers pool as a row and passes button and card clicks straight to the
 * caller's callbacks. It tracks at most one selected row, whose button panel is expanded.
 */
package com.briderio.timebiller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class TimersAdapter( private val timers: TaskTimers,
                     private val buttonCallback: ((TimerButton, Int) -> Unit),
                     private val itemClickCallback: ((View?, Int) -> Unit) ) : RecyclerView.Adapter<TimerHolder>() {
    /**
     * NO_POSITION means no row is selected.
     */
    private var selection = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.timerrow, parent, false)
        return TimerHolder(view, buttonCallback, itemClickCallback)
    }

    override fun getItemCount(): Int {
        // Always the full pool size, so UNUSED slots appear as empty rows.
        return timers.timers.size
    }

    override fun onBindViewHolder(holder: TimerHolder, position: Int) {
        holder.bindViews( timers.timers[position], isSingleSelected(position) )
    }

    fun isSingleSelected( pos: Int ) : Boolean {
        return pos == selection
    }

    /**
     * Rebinds every row, so the previously selected row collapses and the new one expands.
     */
    fun setSingleSelection( pos: Int ) {
        selection = pos
        notifyDataSetChanged()
    }

    fun getSingleSelection() : Int {
        return selection
    }

    fun clearSingleSelection() {
        selection = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }
}
