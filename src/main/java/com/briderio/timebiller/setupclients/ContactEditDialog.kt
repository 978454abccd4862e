/*
 * The toolbar's OK item runs saveData, which refuses an empty name, adds or renames the contact
 * through the activity-scoped DataViewModel's db, and only then sets the result and dismisses. A
 * database error leaves the dialog open with a snackbar. A dismissal without a save keeps
 * RESULT_CANCELED, which BaseDialogFragment passes to the target fragment.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

/**
 * Adds a bill-to contact to the client in the "ClientID" argument, or renames the one given in
 * the "ContactID" and "Contact" arguments. Returns "ClientID", "ContactID", "Contact" and "IsNew".
 */
class ContactEditDialog : BaseDialogFragment() {
    /**
     * Shared with the activity's other fragments, and created on first use, once the fragment is
     * attached.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    override fun getLayoutID(): Int = R.layout.nameform

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.billto)
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.inflateMenu(R.menu.ok)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.ok -> {
                    saveData()
                    true
                }
                else -> false
            }
        }
        val nameEdit = requireView().findViewById<TextInputEditText>(R.id.nameEdit)
        // The text is set only on first creation, so a recreated dialog keeps what was typed.
        if (savedInstanceState == null) nameEdit.setText(requireArguments().getString("Contact"))
        nameEdit.requestFocus()
    }

    private fun saveData() {
        val nameEdit = requireView().findViewById<TextInputEditText>(R.id.nameEdit)
        val name = nameEdit.text.toString()
        if (name.isEmpty()) {
            Snackbar.make(nameEdit, R.string.nonemptystr, Snackbar.LENGTH_LONG).show()
            return
        }
        // For a rename, "ClientID" is not used by the update; it is only passed back in the
        // result.
        val clientID = requireArguments().getLong("ClientID", -1)
        var contactID = requireArguments().getLong("ContactID", -1)
        // A missing "ContactID" reads as -1, and that selects the add.
        val isNew = contactID == -1L
        try {
            if (isNew)
                // A single insert, so no transaction is needed; contactID becomes the new row's
                // id.
                contactID = model.db.addContact(clientID, name)
            else
                model.db.updateContact(contactID, name)
        } catch (ex: SQLiteException) {
            // The message is shown (or an empty text if there is none) and the method returns
            // before any result is set.
            Snackbar.make(nameEdit, ex.message ?: "", Snackbar.LENGTH_LONG).show()
            return
        }
        // "ClientID" is -1 here if the caller gave none.
        resultData = Intent().putExtra("ClientID", clientID).putExtra("ContactID", contactID)
            .putExtra("Contact", name).putExtra("IsNew", isNew)
        resultCode = Activity.RESULT_OK
        dismiss()
    }
}
