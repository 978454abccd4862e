/*
 * A base ViewHolder that wires optional click and long-click callbacks to the item view, passing
 * the view and its current adapter position. Binding an item of type T is left to subclasses
 * through bindViews.
 */
package com.briderio.utility

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewClickHolder<in T> (v: View, listener: ((View, Int) -> Unit)?, longListener: ((View, Int) -> Boolean)?) : RecyclerView.ViewHolder(v) {
    private var listener: ((View, Int) -> Unit)? = listener
    private var longListener: ((View, Int) -> Boolean)? = longListener

    init {
        if (listener != null) {
            v.setOnClickListener { view -> this.listener?.invoke(view, adapterPosition) }
        }

        if(this.longListener != null) {
            v.setOnLongClickListener { view ->
                this.longListener?.invoke(view, adapterPosition) ?: false
            }
        }
    }
    abstract fun bindViews(item: T, isSelected: Boolean, isCurrentlySelected: Boolean, selectionMode: Boolean)
}
