/*
 * Collects what a new timer should start with: client, project, task, phase and an optional start
 * time. It returns them in resultData with RESULT_OK. Starting values come from the entry named by
 * the CopyFromID argument or from Configs defaults, and after recreation from the saved bundle.
 * The three spinners cascade: choosing a client loads that client's projects, and choosing a
 * project loads its tasks. The initialUpdate and restoreUpdate flags make the first pass through
 * the listeners select the starting IDs or the saved positions, and are cleared once the task
 * spinner is set.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TimePicker

import androidx.lifecycle.ViewModelProvider

import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.appbar.MaterialToolbar

class NewTimerDialog: BaseDialogFragment() {
    /**
     * Assigned in onActivityCreated with no cursor; the client and project listeners fill them, so
     * both must exist before clientComboListener first runs, since it calls changeCursor on
     * prjAdapter.
     */
    private lateinit var prjAdapter: SimpleCursorAdapter
    private lateinit var taskAdapter: SimpleCursorAdapter
    /**
     * Obtained from the hosting activity's ViewModelProvider, so the same DataViewModel and its db
     * are shared with that activity's other fragments.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    /**
     * True only when the dialog is created without saved state; it tells the listeners to select
     * by the starting IDs in timer, and prjComboListener clears it after setting the task spinner.
     */
    private var initialUpdate = false
    /**
     * Set only when saved state exists, so at most one of the two flags is true; it tells the
     * listeners to reuse the saved spinner positions and is cleared together with restoreData
     * after the task spinner is set.
     */
    private var restoreUpdate = false
    /**
     * Holds the starting IDs and phase first, then the user's final choices once saveData has run.
     */
    private val timer = TimerData()
    private var restoreData: Bundle? = null

    override fun getLayoutID(): Int {
        return R.layout.starttimerform
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.newtimer)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
        // Both home and ok are handled here; home only dismisses and sets no result in this class.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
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

        initialUpdate = savedInstanceState==null

        var clientCursor: Cursor


        val config: Configs = Configs(requireContext())

        // -1 means there is no entry to copy; any other id must name an existing entry, because
        // the !! throws on a null lookup.
        val startingEntryID = requireArguments().getLong("CopyFromID", -1)
        if(startingEntryID != -1L) {
            val entry: EntryRec = model.db.getEntry(requireContext(), startingEntryID)!!
            timer.copyFromEntryID = startingEntryID
            timer.clientID = entry.clientID
            timer.projectID = entry.projectID
            timer.phase = entry.phase
            timer.taskID = entry.taskID
        } else {
            timer.clientID = config.getDefaultLong(CLIENTKEY)
            timer.projectID = config.getDefaultLong(PRJKEY)
            timer.phase = config.getDefaultString(PHASEKEY)
            timer.taskID = config.getDefaultLong(TASKKEY)
        }

        // Runs after the defaults above, so values restored into timer replace those taken from
        // the copied entry or Configs.
        if(savedInstanceState!=null) {
            restoreData = savedInstanceState
            restoreUpdate = true
            timer.restoreInstance(savedInstanceState,0)
        }

        clientCursor = model.db.getClients()

        val clientFrom = arrayOf("Name")
        val clientTo = intArrayOf(android.R.id.text1)
        val clientAdapter = SimpleCursorAdapter(requireContext(), android.R.layout.simple_spinner_item, clientCursor, clientFrom, clientTo, 0)
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val clientBox: Spinner = requireView().findViewById<Spinner>(R.id.clientBox)
        clientBox.adapter = clientAdapter
        clientBox.onItemSelectedListener = clientComboListener

        // The client chosen here reaches clientComboListener, which loads its projects and,
        // through prjComboListener, their tasks.
        if(initialUpdate) {
            //first load - select the default client
            clientBox.setSelection(getPositionByID(clientAdapter,timer.clientID))
        }
        if(restoreUpdate) {
            clientBox.setSelection(restoreData!!.getInt("ClientPos"))
        }

        //populate project part of dialog
        var projectCursor: Cursor? = null
        val projectFrom = arrayOf("Project")
        val projectTo = intArrayOf(android.R.id.text1)
        // No cursor yet: projects depend on the chosen client and are loaded by
        // clientComboListener.
        prjAdapter = SimpleCursorAdapter(requireContext(), android.R.layout.simple_spinner_item, projectCursor, projectFrom, projectTo, 0)
        prjAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val projectBox = requireView().findViewById<Spinner>(R.id.projectBox)
        projectBox.adapter = prjAdapter
        projectBox.onItemSelectedListener = prjComboListener

        //task box
        var taskCursor: Cursor? = null
        val taskFrom = arrayOf("Task")
        val taskTo = intArrayOf(android.R.id.text1)
        // Tasks depend on the chosen project and are loaded by prjComboListener; the task spinner
        // has no listener of its own.
        taskAdapter = SimpleCursorAdapter(requireContext(), android.R.layout.simple_spinner_item, taskCursor, taskFrom, taskTo, 0)
        taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val taskBox = requireView().findViewById<Spinner>(R.id.taskBox)
        taskBox.adapter = taskAdapter

        //populate phase part of dialog
        val phaseList = model.db.getListDataArray(ListType.PHASE)
        // The list only offers suggestions; saveData reads whatever text is in the box, so a phase
        // not in the list is accepted.
        val phaseAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, phaseList)
        requireView().findViewById<AutoCompleteTextView>(R.id.phaseBox).setAdapter(phaseAdapter)
        requireView().findViewById<AutoCompleteTextView>(R.id.phaseBox).setText(timer.phase)

        //set start time control
        requireView().findViewById<TimePicker>(R.id.startBox).isEnabled = false
        requireView().findViewById<TimePicker>(R.id.startBox).setIs24HourView(DateUtility.is24HourFormat(requireContext()))
        // The picker stays disabled until the box is checked, and saveData reads it only when the
        // box is checked.
        requireView().findViewById<CheckBox>(R.id.startCheck).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TimePicker>(R.id.startBox).isEnabled = isChecked
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Runs after onActivityCreated, so the time set here is not overwritten by that setup;
        // when StartHour or StartMin is missing, getInt gives 0.
        if(savedInstanceState != null) {
            //extract start time info
            if (Build.VERSION.SDK_INT >= 23) {
                requireView().findViewById<TimePicker>(R.id.startBox).hour = savedInstanceState.getInt("StartHour")
                requireView().findViewById<TimePicker>(R.id.startBox).minute = savedInstanceState.getInt("StartMin")
            } else {
                requireView().findViewById<TimePicker>(R.id.startBox).currentHour = savedInstanceState.getInt("StartHour")
                requireView().findViewById<TimePicker>(R.id.startBox).currentMinute = savedInstanceState.getInt("StartMin")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // changeCursor closes the client, project and task cursors the spinners hold.
        (requireView().findViewById<Spinner>(R.id.clientBox).adapter as SimpleCursorAdapter).changeCursor(null)
        prjAdapter.changeCursor(null)
        taskAdapter.changeCursor(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // While a restore is still pending and the listeners have not yet set the task spinner,
        // nothing from this dialog is added to outState.
        if(restoreUpdate) {
            return
        }

        //put start time info
        if (Build.VERSION.SDK_INT >= 23) {
            outState.putInt("StartHour",requireView().findViewById<TimePicker>(R.id.startBox).hour)
            outState.putInt("StartMin", requireView().findViewById<TimePicker>(R.id.startBox).minute)
        } else {
            outState.putInt("StartHour",requireView().findViewById<TimePicker>(R.id.startBox).currentHour)
            outState.putInt("StartMin", requireView().findViewById<TimePicker>(R.id.startBox).currentMinute)
        }
        // Positions, not IDs, are saved; they are reapplied one after another as the client, then
        // project, then task spinners are refilled.
        outState.putInt("ClientPos", requireView().findViewById<Spinner>(R.id.clientBox).selectedItemPosition)
        outState.putInt("ProjectPos", requireView().findViewById<Spinner>(R.id.projectBox).selectedItemPosition) //save that, pick it up after client selection event
        outState.putInt("TaskPos", requireView().findViewById<Spinner>(R.id.taskBox).selectedItemPosition) //save that, pick it up after project selection event
    }

    private fun saveData() {
        // selectedItemId is the row id from each cursor adapter.
        timer.clientID = requireView().findViewById<Spinner>(R.id.clientBox).selectedItemId
        timer.projectID = requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId
        timer.phase = requireView().findViewById<AutoCompleteTextView>(R.id.phaseBox).text.toString()
        timer.taskID = requireView().findViewById<Spinner>(R.id.taskBox).selectedItemId

        // The names are looked up from the chosen ids so the result carries them alongside the
        // ids.
        timer.clientName = model.db.getClient(timer.clientID)
        timer.projectName = model.db.getProject(timer.projectID)

        //save results
        resultData = Intent()

        resultData?.let {
            timer.saveToIntent(it)
            // Only a checked box adds StartTime; otherwise the Intent has no such extra.
            if(requireView().findViewById<CheckBox>(R.id.startCheck).isChecked) {
                requireView().findViewById<TimePicker>(R.id.startBox).clearFocus()

                //find start time
                val mydate = DateTime.today()
                if (Build.VERSION.SDK_INT >= 23) {
                    mydate.setTime(requireView().findViewById<TimePicker>(R.id.startBox).hour, requireView().findViewById<TimePicker>(R.id.startBox).minute, 0)
                } else {
                    mydate.setTime(requireView().findViewById<TimePicker>(R.id.startBox).currentHour, requireView().findViewById<TimePicker>(R.id.startBox).currentMinute, 0)
                }
                it.putExtra("StartTime", mydate.timeInMillis)
            }
        }

        resultCode = Activity.RESULT_OK
        dismiss()
    }

    /**
     * Linear scan of the adapter's row ids: with ids 4, 7 and 9, an id of 7 returns 1 and an id of
     * 5 returns -1, which the callers pass to setSelection unchanged.
     */
    private fun getPositionByID(adapter: SimpleCursorAdapter, id: Long): Int {
        for(x in 0 until adapter.count) {
            if(adapter.getItemId(x) == id)
                return x
        }
        return -1
    }

    /**
     * Loads a fresh project cursor on every client change, which keeps the project list tied to
     * the client shown.
     */
    private val clientComboListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            //assemble project cursor based on user's selection
            prjAdapter.changeCursor(model.db.getProjectsCursor(parent!!.getItemIdAtPosition(position)))

            //if initial load, find the saved project
            if (initialUpdate) {
                // Only the project spinner is set here; initialUpdate stays true so
                // prjComboListener can also select the starting task.
                requireView().findViewById<Spinner>(R.id.projectBox).setSelection(getPositionByID(requireView().findViewById<Spinner>(R.id.projectBox).adapter as SimpleCursorAdapter, timer.projectID))
            }
            if(restoreUpdate) {
                //find saved project
                requireView().findViewById<Spinner>(R.id.projectBox).setSelection(restoreData!!.getInt("ProjectPos"))
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private val prjComboListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            //populate task box based on project
            taskAdapter.changeCursor(model.db.getProjectTasks(parent!!.getItemIdAtPosition(position)))

            //if initial load, find the saved task
            if(initialUpdate) {
                requireView().findViewById<Spinner>(R.id.taskBox).setSelection(getPositionByID(requireView().findViewById<Spinner>(R.id.taskBox).adapter as SimpleCursorAdapter, timer.taskID))
                // Cleared here, after the last spinner in the chain, so later user selections no
                // longer jump back to the starting IDs.
                initialUpdate = false
            }
            if(restoreUpdate) {
                requireView().findViewById<Spinner>(R.id.taskBox).setSelection(restoreData!!.getInt("TaskPos"))
                // Clearing restoreUpdate lets onSaveInstanceState write positions again.
                restoreUpdate = false
                restoreData = null
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
