/*
 * Shows a dialog that creates, copies or edits one time entry and writes it back through the
 * shared view model's database in a single transaction. The form is filled from an existing
 * record, from timer values passed in the arguments, or from stored field defaults. The spinners
 * cascade: choosing a client reloads its projects, contacts and rates, and choosing a project
 * reloads its tasks, so saved or record selections are reapplied one step at a time as each
 * listener fires. The flags initialUpdate and restoreUpdate tell those listeners which values to
 * apply, and the project listener clears both at the end of the chain. Child dialogs for dates,
 * times, new records and searches report back through onActivityResult, keyed by the request codes
 * given to setTargetFragment.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.lifecycle.ViewModelProvider
import com.briderio.timebiller.setupclients.ClientEditDialog
import com.briderio.timebiller.setupclients.ContactEditDialog
import com.briderio.timebiller.setupclients.ProjectEditFragment
import com.briderio.timebiller.setupclients.TaskEditDialog
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.briderio.utility.dismissKeyboard
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * All setup runs in onActivityCreated, after the view exists, because nearly every step looks
 * widgets up through requireView().
 */
class EntryEditFragment : BaseDialogFragment() {
    /**
     * True only while a freshly created (not recreated) dialog is first filled; it makes the
     * spinner listeners select the record's IDs or the stored defaults, and the project listener
     * sets it false once the task spinner has been filled.
     */
    private var initialUpdate = false
    /**
     * The three cursor adapters start with no cursor; the client and project listeners swap in
     * cursors for the chosen parent row, and onDestroyView releases them.
     */
    private lateinit var prjAdapter : SimpleCursorAdapter
    private lateinit var taskAdapter : SimpleCursorAdapter
    private lateinit var contactAdapter: SimpleCursorAdapter
    /**
     * The record being edited; most form values are copied into it only in saveData, while the
     * dates, break and start time are set on it directly from picker results.
     */
    private lateinit var entry : EntryRec
    /**
     * The row shown at position 0 of the rate spinner; choosing it enables the rate type spinner
     * and the custom rate box, so the user can type a rate instead of using one stored for the
     * client.
     */
    private lateinit var customRate: RateRec
    /**
     * When true, saveData inserts a new entry with addEntry rather than calling updateEntry.
     */
    private var isNew = false
    /**
     * Set for copies and timer entries; it stops field defaults from being applied, and on save it
     * resets the custom rate's ID to -1 so a new rate row is added instead of changing the rate of
     * the source entry.
     */
    private var isCopy = false
    /**
     * True after recreation until the project listener has reapplied the saved task position;
     * while it is true the listeners select saved spinner positions, and onSaveInstanceState
     * passes restoreData on unchanged.
     */
    private var restoreUpdate = false
    /**
     * The saved-state bundle kept for the cascading listeners; the project listener sets it to
     * null at the same time as it clears restoreUpdate.
     */
    private var restoreData: Bundle? = null
    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with other
     * fragments of that activity; its db is used for every read and write here.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    /**
     * Builds the whole form. The order matters: entry and customRate are set up before any spinner
     * gets its adapter, because the client listener that those adapters trigger reads both.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.app_name)
        toolbar.setNavigationOnClickListener {
            dismiss()
        }
        toolbar.inflateMenu(R.menu.entryedit)
        // OK saves, and setdef opens the defaults dialog only when some client exists, since that
        // dialog reads the selected client row; returning false for other items leaves them
        // unhandled here.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                android.R.id.home -> dismiss()
                R.id.ok -> saveData()
                R.id.setdef ->
                    if (model.anyClientExists()) {
                        showFieldDefaultDialog()
                    }
                    else {
                        Toast.makeText(requireContext(), R.string.noclient, Toast.LENGTH_SHORT).show();
                    }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // No saved state means a fresh show, so record or default values are written into the
        // widgets; on recreation the widgets restore themselves and the listeners apply the saved
        // positions.
        initialUpdate = savedInstanceState == null

        val c = Configs(requireContext())

        // A missing or -1 EntryID starts a blank new entry. An ID with no matching row also yields
        // a blank record, but isNew stays false in that case, so saving goes through updateEntry.
        val entryID = requireArguments().getLong("EntryID", -1)
        if (entryID == -1L) {
            entry = EntryRec(requireContext())
            isNew = true
        }
        else {
            entry = model.db.getEntry(requireContext(), entryID) ?: EntryRec(requireContext())
        }

        val copy = requireArguments().getBoolean("Copy", false)
        // A copy loads the same EntryID as a template and is then marked new, so saving inserts a
        // separate row and leaves the source entry untouched.
        if (copy) {
            entry = model.db.getEntry(requireContext(), entryID) ?: EntryRec(requireContext())
            isNew = true
            this.isCopy = true
        }
        else if (requireArguments().getBoolean("FromTimer", false)) {
            // A timer entry may start from an existing record named by CopyFromID; the timer's
            // client, project, phase, task and note then override those fields whether or not a
            // record was loaded.
            this.isCopy = true
            var id = requireArguments().getLong("CopyFromID", -1)
            if (id != -1L) {
                entry = model.db.getEntry(requireContext(), id) ?: EntryRec(requireContext())
            }
            entry.clientID = requireArguments().getLong("ClientID", -1)
            entry.projectID = requireArguments().getLong("ProjectID", -1)
            entry.phase = requireArguments().getString("Phase")
            entry.taskID = requireArguments().getLong("TaskID", -1)
            entry.note = requireArguments().getString("Note")
            // Duration and BreakTime are divided by 60 with integer division, so a Duration of 150
            // gives 2 and the remainder of 30 is dropped.
            entry.setRawDuration(requireArguments().getInt("Duration", 0) / 60)
            entry.breakMin = requireArguments().getInt("BreakTime", 0) / 60
            // The single StartTime value sets both the entry date and its start time.
            val startTime = DateTime.fromTimeMs(requireArguments().getLong("StartTime", 0))
            entry.setDate(startTime)
            entry.setStartTime(startTime)
        }

        customRate = RateRec()
        customRate.name = getString(R.string.customrate)
        customRate.custom = true

        // On recreation, values that live only in entry or customRate (date, break, paid date,
        // custom rate) come back from the bundle; spinner positions are applied later by the
        // listeners through restoreData.
        if (savedInstanceState != null) {
            restoreData = savedInstanceState
            restoreUpdate = true

            entry.entryDate = savedInstanceState.getSerializable("EntryDate") as DateTime
            entry.breakMin = restoreData!!.getInt("BreakTime")
            // -1 marks that no paid date was set, which is how onSaveInstanceState writes it; any
            // other value is taken as epoch milliseconds.
            if (restoreData!!.getLong("PaidDate") != -1L) {
                val dt = DateTime()
                dt.setTimeInMillis(restoreData!!.getLong("PaidDate"))
                entry.paidDate = dt
            }

            customRate.rateID = restoreData!!.getLong("CustomRateID")
            customRate.rate = restoreData!!.getDouble("CustomRate")
            customRate.rateType = RateType.valueOf(restoreData!!.getInt("CustomRateType"))
        }

        // Date
        var dateBtn: AppCompatButton = requireView().findViewById(R.id.dateBtn) as AppCompatButton
        // The button's view ID doubles as the request code, which onActivityResult matches to
        // store the chosen date in entryDate.
        dateBtn.setOnClickListener {
            DatePickerFragment.showDialog(this@EntryEditFragment, R.id.dateBtn, entry!!.entryDate)
        }
        setDisplayDate(R.id.dateBtn, entry!!.entryDate)

        // Client
        val clientCursor = model.db.getClients()
        // A SimpleCursorAdapter reports each row's _id as its item ID, which is what
        // getPositionByID compares against client IDs; "Name" is the column shown.
        val clientAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            clientCursor,
            arrayOf("Name"),
            intArrayOf(android.R.id.text1),
            0
        )
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val clientBoxView = requireView().findViewById(R.id.clientBox) as Spinner
        clientBoxView.adapter = clientAdapter
        // The listener is attached before any selection is made, so the selection below starts the
        // cascade that fills projects, contacts and rates.
        requireView().findViewById<Spinner>(R.id.clientBox).onItemSelectedListener = clientComboListener
        if (initialUpdate) {
            // A plain new entry starts at the stored default client; copies, timer entries and
            // existing records use the entry's own client, and a clientID of -1 leaves the
            // spinner's own initial choice.
            if (isNew && !isCopy) {
                requireView().findViewById<Spinner>(R.id.clientBox).setSelection(
                    getPositionByID(clientAdapter, c.getDefaultLong(CLIENTKEY))
                )
            } else {
                if (entry!!.clientID != -1L) {
                    requireView().findViewById<Spinner>(R.id.clientBox).setSelection(
                        getPositionByID(
                            clientAdapter,
                            entry!!.clientID
                        )
                    )
                }
            }
        }
        // On recreation the saved position is applied after any record selection, so it wins.
        if (restoreUpdate) requireView().findViewById<Spinner>(R.id.clientBox)
            .setSelection(restoreData!!.getInt("ClientPos"))

        // Add new client
        var img = requireView().findViewById(R.id.addclientbtn) as ImageButton
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource; the tinted instance is then reused on the project,
        // bill-to and task add buttons.
        var wrappedDrawable = DrawableCompat.wrap(img.drawable)
        val mutableDrawable = wrappedDrawable.mutate()
        DrawableCompat.setTint(mutableDrawable, resources.getColor(R.color.colorAccent))
        img.setImageDrawable(mutableDrawable)
        img.setOnClickListener{
            // The new client dialog gets empty arguments; its result arrives as NEWCLIENTREQ
            // carrying the new ClientID.
            val dlg = ClientEditDialog()
            dlg.arguments = Bundle()
            dlg.setTargetFragment(this, NEWCLIENTREQ)
            dlg.show(parentFragmentManager, "newclient")
        }

        // Find clients
        img = requireView().findViewById(R.id.findclientbtn) as ImageButton
        // The search icon is tinted the same way and the tinted instance is reused on the
        // find-project button.
        wrappedDrawable = DrawableCompat.wrap(img.drawable)
        val findDrawable = wrappedDrawable.mutate()
        DrawableCompat.setTint(findDrawable, resources.getColor(R.color.colorAccent))
        img.setImageDrawable(findDrawable)
        img.setOnClickListener{
            // IsPrjType false makes the search list look for clients; the chosen row's ID comes
            // back as FINDCLIENTREQ.
            val fragment = SearchListFragment()
            val args = Bundle()
            args.putBoolean("IsPrjType", false)
            fragment.arguments = args
            fragment.setTargetFragment(this, FINDCLIENTREQ)
            fragment.show(parentFragmentManager, "findclient")
        }

        // Project
        prjAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            null,
            arrayOf("Project"),
            intArrayOf(android.R.id.text1),
            0
        )
        // The project spinner stays empty until the client listener gives it a cursor of that
        // client's projects.
        prjAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val prjBoxView = requireView().findViewById(R.id.projectBox) as Spinner
        prjBoxView.adapter = prjAdapter
        // The project listener reloads tasks and is the last step of the selection cascade.
        prjBoxView.onItemSelectedListener = prjComboListener

        img = requireView().findViewById<View>(R.id.addprjbtn) as ImageButton
        img.setImageDrawable(mutableDrawable)
        img.setOnClickListener{
            val fragment = ProjectEditFragment()
            val args = Bundle()
            // The dialog gets the selected client's ID and an empty ProjectRec; its result returns
            // as NEWPRJREQ with the saved Project, whose clientID chooses the cursor to reload.
            args.putLong("ClientID", clientBoxView.selectedItemId)
            args.putParcelable("Project", ProjectRec())
            fragment.arguments = args
            fragment.setTargetFragment(this, NEWPRJREQ)
            fragment.show(parentFragmentManager, "newprj")
        }

        // Find projects
        img = requireView().findViewById(R.id.findprjbtn) as ImageButton
        img.setImageDrawable(findDrawable)
        img.setOnClickListener{
            val fragment = SearchListFragment()
            val args = Bundle()
            // The project search is given the selected client's ID; the chosen row's ID comes back
            // as FINDPRJREQ.
            args.putBoolean("IsPrjType", true)
            args.putLong("ClientID", clientBoxView.selectedItemId)
            args.putBoolean("IncNonPrj", true)
            fragment.arguments = args
            fragment.setTargetFragment(this, FINDPRJREQ)
            fragment.show(parentFragmentManager, "findprj")
        }

        // Bill to
        contactAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            null,
            arrayOf("Contact"),
            intArrayOf(android.R.id.text1),
            0
        )
        contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // The contact spinner has no listener of its own; its choice is only read by saveData and
        // the defaults dialog.
        val contactBoxView = requireView().findViewById(R.id.contactBox) as Spinner
        contactBoxView.adapter = contactAdapter

        img = requireView().findViewById(R.id.addbilltobtn) as ImageButton
        img.setImageDrawable(mutableDrawable)
        // The new bill-to dialog gets the selected client's ID; its NEWCONTACTREQ result reloads
        // contacts for the ClientID it returns.
        img.setOnClickListener{
            val dlg = ContactEditDialog()
            val args = Bundle()
            args.putLong("ClientID", clientBoxView.selectedItemId)
            dlg.arguments = args
            dlg.setTargetFragment(this, NEWCONTACTREQ)
            dlg.show(parentFragmentManager, "newbillto")
        }

        // Task
        taskAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            null,
            arrayOf("Task"),
            intArrayOf(android.R.id.text1),
            0
        )
        taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val taskBoxView = requireView().findViewById<View>(R.id.taskBox) as Spinner
        taskBoxView.adapter = taskAdapter

        img = requireView().findViewById(R.id.addtaskbtn) as ImageButton
        img.setImageDrawable(mutableDrawable)
        // The new task dialog gets the selected client and project IDs; its NEWTASKREQ result
        // reloads tasks for whatever project is selected when it returns.
        img.setOnClickListener{
            val dlg = TaskEditDialog()
            val args = Bundle()
            args.putLong("ClientID", clientBoxView.selectedItemId)
            args.putLong("ProjectID", prjBoxView.selectedItemId)
            dlg.arguments = args
            dlg.setTargetFragment(this, NEWTASKREQ)
            dlg.show(parentFragmentManager, "newtask")
        }

        // Phase
        var acAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.PHASE)
        )

        // Suggestions come from the stored phase list, which saveData extends with each saved
        // phase.
        val phaseView = requireView().findViewById(R.id.phaseBox) as AutoCompleteTextView
        phaseView.setAdapter<ArrayAdapter<String>>(acAdapter)
        // Only a fresh, plain new entry takes the stored default phase; every other case shows the
        // entry's own phase.
        if (initialUpdate && isNew && !isCopy) phaseView.setText(c.getDefaultString(PHASEKEY))
        else phaseView.setText(entry!!.phase)

        // Currency code
        acAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CURRENCY)
        )

        val curBoxView = requireView().findViewById(R.id.currencyBox) as AutoCompleteTextView
        curBoxView.setAdapter<ArrayAdapter<String>>(acAdapter)
        // The currency has no stored default and always starts from the entry's value.
        curBoxView.setText(entry!!.currency)

        // Custom 1, 2, and 3

        acAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CUSTOM1)
        )

        val custom1BoxView = requireView().findViewById(R.id.custom1Box) as AutoCompleteTextView
        custom1BoxView.setAdapter<ArrayAdapter<String>>(acAdapter)
        // The three custom fields follow the same rule as the phase: stored default for a fresh
        // plain new entry, otherwise the entry's value.
        if (initialUpdate && isNew && !isCopy) custom1BoxView.setText(c.getDefaultString(CUSTOM1KEY))
        else custom1BoxView.setText(entry!!.custom1)

        acAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CUSTOM2)
        )

        val custom2BoxView = requireView().findViewById(R.id.custom2Box) as AutoCompleteTextView
        custom2BoxView.setAdapter<ArrayAdapter<String>>(acAdapter)
        if (initialUpdate && isNew && !isCopy) custom2BoxView.setText(c.getDefaultString(CUSTOM2KEY))
        else custom2BoxView.setText(entry!!.custom2)

        acAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CUSTOM3)
        )

        val custom3BoxView = requireView().findViewById(R.id.custom3Box) as AutoCompleteTextView
        custom3BoxView.setAdapter<ArrayAdapter<String>>(acAdapter)
        if (initialUpdate && isNew && !isCopy) custom3BoxView.setText(c.getDefaultString(CUSTOM3KEY))
        else custom3BoxView.setText(entry!!.custom3)

        val custom1Box =
            requireView().findViewById(R.id.custom1) as TextInputLayout
        // The hints are the custom field labels from Configs, the same labels shown in the
        // defaults dialog.
        custom1Box.hint = c.custom1
        val custom2Box =
            requireView().findViewById(R.id.custom2) as TextInputLayout
        custom2Box.hint = c.custom2
        val custom3Box =
            requireView().findViewById(R.id.custom3) as TextInputLayout
        custom3Box.hint = c.custom3

        // Duration, in minutes

        val durBox = requireView().findViewById<View>(R.id.durationBox) as TimePicker
        // The 24-hour view lets the picker hold a duration as hours and minutes; for example 135
        // minutes shows as 2 and 15. It is set only on a fresh show, because onViewStateRestored
        // sets it on recreation.
        durBox.setIs24HourView(true)
        if (initialUpdate) {
            // The hour and minute properties need API 23; older releases use currentHour and
            // currentMinute, and the same split recurs wherever the picker is read or written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                durBox.hour = entry!!.duration / 60
                durBox.minute = entry!!.duration % 60
            } else {
                durBox.currentHour = entry!!.duration / 60
                durBox.currentMinute = entry!!.duration % 60
            }
        }

        val setTimeBtn = requireView().findViewById<View>(R.id.setTimeBtn) as MaterialButton
        // The set-time dialog gets a start time, the break and the duration, and returns all three
        // as SETTIMEREQ.
        setTimeBtn.setOnClickListener {
            val dlg = SetTimeDialog()
            val args = Bundle()
            dlg.arguments = args
            dlg.setTargetFragment(this, SETTIMEREQ)
            // If the entry has no start time yet, the dialog is offered the current time instead.
            if (entry!!.isStartTimeSet) args.putLong("StartTime", entry!!.entryDate!!.getTimeInMillis())
            else args.putLong("StartTime", DateTime.now().getTimeInMillis())
            args.putInt("BreakTime", entry!!.breakMin)
            // Focus is cleared before reading the picker so that any editing in progress ends
            // first; the duration read is stored in entry and passed to the dialog.
            durBox.clearFocus()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                entry!!.setDuration(durBox.hour * 60 + durBox.minute, requireContext())
            else
                entry!!.setDuration(
                    durBox.currentHour * 60 + durBox.currentMinute,
                    requireContext()
                )
            args.putInt("Duration", entry!!.duration)
            dlg.show(parentFragmentManager, "settime")
        }

        // Paid date
        val paidDateBtn = requireView().findViewById<View>(R.id.paidDateBtn) as AppCompatButton
        // The paid date and its label are shown only for PAID entries; updateUI changes this again
        // whenever the status changes.
        paidDateBtn.visibility =
            if (entry!!.status == StatusType.PAID) View.VISIBLE else View.GONE
        val paidlbl = requireView().findViewById<View>(R.id.paiddatep) as TextView
        paidlbl.visibility = if (entry!!.status == StatusType.PAID) View.VISIBLE else View.GONE
        paidDateBtn.setOnClickListener{
            // With no paid date yet, the picker opens at a new DateTime.
            var dt = entry.paidDate ?: DateTime()
            DatePickerFragment.showDialog(this@EntryEditFragment, R.id.paidDateBtn, dt)
        }
        if (entry!!.paidDate != null) setDisplayDate(R.id.paidDateBtn, entry!!.paidDate!!)

        // Status
        requireView().findViewById<Spinner>(R.id.rateTypeBox).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.customRateBox).isEnabled = false
        // When the custom rate box loses focus, a parsable value is stored in customRate and the
        // rate spinner is redrawn so the custom row shows it; empty or unparsable text keeps the
        // previous rate.
        requireView().findViewById<TextInputEditText>(R.id.customRateBox).setOnFocusChangeListener{ v, hasFocus ->
            if (!hasFocus) {
                val st = (v as TextInputEditText).text.toString()
                if (st.length > 0) {
                    try {
                        customRate.rate = st.toDouble()
                        val adapter = requireView().findViewById<Spinner>(R.id.rateBox)
                            .getAdapter() as ArrayAdapter<Any?>
                        if (requireView().findViewById<Spinner>(R.id.rateBox)
                                .getAdapter() is ArrayAdapter<*>
                        )
                            adapter.notifyDataSetChanged()
                    } catch (ignored: NumberFormatException) {}
                }
            }
        }
        // The position is passed straight to StatusType.valueOf, so the spinner's items must be in
        // the order of the enum's values.
        requireView().findViewById<Spinner>(R.id.statusBox).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                updateUI(StatusType.valueOf(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Notes
        if (initialUpdate) (requireView().findViewById<View>(R.id.noteBox) as TextInputEditText).setText(entry!!.note)

        // The status spinner is set from the entry's status, and updateUI is also called directly
        // so the billing fields match that status at once.
        if (initialUpdate) {
            requireView().findViewById<Spinner>(R.id.statusBox).setSelection(entry!!.status.value)
            updateUI(entry!!.status)
        }
    }

    /**
     * On recreation, puts the duration picker back from the hour and minute written by
     * onSaveInstanceState; nothing is done on a fresh show.
     */
    override fun onViewStateRestored(inState: Bundle?) {
        super.onViewStateRestored(inState)

        if (inState == null) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (requireView().findViewById<View>(R.id.durationBox) as TimePicker).hour =
                inState.getInt("DurationHour")
            (requireView().findViewById<View>(R.id.durationBox) as TimePicker).minute =
                inState.getInt("DurationMin")
        } else {
            (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentHour =
                inState.getInt("DurationHour")
            (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentMinute =
                inState.getInt("DurationMin")
        }
    }

    override fun getLayoutID(): Int {
        return R.layout.entryform
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A restore still pending, e.g. for a client with no projects, passes its saved values on;
        // the superclass writes its current state over them.
        if (restoreUpdate) outState.putAll(restoreData!!)
        super.onSaveInstanceState(outState)

        // While a restore is still cascading through the spinner listeners, the spinners may not
        // yet show the restored positions, so nothing more is written on that pass.
        if (restoreUpdate) return

        // The entry date and paid date live only in entry, not in a widget, so they are saved
        // here; -1 stands for no paid date.
        outState.putSerializable("EntryDate", entry!!.entryDate)
        var paidDateMs = -1L
        if (entry!!.paidDate != null) paidDateMs = entry!!.paidDate!!.getTimeInMillis()
        outState.putLong("PaidDate", paidDateMs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outState.putInt(
                "DurationHour",
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).hour
            )
            outState.putInt(
                "DurationMin",
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).minute
            )
        } else {
            outState.putInt(
                "DurationHour",
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentHour
            )
            outState.putInt(
                "DurationMin",
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentMinute
            )
        }
        outState.putInt("BreakTime", entry!!.breakMin)
        // Spinner positions, not IDs, are saved; the listeners reselect them by position once the
        // cursors are reloaded, so this depends on the lists coming back in the same order.
        outState.putInt(
            "StatusPos",
            (requireView().findViewById<View>(R.id.statusBox) as Spinner).selectedItemPosition
        )
        outState.putInt(
            "ClientPos",
            (requireView().findViewById<View>(R.id.clientBox) as Spinner).selectedItemPosition
        )
        outState.putInt(
            "ProjectPos",
            (requireView().findViewById<View>(R.id.projectBox) as Spinner).selectedItemPosition
        )
        outState.putInt(
            "TaskPos",
            (requireView().findViewById<View>(R.id.taskBox) as Spinner).selectedItemPosition
        )
        outState.putInt(
            "ContactPos",
            (requireView().findViewById<View>(R.id.contactBox) as Spinner).selectedItemPosition
        )
        outState.putInt(
            "RatePos",
            (requireView().findViewById<View>(R.id.rateBox) as Spinner).selectedItemPosition
        )
        // The custom rate's ID, value and type live outside the widgets and are read back in
        // onActivityCreated.
        outState.putLong("CustomRateID", customRate.rateID)
        outState.putDouble("CustomRate", customRate.rate)
        outState.putInt("CustomRateType", customRate.rateType.value)
    }

    /**
     * Dispatches on the request code; each branch needs RESULT_OK and non-null data, and any other
     * result goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == R.id.dateBtn && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            // The chosen date replaces entryDate and is shown on the date button.
            entry!!.entryDate = data.getSerializableExtra("SelectedDate") as DateTime
            setDisplayDate(requestCode, entry!!.entryDate)
        } else if (requestCode == R.id.paidDateBtn && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            entry!!.paidDate = data.getSerializableExtra("SelectedDate") as DateTime
            setDisplayDate(requestCode, entry!!.paidDate!!)
        } else if (requestCode == SETTIMEREQ
            && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            // A missing StartTime gives 0 milliseconds. The duration is then redrawn on the
            // picker; for example a Duration of 95 shows as 1 and 35.
            entry!!.setStartTime(DateTime.fromTimeMs(data.getLongExtra("StartTime", 0)))
            entry!!.breakMin = data.getIntExtra("BreakTime", 0)
            entry!!.setDuration(data.getIntExtra("Duration", 0), requireContext())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).hour =
                    entry!!.duration / 60
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).minute =
                    entry!!.duration % 60
            } else {
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentHour =
                    entry!!.duration / 60
                (requireView().findViewById<View>(R.id.durationBox) as TimePicker).currentMinute =
                    entry!!.duration % 60
            }
        } else if (requestCode == NEWCLIENTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The client list is reloaded so it contains the new row (changeCursor closes the old
            // cursor), and selecting the new client runs the client listener, which reloads its
            // projects, contacts and rates.
            val adapter = requireView().findViewById<Spinner>(R.id.clientBox)
                .getAdapter() as SimpleCursorAdapter
            adapter.changeCursor(model.db.getClients())
            requireView().findViewById<Spinner>(R.id.clientBox)
                .setSelection(getPositionByID(adapter, data.getLongExtra("ClientID", -1)))
        } else if (requestCode == NEWPRJREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The project list is reloaded for the returned project's client and the new project
            // is selected, which reloads its tasks.
            val prj = data.getParcelableExtra<ProjectRec?>("Project")
            if (prj != null) {
                this.prjAdapter.changeCursor(model.db.getProjectsCursor(prj.clientID))
                requireView().findViewById<Spinner>(R.id.projectBox)
                    .setSelection(getPositionByID(this.prjAdapter, prj.projectID))
            }
        } else if (requestCode == NEWCONTACTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // Contacts are reloaded for the ClientID in the result, then the new contact is
            // selected by its ContactID.
            this.contactAdapter.changeCursor(
                model.db.getContacts(
                    data.getLongExtra(
                        "ClientID",
                        -1
                    )
                )
            )
            requireView().findViewById<Spinner>(R.id.contactBox)
                .setSelection(getPositionByID(this.contactAdapter, data.getLongExtra("ContactID", -1)))
        } else if (requestCode == NEWTASKREQ && resultCode == Activity.RESULT_OK && data != null) {
            // Tasks are reloaded for the currently selected project before the new task is
            // selected by its TaskID.
            this.taskAdapter.changeCursor(
                model.db.getProjectTasks(
                    (requireView().findViewById<View>(R.id.projectBox) as Spinner).selectedItemId
                )
            )
            requireView().findViewById<Spinner>(R.id.taskBox)
                .setSelection(getPositionByID(this.taskAdapter, data.getLongExtra("TaskID", -1)))
        } else if (requestCode == FINDCLIENTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The search result picks from the already loaded client list by ID, with 0 used when
            // the extra is missing.
            val adapter = requireView().findViewById<Spinner>(R.id.clientBox)
                .getAdapter() as SimpleCursorAdapter
            requireView().findViewById<Spinner>(R.id.clientBox)
                .setSelection(getPositionByID(adapter, data.getLongExtra("ID", 0L)))
        }
        else if (requestCode == FINDPRJREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The project search result is matched against the projects already loaded for the
            // selected client.
            requireView().findViewById<Spinner>(R.id.projectBox)
                .setSelection(getPositionByID(prjAdapter, data.getLongExtra("ID", 0L)))
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets which billing fields are usable for a status. The custom rate and rate type fields are
     * enabled only when rate position 0, the custom row, is chosen.
     */
    private fun updateUI(status: StatusType) {
        when (status) {
            StatusType.NONBILLABLE -> {
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = false
                requireView().findViewById<TextInputEditText>(R.id.customRateBox).isEnabled = false
                requireView().findViewById<Spinner>(R.id.rateTypeBox).isEnabled = false
                requireView().findViewById<Spinner>(R.id.rateBox).isEnabled = false
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = false
                requireView().findViewById<TextView>(R.id.paiddatep).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn).visibility = View.GONE
            }

            StatusType.PAID -> {
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.customRateBox).isEnabled = requireView().findViewById<Spinner>(
                    R.id.rateBox).selectedItemPosition == 0
                requireView().findViewById<Spinner>(R.id.rateTypeBox).isEnabled = requireView().findViewById<Spinner>(
                    R.id.rateBox).selectedItemPosition == 0
                requireView().findViewById<Spinner>(R.id.rateBox).isEnabled = true
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = true
                requireView().findViewById<TextView>(R.id.paiddatep).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn).visibility = View.VISIBLE
                // Switching to PAID with no paid date fills in today, so a paid entry does not
                // stay without a date.
                if (entry!!.paidDate == null) {
                    entry!!.paidDate = DateTime.today()
                    setDisplayDate(R.id.paidDateBtn, entry!!.paidDate!!)
                }
            }
            else -> {
                requireView().findViewById<Spinner>(R.id.contactBox).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.customRateBox).isEnabled = requireView().findViewById<Spinner>(
                    R.id.rateBox).selectedItemPosition == 0
                requireView().findViewById<Spinner>(R.id.rateTypeBox).isEnabled = requireView().findViewById<Spinner>(
                    R.id.rateBox).selectedItemPosition == 0
                requireView().findViewById<Spinner>(R.id.rateBox).isEnabled = true
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox).isEnabled = true
                requireView().findViewById<TextView>(R.id.paiddatep).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn).visibility = View.GONE
            }
        }
    }

    /**
     * Copies the form into entry and writes the rate, the entry and the suggestion lists in one
     * transaction. Checks that fail return inside the try, so commit is skipped while finally
     * still ends the transaction, and the dialog stays open.
     */
    private fun saveData() {
        val resultData = Intent()
        var custom: Boolean = false

        try {
            model.db.beginTransaction()

            // selectedItemId gives the _id of the chosen cursor row.
            entry!!.clientID = requireView().findViewById<Spinner>(R.id.clientBox).selectedItemId
            entry!!.projectID = requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId
            entry!!.phase = (requireView().findViewById<View>(R.id.phaseBox) as AutoCompleteTextView).text.toString()
            entry!!.taskID = requireView().findViewById<Spinner>(R.id.taskBox).selectedItemId
            // A task is required; with nothing selected, selectedItemId is -1, which this check
            // rejects.
            if (entry!!.taskID <= 0L) {
                Snackbar.make(requireView(), R.string.notask, Snackbar.LENGTH_LONG).show()
                return
            }

            // Focus is cleared so any editing in progress on the picker ends before its hour and
            // minute are read.
            requireView().findViewById<TimePicker>(R.id.durationBox).clearFocus()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                entry!!.setDuration(
                    requireView().findViewById<TimePicker>(R.id.durationBox).hour * 60 + requireView().findViewById<TimePicker>(R.id.durationBox).minute,
                    requireContext()
                )
            else
                entry!!.setDuration(
                    requireView().findViewById<TimePicker>(R.id.durationBox).currentHour * 60 + requireView().findViewById<TimePicker>(R.id.durationBox).currentMinute,
                    requireContext()
                )

            // The status is the spinner position mapped through StatusType.valueOf, matching how
            // updateUI reads it.
            entry!!.status = StatusType.valueOf(requireView().findViewById<Spinner>(R.id.statusBox).selectedItemPosition)
            if (entry!!.status != StatusType.NONBILLABLE) {
                entry!!.contactID = requireView().findViewById<Spinner>(R.id.contactBox).selectedItemId
                // Billable statuses require a bill-to contact.
                if (entry!!.contactID <= 0L) {
                    Snackbar.make(requireView(), R.string.nocontact, Snackbar.LENGTH_LONG).show()
                    return
                }

                entry!!.currency = (requireView().findViewById<View>(R.id.currencyBox) as AutoCompleteTextView).text.toString()

                // Position 0 is the custom row, so the custom rate takes the chosen rate type and
                // the selected client and becomes the entry's rate.
                if (requireView().findViewById<Spinner>(R.id.rateBox).selectedItemPosition == 0) {
                    customRate.rateType = RateType.valueOf(requireView().findViewById<Spinner>(R.id.rateTypeBox).selectedItemPosition)
                    customRate.clientID = entry!!.clientID
                    entry!!.rate = customRate
                    custom = true
                    // For a copy, the -1 ID makes the save below add a new rate row rather than
                    // update the source entry's custom rate.
                    if (isCopy) entry!!.rate!!.rateID = -1L
                    var st = (requireView().findViewById<View>(R.id.customRateBox) as TextInputEditText).text.toString()
                    // Empty text keeps the rate already held by customRate; text that does not
                    // parse sets 0.0.
                    if (st.length > 0) try {
                        entry!!.rate!!.rate = st.toDouble()
                    } catch (e: NumberFormatException) {
                        entry!!.rate!!.rate = 0.0
                    }
                } else {
                    // Any other position holds a stored RateRec from the list that the client
                    // listener built.
                    entry!!.rate = requireView().findViewById<Spinner>(R.id.rateBox)
                        .getItemAtPosition(requireView().findViewById<Spinner>(R.id.rateBox).selectedItemPosition) as RateRec
                }
            } else {
                // Non-billable entries lose their rate, contact and paid date.
                entry!!.rate = null
                entry!!.contactID = -1L
                entry!!.paidDate = null
            }

            entry!!.custom1 = (requireView().findViewById<View>(R.id.custom1Box) as AutoCompleteTextView).text.toString()
            entry!!.custom2 = (requireView().findViewById<View>(R.id.custom2Box) as AutoCompleteTextView).text.toString()
            entry!!.custom3 = (requireView().findViewById<View>(R.id.custom3Box) as AutoCompleteTextView).text.toString()

            entry!!.note = (requireView().findViewById<View>(R.id.noteBox) as TextInputEditText).text.toString()

            if (isNew) {
                // The rate is written before the entry; a rate ID of -1 adds a new rate row and
                // stores its ID, otherwise a custom rate is updated in place and a stored rate is
                // left as it is.
                if (entry!!.status != StatusType.NONBILLABLE && entry!!.rate!!.rateID == -1L) entry!!.rate!!.rateID =
                    model.db.addRate(entry!!.rate!!)
                else if (custom) model.db.updateRate(entry!!.rate!!)
                // addEntry returns the new row's ID, which is kept for the result.
                entry!!.entryID = model.db.addEntry(entry!!)
            } else {
                if (entry!!.status != StatusType.NONBILLABLE && entry!!.rate!!.rateID == -1L) entry!!.rate!!.rateID =
                    model.db.addRate(entry!!.rate!!)
                else if (custom) model.db.updateRate(entry!!.rate!!)
                // Existing entries follow the same rate rule, then are updated by their own ID.
                model.db.updateEntry(entry!!)
            }

            // The typed values are added to the suggestion lists that feed the autocomplete boxes
            // on later edits.
            model.db.addListData(ListType.PHASE.value, entry!!.phase)
            model.db.addListData(ListType.CURRENCY.value, entry!!.currency)
            model.db.addListData(ListType.CUSTOM1.value, entry!!.custom1)
            model.db.addListData(ListType.CUSTOM2.value, entry!!.custom2)
            model.db.addListData(ListType.CUSTOM3.value, entry!!.custom3)

            // Commit comes before the result is set; a failure before here skips both.
            model.db.commit()

            // The saved entry's ID is returned to the caller with RESULT_OK through the resultCode
            // and resultData that dismiss hands back.
            resultData.putExtra("EntryID", entry!!.entryID)
            resultCode = Activity.RESULT_OK
            this.resultData = resultData
            dismiss()
        } catch (e: SQLiteException) {
            // Database errors are shown in a snackbar and the dialog stays open; a null message
            // shows an empty snackbar.
            Snackbar.make(requireView(), e.message ?: "", Snackbar.LENGTH_LONG).show()
        } finally {
            // Runs on every path, including the early returns from failed checks.
            model.db.endTransaction()
        }
    }

    /**
     * Returns the index of the first row whose ID equals value, or -1 when no row matches.
     */
    private fun getPositionByID(adapter: SimpleCursorAdapter, value: Long): Int {
        // A linear scan over the rows; with IDs 4, 9 and 12 and a value of 9 it returns 1.
        for (i in 0..<adapter.count) {
            if (adapter.getItemId(i) == value) return i
        }
        return -1
    }

    /**
     * The central step of the cascade: a client choice reloads projects, contacts and the rate
     * list, then selects record, default or restored positions in each.
     */
    private val clientComboListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val c = Configs(requireContext())
            // The item ID at this position is the client row's _id.
            val selVal = parent!!.getItemIdAtPosition(position)
            // changeCursor closes the previous cursors, so the project and contact lists hold only
            // this client's rows.
            prjAdapter.changeCursor(model.db.getProjectsCursor(selVal))
            contactAdapter.changeCursor(model.db.getContacts(selVal))
            // Make sure rates are correct
            val rateList = model.db.getRates(selVal, false)
            // The custom rate is inserted at index 0, so position 0 of the rate spinner means the
            // custom rate in updateUI, saveData and the rate listener.
            rateList.add(0, customRate)

            val rateBoxAdapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                rateList
            )
            rateBoxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            (requireView().findViewById<View>(R.id.rateBox) as Spinner).setAdapter(rateBoxAdapter)
            (requireView().findViewById<View>(R.id.rateBox) as Spinner).setOnItemSelectedListener(
                rateComboListener
            )

            // On a fresh show a plain new entry selects the default project; other entries select
            // their own project unless projectID is -1.
            if (initialUpdate) {
                if (isNew && !isCopy) {
                    (requireView().findViewById<View>(R.id.projectBox) as Spinner).setSelection(
                        getPositionByID(
                            requireView().findViewById<Spinner>(R.id.projectBox)
                                .getAdapter() as SimpleCursorAdapter,
                            c.getDefaultLong(PRJKEY)
                        )
                    )
                } else {
                    if (entry!!.projectID != -1L) (requireView().findViewById<View>(R.id.projectBox) as Spinner).setSelection(
                        getPositionByID(
                            requireView().findViewById<Spinner>(R.id.projectBox)
                                .getAdapter() as SimpleCursorAdapter, entry!!.projectID
                        )
                    )
                }
            }
            // On recreation the saved project position is applied after any record or default
            // choice.
            if (restoreUpdate) (requireView().findViewById<View>(R.id.projectBox) as Spinner).setSelection(
                restoreData!!.getInt("ProjectPos")
            )

            // The bill-to contact follows the same rule as the project, with CONTACTKEY as the
            // default and contactID as the record value.
            if (initialUpdate) {
                if (isNew && !isCopy) {
                    requireView().findViewById<Spinner>(R.id.contactBox).setSelection(
                        getPositionByID(
                            requireView().findViewById<Spinner>(R.id.contactBox)
                                .getAdapter() as SimpleCursorAdapter, c.getDefaultLong(CONTACTKEY)
                        )
                    )
                }
                else if (entry!!.contactID != -1L)
                    requireView().findViewById<Spinner>(R.id.contactBox).setSelection(
                        getPositionByID(
                            requireView().findViewById<Spinner>(R.id.contactBox)
                                .getAdapter() as SimpleCursorAdapter, entry!!.contactID
                        )
                    )
            }
            if (restoreUpdate) requireView().findViewById<Spinner>(R.id.contactBox).setSelection(
                restoreData!!.getInt("ContactPos")
            )

            // On a fresh show a stored rate is found by its rateID; a custom rate is copied into
            // customRate, its type and value are shown, and row 0 is selected.
            if (initialUpdate && entry!!.rate != null) {
                if (!entry!!.rate!!.custom) {
                    for (i in 0..<rateBoxAdapter.count) {
                        if ((rateBoxAdapter.getItem(i) as RateRec).rateID == entry!!.rate!!.rateID) {
                            (requireView().findViewById<View>(R.id.rateBox) as Spinner).setSelection(i)
                            break
                        }
                    }
                } else {
                    customRate.rate = entry!!.rate!!.rate
                    customRate.rateType = entry!!.rate!!.rateType
                    customRate.rateID = entry!!.rate!!.rateID
                    (requireView().findViewById<View>(R.id.rateTypeBox) as Spinner).setSelection(
                        customRate.rateType.value
                    )
                    // A rate of 0 or less leaves the custom rate box empty.
                    if (customRate.rate > 0.0) (requireView().findViewById<View>(R.id.customRateBox) as TextInputEditText).setText(
                        java.lang.Double.toString(customRate.rate)
                    )
                    (requireView().findViewById<View>(R.id.rateBox) as Spinner).setSelection(0)
                }
            }
            // On recreation the saved rate position overrides the choice above.
            if (restoreUpdate) (requireView().findViewById<View>(R.id.rateBox) as Spinner).setSelection(
                restoreData!!.getInt("RatePos")
            )
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * The last step of the cascade: a project choice reloads its tasks, selects the task, and then
     * ends both the initial and the restore pass.
     */
    private val prjComboListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            taskAdapter.changeCursor(model.db.getProjectTasks(parent!!.getItemIdAtPosition(position)))
            val c = Configs(requireContext())

            if (initialUpdate) {
                // A plain new entry selects the default task; other entries select their own task
                // unless taskID is -1.
                if (isNew && !isCopy)  (requireView().findViewById<View>(R.id.taskBox) as Spinner).setSelection(
                    getPositionByID(
                        (requireView().findViewById<View>(R.id.taskBox) as Spinner).adapter as SimpleCursorAdapter,
                        c.getDefaultLong(TASKKEY)
                    )
                )
                else {
                    if (entry!!.taskID != -1L) (requireView().findViewById<View>(R.id.taskBox) as Spinner).setSelection(
                        getPositionByID(
                            (requireView().findViewById<View>(R.id.taskBox) as Spinner).adapter as SimpleCursorAdapter,
                            entry!!.taskID
                        )
                    )
                }
                // Cleared here so later client or project changes keep the user's choices instead
                // of reapplying record or default values.
                initialUpdate = false
            }
            if (restoreUpdate) {
                (requireView().findViewById<View>(R.id.taskBox) as Spinner).setSelection(
                    restoreData!!.getInt("TaskPos")
                )
                // Once the task position is back, the restore is complete, and onSaveInstanceState
                // writes current widget state again.
                restoreUpdate = false
                restoreData = null
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Keeps the custom rate fields usable only when the custom row is chosen and the status is
     * billable.
     */
    private val rateComboListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val status = StatusType.valueOf((requireView().findViewById<View>(R.id.statusBox) as Spinner).getSelectedItemPosition())
            (requireView().findViewById<View>(R.id.rateTypeBox) as Spinner).setEnabled(position == 0 && status != StatusType.NONBILLABLE)
            (requireView().findViewById<View>(R.id.customRateBox) as TextInputEditText).setEnabled(position == 0 && status != StatusType.NONBILLABLE)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Shows the date in full form on the view with the given ID, which is either the entry date
     * button or the paid date button.
     */
    private fun setDisplayDate(resID: Int, date: DateTime) {
        (requireView().findViewById<View>(resID) as TextView).setText(
            DateUtility.formatFullDate(
                requireContext(),
                date.time
            )
        )
    }

    /**
     * Collects the current field values into parallel arrays for FieldDefaultDialog; enables start
     * checked only where a default is already stored.
     */
    private fun showFieldDefaultDialog() {
        val dlg = FieldDefaultDialog()
        val args = Bundle()
        val keys: Array<String>
        val displayValues: Array<CharSequence>
        val ids: LongArray
        val enables: BooleanArray
        val values: Array<String>

        // These are parallel arrays, one slot per field, using the same index in each. ID
        // fields leave values empty, and text fields put -1 in ids.
        keys = Array(MAXNUMFIELDS) { "" }
        displayValues = Array(MAXNUMFIELDS) { "" }
        ids = LongArray(MAXNUMFIELDS)
        enables = BooleanArray(MAXNUMFIELDS)
        values = Array(MAXNUMFIELDS) { "" }

        val c = Configs(requireContext())

        // The client text comes from column 1 of the selected cursor row, next to the row's ID.
        keys[0] = CLIENTKEY
        var value = String.format(
            "%s: <b>%s</b>",
            getResources()
                .getString(R.string.client), ((requireView().findViewById<View>(R.id.clientBox) as Spinner).selectedItem as Cursor).getString(1)
        )
        displayValues[0] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[0] = (requireView().findViewById<View>(R.id.clientBox) as Spinner).getSelectedItemId()
        // For ID keys a stored value of 0 means no default is set.
        enables[0] = c.getDefaultLong(keys[0]) != 0L

        keys[1] = PRJKEY
        value = String.format(
            "%s: <b>%s</b>",
            getResources()
                .getString(R.string.project), ((requireView().findViewById<View>(R.id.projectBox) as Spinner).selectedItem as Cursor).getString(1)
        )
        displayValues[1] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[1] = (requireView().findViewById<View>(R.id.projectBox) as Spinner).getSelectedItemId()
        enables[1] = c.getDefaultLong(keys[1]) != 0L

        keys[2] = PHASEKEY
        values[2] = (requireView().findViewById<View>(R.id.phaseBox) as AutoCompleteTextView).text.toString()
        value = String.format(
            "%s: <b>%s</b>",
            getResources()
                .getString(R.string.phase), (requireView().findViewById<View>(R.id.phaseBox) as AutoCompleteTextView).text.toString()
        )
        displayValues[2] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[2] = -1
        // For text keys a null value means no default is set.
        enables[2] = c.getDefaultString(keys[2]) != null

        keys[3] = TASKKEY
        // With no task selected, the display text stays empty, the ID stays at the array's 0, and
        // the choice is off.
        val taskCursor = (requireView().findViewById<View>(R.id.taskBox) as Spinner).selectedItem as Cursor?
        if (taskCursor != null) {
            value = String.format(
                "%s: <b>%s</b>",
                getResources()
                    .getString(R.string.task), taskCursor.getString(1)
            )
            displayValues[3] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
            ids[3] = (requireView().findViewById<View>(R.id.taskBox) as Spinner).getSelectedItemId()
            enables[3] = c.getDefaultLong(keys[3]) != 0L
        } else {
            enables[3] = false
        }

        keys[4] = CONTACTKEY
        // The bill-to field follows the same rule as the task when no contact is selected.
        val contactCursor = (requireView().findViewById<View>(R.id.contactBox) as Spinner).selectedItem as Cursor?
        if (contactCursor != null) {
            value = String.format(
                "%s: <b>%s</b>",
                getResources()
                    .getString(R.string.billto), contactCursor.getString(1)
            )
            displayValues[4] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
            ids[4] = (requireView().findViewById<View>(R.id.contactBox) as Spinner).getSelectedItemId()
            enables[4] = c.getDefaultLong(keys[4]) != 0L
        } else {
            enables[4] = false
        }

        keys[5] = CUSTOM1KEY
        values[5] = (requireView().findViewById<View>(R.id.custom1Box) as AutoCompleteTextView).text.toString()
        value = String.format(
            "%s: <b>%s</b>",
            c.custom1, (requireView().findViewById<View>(R.id.custom1Box) as AutoCompleteTextView).text.toString()
        )
        displayValues[5] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[5] = -1
        enables[5] = c.getDefaultString(keys[5]) != null

        keys[6] = CUSTOM2KEY
        values[6] = (requireView().findViewById<View>(R.id.custom2Box) as AutoCompleteTextView).text.toString()
        value = String.format(
            "%s: <b>%s</b>",
            c.custom2, (requireView().findViewById<View>(R.id.custom2Box) as AutoCompleteTextView).text.toString()
        )
        displayValues[6] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[6] = -1
        enables[6] = c.getDefaultString(keys[6]) != null

        keys[7] = CUSTOM3KEY
        values[7] = (requireView().findViewById<View>(R.id.custom3Box) as AutoCompleteTextView).text.toString()
        value = String.format(
            "%s: <b>%s</b>",
            c.custom3, (requireView().findViewById<View>(R.id.custom3Box) as AutoCompleteTextView).text.toString()
        )
        displayValues[7] = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ids[7] = -1
        enables[7] = c.getDefaultString(keys[7]) != null

        // The dialog is shown with arguments alone and no target fragment, so no result comes back
        // to onActivityResult.
        args.putStringArray("Fields", keys)
        args.putCharSequenceArray("DisplayTexts", displayValues)
        args.putLongArray("IDs", ids)
        args.putBooleanArray("Choices", enables)
        args.putStringArray("TextValues", values)
        dlg.arguments = args
        dlg.show(getParentFragmentManager(), "dialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The spinners' cursors are closed with the view that shows them.
        (requireView().findViewById<Spinner>(R.id.clientBox).adapter as SimpleCursorAdapter).changeCursor(null)
        // The project, contact and task cursors are released the same way.
        prjAdapter.changeCursor(null)
        contactAdapter.changeCursor(null)
        taskAdapter.changeCursor(null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The keyboard is hidden before the superclass tears the dialog down.
        activity?.dismissKeyboard()
        super.onDismiss(dialog)
    }
}
