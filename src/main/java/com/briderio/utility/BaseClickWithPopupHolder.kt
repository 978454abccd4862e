/*
 * Binds one Cursor row in a RecyclerView. It forwards clicks and long clicks to optional
 * callbacks, passing the current adapter position.
 */
package com.briderio.utility

import android.database.Cursor
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

abstract class BaseClickWithPopupHolder(
  v: View,
  private var listener: ((View, Int) -> Unit)?,
  private var longListener: ((View, Int) -> Boolean)?
):RecyclerView.ViewHolder(v) {
  /**
   * The root view must be a CardView, or the cast throws.
   */
  var itemLayout:CardView=v as CardView

  /**
   * Listeners are attached only if a callback was given at construction.
   */
  init {
    if(listener!=null)
      v.setOnClickListener{
        listener?.invoke(it,adapterPosition)
      }
    if(longListener!=null){
      v.setOnLongClickListener {
        longListener?.invoke(it,adapterPosition) ?: false
      }
    }
  }

  abstract fun bindViews(c: Cursor, isSelected:Boolean, isCurrentlySelected:Boolean, selectionMode:Boolean)
}
