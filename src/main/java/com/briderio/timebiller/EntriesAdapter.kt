package com.briderio.timebiller

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Binds cursor rows to EntryHolder views. The click, long-click and icon callbacks are handed to
 * every holder.
 */
class EntriesAdapter(cursor:Cursor, listener:((View, Int)->Unit)?, longListener:((View,Int)->Boolean)?, iconCallback:(View,Int)->Unit) : BaseEntryAdapter<EntryHolder>(cursor, listener, longListener, iconCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): EntryHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.entryrow, parent, false)
        return EntryHolder(v, listener, longListener, iconCallback)
    }

}
