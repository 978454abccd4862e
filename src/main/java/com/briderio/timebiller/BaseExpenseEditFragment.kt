/*
 * Provides the shared edit dialog for expense records. onActivityCreated picks the record (new,
 * loaded by the ExpenseID argument, or a copy), wires the toolbar, date and search buttons and the
 * adapters, and fills the widgets from the record or from stored defaults. Choosing a client
 * reloads the project and contact cursors and, on the first pass or after recreation, positions
 * those two spinners, so their values can only be applied once a client is selected. Date picks
 * and search results come back through onActivityResult, keyed by a button id or a request
 * constant. saveData copies the widgets back into the record inside a database transaction, calls
 * the saveEdits hook, inserts or updates, records list suggestions and returns the ExpenseID as
 * the dialog result.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Base for expense editors: subclasses supply getExpenseType and may override updateUI and
 * saveEdits, and they inherit the whole load, restore and save flow.
 */
abstract class BaseExpenseEditFragment : BaseDialogFragment() {
    /**
     * Used only when onActivityCreated creates a new record; an edited or copied record comes from
     * the database.
     */
    protected open fun getExpenseType(): Int = ExpenseRec.GENERAL
    /**
     * Scoped to the activity's ViewModelStore, so other fragments asking the activity's provider
     * get this same DataViewModel instance and its db.
     */
    protected val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity() as ViewModelStoreOwner).get(DataViewModel::class.java)
    }
    /**
     * Assigned in onActivityCreated before any listener or save can read it. Most widgets write
     * back into it only in saveData, but picked dates are stored in it at once.
     */
    protected lateinit var expense: ExpenseRec
    /**
     * True for both a blank record and a copy, so saveData inserts in both cases; isCopy tells the
     * copy apart so defaults are not applied over the copied values.
     */
    protected var isNew = false
    protected var isCopy = false

    /**
     * Both adapters start with no cursor; clientComboListener gives them the cursor for each
     * chosen client.
     */
    private lateinit var prjAdapter: SimpleCursorAdapter
    private lateinit var contactAdapter: SimpleCursorAdapter
    /**
     * True only when the fragment starts with no saved state. Fields are filled from the record or
     * from defaults only then; on recreation the widgets keep what the user had entered. The client
     * listener clears it once the project and contact are set for the first client.
     */
    protected var initialUpdate = false
    /**
     * Set when saved state exists. The saved client position is applied in onActivityCreated, and
     * the project and contact positions in clientComboListener, which then clears this flag and
     * restoreData.
     */
    protected var restoreUpdate = false
    protected var restoreData: Bundle? = null

    /**
     * Linear scan comparing row ids. For ids [4, 9, 12], id 9 gives position 1, while id 7 gives
     * AdapterView.INVALID_POSITION.
     */
    protected fun getPositionByID(adapter: SimpleCursorAdapter, id: Long): Int {
        for (i in 0..<adapter.count) {
            if (adapter.getItemId(i) == id) {
                return i
            }
        }
        return AdapterView.INVALID_POSITION
    }

    /**
     * Every client change replaces both cursors, so the project and contact lists always belong to
     * the selected client; changeCursor also closes the cursor it replaces.
     */
    private val clientComboListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val configs = Configs(requireContext())

                val clientID = parent!!.getItemIdAtPosition(position)
                prjAdapter.changeCursor(model.db.getProjectsCursor(clientID))
                contactAdapter.changeCursor(model.db.getContacts(clientID))

                // A plain new record takes the default project from Configs; an edited or copied
                // record takes its own project, and the step is skipped when it has none (-1).
                if (initialUpdate) {
                    if (isNew && !isCopy) {
                        requireView().findViewById<Spinner>(R.id.projectBox).setSelection(
                            getPositionByID(
                                requireView().findViewById<Spinner>(R.id.projectBox).adapter as SimpleCursorAdapter,
                                configs.getDefaultLong(PRJKEY)
                            )
                        )
                    } else if (expense.projectID != -1L) {
                        requireView().findViewById<Spinner>(R.id.projectBox).setSelection(
                            getPositionByID(
                                requireView().findViewById<Spinner>(R.id.projectBox).adapter as SimpleCursorAdapter,
                                expense.projectID
                            )
                        )
                    }
                }

                // After recreation the saved index overrides any id-based choice. It is applied as
                // a position in the freshly loaded cursor, not as a row id.
                if (restoreUpdate) {
                    requireView().findViewById<Spinner>(R.id.projectBox)
                        .setSelection(restoreData!!.getInt("ProjectPos"))
                }

                if (initialUpdate) {
                    if (isNew && !isCopy) {
                        requireView().findViewById<Spinner>(R.id.contactBox).setSelection(
                            getPositionByID(
                                requireView().findViewById<Spinner>(R.id.contactBox).adapter as SimpleCursorAdapter,
                                configs.getDefaultLong(CONTACTKEY)
                            )
                        )
                    } else if (expense.contactID != -1L) {
                        requireView().findViewById<Spinner>(R.id.contactBox).setSelection(
                            getPositionByID(
                                requireView().findViewById<Spinner>(R.id.contactBox).adapter as SimpleCursorAdapter,
                                expense.contactID
                            )
                        )
                    }
                }

                // restoreData is dropped only here, after the contact position is applied, so
                // onSaveInstanceState can still pass it on if the fragment is recreated before
                // this listener has run.
                if (restoreUpdate) {
                    requireView().findViewById<Spinner>(R.id.contactBox)
                        .setSelection(restoreData!!.getInt("ContactPos"))

                    restoreUpdate = false
                    restoreData = null
                }
                // Likewise the record's or default ids are applied only for the first client;
                // another client keeps the first rows of its own lists.
                initialUpdate = false
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    /**
     * Order matters: the record is chosen first, saved dates then override it, and only then are
     * the widgets filled, since several of them read expense.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { this@BaseExpenseEditFragment.dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.entryedit)
        // Home and the navigation icon both dismiss without saving, setdef opens the defaults
        // dialog, and ok saves.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
                when (item.itemId) {
                    android.R.id.home -> {
                        dismiss()
                        return@OnMenuItemClickListener true
                    }

                    R.id.setdef -> {
                        showFieldDefaultDialog()
                        return@OnMenuItemClickListener true
                    }

                    R.id.ok -> {
                        saveData()
                        return@OnMenuItemClickListener true
                    }

                    else -> return@OnMenuItemClickListener false
                }
            })

        initialUpdate = savedInstanceState == null
        // An ExpenseID of -1 means no record, so a blank ExpenseRec of the subclass's type is
        // made.
        val argExpenseID = requireArguments().getLong("ExpenseID", -1)
        if (argExpenseID == -1L) {
            isNew = true
            expense = ExpenseRec(requireContext(), getExpenseType())
        } else {
            expense = model.db.getExpense(requireContext(), argExpenseID)!!
        }
        // A copy reloads the source record and marks it new, so saveData inserts it and gets a
        // fresh id from addExpense rather than calling updateExpense on the source.
        if (requireArguments().getBoolean("Copy", false)) {
            expense = model.db.getExpense(requireContext(), argExpenseID)!!
            isNew = true
            isCopy = true
        }
        // Dates are not held by any widget, so they come back from the bundle. A PaidDate of -1
        // stands for no paid date, matching what onSaveInstanceState writes.
        if (savedInstanceState != null) {
            restoreData = savedInstanceState
            restoreUpdate = true

            expense.entryDate = DateTime().apply {
                timeInMillis = savedInstanceState.getLong("EntryDate")
            }

            if (savedInstanceState.getLong("PaidDate", -1) != -1L) {
                expense.paidDate = DateTime().apply {
                    timeInMillis = savedInstanceState.getLong("PaidDate", 0)
                }
            }
        }

        val configs = Configs(requireContext())

        // The button's view id doubles as the request code; onActivityResult matches on it and
        // reads the SelectedDate extra.
        requireView().findViewById<AppCompatButton>(R.id.dateBtn).setOnClickListener {
            DatePickerFragment.showDialog(
                this@BaseExpenseEditFragment, R.id.dateBtn, expense.entryDate
            )
        }

        setDisplayDate(R.id.dateBtn, expense.entryDate)

        val descAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.DESCRIPTION)
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.descBox).setAdapter(descAdapter)
        // Set only on first start; on recreation the widget restores the text the user had typed.
        if (initialUpdate) {
            requireView().findViewById<AutoCompleteTextView>(R.id.descBox)
                .setText(expense.description)
        }

        // The client cursor goes straight into this adapter and is closed through
        // changeCursor(null) in onDestroyView.
        val clientAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            model.db.getClients(),
            arrayOf("Name"),
            intArrayOf(android.R.id.text1),
            0
        )
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.clientBox).adapter = clientAdapter
        requireView().findViewById<Spinner>(R.id.clientBox)
            .setOnItemSelectedListener(clientComboListener)

        // clientComboListener runs for the client selected here and loads the project and contact
        // lists, reading the initialUpdate and restoreUpdate flags set above.
        if (initialUpdate) {
            if (isNew && !isCopy) {
                requireView().findViewById<Spinner>(R.id.clientBox).setSelection(
                    getPositionByID(clientAdapter, configs.getDefaultLong(CLIENTKEY))
                )
            } else if (expense.clientID != -1L) {
                requireView().findViewById<Spinner>(R.id.clientBox).setSelection(
                    getPositionByID(clientAdapter, expense.clientID)
                )
            }
        }
        if (restoreUpdate) {
            requireView().findViewById<Spinner>(R.id.clientBox)
                .setSelection(restoreData!!.getInt("ClientPos"))
        }

        // A new record with a stored default project starts checked. Otherwise the box follows
        // whether the record has a project (projectID other than -1).
        if (initialUpdate) {
            val defProject = configs.getDefaultLong(PRJKEY)
            if (isNew && defProject != 0L)
                requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked = true
            else
                requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked =
                    expense.projectID != -1L
        }

        // The listener is attached after the initial check, so it does not run for that value; the
        // project spinner and find button therefore also get their enabled state set directly
        // below.
        requireView().findViewById<CheckBox>(R.id.prjCheck)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<Spinner>(R.id.projectBox).isEnabled = isChecked
                requireView().findViewById<ImageButton>(R.id.findprjbtn).isEnabled = isChecked
            }

        val imageBtn = requireView().findViewById<ImageButton>(R.id.findclientbtn)
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource; the tinted drawable is reused for the project button.
        val d = DrawableCompat.wrap(imageBtn.drawable).mutate()
        DrawableCompat.setTint(d, resources.getColor(R.color.colorAccent))
        imageBtn.setImageDrawable(d)
        requireView().findViewById<ImageButton>(R.id.findclientbtn).setOnClickListener {
            val f = SearchListFragment()
            val b = Bundle()
            b.putBoolean("IsPrjType", false)
            f.arguments = b
            // FINDCLIENTREQ is handled in onActivityResult as a client pick.
            f.setTargetFragment(this@BaseExpenseEditFragment, FINDCLIENTREQ)
            f.show(parentFragmentManager, "findclient")
        }

        prjAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            null,
            arrayOf("Project"),
            intArrayOf(android.R.id.text1),
            0
        )
        prjAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.projectBox).adapter = prjAdapter
        requireView().findViewById<Spinner>(R.id.projectBox).isEnabled =
            requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked

        requireView().findViewById<ImageButton>(R.id.findprjbtn).setImageDrawable(d)
        // The project search is limited to the client selected at click time, and IncNonPrj is
        // passed as true.
        requireView().findViewById<ImageButton>(R.id.findprjbtn).setOnClickListener {
            val f = SearchListFragment()
            val b = Bundle()
            b.putBoolean("IsPrjType", true)
            b.putLong("ClientID", requireView().findViewById<Spinner>(R.id.clientBox).selectedItemId)
            b.putBoolean("IncNonPrj", true)
            f.arguments = b
            // FINDPRJREQ is handled in onActivityResult as a project pick.
            f.setTargetFragment(this@BaseExpenseEditFragment, FINDPRJREQ)
            f.show(parentFragmentManager, "findprj")
        }
        requireView().findViewById<ImageButton>(R.id.findprjbtn).isEnabled =
            requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked


        contactAdapter = SimpleCursorAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            null,
            arrayOf("Contact"),
            intArrayOf(android.R.id.text1),
            0
        )
        contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val contactBox = requireView().findViewById<Spinner>(R.id.contactBox)
        contactBox.adapter = contactAdapter

        val currencyAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CURRENCY)
        )
        // Unlike the description, the currency is reset from the record on every start, recreation
        // included.
        requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox)
            .setAdapter(currencyAdapter)
        requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox)
            .setText(expense.currency)

        // With no paid date the picker opens on the current date, but expense.paidDate stays null
        // until a date is returned.
        requireView().findViewById<AppCompatButton>(R.id.paidDateBtn).setOnClickListener {
            val date = expense.paidDate ?: DateTime()

            DatePickerFragment.showDialog(
                this@BaseExpenseEditFragment, R.id.paidDateBtn, date
            )
        }
        if (expense.paidDate != null) {
            setDisplayDate(R.id.paidDateBtn, expense.paidDate!!)
        }

        if (initialUpdate) {
            requireView().findViewById<CheckBox>(R.id.receiptBox).isChecked = expense.receipt
        }

        // Hints take the custom field labels from Configs.
        requireView().findViewById<TextInputLayout>(R.id.custom1).hint = configs.expenseCustom1
        requireView().findViewById<TextInputLayout>(R.id.custom2).hint = configs.expenseCustom2
        val custom1Adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CUSTOM1)
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box)
            .setAdapter(custom1Adapter)
        // Only a plain new record on first start takes the stored default; every other case,
        // recreation included, writes the record's value.
        if (initialUpdate && isNew && !isCopy) {
            requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box)
                .setText(configs.getDefaultString(CUSTOM1KEY))
        } else {
            requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box)
                .setText(expense.custom1)
        }

        val custom2Adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            android.R.id.text1,
            model.db.getListDataArray(ListType.CUSTOM2)
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box)
            .setAdapter(custom2Adapter)
        if (initialUpdate && isNew && !isCopy) {
            requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box)
                .setText(configs.getDefaultString(CUSTOM2KEY))
        } else {
            requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box)
                .setText(expense.custom2)
        }

        // Status position and StatusType value are used interchangeably: the position feeds
        // StatusType.valueOf here, and status.value sets the selection below. Each selection
        // reshapes the status-dependent widgets.
        requireView().findViewById<Spinner>(R.id.statusBox)
            .setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                ) {
                    updateUI(StatusType.valueOf(position))
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            })

        if (initialUpdate) {
            requireView().findViewById<TextInputEditText>(R.id.noteBox)
                .setText(expense.note)
        }

        if (initialUpdate) {
            requireView().findViewById<Spinner>(R.id.statusBox).setSelection(expense.status.value)
            // Also called directly, so the widgets match the record's status without waiting for
            // the listener.
            updateUI(expense.status)
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // A restore still pending passes its saved values on; the superclass writes its current
        // state over them.
        if (restoreUpdate) outState.putAll(restoreData!!)
        super.onSaveInstanceState(outState)
        // While a restore is pending the spinners have not been repositioned yet, so only the
        // values passed on above and the superclass state are written.
        if (restoreUpdate) {
            return
        }
        // Dates are taken from expense rather than from widgets, with a null paid date stored as
        // -1.
        outState.putLong("EntryDate", expense.entryDate.timeInMillis)
        outState.putLong("PaidDate", expense.paidDate?.timeInMillis ?: -1)
        outState.putInt(
            "StatusPos",
            requireView().findViewById<Spinner>(R.id.statusBox).selectedItemPosition
        )
        outState.putInt(
            "ClientPos",
            requireView().findViewById<Spinner>(R.id.clientBox).selectedItemPosition
        )
        outState.putInt(
            "ProjectPos",
            requireView().findViewById<Spinner>(R.id.projectBox).selectedItemPosition
        )
        outState.putInt(
            "ContactPos",
            requireView().findViewById<Spinner>(R.id.contactBox).selectedItemPosition
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The spinners' cursors are closed with the view that shows them.
        (requireView().findViewById<Spinner>(R.id.clientBox).adapter as SimpleCursorAdapter).changeCursor(null)
        prjAdapter.changeCursor(null)
        contactAdapter.changeCursor(null)
    }

    /**
     * Date results are keyed by their button ids; SearchListFragment results are keyed by
     * FINDCLIENTREQ or FINDPRJREQ and carry the picked row in ID. Anything else goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == R.id.dateBtn && resultCode == Activity.RESULT_OK && data != null) {
            expense.entryDate = data.getSerializableExtra("SelectedDate") as DateTime
            setDisplayDate(requestCode, expense.entryDate)
        } else if (requestCode == R.id.paidDateBtn && resultCode == Activity.RESULT_OK && data != null) {
            expense.paidDate = data.getSerializableExtra("SelectedDate") as DateTime
            setDisplayDate(requestCode, expense.paidDate!!)
        } else if (requestCode == FINDCLIENTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // Selecting the client reruns clientComboListener, which reloads projects and
            // contacts. Once initialUpdate has been cleared, their first rows are shown.
            requireView().findViewById<Spinner>(R.id.clientBox)
                .setSelection(
                    getPositionByID(
                        requireView().findViewById<Spinner>(R.id.clientBox).adapter as SimpleCursorAdapter,
                        data.getLongExtra("ID", 0L)
                    )
                )
        } else if (requestCode == FINDPRJREQ && resultCode == Activity.RESULT_OK && data != null) {
            requireView().findViewById<Spinner>(R.id.projectBox)
                .setSelection(getPositionByID(prjAdapter, data.getLongExtra("ID", 0L)))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun saveData() {
        val data = Intent()

        try {
            // Each check below that returns early still passes through finally, so endTransaction
            // runs without commit and the dialog stays open for correction.
            model.db.beginTransaction()
            expense.clientID = requireView().findViewById<Spinner>(R.id.clientBox).selectedItemId
            if (requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked) {
                expense.projectID = requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId
            } else {
                // An unchecked project box stores -1 whatever the spinner shows.
                expense.projectID = -1
            }
            expense.description =
                requireView().findViewById<AutoCompleteTextView>(R.id.descBox).getText()
                    .toString()
            // An empty description puts the error on the descprefix layout and stops before
            // anything is written.
            if (expense.description!!.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.descprefix)
                    .error = getString(R.string.emptydesc)
                return
            }
            expense.status = StatusType.valueOf(
                requireView().findViewById<Spinner>(R.id.statusBox).selectedItemPosition
            )
            expense.currency =
                requireView().findViewById<AutoCompleteTextView>(R.id.currencyBox)
                    .getText().toString()
            // A contact is needed unless the expense is non-billable. selectedItemId is negative
            // when the spinner has no row, for example when the client has no contacts.
            if (expense.status != StatusType.NONBILLABLE) {
                expense.contactID =
                    requireView().findViewById<Spinner>(R.id.contactBox).selectedItemId
                if (expense.contactID < 0) {
                    Snackbar.make(requireView(), R.string.nocontact, Snackbar.LENGTH_LONG)
                        .show()
                    return
                }
            } else {
                expense.contactID = -1
            }
            expense.receipt = requireView().findViewById<CheckBox>(R.id.receiptBox).isChecked
            expense.custom1 =
                requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box).getText()
                    .toString()
            expense.custom2 =
                requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box).getText()
                    .toString()
            expense.note = requireView().findViewById<TextInputEditText>(R.id.noteBox).text.toString()

            // Hook for subclass fields; returning false stops the save before the insert or
            // update.
            if (!saveEdits())
                return

            if (isNew) {
                // The id returned by addExpense is stored on the record so the ExpenseID extra
                // below carries it.
                expense.expenseID = model.db.addExpense(expense)
            } else {
                model.db.updateExpense(expense)
            }

            // Each text is added to its suggestion list, which feeds the adapters built from
            // getListDataArray. category is whatever the record or saveEdits holds, since this
            // class has no widget for it.
            model.db.addListData(ListType.DESCRIPTION.value, expense.description)
            model.db.addListData(ListType.CATEGORY.value, expense.category)
            model.db.addListData(ListType.CURRENCY.value, expense.currency)
            model.db.addListData(ListType.CUSTOM1.value, expense.custom1)
            model.db.addListData(ListType.CUSTOM2.value, expense.custom2)

            model.db.commit()
            data.putExtra("ExpenseID", expense.expenseID)
            // The result is set on the base dialog before dismiss, so the caller receives the
            // ExpenseID with RESULT_OK.
            this@BaseExpenseEditFragment.resultData = data
            this@BaseExpenseEditFragment.resultCode = Activity.RESULT_OK
            dismiss()
        } catch (e: SQLiteException) {
            // A database error keeps the dialog open and shows the message, or an empty string
            // when there is none.
            Snackbar.make(requireView(), e.message ?: "", Snackbar.LENGTH_LONG).show()
        } finally {
            model.db.endTransaction()
        }
    }

    /**
     * Non-billable disables the contact and receipt and hides the paid date. PAID enables them and
     * shows the paid date. Every other status enables them and hides the paid date.
     */
    protected open fun updateUI(type: StatusType) {
        when (type) {
            StatusType.NONBILLABLE -> {
                requireView().findViewById<Spinner>(R.id.contactBox).setEnabled(false)
                requireView().findViewById<CheckBox>(R.id.receiptBox).setEnabled(false)
                requireView().findViewById<TextView>(R.id.paiddatep).setVisibility(View.GONE)
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn)
                    .visibility = View.GONE
            }

            StatusType.PAID -> {
                requireView().findViewById<Spinner>(R.id.contactBox).setEnabled(true)
                requireView().findViewById<CheckBox>(R.id.receiptBox).setEnabled(true)

                requireView().findViewById<TextView>(R.id.paiddatep).setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn)
                    .visibility = View.VISIBLE
                // Today is filled in only when no paid date exists. Hiding the button for other
                // statuses leaves expense.paidDate as it is, and it is saved with the record.
                if (expense.paidDate == null) {
                    expense.paidDate = DateTime.today()
                    setDisplayDate(R.id.paidDateBtn, expense.paidDate!!)
                }
            }

            else -> {
                requireView().findViewById<Spinner>(R.id.contactBox).setEnabled(true)
                requireView().findViewById<CheckBox>(R.id.receiptBox).setEnabled(true)

                requireView().findViewById<TextView>(R.id.paiddatep).setVisibility(View.GONE)
                requireView().findViewById<AppCompatButton>(R.id.paidDateBtn)
                    .visibility = View.GONE
            }
        }
    }

    /**
     * buttonId is also the request code of the matching picker, so onActivityResult can pass its
     * requestCode straight here.
     */
    private fun setDisplayDate(buttonId: Int, date: DateTime) {
        requireView().findViewById<TextView>(buttonId).text =
            DateUtility.formatFullDate(requireContext(), date.time)
    }

    /**
     * Builds five index-aligned arrays, with slot 0 client, 1 project, 2 contact, 3 custom1 and 4
     * custom2. Strings start as empty so no slot holds null in the bundle.
     */
    private fun showFieldDefaultDialog() {
        val fields = arrayOfNulls<String>(5)
        for (i in fields.indices) fields[i] = ""

        val displayTexts = arrayOfNulls<CharSequence>(5)
        for (i in displayTexts.indices) displayTexts[i] = ""

        val ids = LongArray(5)

        val choices = BooleanArray(5)

        val values = arrayOfNulls<String>(5)
        for (i in values.indices) values[i] = ""

        val configs = Configs(requireContext())

        var index = 0
        fields[index] = CLIENTKEY
        // Column 1 of the selected cursor row supplies the name shown in bold.
        displayTexts[index] = HtmlCompat.fromHtml(
            String.format(
                "%s: <b>%s</b>",
                resources.getString(R.string.client),
                (requireView().findViewById<Spinner>(R.id.clientBox).selectedItem as Cursor).getString(
                    1
                )
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        ids[index] = requireView().findViewById<Spinner>(R.id.clientBox).selectedItemId
        // A choice is true when a default is already stored; for the spinner slots that means a
        // nonzero id.
        choices[index] = configs.getDefaultLong(fields[index]) != 0L
        index++

        fields[index] = PRJKEY
        // May be null when the selected client has no projects, handled as the contact below.
        val project = requireView().findViewById<Spinner>(R.id.projectBox).selectedItem as Cursor?
        if (project != null) {
            displayTexts[index] = HtmlCompat.fromHtml(
                String.format(
                    "%s: <b>%s</b>",
                    resources.getString(R.string.project),
                    project.getString(1)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            ids[index] = requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId
            choices[index] = configs.getDefaultLong(fields[index]) != 0L
        } else {
            // An empty list leaves the slot with blank text, id 0 and no choice.
            choices[index] = false
        }
        index++

        fields[index] = CONTACTKEY
        val contact = requireView().findViewById<Spinner>(R.id.contactBox).selectedItem as Cursor?
        if (contact != null) {
            displayTexts[index] = HtmlCompat.fromHtml(
                String.format(
                    "%s: <b>%s</b>",
                    resources.getString(R.string.billto),
                    contact.getString(1)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            ids[index] = requireView().findViewById<Spinner>(R.id.contactBox).selectedItemId
            choices[index] = configs.getDefaultLong(fields[index]) != 0L
        } else {
            choices[index] = false
        }
        index++

        fields[index] = CUSTOM1KEY
        values[index] =
            requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box).getText().toString()
        displayTexts[index] = HtmlCompat.fromHtml(
            String.format(
                "%s: <b>%s</b>",
                configs.custom1,
                requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box)
                    .getText().toString()
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Text fields have no row id, so -1 marks them and their value travels in values instead.
        ids[index] = -1
        // For text fields any stored string counts as a chosen default; only a null lookup counts
        // as none.
        choices[index] = configs.getDefaultString(fields[index]) != null
        index++

        fields[index] = CUSTOM2KEY
        values[index] =
            requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box).getText().toString()
        displayTexts[index] = HtmlCompat.fromHtml(
            String.format(
                "%s: <b>%s</b>",
                configs.custom2,
                requireView().findViewById<AutoCompleteTextView>(R.id.custom2Box)
                    .getText().toString()
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        ids[index] = -1
        choices[index] = configs.getDefaultString(fields[index]) != null

        // FieldDefaultDialog receives the five arrays, index-aligned, under these keys.
        val f = FieldDefaultDialog()
        val b = Bundle()
        b.putStringArray("Fields", fields)
        b.putCharSequenceArray("DisplayTexts", displayTexts)
        b.putLongArray("IDs", ids)
        b.putBooleanArray("Choices", choices)
        b.putStringArray("TextValues", values)
        f.arguments = b
        f.show(parentFragmentManager, "dialog")
    }

    /**
     * Default hook for subclasses with extra fields: true lets saveData go on to write the record.
     */
    protected open fun saveEdits(): Boolean {
        return true
    }
}
