/*
 * Lists the expenses that fall in a chosen date period and handles every action on them.
 * setPeriodType builds the IDateAction held in datePeriod with onDateChanged as its callback, and
 * loadData passes that period plus the optional ExpenseFilter to getExpenseDisplayData and hands
 * the cursor to ExpensesAdapter. Long presses start an ActionMode whose callback turns the
 * selected rows into an "ExpenseID IN (...)" clause to change status or delete, keeping deleted
 * records in dataForUndo for the snackbar's undo. Dialogs open with target request codes, and
 * onActivityResult routes their results, sometimes into a second dialog or a document picker, so
 * saveArgs must be set before the picker returns. LiveData flags on the activity-scoped
 * DataViewModel trigger the new-expense menu, the report prompt, period refreshes and ending the
 * action mode.
 */
package com.briderio.timebiller

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briderio.timebiller.report.ExpenseDefFragment
import com.briderio.timebiller.report.IReport
import com.briderio.timebiller.report.LoadReportFragment
import com.briderio.timebiller.report.SavedReports
import com.briderio.timebiller.report.ViewReportFragment
import com.briderio.utility.DateTime
import com.briderio.utility.IconMenuDialog
import com.briderio.utility.QuestionDialog
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.abs

import org.xml.sax.SAXException

/**
 * Selection, period and undo state is written in onSaveInstanceState and read back in
 * onActivityCreated, so new state fields need both sides.
 */
class ExpensesFragment : Fragment() {
    private lateinit var adapter: ExpensesAdapter
    /**
     * Adapter position of the row shown in the detail pane, or -1 for none. onDateChanged resets
     * it because a position only has meaning against the cursor it was taken from.
     */
    private var lastSelection = -1
    /**
     * Id of the expense last opened, edited or added. The value -1L means none, and onResume shows
     * a summary only when it is not -1L.
     */
    private var currentExpenseID = -1L
    /**
     * Position that updateSummary scrolls to and highlights. It is set by long clicks, the modify
     * and copy actions, and onAddEntry.
     */
    private var currentPos = -1
    /**
     * Expense type read from cursor column 1, which chooses between the mileage editor and the
     * general editor.
     */
    private var currentType = ExpenseRec.GENERAL
    /**
     * Built in onActivityCreated and fed every touch on the list, so that horizontal flings step
     * the period.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * Combined dialog extras kept between a FilterFragment result and the later document-picker
     * result. The report and CSV branches read it with !!, so the step that sets it must run
     * first.
     */
    private var saveArgs: Bundle? = null
    /**
     * Scoped to the activity, so the database and the notify LiveData are shared with the activity
     * and with any fragment that uses the same provider.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity())[DataViewModel::class.java]
    }
    /**
     * Non-null only while the selection action mode is open. Row clicks check it to decide between
     * toggling and opening, and flings are ignored while it is set.
     */
    private var contextMode: ActionMode? = null
    /**
     * Read from a resource boolean. It decides whether an expense opens in the R.id.details pane
     * or as a dialog.
     */
    private var dualPane = false
    /**
     * A null value means no filter. It is passed to every display query.
     */
    private var filter: ExpenseFilter? = null
    /**
     * Copies of the records fetched just before a delete. Undo adds them back, and they are
     * cleared when the snackbar times out or is swiped away.
     */
    private var dataForUndo = ArrayList<ExpenseRec>()
    private var delSnackShown = false
    /**
     * Every period class gets onDateChanged as its callback, and the query range is always read
     * from this field's start and end.
     */
    private var datePeriod: IDateAction? = null
    /**
     * Number of rows selected at delete time, used for the plural message in the snackbar.
     */
    private var delCount = 0
    /**
     * Drives the contextual action bar. Its selection comes from the adapter, so each handler
     * reads the adapter's selected positions before finishing the mode.
     */
    private val actionCallback = object : ActionMode.Callback{
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning true lets the action mode start with the expensepopup menu.
            mode?.menuInflater?.inflate(R.menu.expensepopup, menu)
            return true
        }

