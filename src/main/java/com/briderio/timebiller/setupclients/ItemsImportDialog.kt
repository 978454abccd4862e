package com.briderio.timebiller.setupclients

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.briderio.timebiller.CLIENTS
import com.briderio.timebiller.CONTACTS
import com.briderio.timebiller.PROJECTS
import com.briderio.timebiller.PRJTASKS
import com.briderio.timebiller.TASKS
import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.R
import com.briderio.utility.TextFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException

/**
 * A class for displaying a dialog with a list of items read from a file that can be added in bulk
 * to the client, project, task, contact or project task tables. This class also handles the
 * actual import of items into the db.
 *
 */
class ItemsImportDialog : DialogFragment() {
    /**
     * The list of items to be added to the database
     */
    private lateinit var items: Array<String>
    /**
     * Lazy-loaded dataviewmodel for db functionality
     * @see [DataViewModel]
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    /**
     * [Dialog] override called for creating a new dialog window. The creation process depends on
     * having the "FileUri" parameter set, which points to the file that was selected for import
     * by the user. This brings up a toast to notify the user if there is an
     * error reading the file. The dialog contains a message string parameter that will be used
     * as the main title, a list of the items, a positive button labeled
     * Import and a cancel button.
     *
     * @param savedInstanceState passed on to the default dialog if the file can't be read
     * @return the created [AlertDialog]
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(requireArguments().getString("Message"))
        try {
            // If the file can't be read, items stays unset, but the Import listener that reads it
            // is never installed, so only the toast and a bare default dialog appear.
            items = TextFile.readFromFile(requireContext(), Uri.parse(requireArguments().getString("FileUri"))).toTypedArray()
        } catch (e: IOException) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            // This fallback dialog has no title, list or buttons.
            return super.onCreateDialog(savedInstanceState)
        }
        // The listener ignores taps, so the list only previews the lines that will be imported.
        builder.setItems(items){_,_->}
        builder.setPositiveButton(R.string.Import){ dialog, _ ->
            dialog.dismiss()
            // "Type" tells which table the items go into
            when (requireArguments().getInt("Type")) {
                PROJECTS -> {
                    val clntID = requireArguments().getLong("ClientID")
                    addProjects(clntID, items)
                }
                TASKS -> {
                    val clntID = requireArguments().getLong("ClientID")
                    addTasks(clntID, items)
                }
                CONTACTS -> {
                    val clntID = requireArguments().getLong("ClientID")
                    addContacts(clntID, items)
                }
                CLIENTS -> {
                    addClients(items)
                }
                PRJTASKS -> {
                    val prjID = requireArguments().getLong("ProjectID")
                    addPrjTasks(prjID, items)
                }
            }
            // The target gets RESULT_OK with the original arguments copied as extras after every
            // Import press, so it can tell which table was refreshed.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtras(requireArguments()))
        }
        builder.setNegativeButton(android.R.string.cancel){dialog, _ ->
            dialog.cancel()
        }
        return builder.create()
    }

    private fun addClients(clients: Array<String>) {
        try {
            // commit is reached only if every insert succeeds, and endTransaction always runs, so
            // one SQLiteException skips the commit for the whole batch.
            model.db.beginTransaction()
            for (client in clients) {
                // The new ID is needed so the client's "no project" project is created in the same
                // transaction.
                val newClientID = model.db.addClient(client)
                // every new client also gets a "no project" project
                model.db.addNonProjectProject(newClientID, getString(R.string.nonprj))
            }
            model.db.commit()
        }
        catch (e: SQLiteException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        finally { model.db.endTransaction() }
    }

    private fun addProjects(clientID: Long, items: Array<String>) {
        try {
            model.db.beginTransaction()
            for (item in items) {
                val prj = ProjectRec()
                prj.clientID = clientID
                prj.name = item
                prj.projectID = model.db.addProject(prj)
            }
            model.db.commit()
        }
        catch (e: SQLiteException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        finally { model.db.endTransaction() }
    }

    private fun addTasks(clientID: Long, items: Array<String>) {
        try {
            model.db.beginTransaction()
            for (item in items) { model.db.addTask(clientID, item) }
            model.db.commit()
        }
        catch (e: SQLiteException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        finally { model.db.endTransaction() }
    }

    private fun addContacts(clientID: Long, items: Array<String>) {
        try {
            model.db.beginTransaction()
            for (item in items) { model.db.addContact(clientID, item) }
            model.db.commit()
        }
        catch (e: SQLiteException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        finally { model.db.endTransaction() }
    }

    private fun addPrjTasks(projectID: Long, items: Array<String>) {
        try {
            model.db.beginTransaction()
            for (item in items) { model.db.addProjectTask(projectID, item) }
            model.db.commit()
        }
        catch (e: SQLiteException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        finally { model.db.endTransaction() }
    }
}
