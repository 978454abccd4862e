/*
 * Expense list adapter: for each holder it inflates the expenserow layout and passes the click,
 * long-click and icon callbacks on to ExpenseHolder.
 */
package com.briderio.timebiller

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class ExpensesAdapter(cursor:Cursor, listener:((View, Int)->Unit)?, longListener:((View,Int)->Boolean)?, iconCallback:(View,Int)->Unit) : BaseEntryAdapter<ExpenseHolder>(cursor, listener, longListener, iconCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ExpenseHolder {
        // attachToRoot is false, so the parent adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.expenserow, parent, false)
        return ExpenseHolder(v, listener, longListener, iconCallback)
    }

}
