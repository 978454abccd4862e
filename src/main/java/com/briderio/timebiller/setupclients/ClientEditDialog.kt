/*
 * saveData is reached only through the toolbar's OK item and runs in a fixed order: it checks the
 * name, writes through the activity's shared DataViewModel database, stores the result and then
 * dismisses. The result code and extras are set only after a successful write. Closing with the
 * navigation icon therefore keeps the base class's RESULT_CANCELED and null data, and
 * BaseDialogFragment hands those to the target fragment when the dialog is dismissed.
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
 * Adds a client, or renames the one given in the "ClientID" and "Client" arguments. A new client
 * also gets its non-project project. Returns "ClientID", "Client" and "IsNew".
 */
class ClientEditDialog : BaseDialogFragment() {
    /**
     * Scoped to the activity, so this dialog uses the same DataViewModel, and so the same db, as
     * the fragments that open it; lazy because requireActivity works only once the fragment is
     * attached.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    override fun getLayoutID(): Int = R.layout.nameform

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.client)
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.inflateMenu(R.menu.ok)
        // Only the OK item is consumed; any other id returns false.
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
        // After recreation the edit text restores its own text.
        if (savedInstanceState == null) nameEdit.setText(requireArguments().getString("Client"))
        nameEdit.requestFocus()
    }

    private fun saveData() {
        val nameEdit = requireView().findViewById<TextInputEditText>(R.id.nameEdit)
        val name = nameEdit.text.toString()
        // Only a zero-length name is refused; a name of spaces passes, because the text is not
        // trimmed.
        if (name.isEmpty()) {
            Snackbar.make(nameEdit, R.string.nonemptystr, Snackbar.LENGTH_LONG).show()
            return
        }
        // A missing "ClientID" argument reads as -1, and -1 is what marks an add rather than a
        // rename.
        var clientID = requireArguments().getLong("ClientID", -1)
        val isNew = clientID == -1L
        try {
            if (isNew) {
                // The client and its non-project project are added together or not at all.
                model.db.beginTransaction()
                try {
                    clientID = model.db.addClient(name)
                    model.db.addNonProjectProject(clientID, getString(R.string.nonprj))
                    // commit is reached only when both adds return; if either throws, the finally
                    // block still ends the transaction, without a commit.
                    model.db.commit()
                } finally {
                    model.db.endTransaction()
                }
            } else
                model.db.updateClient(clientID, name)
        } catch (ex: SQLiteException) {
            // On a database error the message is shown, with an empty text when the exception has
            // none, and the dialog stays open with its result unchanged.
            Snackbar.make(nameEdit, ex.message ?: "", Snackbar.LENGTH_LONG).show()
            return
        }
        // For an add, clientID now holds the id addClient returned. For example, with no
        // "ClientID" argument: -1, then isNew is true, then the new id is returned.
        resultData = Intent().putExtra("ClientID", clientID).putExtra("Client", name).putExtra("IsNew", isNew)
        resultCode = Activity.RESULT_OK
        dismiss()
    }
}
