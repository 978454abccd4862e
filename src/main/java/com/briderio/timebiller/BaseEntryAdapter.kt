/*
 * Binds each cursor row into its holder, then colours the card by selection state. A selected row
 * gets the selected colour first, a single-selected row gets its colour only on dual-pane layouts,
 * and any other row gets the theme surface colour. The listeners and icon callback are only stored
 * here for subclasses.
 */
package com.briderio.timebiller

import android.database.Cursor
import android.view.View
import com.briderio.utility.BaseClickWithPopupHolder
import com.briderio.utility.CursorRecyclerViewAdapter
import com.briderio.utility.getThemeColour

/**
 * Base entry adapter built on CursorRecyclerViewAdapter.
 * The click and long-click listeners may be null.
 */
abstract class BaseEntryAdapter<T: BaseClickWithPopupHolder>(cursor:Cursor,
         protected val listener: ((View, Int) -> Unit)?,
         protected val longListener: ((View, Int) -> Boolean)?,
        protected val iconCallback: (View, Int) -> Unit):
    CursorRecyclerViewAdapter<T>(
            cursor
        ) {

    public override fun onBindViewHolder(viewHolder: T, cursor: Cursor?, position: Int) {
        // A null cursor leaves the holder as it was last bound.
        if (cursor == null) {
            return
        }
        viewHolder.bindViews(cursor, isSelected(position), isSingleSelected(position), selectionMode)
        if (isSelected(position)) {
            viewHolder.itemLayout.setCardBackgroundColor(viewHolder.itemLayout.context.resources.getColor(R.color.selected))
        }
        else if (isSingleSelected(position) && viewHolder.itemLayout.context.resources.getBoolean(R.bool.DualPane)) {
            viewHolder.itemLayout.setCardBackgroundColor(viewHolder.itemLayout.context.resources.getColor(R.color.tselectback))
        } else {
            // Holders are recycled, so the surface colour must be reset here or a reused card
            // would keep an earlier highlight.
            val surfaceColour = viewHolder.itemLayout.context.getThemeColour(R.attr.colorSurface)
            viewHolder.itemLayout.setCardBackgroundColor(surfaceColour)
        }
    }
}
