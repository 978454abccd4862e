/*
 * Lets the user pick a client, and optionally one of its projects and tasks, then opens a summary
 * fragment for that choice. In a dual-pane layout the summary goes into a detail pane; otherwise
 * it opens as a separate dialog. The spinners cascade: selecting a client loads its projects from
 * the activity-scoped view model's db, and selecting a project loads its tasks. After recreation,
 * saved spinner positions are restored one level at a time as each cascade listener fires. In dual
 * pane, a CSV export menu item appears once a summary is shown, and the chosen document is
 * forwarded to the detail fragment.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider

import com.briderio.utility.BaseDialogFragment
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import com.google.android.material.appbar.MaterialToolbar

class ClientSummaryFragment : BaseDialogFragment() {
    /**
     * Each view getter calls requireView on every access, so these are only usable while the
     * fragment's view exists, including inside onDestroyView before it returns.
     */
    private val toolbar get() = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
    private val clientBox get() = requireView().findViewById<Spinner>(R.id.clientBox)
    private val projectBox get() = requireView().findViewById<Spinner>(R.id.projectBox)
    private val taskBox get() = requireView().findViewById<Spinner>(R.id.taskBox)
    private val prjCheck get() = requireView().findViewById<CheckBox>(R.id.prjCheck)
    private val taskCheck get() = requireView().findViewById<CheckBox>(R.id.taskCheck)
    private val showBtn get() = requireView().findViewById<Button>(R.id.showBtn)
    /**
     * Obtained from the activity's ViewModelProvider, so this fragment and others in the same
     * activity share one DataViewModel and its db.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    private lateinit var prjAdapter : SimpleCursorAdapter
    private lateinit var taskAdapter : SimpleCursorAdapter
    private var dualPane : Boolean = false
    /**
     * Set when a saved state arrives and cleared only after the task spinner gets its saved
     * position; while it is set, onSaveInstanceState writes no positions.
     */
    private var restoreUpdate : Boolean = false
    /**
     * Keeps the saved bundle until the project and task listeners have read their positions from
     * it.
     */
    private var restoreData : Bundle? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            restoreData = savedInstanceState
            restoreUpdate = true
        }
        // Read from resources so the layout variant decides between the inline detail pane and the
        // dialog.
        dualPane = resources.getBoolean(R.bool.DualPane)
        toolbar.setTitle(R.string.app_name)
        toolbar.setNavigationOnClickListener { dismiss() }
        if (dualPane) {
            toolbar.inflateMenu(R.menu.exportcsv)
            toolbar.setOnMenuItemClickListener {
                when(it.itemId) {
                    android.R.id.home -> { dismiss(); true }
                    R.id.exportCsv -> {
                        val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "text/csv"
                            putExtra(Intent.EXTRA_TITLE, "ClientSum.csv")
                        }
                        startActivityForResult(i, EXPORTCSVREQ)
                        true
                    }
                    else -> false
                }
            }
            // Export stays hidden until showSummary puts a summary into the detail pane.
            toolbar.menu?.findItem(R.id.exportCsv)?.setVisible(false)
        }
        // Client selection combo
        val clientAdapter = SimpleCursorAdapter(requireContext(),
            android.R.layout.simple_spinner_item,
            model.db.getClients(), arrayOf("Name"), intArrayOf(android.R.id.text1), 0)
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        clientBox.adapter = clientAdapter
        clientBox.onItemSelectedListener = clientComboListener
        if (restoreUpdate) {
            // Selecting the saved client fires clientComboListener, which carries the restore on
            // to the project level.
            clientBox.setSelection(restoreData!!.getInt("ClientPos"))
        }
        // Project selection combo
        prjAdapter = SimpleCursorAdapter(requireContext(),
            android.R.layout.simple_spinner_item,
            null, arrayOf("Project"), intArrayOf(android.R.id.text1), 0)
        prjAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        projectBox.adapter = prjAdapter
        projectBox.onItemSelectedListener = prjComboListener
        // Task selection combo
        taskAdapter = SimpleCursorAdapter(requireContext(),
            android.R.layout.simple_spinner_item,
            null, arrayOf("Task"), intArrayOf(android.R.id.text1), 0)
        taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        taskBox.adapter = taskAdapter
        // Enable or disable combo boxes as appropriate
        prjCheck.setOnCheckedChangeListener { _, isChecked -> projectBox.isEnabled = isChecked }
        // Checking the task box also enables the project spinner, since tasks depend on a project,
        // while unchecking it disables only the task spinner.
        taskCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                projectBox.isEnabled = isChecked
            taskBox.isEnabled = isChecked
        }
        showBtn.setOnClickListener {
            val args = Bundle().apply {
                putLong("ClientID", clientBox.selectedItemId)
                putLong(
                    "ProjectID",
                    if (prjCheck.isChecked) projectBox.selectedItemId else -1
                )
                // An unchecked box sends -1; for example, task checked but project unchecked gives
                // ProjectID -1 with a real TaskID.
                putLong("TaskID", if (taskCheck.isChecked) taskBox.selectedItemId else -1)
            }
            showSummary(args)
        }
        // Only a fresh start disables the dependent spinners; after recreation their enabled state
        // is left as the restored views have it.
        if (savedInstanceState == null) {
            projectBox.isEnabled = false
            taskBox.isEnabled = false
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // changeCursor closes the client, project and task cursors the spinners hold.
        (clientBox.adapter as SimpleCursorAdapter).changeCursor(null)
        prjAdapter.changeCursor(null)
        taskAdapter.changeCursor(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If a restore is still pending, nothing is saved here; otherwise the three positions are
        // saved.
        if (!restoreUpdate) {
            outState.apply {
                putInt("ClientPos", clientBox.selectedItemPosition)
                putInt("ProjectPos", projectBox.selectedItemPosition)
                putInt("TaskPos", taskBox.selectedItemPosition)
            }
        }
    }

    // EXPORTCSVREQ matches the export request above. An approved document result is passed to the
    // detail-pane fragment, and any other result goes to the default handling.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == EXPORTCSVREQ && resultCode == Activity.RESULT_OK && data != null) {
            // Null when no summary has been placed in the pane yet, in which case the result is
            // dropped.
            val frag = childFragmentManager.findFragmentById(R.id.clientsumdetails) as ClientSummaryViewFragment?
            frag?.onActivityResult(requestCode, resultCode, data)
        }
        else
            super.onActivityResult(requestCode, resultCode, data)
    }

    private val clientComboListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Load the projects of the selected client
            val clientID = parent!!.getItemIdAtPosition(position)
            // changeCursor closes the previous client's projects cursor before showing the new
            // one.
            prjAdapter.changeCursor(model.db.getProjectsCursor(clientID))
            // During a restore, applying the saved project position fires prjComboListener, which
            // finishes the chain.
            if (restoreUpdate)
                projectBox.setSelection(restoreData!!.getInt("ProjectPos"))
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private val prjComboListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Load the tasks of the selected project
            taskAdapter.changeCursor(model.db.getProjectTasks(parent?.getItemIdAtPosition(position)!!))
            if (restoreUpdate) {
                taskBox.setSelection(restoreData!!.getInt("TaskPos"))
                // Clearing both here ends the restore, so later user selections no longer reapply
                // saved positions.
                restoreUpdate = false
                restoreData = null
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private fun showSummary(args: Bundle) {
        // Each press of Show replaces whatever summary the detail pane already holds with a new
        // fragment.
        if (dualPane) {
            val f = ClientSummaryViewFragment().apply { arguments = args }
            childFragmentManager.beginTransaction()
                .replace(R.id.clientsumdetails, f)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()
            // Show export button
            toolbar.menu?.findItem(R.id.exportCsv)?.setVisible(true)
        }
        else {
            val f = ClientSummaryViewFragment().apply { arguments = args }
            // In single pane, the summary opens as its own dialog on the parent fragment manager,
            // so it is not a child of this fragment.
            f.show(parentFragmentManager, "clientsumview")
        }
    }

    /**
     * Returns the layout resource used to build this fragment's view.
     */
    override fun getLayoutID(): Int {
        return R.layout.clientsum
    }
}
