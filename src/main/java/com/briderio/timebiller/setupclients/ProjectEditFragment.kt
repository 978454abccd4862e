package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.briderio.timebiller.PRJTIMEREQ
import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.TimeSpan
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

/**
 * A class for editing a single [ProjectRec] during a client setup session.
 * Can create either a new [ProjectRec] from scratch or be passed a
 * [ProjectRec] for editing in the "Project" argument. A new project is
 * assigned to the client given in the "ClientID" argument.
 *
 */
class ProjectEditFragment : BaseDialogFragment() {
    /**
     * The [ProjectRec] to be edited when the fragment is launched for editing.
     */
    private lateinit var prj: ProjectRec
    /**
     * Lazy-loaded dataviewmodel for db functionality
     * @see [DataViewModel]
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    /**
     * Sets up the fragment management for the toolbar, loads the project info into the views,
     * retrieves estimated time if already set, adds a click listener to the time set button
     * to launch the [SetTimeSpanFragment], and sets the focus to the name text field. If the
     * fragment is being relaunched, [onSaveInstanceState] will have filled the savedInstanceState
     * parameter with the project info. If being launched for the first time,
     * loads the project from the parcelable in the arguments.
     * @see [SetTimeSpanFragment]
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = view!!.findViewById<MaterialToolbar>(R.id.toolbar)
        val nameEdit = view!!.findViewById<TextInputEditText>(R.id.nameEdit)
        val costEdit = view!!.findViewById<TextInputEditText>(R.id.costEdit)
        val timeEstBtn = view!!.findViewById<MaterialButton>(R.id.timeEstBtn)
        toolbar.setTitle(R.string.project)
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.inflateMenu(R.menu.ok)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId){
                android.R.id.home -> {
                    dismiss()
                    true
                }
                R.id.ok -> {
                    saveData()
                    true
                }
                else -> false
            }
        }
        // On first launch, use the passed project or a new empty one. After recreation, the saved
        // copy holds unsaved edits, such as a picked time estimate, and onSaveInstanceState always
        // stores it.
        prj = if (savedInstanceState == null) {
            requireArguments().getParcelable("Project") ?: ProjectRec()
        }
        else savedInstanceState.getParcelable("Project")!!
        nameEdit.setText(prj.name)
        // A zero cost estimate counts as unset and leaves the field blank.
        if (prj.costEstimate > 0.0) {
            costEdit.setText(prj.costEstimate.toString())
        }
        // timeEstimate is in minutes, the same unit saved from TimeSpan.totalMinutes; zero keeps
        // the button's layout label.
        if (prj.timeEstimate > 0) {
            val ts = TimeSpan(prj.timeEstimate)
            timeEstBtn.text = ts.formatTimeSpan()
        }
        // The current estimate is split into weeks, days, hours and minutes to prefill the picker.
        timeEstBtn.setOnClickListener {
            val dlg = SetTimeSpanFragment()
            val ts = TimeSpan(prj.timeEstimate)
            val args = Bundle()
            args.putInt("Weeks",ts.weeks)
            args.putInt("Days",ts.days)
            args.putInt("Hours",ts.hours)
            args.putInt("Mins",ts.mins)
            dlg.arguments = args
            // PRJTIMEREQ is matched in onActivityResult to pick out the picker's reply.
            dlg.setTargetFragment(this@ProjectEditFragment, PRJTIMEREQ)
            dlg.show(parentFragmentManager,"timeest")
        }
        nameEdit.requestFocus()
    }
    /**
     * Saves the currently edited project to onSaveInstanceState
     *
     * @see [onActivityCreated]
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("Project",prj)
    }

    /**
     * Handles returned info from a called fragment. Accepts result from [SetTimeSpanFragment].
     * Sets the text on the time set button to the returned time span.
     *
     * @param requestCode the code sent to the called fragment so as to know where the result is from
     * @param resultCode RESULT_OK or RESULT_CANCELED; anything other than an OK result with
     * data is passed on to the default handling
     * @param data the intent holding the results from the called fragment
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PRJTIMEREQ && resultCode == Activity.RESULT_OK && data != null) {
            val timeEstBtn = view!!.findViewById<MaterialButton>(R.id.timeEstBtn)
            val ts = TimeSpan()
            ts.weeks = data.getIntExtra("Weeks", 0)
            ts.days = data.getIntExtra("Days", 0)
            ts.hours = data.getIntExtra("Hours", 0)
            ts.mins = data.getIntExtra("Mins", 0)
            // Stored right away, so a later save or state restore keeps the picked span.
            prj.timeEstimate = ts.totalMinutes
            val str = ts.formatTimeSpan()
            // An empty formatted span returns the button to the "set" label.
            if (str.isNotEmpty()) {
                timeEstBtn.text = str
            }
            else timeEstBtn.text = getString(R.string.set)
        }
        else super.onActivityResult(requestCode, resultCode, data)
     }

    /**
     * Saves the [ProjectRec] in edit to the database and to activity result. Adds different
     * information to the result intent dependent on whether the [ProjectRec] was a new
     * one or editing an existing one. Only returns result code RESULT_OK on success;
     * if the operation was aborted the result intent is left empty.
     *
     */
    private fun saveData() {
        val nameEdit = view!!.findViewById<TextInputEditText>(R.id.nameEdit)
        val costEdit = view!!.findViewById<TextInputEditText>(R.id.costEdit)
        // Reset first so an aborted save returns an empty intent; resultCode becomes RESULT_OK
        // only at the end of a successful save.
        resultData = Intent()
        // A project must have a name; the dialog stays open so it can be entered.
        if (nameEdit.text.isNullOrEmpty()) {
            Snackbar.make(nameEdit, R.string.nonemptystr, Snackbar.LENGTH_LONG).show()
            return
        }
        prj.name = nameEdit.text.toString()
        // An empty cost field leaves the previous estimate unchanged; one that is not a number
        // keeps the dialog open.
        if (!costEdit.text.isNullOrEmpty()) {
            try {prj.costEstimate = costEdit.text.toString().toDouble()}
            catch (e: NumberFormatException) {
                Snackbar.make(costEdit, e.message ?: "", Snackbar.LENGTH_LONG).show()
                return
            }
        }
        try {
            // -1 marks a project not yet in the db. Only then is it tied to the ClientID argument
            // and inserted, and the returned ID means a later save updates it instead.
            if (prj.projectID == -1L) {
                prj.clientID = requireArguments().getLong("ClientID", -1)
                prj.projectID = model.db.addProject(prj)
                resultData?.putExtra("IsNew", true)
                resultData?.putExtra("ProjectID", prj.projectID)
            }
            else {
                model.db.updateProject(prj)
                resultData?.putExtra("IsNew", false)
                resultData?.putExtra("ProjectID", prj.projectID)
            }
        }
        catch (e: SQLiteException) {
            // Snackbar needs a non-null message, so a null exception message is shown as empty
            // text.
            Snackbar.make(nameEdit, e.message ?: "", Snackbar.LENGTH_LONG).show()
            return
        }
        // The full record is returned for both new and edited projects, so the caller can update
        // its list without a db read.
        resultData?.putExtra("Project", prj)
        resultCode = Activity.RESULT_OK
        dismiss()
    }

    override fun getLayoutID() = R.layout.prjform

}
