/*
 * Edit form for general expenses. It fills the category dropdown from the stored CATEGORY list and
 * the amount box from the record, and on save copies both back into expense.
 */
package com.briderio.timebiller

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

import com.google.android.material.textfield.TextInputEditText

class GenExpenseEditFragment : BaseExpenseEditFragment() {

    override fun getExpenseType(): Int {
        return ExpenseRec.GENERAL
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val catAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line, android.R.id.text1,
            model.db.getListDataArray(ListType.CATEGORY)
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.categoryBox).setAdapter(catAdapter)
        requireView().findViewById<AutoCompleteTextView>(R.id.categoryBox).setText(expense.category)
        // Fills the amount only on the first update and only when it is positive, so a zero amount
        // leaves the box empty rather than showing 0.0.
        if (initialUpdate && expense.amount > 0) {
            requireView().findViewById<TextInputEditText>(R.id.amountBox)
                .setText(expense.amount.toString())
        }
    }

    override fun getLayoutID(): Int {
        return R.layout.genexpenseform
    }

    override fun saveEdits() : Boolean {
        expense.category =
            requireView().findViewById<AutoCompleteTextView>(R.id.categoryBox).text.toString()
        val amountText = requireView().findViewById<TextInputEditText>(R.id.amountBox).text.toString()
        // Text that does not parse, such as an empty box or "12,50", is saved as 0.0; the method
        // returns true either way.
        try {
            expense.amount = amountText.toDouble()
        } catch (ex: NumberFormatException) {
            expense.amount = 0.0
        }
        return true
    }
}
