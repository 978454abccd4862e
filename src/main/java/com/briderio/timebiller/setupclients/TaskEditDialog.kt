/*
 * saveData, run by the toolbar's OK item, validates the name and then picks one of three database
 * calls from the arguments. The result is stored and the dialog dismissed only after that call
 * returns; BaseDialogFragment then delivers the result to the target fragment. A failed write
 * shows a snackbar and leaves the dialog open, and closing without saving leaves RESULT_CANCELED.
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
 * Adds a task to the project in the "ProjectID" argument, or, without one, to the non-project
 * project of the client in "ClientID"; or renames the task given in the "TaskID" and "Task"
 * arguments. Returns "TaskID", "Task", "IsNew" and "IsNonProjectTask".
 */
class TaskEditDialog : BaseDialogFragment() {
    /**
     * Activity-scoped, so it shares its db with the calling fragment; lazy until the fragment is
     * attached.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    override fun getLayoutID(): Int = R.layout.nameform

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.task)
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
        // The argument is applied only on first creation; after recreation the field restores its
        // own text.
        if (savedInstanceState == null) nameEdit.setText(requireArguments().getString("Task"))
        nameEdit.requestFocus()
    }

    private fun saveData() {
        val nameEdit = requireView().findViewById<TextInputEditText>(R.id.nameEdit)
        val name = nameEdit.text.toString()
        if (name.isEmpty()) {
            Snackbar.make(nameEdit, R.string.nonemptystr, Snackbar.LENGTH_LONG).show()
            return
        }
        // -1 stands for an absent argument, both here and for "TaskID".
        val projectID = requireArguments().getLong("ProjectID", -1)
        var taskID = requireArguments().getLong("TaskID", -1)
        val isNew = taskID == -1L
        try {
            // The rename is checked first, so "ProjectID" and "ClientID" are ignored when "TaskID"
            // is given. For example, no TaskID with ProjectID 7 calls addProjectTask(7, name),
            // while no TaskID and no ProjectID calls addTask with "ClientID".
            if (!isNew)
                model.db.updateTask(taskID, name)
            else if (projectID != -1L)
                taskID = model.db.addProjectTask(projectID, name)
            else
                taskID = model.db.addTask(requireArguments().getLong("ClientID", -1), name)
        } catch (ex: SQLiteException) {
            // Shows the database message and returns, so no result is set.
            Snackbar.make(nameEdit, ex.message ?: "", Snackbar.LENGTH_LONG).show()
            return
        }
        // IsNonProjectTask depends only on whether "ProjectID" was absent, so a rename without
        // that argument also reports true.
        resultData = Intent().putExtra("TaskID", taskID).putExtra("Task", name).putExtra("IsNew", isNew)
            .putExtra("IsNonProjectTask", projectID == -1L)
        resultCode = Activity.RESULT_OK
        dismiss()
    }
}