        // The result is false on every path, and each branch finishes the mode itself where
        // needed. Early returns leave the mode open.
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when(item?.itemId) {
                R.id.modify -> {
                    // Index 0 is the only selection, because onPrepareActionMode shows modify only
                    // when exactly one row is selected.
                    currentPos = adapter.getSelectedItems()[0]
                    currentExpenseID = adapter.getItemId(currentPos)
                    currentType = adapter.getItem(currentPos)!!.getInt(1)
                    // The mode is finished before the editor opens. onDestroyActionMode clears the
                    // selection, which is why the position, id and type are read above.
                    mode?.finish()
                    if (currentType == ExpenseRec.MILEAGE) {
                        val newExpense = MileExpenseEditFragment()
                        val bundle = Bundle()
                        bundle.putLong("ExpenseID", currentExpenseID)
                        newExpense.arguments = bundle
                        // EDITENTRYREQ makes onActivityResult reload the list and refresh the
                        // summary for currentExpenseID once the edit is saved.
                        newExpense.setTargetFragment(this@ExpensesFragment, EDITENTRYREQ)
                        newExpense.show(parentFragmentManager, "newmileage")
                    } else {
                        val newExpense = GenExpenseEditFragment()
                        val bundle = Bundle()
                        bundle.putLong("ExpenseID", currentExpenseID)
                        newExpense.arguments = bundle
                        newExpense.setTargetFragment(this@ExpensesFragment, EDITENTRYREQ)
                        newExpense.show(parentFragmentManager, "newgeneral")
                    }
                }
                // Opens the same editors with the Copy flag but under NEWENTRYREQ. The saved copy
                // is then handled as a new entry, and onAddEntry highlights it.
                R.id.CreateCopy -> {
                    // When MainApplication.checkDemo returns false the handler returns at once,
                    // leaving the mode and selection unchanged.
                    if (!MainApplication.checkDemo(requireActivity())) return false
                    currentPos = adapter.getSelectedItems()[0]
                    currentExpenseID = adapter.getItemId(currentPos)
                    currentType = adapter.getItem(currentPos)!!.getInt(1)
                    mode?.finish()
                    if (currentType == ExpenseRec.MILEAGE) {
                        val newExpense = MileExpenseEditFragment()
                        val bundle = Bundle()
                        bundle.putLong("ExpenseID", currentExpenseID)
                        bundle.putBoolean("Copy", true)
                        newExpense.arguments = bundle
                        newExpense.setTargetFragment(this@ExpensesFragment, NEWENTRYREQ)
                        newExpense.show(parentFragmentManager, "newmileage")
                    } else {
                        val newExpense = GenExpenseEditFragment()
                        val bundle = Bundle()
                        bundle.putLong("ExpenseID", currentExpenseID)
                        bundle.putBoolean("Copy", true)
                        newExpense.arguments = bundle
                        newExpense.setTargetFragment(this@ExpensesFragment, NEWENTRYREQ)
                        newExpense.show(parentFragmentManager, "newgeneral")
                    }
                }
                // Reads the expense first so its entryDate can seed CopyEntriesFragment as
                // EndDate. A null expense returns false before the mode is finished.
                R.id.Copy -> {
                    if (!MainApplication.checkDemo(requireActivity())) return false
                    currentPos = adapter.getSelectedItems()[0]
                    currentExpenseID = adapter.getItemId(currentPos)
                    try {
                        val entry = model.db.getExpense(requireContext(), currentExpenseID)
                            ?: return false
                        mode?.finish()
                        val copy = CopyEntriesFragment()
                        val bundle = Bundle()
                        bundle.putLong("EntryID", currentExpenseID)
                        bundle.putSerializable("EndDate", entry.entryDate)
                        bundle.putBoolean("HideDuration", true)
                        copy.arguments = bundle
                        copy.setTargetFragment(this@ExpensesFragment, COPYENTRYREQ)
                        copy.show(parentFragmentManager, "copyentry")
                    } catch (ex: SQLiteException) {
                        Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // Visible only when several rows are selected. getStatusWhereClause drops
                // non-billable ids, so those rows are left unchanged.
                R.id.Billable -> {
                    try {
                        val whereClause = getStatusWhereClause()
                        // Unlike the Paid branch, no date is passed with this status.
                        model.db.updateExpenseStatus(StatusType.BILLABLE.value, null, whereClause)
                        loadData()
                        // The detail pane is reloaded because the entry it shows may be among the
                        // rows whose status changed.
                        val detail = parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
                        detail?.loadData()
                        mode?.finish()
                    } catch (ex: SQLiteException) {
                        Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // With one row selected, onPrepareActionMode checks Billed when that row is
                // already BILLED, so tapping it again moves the row back to BILLABLE. With several
                // rows the item is never checked, so they all become BILLED.
                R.id.Billed -> {
                    try {
                        val type: StatusType
                        if (item.isChecked)
                            type = StatusType.BILLABLE
                        else
                            type = StatusType.BILLED
                        val whereClause = getStatusWhereClause()
                        model.db.updateExpenseStatus(type.value, null, whereClause)
                        loadData()
                        val detail = parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
                        detail?.loadData()
                        mode?.finish()
                    } catch (ex: SQLiteException) {
                        Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // Works like Billed one step further on. A checked Paid reverts to BILLED,
                // otherwise the rows become PAID with today's date.
                R.id.Paid -> {
                    try {
                        val type: StatusType
                        if (item.isChecked)
                            type = StatusType.BILLED
                        else
                            type = StatusType.PAID
                        val whereClause = getStatusWhereClause()
                        model.db.updateExpenseStatus(type.value, DateTime.today(), whereClause)
                        loadData()
                        val detail = parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
                        detail?.loadData()
                        mode?.finish()
                    } catch (ex: SQLiteException) {
                        Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // The order of steps matters. The clause and the undo copies are built while the
                // selection still exists, the mode is then finished (which clears the selection),
                // and only then are the rows deleted.
                R.id.delete -> {
                    delCount = adapter.selectedItemCount
                    val whereClause = getWhereClause()
                    dataForUndo = model.db.getExpenses(requireContext(), whereClause)
                    mode?.finish()
                    model.db.deleteExpenses(whereClause)
                    // Posted to the view's queue so the detail removal and the reload run after
                    // this callback. The detail is removed because it may show a row that no
                    // longer exists.
                    view?.post {
                        val detail =
                            parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
                        if (detail != null) {
                            parentFragmentManager.beginTransaction()
                                .remove(detail)
                                .commit()
                        }
                        loadData()
                    }
                    showDeleteSnackbar(delCount)
                }
            }
            return false
        }

        // Runs when the mode starts and again on every invalidate from the click handlers, so the
        // menu follows the current selection count.
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // For example, three selected rows give the title "3".
            mode?.title = adapter.selectedItemCount.toString()
            val oneSelected = adapter.selectedItemCount == 1
            menu?.findItem(R.id.modify)?.isVisible = oneSelected
            menu?.findItem(R.id.CreateCopy)?.isVisible = oneSelected
            menu?.findItem(R.id.Copy)?.isVisible = oneSelected
            // Several rows get a plain Billable action, while a single row uses the checkable
            // Billed and Paid items that show its current status.
            menu?.findItem(R.id.Billable)?.isVisible = !oneSelected
            // The menu is kept while the selection changes, so the states a single row set are
            // cleared first. Several rows leave Billed and Paid enabled and unchecked.
            menu?.findItem(R.id.Billed)?.isEnabled = true
            menu?.findItem(R.id.Paid)?.isEnabled = true
            menu?.findItem(R.id.Billed)?.isChecked = false
            menu?.findItem(R.id.Paid)?.isChecked = false
            if (oneSelected) {
                menu?.findItem(R.id.Billed)?.isCheckable = true
                menu?.findItem(R.id.Paid)?.isCheckable = true
                // The selected row is read, not the last one toggled. Column 9 of the cursor row
                // holds the status value, and column 1 holds the expense type.
                val entry = adapter.getItem(adapter.getSelectedItems()[0])!!
                currentType = entry.getInt(1)
                when (StatusType.valueOf(entry.getInt(9))) {
                    // A non-billable row disables both items, since getStatusWhereClause would
                    // leave its id out of any update.
                    StatusType.NONBILLABLE -> {
                        menu?.findItem(R.id.Billed)?.isEnabled = false
                        menu?.findItem(R.id.Paid)?.isEnabled = false
                    }
                    StatusType.BILLED -> menu?.findItem(R.id.Billed)?.isChecked = true
                    StatusType.PAID -> menu?.findItem(R.id.Paid)?.isChecked = true
                    else -> {}
                }
            } else {
                menu?.findItem(R.id.Billed)?.isCheckable = false
                menu?.findItem(R.id.Paid)?.isCheckable = false
            }
            return true
        }

        // Clearing contextMode here makes taps open rows again and allows flings to change the
        // period.
        override fun onDestroyActionMode(mode: ActionMode?) {
            contextMode = null
            adapter.clearSelections()
        }

        // Maps the selected adapter positions to row ids and joins them. For example, ids 4 and 9
        // give "ExpenseID IN (4,9)" once the trailing comma is removed.
        private fun getWhereClause() : String {
            val selected = adapter.getSelectedItems()
            val keys = LongArray(selected.size)
            selected.forEachIndexed { index, i ->
                keys[index] = adapter.getItemId(i)
            }
            val builder = StringBuilder()
            builder.append("ExpenseID IN (")
            keys.forEach {
                builder.append(it)
                builder.append(",")
            }
            builder.deleteCharAt(builder.length - 1)
            builder.append(")")
            return builder.toString()
        }

        // Same as getWhereClause, but it keeps only the ids for which isExpenseBillable is true,
        // with one database call per id. For example, ids 4 and 9 where 9 is not billable give
        // "ExpenseID IN (4)".
        private fun getStatusWhereClause() : String {
            val selected = adapter.getSelectedItems()
            val keys = LongArray(selected.size)
            selected.forEachIndexed { index, i ->
                keys[index] = adapter.getItemId(i)
            }
            val builder = StringBuilder()
            builder.append("ExpenseID IN (")
            keys.forEach {
                if (model.db.isExpenseBillable(it)) {
                    builder.append(it)
                    builder.append(",")
                }
            }
            // Same trailing-comma removal as getWhereClause. With no billable id the list stays
            // empty, "ExpenseID IN ()", which matches no row.
            if (builder.endsWith(",")) builder.deleteCharAt(builder.length - 1)
            builder.append(")")
            return builder.toString()
        }
   }

    /**
     * setHasOptionsMenu makes the fragment receive onPrepareOptionsMenu and onOptionsItemSelected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.entries, container, false)
    }

    /**
     * The order is required. datePeriod must exist before the first query, which dereferences it
     * with !!, and the adapter must exist before the selections are restored and the observers can
     * reload.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dualPane = resources.getBoolean(R.bool.DualPane)
        val config = Configs(requireContext())
        val period = config.expensePeriod
        // setPeriodType ends with a reload, but loadData returns early here because the adapter is
        // not initialized yet. The cursor is queried further down instead.
        setPeriodType(config.expenseTimeScale)
        // Day, week and month views resume from the saved expensePeriod date. PERIOD keeps the
        // custom range that setPeriodType reads from Configs.
        if (config.expenseTimeScale != ViewStyle.PERIOD)
            datePeriod?.start = period
        // Tapping the date label picks a new start date. The time scale is read fresh from Configs
        // because the drawer can change it after this listener is set.
        requireView().findViewById<TextView>(R.id.dateview).setOnClickListener {
            val tstyle = Configs(requireContext()).expenseTimeScale
            if (tstyle == ViewStyle.PERIOD) return@setOnClickListener
            val start = datePeriod!!.start
            val datePicker = DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                val date = DateTime()
                date.set(year, month, dayOfMonth)
                datePeriod?.start = date
            }, start.year, start.month, start.day)
            datePicker.show()
        }
        requireView().findViewById<ImageButton>(R.id.todaybtn).setOnClickListener {
            datePeriod?.today()
        }
        requireView().findViewById<ImageButton>(R.id.previous).setOnClickListener {
            datePeriod?.back()
        }
        requireView().findViewById<ImageButton>(R.id.next).setOnClickListener {
            datePeriod?.forward()
        }
        gestureDetector = GestureDetector(requireContext(), DateGestureListener())
        requireView().findViewById<RecyclerView>(R.id.mainlist).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mainlist).layoutManager = LinearLayoutManager(requireContext())
        // DateGestureListener returns false from onDown and onFling, so the list still gets these
        // events for scrolling and row taps.
        requireView().findViewById<RecyclerView>(R.id.mainlist).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
        savedInstanceState?.let {
            lastSelection = it.getInt("LastSelection", -1)
            // These keys are always written in onSaveInstanceState, so they are present whenever
            // saved state exists.
            currentExpenseID = it.getLong("CurrentExpense")
            currentPos = it.getInt("CurrentPos")
            currentType = it.getInt("CurrentType")
            dataForUndo = it.getParcelableArrayList("DataForUndo")!!
            delSnackShown = it.getBoolean("DelSnackShown")
            delCount = it.getInt("DelCount")
            // Only a flag is kept in the bundle. The filter itself is reloaded from the
            // "mainexpensefilter" store that the FILTERREQ branch writes.
            if (it.getBoolean("HasFilter")) {
                filter = ExpenseFilter()
                filter!!.load(requireContext(), "mainexpensefilter")
            }
        }
        val cursor : Cursor = model.db.getExpenseDisplayData(datePeriod!!.start, datePeriod!!.end, filter)
        // Passed to the adapter as its open handler, which opens the row without checking the
        // action mode.
        val open = {item: View, position: Int ->
            openItem(position)
        }
        // The first long press starts the action mode. Later long presses toggle rows like taps
        // do, and the mode ends when the last row is deselected. Returning true consumes the
        // press.
        val longClick = {item: View, position: Int ->
            currentPos = position
            adapter.toggleSelection(position)
            if (contextMode == null) {
                contextMode = (requireActivity() as AppCompatActivity).startSupportActionMode(
                    actionCallback
                )
            } else {
                if (adapter.selectedItemCount == 0) contextMode?.finish()
                else contextMode?.invalidate()
            }
            true
        }
        // While the mode is open a tap toggles the row and invalidates the menu. Otherwise it
        // opens the row.
        val click: (View, Int) -> Unit = {item: View, position: Int ->
            if (contextMode != null) {
                adapter.toggleSelection(position)
                if (adapter.selectedItemCount == 0) contextMode?.finish()
                else contextMode?.invalidate()
            } else {
                openItem(position)
            }
        }
        adapter = ExpensesAdapter(cursor, open, longClick, click)
        requireView().findViewById<RecyclerView>(R.id.mainlist).adapter = adapter
        // On a dual-pane layout the detail for the last opened row is shown again. lastSelection
        // is a position in the freshly queried cursor.
        if (dualPane && lastSelection > -1) {
            val entry = adapter.getItem(lastSelection)
            showExpenseSummary(entry!!.getLong(0))
        }
        // The selections are restored before the mode restarts so that onPrepareActionMode counts
        // them. The refresh is posted so the rows redraw highlighted after layout.
        savedInstanceState?.let {
            if (it.getBoolean("ContextMode")) {
                val selected = it.getIntegerArrayList("ContextSelections")!!
                adapter.setSelections(selected)
                contextMode = (requireActivity() as AppCompatActivity).startSupportActionMode(
                    actionCallback
                )
                requireView().post {
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // The model posts a report Uri string here, and the user is asked whether to preview it or
        // email it. Resetting the value to null stops LiveData from showing the dialog again to a
        // later observer.
        val reportObserver = Observer<String?> {
            if (it != null) {
                val dialog = QuestionDialog()
                val bundle = Bundle()
                bundle.putString("Message", getString(R.string.reportmsg))
                bundle.putString("PosBtnText", getString(R.string.preview))
                bundle.putString("NegBtnText", getString(R.string.email))
                bundle.putString("Uri", it)
                dialog.arguments = bundle
                dialog.setTargetFragment(this, RPTMSGREQ)
                dialog.show(parentFragmentManager, "rptmsg")
                model.reportNotify.value = null
            }
        }
        model.reportNotify.observe(viewLifecycleOwner, reportObserver)
        // Reacts only to the value 2 and sets it back to 0 first, so the menu opens once per
        // signal, even when checkDemo then stops it.
        val fabObserver = Observer<Int?> {
            if (it != null && it == 2) {
                model.fabNotify.value = 0
                if (!MainApplication.checkDemo(requireActivity())) return@Observer
                val args = Bundle()
                args.putInt("ItemsRes", R.array.expensenames)
                args.putInt("IconsRes", R.array.expenseicons)
                // The chosen index comes back under EXPENSEMENUREQ as "Selection": 0 opens the
                // general editor and 1 the mileage editor.
                IconMenuDialog.showDialog(this, EXPENSEMENUREQ, args)
            }
        }
        model.fabNotify.observe(viewLifecycleOwner, fabObserver)
        // Brings the drawer highlight and datePeriod in line with the stored time scale, then
        // clears the flag. The context check skips the work when the fragment is detached.
        val refreshObserver = Observer<Boolean?> {
            if (it != null && it) {
                if (context == null) return@Observer
                val config = Configs(requireContext())
                val main = activity as MainActivity?
                val drawer = main?.drawer
                if (drawer != null) {
                    when (config.expenseTimeScale) {
                        ViewStyle.DAY -> drawer.setSelection(R.id.nav_day.toLong(), false)
                        ViewStyle.WEEK -> drawer.setSelection(R.id.nav_week.toLong(), false)
                        ViewStyle.MONTH -> drawer.setSelection(R.id.nav_month.toLong(), false)
                        ViewStyle.PERIOD -> drawer.setSelection(R.id.nav_period.toLong(), false)
                        else -> {}
                    }
                }
                setPeriodType(config.expenseTimeScale)
                model.refreshExpenseNotify.value = false
            }
        }
        model.refreshExpenseNotify.observe(viewLifecycleOwner, refreshObserver)
        // Ends any open selection mode on request. The flag is reset only when a mode was actually
        // open.
        val endABObserver = Observer<Boolean?>  {
            if (it != null && it) {
                if (contextMode != null) {
                    contextMode!!.finish()
                    model.endExpenseContextNotify.value = false
                }
            }
        }
        model.endExpenseContextNotify.observe(viewLifecycleOwner, endABObserver)
    }

    /**
     * Each resume marks the drawer item for the stored time scale and installs this fragment's
     * click handler on the activity's drawer, then refreshes the options menu.
     */
    override fun onResume() {
        super.onResume()
        val config = Configs(requireContext())
        val main = activity as MainActivity?
        val drawer = main?.drawer
        if (drawer != null) {
            when (config.expenseTimeScale) {
                ViewStyle.DAY -> drawer.setSelection(R.id.nav_day.toLong(), false)
                ViewStyle.WEEK -> drawer.setSelection(R.id.nav_week.toLong(), false)
                ViewStyle.MONTH -> drawer.setSelection(R.id.nav_month.toLong(), false)
                ViewStyle.PERIOD -> drawer.setSelection(R.id.nav_period.toLong(), false)
                else -> {}
            }
            drawer.actionBarDrawerToggle?.isDrawerIndicatorEnabled = true
            drawer.setOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?,
                    position: Int,
                    drawerItem: IDrawerItem<*, *>
                ): Boolean {
                    // Drawer identifiers are Longs, compared here with resource ids after
                    // conversion to Int.
                    when (drawerItem.identifier.toInt()) {
                        R.id.nav_day -> setPeriodType(ViewStyle.DAY)
                        R.id.nav_week -> setPeriodType(ViewStyle.WEEK)
                        R.id.nav_month -> setPeriodType(ViewStyle.MONTH)
                        R.id.nav_period -> setPeriodType(ViewStyle.PERIOD)
                        R.id.nav_client_sum -> ClientSummaryFragment()
                            .show(
                                parentFragmentManager, "clientsum"
                            )
                        // Passes the filter fields, the time scale, the period bounds and the
                        // Expense flag to the summary. This branch closes the drawer and returns
                        // itself, so it skips the shared close at the end.
                        R.id.nav_quick_sum -> {
                            val newDialog = QuickSummaryFragment()
                            val args = Bundle()
                            if (filter != null) {
                                filter!!.saveInstance().let {
                                    args.putAll(it)
                                }
                            }
                            args.putInt(
                                "PeriodType", Configs(requireContext()).expenseTimeScale.value
                            )
                            // Without a start date the handler returns false and the drawer stays
                            // open.
                            if (datePeriod?.start == null) return false
                            args.putSerializable("StartDate", datePeriod?.start)
                            args.putSerializable("EndDate", datePeriod?.end)
                            args.putBoolean("Expense", true)
                            newDialog.arguments = args
                            newDialog.show(
                                parentFragmentManager, "quicksum"
                            )
                            drawer.closeDrawer()
                            return true
                        }
                        // A RESULT_OK from this dialog switches the view to PERIOD in
                        // onActivityResult.
                        R.id.nav_set_period -> {
                            val newDialog = CustomPeriodFragment()
                            newDialog.setTargetFragment(this@ExpensesFragment, CUSTOMPERIODREQ)
                            newDialog.show(parentFragmentManager, "setcustom")
                        }
                        // The filter dialog gets the current period and EXPENSEFILTER. Its result
                        // arrives under FILTERREQ.
                        R.id.nav_set_filter -> {
                            val newDialog = FilterFragment()
                            val args = Bundle()
                            if (datePeriod?.start == null) return false
                            args.putSerializable("StartDate", datePeriod?.start)
                            args.putSerializable("EndDate", datePeriod?.end)
                            args.putInt("Type", EXPENSEFILTER)
                            newDialog.arguments = args
                            newDialog.setTargetFragment(this@ExpensesFragment, FILTERREQ)
                            newDialog.show(parentFragmentManager, "markbilled")
                            drawer.closeDrawer()
                            return true
                        }
                        // Disables the clear item until the FILTERREQ branch enables it for a new
                        // filter, then reloads without any filter.
                        R.id.nav_clear_filter -> {
                            filter = null
                            drawer.getDrawerItem(R.id.nav_clear_filter.toLong())?.withEnabled(false)
                            loadData()
                        }
                        // Starts the general report chain: ExpenseDefFragment, then RPTGENERALREQ
                        // opens FilterFragment, then RPTGENERAL1REQ asks for a file, then request
                        // 1058 generates the report.
                        R.id.action_print_general -> {
                            val newDialog =
                                ExpenseDefFragment()
                            val args = Bundle()
                            args.putInt("Type", ExpenseRec.GENERAL)
                            newDialog.arguments = args
                            newDialog.setTargetFragment(this@ExpensesFragment, RPTGENERALREQ)
                            newDialog.show(parentFragmentManager, "genrpt")
                        }
                        // The mileage chain runs the same way through RPTMILEAGEREQ,
                        // RPTMILEAGE1REQ and RPTMILEAGE2REQ.
                        R.id.action_print_mileage -> {
                            val rptFragment =
                                ExpenseDefFragment()
                            val args = Bundle()
                            args.putInt("Type", ExpenseRec.MILEAGE)
                            rptFragment.arguments = args
                            rptFragment.setTargetFragment(this@ExpensesFragment, RPTMILEAGEREQ)
                            rptFragment.show(parentFragmentManager, "milerpt")
                        }
                        // Saved reports reopen in their definition dialogs through the LOADRPTREQ
                        // branch.
                        R.id.menu_load_report -> {
                            val newDialog = LoadReportFragment()
                            val args = Bundle()
                            args.putBoolean("Expense", true)
                            newDialog.arguments = args
                            newDialog.setTargetFragment(this@ExpensesFragment, LOADRPTREQ)
                            newDialog.show(parentFragmentManager, "loadrpt")
                        }
                        else -> return false
                    }
                    drawer.closeDrawer()
                    return true
                }
            })
        }
        activity?.invalidateOptionsMenu()
        // In dual-pane mode the expense that was last shown is displayed again in the details
        // frame.
        if (dualPane) if (currentExpenseID != -1L) showExpenseSummary(currentExpenseID)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (datePeriod != null)
            outState.putLong("StartDate", datePeriod!!.start.timeInMillis)
        outState.putBoolean("HasFilter", filter != null)
        outState.putInt("LastSelection", lastSelection)
        outState.putInt("CurrentPos", currentPos)
        outState.putLong("CurrentExpense", currentExpenseID)
        outState.putBoolean("ContextMode", contextMode != null)
        // The selection list is always saved, but onActivityCreated reads it only when ContextMode
        // is true.
        val selected = adapter.getSelectedItems()
        outState.putIntegerArrayList("ContextSelections", selected)
        outState.putParcelableArrayList("DataForUndo", dataForUndo)
        outState.putBoolean("DelSnackShown", delSnackShown)
        outState.putInt("DelCount", delCount)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The search item is shown only on single-pane layouts. The resource is read directly
        // instead of dualPane.
        if (!resources.getBoolean(R.bool.DualPane)) {
            val searchItem = menu.findItem(R.id.search)
            searchItem?.isVisible = true
        }
    }

    /**
     * Each of the three items opens FilterFragment with its own Type and request code. A missing
     * period start returns false without opening anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.MarkBilled -> {
                val newDialog = FilterFragment()
                val args = Bundle()
                if (datePeriod?.start == null) return false
                args.putSerializable("StartDate", datePeriod?.start)
                args.putSerializable("EndDate", datePeriod?.end)
                args.putInt("Type", MARKBILLEDEXPENSES)
                args.putBoolean("Billed", false)
                args.putBoolean("Paid", false)
                args.putBoolean("NonBillable", false)
                newDialog.arguments = args
                newDialog.setTargetFragment(this, MARKBILLEDREQ)
                newDialog.show(parentFragmentManager, "markbilled")
            }
            R.id.MarkPaid -> {
                val newDialog = FilterFragment()
                val args = Bundle()
                if (datePeriod?.start == null) return false
                args.putSerializable("StartDate", datePeriod?.start)
                args.putSerializable("EndDate", datePeriod?.end)
                args.putInt("Type", MARKPAIDEXPENSES)
                args.putBoolean("Paid", false)
                args.putBoolean("NonBillable", false)
                newDialog.arguments = args
                newDialog.setTargetFragment(this, MARKPAIDREQ)
                newDialog.show(parentFragmentManager, "markpaid")
            }
            R.id.exportCsv -> {
                val newDialog = FilterFragment()
                val args = Bundle()
                if (datePeriod?.start == null) return false
                args.putSerializable("StartDate", datePeriod?.start)
                args.putSerializable("EndDate", datePeriod?.end)
                args.putInt("Type", EXPORTEXPENSECSV)
                newDialog.arguments = args
                newDialog.setTargetFragment(this, EXPORTCSVREQ)
                newDialog.show(parentFragmentManager, "exportcsv")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == EXPENSEMENUREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // Values other than 0 and 1 open nothing.
                when (data.getIntExtra("Selection", 0)) {
                    0 -> {
                        val newDialog = GenExpenseEditFragment()
                        newDialog.arguments = Bundle()
                        newDialog.setTargetFragment(this, NEWENTRYREQ)
                        newDialog.show(parentFragmentManager, "newgeneral")
                    }
                    1 -> {
                        val newDialog = MileExpenseEditFragment()
                        newDialog.arguments = Bundle()
                        newDialog.setTargetFragment(this, NEWENTRYREQ)
                        newDialog.show(parentFragmentManager, "newmileage")
                    }
                }
            }
        } else if (requestCode == NEWENTRYREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // Falls back to 0 when the editor returns no id. onAddEntry then finds no matching
                // row and highlights nothing.
                currentExpenseID = data.getLongExtra("ExpenseID", 0)
                onAddEntry(currentExpenseID)
            }
        } else if (requestCode == MARKBILLEDREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The extras act as the filter for the status update. Billed passes no date, while
                // Paid below passes the PaidDate chosen in the dialog.
                model.db.updateExpenseStatusByFilter(
                    StatusType.BILLED.value,
                    data.extras!!,
                    null
                )
                loadData()
            }
        }
        else if (requestCode == MARKPAIDREQ) {
            if (resultCode == RESULT_OK && data != null) {
                model.db.updateExpenseStatusByFilter(
                    StatusType.PAID.value,
                    data.extras!!,
                    data.getSerializableExtra("PaidDate") as DateTime
                )
                loadData()
            }
        }
        else if (requestCode == FILTERREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The filter is stored under "mainexpensefilter", which onActivityCreated reloads
                // on state restore.
                filter = ExpenseFilter(Bundle(data.extras))
                filter!!.save(requireContext(), "mainexpensefilter")
                val main = activity as MainActivity?
                main?.drawer?.getDrawerItem(R.id.nav_clear_filter.toLong())?.withEnabled(true)
                loadData()
            }
        }
        else if (requestCode == CUSTOMPERIODREQ) {
            // No data is read. setPeriodType takes the custom range from Configs, where the dialog
            // is expected to have stored it.
            if (resultCode == RESULT_OK) {
                val main = activity as MainActivity?
                val drawer = main?.drawer
                drawer?.setSelection(R.id.nav_period.toLong(), false)
                setPeriodType(ViewStyle.PERIOD)
            }
        }
        else if (requestCode == RPTGENERALREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The second step of the general report merges the definition extras with the
                // current period and the GENERALEXPENSERPT type.
                val newDialog = FilterFragment()
                val args = Bundle(data.extras)
                if (datePeriod?.start == null) return
                args.putSerializable("StartDate", datePeriod?.start)
                args.putSerializable("EndDate", datePeriod?.end)
                args.putInt("Type", GENERALEXPENSERPT)
                newDialog.arguments = args
                newDialog.setTargetFragment(this, RPTGENERAL1REQ)
                newDialog.show(parentFragmentManager, "genrpt")
            }
        }
        else if (requestCode == RPTGENERAL1REQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The merged extras plus the expense type are kept in saveArgs until the
                // create-document result returns under 1058.
                saveArgs = Bundle(data.extras).also {
                    it.putInt("ExpenseTypeID", ExpenseRec.GENERAL)
                }
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_TITLE, "General.html")
                startActivityForResult(intent, 1058)
            }
        }
        else if (requestCode == 1058) {
            if (resultCode == RESULT_OK && data != null) {
                // Writes the general report to the Uri the user chose, using saveArgs from the
                // previous step and the application context.
                model.generateExpenseReport(
                    requireActivity().applicationContext,
                    saveArgs!!,
                    data.data!!
                )
            }
        }
        else if (requestCode == RPTMILEAGEREQ) {
            if (resultCode == RESULT_OK && data != null) {
                val newDialog = FilterFragment()
                val args = Bundle(data.extras)
                if (datePeriod?.start == null) return
                args.putSerializable("StartDate", datePeriod?.start)
                args.putSerializable("EndDate", datePeriod?.end)
                args.putInt("Type", MILEAGEEXPENSERPT)
                newDialog.arguments = args
                newDialog.setTargetFragment(this, RPTMILEAGE1REQ)
                newDialog.show(parentFragmentManager, "milerpt")
            }
        }
        else if (requestCode == RPTMILEAGE1REQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The mileage chain stores its arguments the same way before asking for
                // Mileage.html.
                saveArgs = Bundle(data.extras).also {
                    it.putInt("ExpenseTypeID", ExpenseRec.MILEAGE)
                }
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_TITLE, "Mileage.html")
                startActivityForResult(intent, RPTMILEAGE2REQ)
            }
        }
        else if (requestCode == RPTMILEAGE2REQ) {
            if (resultCode == RESULT_OK && data != null) {
                model.generateMileageReport(
                    requireActivity().applicationContext,
                    saveArgs!!,
                    data.data!!
                )
            }
        }
        else if (requestCode == RPTMSGREQ) {
            // QuestionDialog reports preview as RESULT_OK and email as RESULT_CANCELED. The
            // report Uri comes back as a string.
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    //preview report
                    val newDialog = ViewReportFragment()
                    val args = Bundle()
                    args.putString("FileUri", data.getStringExtra("Uri"))
                    newDialog.arguments = args
                    newDialog.show(parentFragmentManager, "viewrpt")
                } else if (resultCode == RESULT_CANCELED) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_EMAIL, "")//email list
                    // The Uri string from the dialog is parsed back into a Uri and attached as the
                    // email stream.
                    intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(data.getStringExtra("Uri")))
                    startActivity(Intent.createChooser(intent, getString(R.string.sendemail)))
                }
            }
        }
        else if (requestCode == LOADRPTREQ) {
            // Loads the saved reports, picks one by "Index" (default 0) and writes its settings
            // into args with New set to false. It then reopens the matching definition dialog, so
            // the rest of the chain runs as it does for a new report.
            if (resultCode == RESULT_OK && data != null) {
                val reports = SavedReports()
                try {
                    reports.load(requireContext())
                    val report = reports.reports[data.getIntExtra("Index", 0)]
                    val args = Bundle()
                    report.onSaveInstance(args)
                    args.putBoolean("New", false)
                    if (report.reportType == IReport.RPTGENERALEXP) {
                        val newDialog = ExpenseDefFragment()
                        args.putInt("Type", ExpenseRec.GENERAL)
                        newDialog.arguments = args
                        newDialog.setTargetFragment(this, RPTGENERALREQ)
                        newDialog.show(parentFragmentManager, "genrpt")
                    } else if (report.reportType == IReport.RPTMILEAGEEXP) {
                        val rptFragment =
                            ExpenseDefFragment()
                        args.putInt("Type", ExpenseRec.MILEAGE)
                        rptFragment.arguments = args
                        rptFragment.setTargetFragment(this, RPTMILEAGEREQ)
                        rptFragment.show(parentFragmentManager, "milerpt")
                    }
                } catch (nf: FileNotFoundException) {

                } catch (ex: IOException) {
                    Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
                } catch (ex: SAXException) {
                    Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        else if (requestCode == EDITENTRYREQ) {
            // currentPos and currentExpenseID were set before the editor opened, so the summary
            // highlights the row that was edited.
            if (resultCode == RESULT_OK) {
                // entry was modified
                loadData()
                updateSummary()
            }
        } else if (requestCode == COPYENTRYREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The copy runs only when extras are present. Without them the method returns
                // before reloading.
                model.copyExpenses(requireContext(), data.extras ?: return)
                loadData()
            }
        } else if (requestCode == EXPORTCSVREQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The name is "Export" plus today's date in yyyyMMdd form, giving a name such as
                // ExportYYYYMMDD.csv. saveArgs keeps the filter until the picker returns.
                saveArgs = Bundle(data.extras)
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
                val name = String.format(
                    "Export%s.csv",
                    dateFormat.format(DateTime.today().time)
                )
                intent.putExtra(Intent.EXTRA_TITLE, name)
                startActivityForResult(intent, EXPORTCSV1REQ)
            }
        } else if (requestCode == EXPORTCSV1REQ) {
            if (resultCode == RESULT_OK && data != null) {
                // The chosen Uri and the stored filter go to the model together with
                // EXPORTEXPENSECSV as the export type.
                model.exportCsv(requireContext(), saveArgs!!, data.data!!, EXPORTEXPENSECSV)
            }
        } else if (requestCode == VIEWENTRYREQ) {
            //entry was modified
            loadData()
            //make sure summary highlight the current duration and is scrolled into view
            updateSummary()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reloads, then searches the cursor row by row for the new id in column 0. For example, id 42
     * found at row 3 sets currentPos to 3. An id outside the current period or filter is never
     * found, and nothing is highlighted.
     */
    private fun onAddEntry(entryID: Long) {
        //make sure summary is in view and highlighting new entry
        loadData()
        adapter.itemCount.let { n ->
            (0 until n)
                .find {
                    val entry = adapter.getItem(it)!!
                    entry.getLong(0) == entryID
                }
                ?.let { index ->
                    currentPos = index
                    updateSummary()
                }
        }
    }

    /**
     * Posted so the RecyclerView has taken the new cursor before it scrolls. An existing detail
     * reloads when it already shows currentExpenseID and switches id otherwise. Dual pane without
     * a detail creates one, and single pane without a detail does nothing.
     */
    private fun updateSummary() {
        lastSelection = currentPos
        view?.post {
            requireView().findViewById<RecyclerView>(R.id.mainlist).scrollToPosition(currentPos)
            adapter.setSingleSelection(currentPos)
            val detail =
                parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
            if (detail != null) {
                if (detail.currentEntryID == currentExpenseID) {
                    detail.loadData()
                } else {
                    detail.setEntryID(currentExpenseID)
                }
            } else if (dualPane) {
                val newDetail = EntryViewFragment()
                val args = Bundle()
                args.putLong("EntryID", currentExpenseID)
                args.putBoolean("TimeEntry", false)
                newDetail.arguments = args
                parentFragmentManager.beginTransaction()
                    .replace(R.id.details, newDetail)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            }
        }
    }

    /**
     * A row the adapter cannot return leaves the highlight set but opens nothing.
     */
    private fun openItem(pos: Int) {
        lastSelection = pos
        adapter.setSingleSelection(pos)
        adapter.getItem(pos)?.let {
            currentExpenseID = it.getLong(0)
            showExpenseSummary(currentExpenseID)
        }
    }

    /**
     * Single pane shows the entry as a dialog under VIEWENTRYREQ, whose result reloads the list.
     * Dual pane replaces the detail only when it is missing or shows another entry, so reopening
     * the same row does not rebuild it.
     */
    private fun showExpenseSummary(entryID: Long) {
        if (!dualPane) {
            val newDetail = EntryViewFragment()
            val args = Bundle()
            args.putLong("EntryID", entryID)
            args.putBoolean("TimeEntry", false)
            newDetail.arguments = args
            newDetail.setTargetFragment(this, VIEWENTRYREQ)
            newDetail.show(parentFragmentManager, "viewentry")
        } else {
            // We can display everything in-place with fragments, so update
            // the list to highlight the selected item and show the data.
            adapter.setSingleSelection(lastSelection)

            // Check what fragment is shown, replace if needed.
            val detail =
                parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
            if (detail == null || detail.currentEntryID != entryID) {
                // Make new fragment to show this selection.
                val newDetail = EntryViewFragment()
                val args = Bundle()
                args.putLong("EntryID", entryID)
                args.putBoolean("TimeEntry", false)
                newDetail.arguments = args

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
                parentFragmentManager.beginTransaction()
                    .replace(R.id.details, newDetail)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            }
        }
    }

    /**
     * Keeps the old start date, stores the new time scale and builds a new period with
     * onDateChanged as callback. Only PERIOD enables the Set Period drawer item. For example,
     * switching from WEEK to MONTH hands the week's start date to the new MonthPeriod.
     */
    private fun setPeriodType(style: ViewStyle) {
        val config = Configs(requireContext())
        val lastDate = if (datePeriod == null || datePeriod?.start == null)
            null
        else
            datePeriod?.start
        config.expenseTimeScale = style
        val mainActivity = activity as MainActivity?
        val dmenu = mainActivity?.drawer?.getDrawerItem(R.id.nav_set_period.toLong())
        when (style) {
            ViewStyle.DAY ->  {
                datePeriod = DayPeriod { onDateChanged() }
                dmenu?.withEnabled(false)
            }
            ViewStyle.WEEK -> {
                datePeriod = WeekPeriod(requireContext()) { onDateChanged() }
                dmenu?.withEnabled(false)
            }
            ViewStyle.MONTH -> {
                datePeriod = MonthPeriod { onDateChanged() }
                dmenu?.withEnabled(false)
            }
            ViewStyle.PERIOD -> {
                datePeriod = CustomPeriod { onDateChanged() }
                dmenu?.withEnabled(true)
                // A custom bound that was never saved falls back to a new DateTime.
                datePeriod?.start = config.customPeriodStart ?: DateTime()
                datePeriod?.end = config.customPeriodEnd ?: DateTime()
            }
            else -> {}
        }
        // The today button is hidden in PERIOD, since a custom range has no current-day position.
        requireView().findViewById<ImageButton>(R.id.todaybtn).visibility =
            if (style == ViewStyle.PERIOD) View.GONE else View.VISIBLE
        // A non-period style reuses the old start through the setter. The first setup and PERIOD
        // call onDateChanged directly so the label and list are refreshed.
        if ((lastDate != null) && (style != ViewStyle.PERIOD))
            datePeriod?.start = lastDate else onDateChanged()
    }

    /**
     * Runs after every period change. It updates the label, saves the start (or today when it is
     * null) as the resume date, clears the row selection and detail pane, and reloads.
     */
    private fun onDateChanged() {
        requireView().findViewById<TextView>(R.id.dateview).text =
            datePeriod?.toDisplayString(requireContext())
        val config = Configs(requireContext())
        config.expensePeriod = (datePeriod?.start ?: DateTime.today())
        lastSelection = -1
        val detail = parentFragmentManager.findFragmentById(R.id.details) as EntryViewFragment?
        detail?.clear()
        loadData()
    }

    private fun loadData() {
        // The guard covers the setPeriodType call in onActivityCreated, which comes before the
        // adapter is created.
        if (!::adapter.isInitialized) return
        // changeCursor swaps in a new query over the current period and filter.
        adapter.changeCursor(model.db.getExpenseDisplayData(datePeriod!!.start, datePeriod!!.end, filter))
        adapter.notifyDataSetChanged()
    }

    /**
     * Undo adds each saved record back one at a time and reloads. Swipe and timeout discard the
     * undo data; other dismiss events only clear the shown flag, and the undo action clears the
     * list itself.
     */
    private fun showDeleteSnackbar(count: Int) {
        val snackbar = Snackbar.make(
            view!!,
            resources.getQuantityString(R.plurals.entriesdeleted, count, count),
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction(R.string.undo) {
            for (rec in dataForUndo) {
                model.db.addExpense(rec)
            }
            loadData()
            dataForUndo.clear()
            delSnackShown = false
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                if (event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT)
                    dataForUndo.clear()
                delSnackShown = false
            }
        })
        delSnackShown = true
        snackbar.show()
    }

    /**
     * Turns horizontal flings on the list into period steps while no selection mode is open.
     */
    inner class DateGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning false leaves the down event to the list.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent, velocityX: Float, velocityY: Float
        ): Boolean {
            val vc = ViewConfiguration.get(context!!)
            // A fling must travel more than five paging slops and exceed the minimum fling
            // velocity.
            val swipeMinDistance = 5 * vc.scaledPagingTouchSlop
            val swipeThresholdVelocity = vc.scaledMinimumFlingVelocity
            if (contextMode == null) {
                if (e1 == null) return false
                try {
                    when {
                        // For example, with a slop of 16 the distance threshold is 80. A fling
                        // from x 600 to x 200 is a right-to-left move of 400, so the period steps
                        // forward, and the reverse steps back.
                        e1.x - e2.x > swipeMinDistance && abs(velocityX) > swipeThresholdVelocity -> datePeriod?.forward()
                        e2.x - e1.x > swipeMinDistance && abs(velocityX) > swipeThresholdVelocity -> {
                            datePeriod?.back()
                        }
                    }
                } catch (e: Exception) {
                    // nothing
                }
            }
            // Always returns false, so the list still handles its own fling scroll.
            return false
        }
    }
}
