/*
 * Exercises the expenses page end to end under Robolectric, driving it as a user would and
 * checking both the rows the list shows and the records stored in the database. Before each test,
 * setUp builds a fresh driver, seeds one client with its no-project entry, one project and one
 * contact, then switches to the expense tab. The private helpers build on each other: newExpense
 * opens an editor, fill sets its fields, and addGeneral saves it and reads the record back.
 * longPress, actionMenu and action work on the contextual action mode. filterOk, exportCsv and the
 * report tests go through filter dialogs and a document picker that writes into a temporary
 * folder.
 */
package com.briderio.timebiller

import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.briderio.timebiller.report.ExpenseDefFragment
import com.briderio.timebiller.report.ViewReportFragment
import com.briderio.utility.DateTime
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The expenses page (pager page 1) driven from MainActivity: listing by period, the FAB editors,
 * the multi-select actions, filters, mark by filter, CSV export and the two expense reports.
 */
@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    /**
     * Gives each test a fresh directory. exportCsv and the report tests create their output files
     * here, so the document picker has a real file to write into and the test can read it back.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Recreated in setUp before each test. The db getter reads through it, so it must be set
     * before db is touched.
     */
    private lateinit var app: AppDriver
    /**
     * A getter, not a stored value, so each access resolves through the current driver's model.
     */
    private val db get() = app.model.db
    /**
     * Ids of the seeded client and project. Tests compare saved records' clientID and projectID
     * against them.
     */
    private var client = 0L
    private var project = 0L

    @Before
    fun setUp() {
        // Must come first, because every db call below goes through app.
        app = AppDriver()
        // Client, project and bill-to contact belong to the setup screens; made here directly.
        client = db.addClient("Acme")
        db.addNonProjectProject(client, "Acme (no project)")
        project = db.addProject(ProjectRec().apply { clientID = client; name = "Bridge" })
        // The contact "Bob" later shows up among the values of the entry view.
        db.addContact(client, "Bob")
        // Switches to the expenses tab. The page getter then reads pager page 1.
        app.tab(R.id.expense)
    }

    /**
     * Re-fetched on every access, so it follows whichever fragment is attached at that moment.
     */
    private val page: ExpensesFragment get() = app.page(1)
    private val list: RecyclerView get() = page.requireView().findViewById(R.id.mainlist)

    /** Descriptions of the rows the list shows, in order. */
    private fun shown(): List<String> = (0 until app.rows(list)).map {
        // Keeps only the first line. A row reads description, then client on a second line, so
        // "Train ticket (Travel)\nAcme" becomes "Train ticket (Travel)". A set category stays in
        // the parentheses, which is why filter assertions expect "Train (Travel)".
        app.row(list, it).findViewById<TextView>(android.R.id.text1).text.toString().substringBefore("\n")
    }

    /**
     * Takes a 1-based month and passes month - 1 to set, so date(2024, 3, 1) stores month 2.
     * Callers therefore pass d.month straight to pickDate, and the period test adds 1 for its
     * labels. setMidnight clears the time, so timeInMillis comparisons against stored dates match.
     */
    private fun date(y: Int, m: Int, d: Int) = DateTime().apply { set(y, m - 1, d); setMidnight() }

    /** Presses the FAB, picks general (0) or mileage (1) and returns the editor that opens. */
    private fun newExpense(kind: Int): BaseExpenseEditFragment {
        // The FAB opens a choice of expense kind rather than an editor directly.
        app.fab()
        app.pick(kind)
        // The editor is found by tag: "newgeneral" for 0 and "newmileage" for any other kind.
        return app.shown(if (kind == 0) "newgeneral" else "newmileage")
    }

    /** Fills an open expense editor: description, optional date, status, then the type's fields. */
    private fun fill(f: BaseExpenseEditFragment, desc: String, on: DateTime? = null, status: StatusType? = null,
                     more: (android.view.View) -> Unit = {}) {
        val v = f.requireView()
        v.findViewById<AutoCompleteTextView>(R.id.descBox).setText(desc)
        // Without a date the editor keeps its own default date. The period tests treat that
        // default as falling in today's period.
        if (on != null) {
            v.findViewById<android.view.View>(R.id.dateBtn).performClick()
            app.idle()
            app.pickDate(on.year, on.month, on.day)
        }
        if (status != null) {
            // The spinner position is taken from the enum's value, so the spinner's order must
            // match StatusType values.
            v.findViewById<Spinner>(R.id.statusBox).setSelection(status.value)
            app.idle()
        }
        // Runs after description, date and status, so the caller's type-specific fields are set
        // last and can override anything above.
        more(v)
    }

    /** Adds a general expense through the FAB and its editor. */
    private fun addGeneral(desc: String, amount: String = "10", on: DateTime? = null, status: StatusType? = null,
                           more: (android.view.View) -> Unit = {}) {
        val f = newExpense(0)
        fill(f, desc, on, status) {
            // The amount is set before the caller's block, so a caller can still overwrite it.
            it.findViewById<TextInputEditText>(R.id.amountBox).setText(amount)
            more(it)
        }
        // OK saves the expense. The lookup that follows then doubles as an assertion that exactly
        // one record with this description exists.
        app.toolbar(f, R.id.ok)
        expense(desc)
    }

    /**
     * single() throws unless exactly one row matches, so a description read through here must be
     * unique within the test. The copy test queries getExpenses directly for that reason.
     */
    private fun expense(desc: String): ExpenseRec = db.getExpenses(app.activity, "Description = '$desc'").single()

    private fun longPress(position: Int) {
        // The first long press starts the action mode with this row selected. Later long presses
        // toggle rows in or out of the selection, and the status tests rely on this to deselect
        // rows by pressing them twice.
        app.row(list, position).performLongClick()
        app.idle()
    }

    /** The menu of the action mode a long press started (shown in the activity's context bar). */
    private fun actionMenu(): android.view.Menu {
        // Depth-first search for the first view of the class that is shown. isShown skips views
        // present in the tree but not visible.
        fun <T> find(v: android.view.View, cls: Class<T>): T? =
            if (cls.isInstance(v) && v.isShown) cls.cast(v) else (v as? android.view.ViewGroup)?.let { g ->
                (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) }
            }
        val bar = find(app.activity.window.decorView, androidx.appcompat.widget.ActionBarContextView::class.java)
            ?: throw AssertionError("no action mode")
        return find(bar, androidx.appcompat.widget.ActionMenuView::class.java)!!.menu
    }

    /** Clicks an item of the action mode's menu, as a tap on it does. */
    private fun action(id: Int) {
        val menu = actionMenu()
        // Asserts visibility first, because performIdentifierAction would run a hidden item just
        // the same.
        assertTrue("action item hidden", menu.findItem(id).isVisible)
        menu.performIdentifierAction(id, 0)
        app.idle()
    }

    /** Position of the row whose description is this. */
    private fun pos(desc: String): Int = shown().indexOf(desc).also { assertTrue("$desc not listed", it >= 0) }

    /** Moves the page to the period holding this date through the date view's picker. */
    private fun goTo(d: DateTime) {
        // Outside a custom period, tapping the date view opens a date picker. The custom-period
        // test checks that no dialog opens there.
        page.requireView().findViewById<TextView>(R.id.dateview).performClick()
        app.idle()
        app.pickDate(d.year, d.month, d.day)
    }

    private fun click(id: Int) {
        page.requireView().findViewById<android.view.View>(id).performClick()
        app.idle()
    }

    private fun status(desc: String): StatusType = expense(desc).status

    /** Presses OK on the filter dialog shown under this tag. */
    private fun filterOk(tag: String, more: (android.view.View) -> Unit = {}) {
        val f: FilterFragment = app.shown(tag)
        more(f.requireView())
        app.toolbar(f, R.id.ok)
    }

    /** Selects the row of a spinner filled from a cursor by its id. */
    private fun selectId(box: Spinner, id: Long) {
        // Matches on the adapter's item id, such as the seeded project id, rather than on the
        // row's position.
        box.setSelection((0 until box.adapter.count).first { box.adapter.getItemId(it) == id })
        app.idle()
    }

    private fun select(box: Spinner, name: String) {
        // Matches on the item's text, as used for category names in the phase box.
        box.setSelection((0 until box.adapter.count).first { box.adapter.getItem(it).toString() == name })
        app.idle()
    }

    @Test
    fun listsThePeriodAndMovesWithPreviousNextTodayAndDatePicker() {
        // Seven days back always lands in the previous week, whatever today's weekday is, so
        // previous and next move exactly between the two entries.
        val lastWeek = DateTime.today().apply { addDays(-7) }
        addGeneral("This week")
        addGeneral("Last week", on = lastWeek)
        assertEquals(listOf("This week"), shown())
        click(R.id.previous)
        assertEquals(listOf("Last week"), shown())
        click(R.id.next)
        assertEquals(listOf("This week"), shown())
        goTo(lastWeek)
        assertEquals(listOf("Last week"), shown())
        // Today returns to the period holding the current date, from wherever the page was left.
        click(R.id.todaybtn)
        assertEquals(listOf("This week"), shown())
    }

    @Test
    fun addsGeneralExpenseFromFab() {
        // "12.5" is stored as 12.5 and listed with two decimals, as "12.50".
        addGeneral("Train ticket", "12.5") {
            it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Travel")
            it.findViewById<TextInputEditText>(R.id.noteBox).setText("to the site")
        }
        val e = expense("Train ticket")
        assertEquals(ExpenseRec.GENERAL, e.type)
        assertEquals(12.5, e.amount, 0.0)
        assertEquals("Travel", e.category)
        assertEquals("to the site", e.note)
        // Acme is the only client at this point, so the editor's default client is the one saved.
        assertEquals(client, e.clientID)
        assertEquals(StatusType.BILLABLE, e.status)
        val row = app.row(list, 0)
        assertEquals("Train ticket (Travel)\nAcme", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("12.50", row.findViewById<TextView>(R.id.Amt).text.toString())
    }

    @Test
    fun addsMileageExpenseFromFab() {
        val f = newExpense(1)
        fill(f, "Site visit") {
            it.findViewById<TextInputEditText>(R.id.startOdoBox).setText("1200")
            it.findViewById<TextInputEditText>(R.id.distanceBox).setText("35")
            it.findViewById<TextInputEditText>(R.id.rateBox).setText("0.5")
        }
        app.toolbar(f, R.id.ok)
        val e = expense("Site visit")
        assertEquals(ExpenseRec.MILEAGE, e.type)
        assertEquals(1200, e.startOdo)
        assertEquals(35, e.distance)
        assertEquals(0.5, e.rate, 0.0)
        val row = app.row(list, 0)
        // The mileage row shows the distance in parentheses. Its amount is distance × rate, 35 ×
        // 0.5 = 17.50, and the start odometer plays no part in it.
        assertEquals("Site visit (35)\nAcme", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("17.50", row.findViewById<TextView>(R.id.Amt).text.toString())
    }

    @Test
    fun viewsAnExpenseAndEditsItFromTheView() {
        addGeneral("Hotel", "80")
        app.row(list, 0).performClick()
        app.idle()
        val view: EntryViewFragment = app.shown("viewentry")
        fun values(): List<String> {
            val a = view.requireView().findViewById<ExpandableListView>(R.id.expandlist).expandableListAdapter
            // Flattens the children of every group into one list of display values.
            return (0 until a.groupCount).flatMap { g -> (0 until a.getChildrenCount(g)).map { (a.getChild(g, it) as ViewItem).value } }
        }
        assertTrue(values().containsAll(listOf("Hotel", "Acme", "80.00", "Bob")))
        view.requireView().findViewById<android.view.View>(R.id.editFab).performClick()
        app.idle()
        val edit: GenExpenseEditFragment = app.shown("newgeneral")
        assertEquals("Hotel", edit.requireView().findViewById<AutoCompleteTextView>(R.id.descBox).text.toString())
        edit.requireView().findViewById<TextInputEditText>(R.id.amountBox).setText("95")
        app.toolbar(edit, R.id.ok)
        // The open view shows the new amount after the edit without being reopened.
        assertTrue(values().contains("95.00"))
        assertEquals(95.0, expense("Hotel").amount, 0.0)
    }

    @Test
    fun modifiesAnExpenseAndClearsItsProjectAndNote() {
        addGeneral("Lunch") {
            it.findViewById<CheckBox>(R.id.prjCheck).isChecked = true
            selectId(it.findViewById(R.id.projectBox), project)
            it.findViewById<TextInputEditText>(R.id.noteBox).setText("with the client")
        }
        assertEquals(project, expense("Lunch").projectID)
        longPress(pos("Lunch"))
        action(R.id.modify)
        val f: GenExpenseEditFragment = app.shown("newgeneral")
        val v = f.requireView()
        assertTrue(v.findViewById<CheckBox>(R.id.prjCheck).isChecked)
        v.findViewById<AutoCompleteTextView>(R.id.descBox).setText("Team lunch")
        v.findViewById<CheckBox>(R.id.prjCheck).isChecked = false
        v.findViewById<TextInputEditText>(R.id.noteBox).setText("")
        app.toolbar(f, R.id.ok)
        val e = expense("Team lunch")
        // With the project box unchecked, projectID is stored as -1, and the emptied note is
        // stored as null rather than "".
        assertEquals(-1L, e.projectID)
        assertNull(e.note)
        // With no category and no project, the row shows only description and client.
        assertEquals("Team lunch\nAcme", app.row(list, 0).findViewById<TextView>(android.R.id.text1).text.toString())
    }

    @Test
    fun createsACopyThatKeepsProjectCustomFieldAndPaidDate() {
        val paidOn = date(2024, 3, 4)
        // A PAID status with a picked paid date, so the copy can be checked to carry all of it
        // over.
        addGeneral("Hotel", "80", status = StatusType.PAID) {
            it.findViewById<CheckBox>(R.id.prjCheck).isChecked = true
            selectId(it.findViewById(R.id.projectBox), project)
            it.findViewById<AutoCompleteTextView>(R.id.custom1Box).setText("R-17")
            it.findViewById<android.view.View>(R.id.paidDateBtn).performClick()
            app.idle()
            app.pickDate(paidOn.year, paidOn.month, paidOn.day)
        }
        longPress(0)
        action(R.id.CreateCopy)
        val f: GenExpenseEditFragment = app.shown("newgeneral")
        assertEquals("R-17", f.requireView().findViewById<AutoCompleteTextView>(R.id.custom1Box).text.toString())
        app.toolbar(f, R.id.ok)
        // Read directly, because two records now share this description.
        val copies = db.getExpenses(app.activity, "Description = 'Hotel'")
        assertEquals(2, copies.size)
        assertEquals(2, app.rows(list))
        for (e in copies) {
            assertEquals(project, e.projectID)
            assertEquals("R-17", e.custom1)
            assertEquals(StatusType.PAID, e.status)
            // Both dates are midnights, so comparing milliseconds is exact.
            assertEquals(paidOn.timeInMillis, e.paidDate!!.timeInMillis)
        }
    }

    @Test
    fun aClientWithoutProjectsStillOffersDefaults() {
        // A second client that has no projects at all.
        val solo = db.addClient("Solo")
        val f = newExpense(0)
        selectId(f.requireView().findViewById(R.id.clientBox), solo)
        app.toolbar(f, R.id.setdef)
        // Set defaults must still open its dialog for a client with no projects.
        assertNotNull(app.find<FieldDefaultDialog>("dialog"))
    }

    @Test
    fun copiesToOtherDaysUntilADateWithAndWithoutWeekends() {
        // 1 March 2024 is a Friday.
        val friday = date(2024, 3, 1)
        addGeneral("Parking", on = friday)
        goTo(friday)
        fun copyUntil(to: DateTime, weekends: Boolean) {
            longPress(pos("Parking"))
            action(R.id.Copy)
            val f: CopyEntriesFragment = app.shown("copyentry")
            val v = f.requireView()
            // Position 2 of the copy type box is the copy-until-a-date mode this test exercises.
            v.findViewById<Spinner>(R.id.copyTypeBox).setSelection(2)
            v.findViewById<CheckBox>(R.id.incWeekend).isChecked = weekends
            v.findViewById<android.view.View>(R.id.dateBtn).performClick()
            app.idle()
            app.pickDate(to.year, to.month, to.day)
            app.toolbar(f, R.id.ok)
        }
        fun days() = db.getExpenses(app.activity, "Description = 'Parking'").map { it.entryDate.day }.sorted()
        // Copying up to Tuesday 5 March without weekends skips Saturday 2 and Sunday 3, which
        // leaves days 1, 4 and 5.
        copyUntil(date(2024, 3, 5), weekends = false)
        assertEquals(listOf(1, 4, 5), days())
        // The week of 1 March holds only the original row, so that row is copied. Up to Sunday 3
        // March with weekends, this adds days 2 and 3.
        copyUntil(date(2024, 3, 3), weekends = true)
        assertEquals(listOf(1, 2, 3, 4, 5), days())
        // the list shows the copies that fall in the week of 1 March
        assertEquals(listOf("Parking", "Parking"), shown())
    }

    @Test
    fun setsBillableBilledAndPaidOnSelectedRows() {
        addGeneral("Taxi")
        addGeneral("Coffee", status = StatusType.NONBILLABLE)
        addGeneral("Tea", status = StatusType.NONBILLABLE)
        longPress(pos("Taxi"))
        action(R.id.Billed)
        assertEquals(StatusType.BILLED, status("Taxi"))
        // Selecting a billed row shows Billed checked.
        longPress(pos("Taxi"))
        assertTrue(actionMenu().findItem(R.id.Billed).isChecked)
        action(R.id.Paid)
        assertEquals(StatusType.PAID, status("Taxi"))
        // Paid stamps today's date as the paid date.
        assertEquals(DateTime.today().timeInMillis, expense("Taxi").paidDate!!.timeInMillis)
        // several rows: Billable sets the billable ones back to billable, the non-billable stay
        longPress(pos("Taxi"))
        longPress(pos("Coffee"))
        action(R.id.Billable)
        assertEquals(StatusType.BILLABLE, status("Taxi"))
        assertEquals(StatusType.NONBILLABLE, status("Coffee"))
        // a single non-billable row can't be billed
        longPress(pos("Coffee"))
        assertFalse(actionMenu().findItem(R.id.Billed).isEnabled)
        // A second press deselects Coffee, which ends the selection before the next case.
        longPress(pos("Coffee"))
        // a selection left with non-billable rows only is not changed
        longPress(pos("Taxi"))
        longPress(pos("Coffee"))
        longPress(pos("Tea"))
        // Pressing Taxi again deselects it, leaving only the two non-billable rows selected.
        longPress(pos("Taxi"))
        action(R.id.Billed)
        assertEquals(StatusType.NONBILLABLE, status("Coffee"))
        assertEquals(StatusType.NONBILLABLE, status("Tea"))
        // Nothing changes and no toast is shown.
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast())
    }

    @Test
    fun billedAndPaidOnSeveralRowsWhateverTheFirstRow() {
        addGeneral("Taxi", status = StatusType.BILLED)
        addGeneral("Dinner")
        addGeneral("Coffee", status = StatusType.NONBILLABLE)
        // begun on the billed row, Billed is not left checked, so it bills the billable row
        longPress(pos("Taxi"))
        longPress(pos("Dinner"))
        action(R.id.Billed)
        assertEquals(StatusType.BILLED, status("Taxi"))
        assertEquals(StatusType.BILLED, status("Dinner"))
        // begun on the non-billable row, Paid is enabled and pays the billable rows
        longPress(pos("Coffee"))
        longPress(pos("Taxi"))
        longPress(pos("Dinner"))
        action(R.id.Paid)
        assertEquals(StatusType.PAID, status("Taxi"))
        assertEquals(StatusType.PAID, status("Dinner"))
        // The non-billable row is skipped even though the selection began on it.
        assertEquals(StatusType.NONBILLABLE, status("Coffee"))
    }

    @Test
    fun oneRowLeftAfterADeselectShowsItsOwnStatus() {
        addGeneral("Ferry ticket")
        addGeneral("Hardware", status = StatusType.NONBILLABLE)
        addGeneral("Taxi", status = StatusType.BILLED)
        longPress(pos("Ferry ticket"))
        longPress(pos("Hardware"))
        // The second press deselects Hardware, leaving only the billable Ferry ticket, so Billed
        // and Paid follow that row.
        longPress(pos("Hardware"))
        assertTrue(actionMenu().findItem(R.id.Billed).isEnabled)
        assertTrue(actionMenu().findItem(R.id.Paid).isEnabled)
        action(R.id.Billed)
        assertEquals(StatusType.BILLED, status("Ferry ticket"))
        // a billed row left over shows Billed checked, so Billed moves it back to billable
        longPress(pos("Taxi"))
        longPress(pos("Hardware"))
        // Again Hardware is toggled off, leaving only the billed Taxi selected.
        longPress(pos("Hardware"))
        assertTrue(actionMenu().findItem(R.id.Billed).isChecked)
        action(R.id.Billed)
        assertEquals(StatusType.BILLABLE, status("Taxi"))
    }

    @Test
    fun deletesSelectedRowsAndUndoBringsThemBack() {
        val paidOn = date(2024, 3, 4)
        addGeneral("Taxi")
        addGeneral("Hotel", status = StatusType.PAID) {
            it.findViewById<android.view.View>(R.id.paidDateBtn).performClick()
            app.idle()
            app.pickDate(paidOn.year, paidOn.month, paidOn.day)
        }
        longPress(pos("Taxi"))
        longPress(pos("Hotel"))
        action(R.id.delete)
        assertEquals(0, app.rows(list))
        // The where clause "1" matches every row, so this checks the table itself is empty, not
        // just the list.
        assertTrue(db.getExpenses(app.activity, "1").isEmpty())
        val bar = app.activity.window.decorView
        // The snackbar counts both deleted rows, and its action restores them with status and paid
        // date intact.
        assertEquals("2 items deleted", bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        bar.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action).performClick()
        app.idle()
        // Sorted, because the order of restored rows is not what is being checked.
        assertEquals(listOf("Hotel", "Taxi"), shown().sorted())
        assertEquals(StatusType.PAID, status("Hotel"))
        assertEquals(paidOn.timeInMillis, expense("Hotel").paidDate!!.timeInMillis)
    }

    @Test
    fun marksBilledByFilter() {
        addGeneral("Taxi")
        addGeneral("Dinner")
        addGeneral("Coffee", status = StatusType.NONBILLABLE)
        app.menu(R.id.MarkBilled)
        // OK with the dialog's defaults marks every billable row billed and leaves the
        // non-billable one alone.
        filterOk("markbilled")
        assertEquals(StatusType.BILLED, status("Taxi"))
        assertEquals(StatusType.BILLED, status("Dinner"))
        assertEquals(StatusType.NONBILLABLE, status("Coffee"))
    }

    @Test
    fun marksPaidByFilter() {
        addGeneral("Taxi")
        addGeneral("Dinner", status = StatusType.BILLED)
        addGeneral("Coffee", status = StatusType.NONBILLABLE)
        app.menu(R.id.MarkPaid)
        // Mark paid takes both billable and billed rows to PAID with today's paid date.
        // Non-billable rows are left as they are.
        filterOk("markpaid")
        for (d in listOf("Taxi", "Dinner")) {
            assertEquals(StatusType.PAID, status(d))
            assertEquals(DateTime.today().timeInMillis, expense(d).paidDate!!.timeInMillis)
        }
        assertEquals(StatusType.NONBILLABLE, status("Coffee"))
    }

    @Test
    fun setsAndClearsTheListFilter() {
        addGeneral("Train", on = DateTime.today()) { it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Travel") }
        addGeneral("Dinner") { it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Meals") }
        addGeneral("Train back", on = DateTime.today().apply { addDays(-7) }) {
            it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Travel")
        }
        app.drawer(R.id.nav_set_filter)
        // Set filter opens its dialog under the "markbilled" tag. The phase box lists categories.
        filterOk("markbilled") { select(it.findViewById(R.id.phaseBox), "Travel") }
        assertEquals(listOf("Train (Travel)"), shown())
        // the filter stays in force as the period moves
        click(R.id.previous)
        // Last week's travel row appears only when the period moves back, so the filter and the
        // period apply together.
        assertEquals(listOf("Train back (Travel)"), shown())
        click(R.id.next)
        assertEquals(listOf("Train (Travel)"), shown())
        app.drawer(R.id.nav_clear_filter)
        // After clearing, this week's rows come back unfiltered. Last week's "Train back" stays
        // out because it lies in another period.
        assertEquals(listOf("Dinner (Meals)", "Train (Travel)"), shown().sorted())
        // The drawer item is fetched once, and the same object is checked before and after a new
        // filter is set.
        val clear = app.activity.drawer.getDrawerItem(R.id.nav_clear_filter.toLong())!!
        assertFalse(clear.isEnabled)
        // a new filter makes clear filter available again
        app.drawer(R.id.nav_set_filter)
        filterOk("markbilled") { select(it.findViewById(R.id.phaseBox), "Meals") }
        assertEquals(listOf("Dinner (Meals)"), shown())
        assertTrue(clear.isEnabled)
    }

    /** Exports the expenses through menu, filter and document picker; returns the file's text. */
    private fun exportCsv(): String {
        app.menu(R.id.exportCsv)
        // OK on the export filter leads to the document picker. The driver answers it with the
        // temporary file.
        filterOk("exportcsv")
        val out = tmp.newFile("export.csv")
        app.document(out)
        // The file is read only after the "exportmsg" fragment appears, which the test takes as
        // the export being finished.
        app.waitFor("export question") { app.find<androidx.fragment.app.Fragment>("exportmsg") != null }
        return out.readText()
    }

    @Test
    fun exportsExpensesAsCsv() {
        addGeneral("Taxi", "7.5")
        val text = exportCsv()
        assertTrue(text, text.contains("\"Taxi\""))
        assertTrue(text, text.contains("7.5"))
    }

    @Test
    fun exportedExpenseCsvHeaderNamesEachRowField() {
        addGeneral("Taxi", "42.50") {
            it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Travel")
            it.findViewById<AutoCompleteTextView>(R.id.currencyBox).setText("USD")
            it.findViewById<CheckBox>(R.id.receiptBox).isChecked = true
        }
        // Destructuring needs at least two lines. Splitting on every comma lines header and row up
        // only because no field here contains a comma.
        val (header, row) = exportCsv().trim().lines().map { it.split(",") }
        assertEquals(header.size, row.size)
        // Header cells are quoted, localized labels, so each column is found by its string
        // resource.
        val field = { name: Int -> row[header.indexOf("\"${app.activity.getString(name)}\"")] }
        // A checked receipt is exported as "Y".
        assertEquals(listOf("\"Travel\"", "\"USD\"", "\"Y\""), listOf(R.string.category, R.string.currency, R.string.receipt).map(field))
    }

    @Test
    fun exportedExpenseCsvDoublesQuotesInsideAField() {
        addGeneral("Taxi") { it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Cab \"A\", B") }
        // The inner quotes are doubled and the whole field is quoted, so Cab "A", B is written as
        // "Cab ""A"", B" and its comma stays inside the field.
        assertTrue(exportCsv().contains(",\"Cab \"\"A\"\", B\","))
    }

    @Test
    fun filterSavedWithOnlyItsDatesKeepsEveryExpenseWhenLoaded() {
        addGeneral("Taxi")
        addGeneral("Coffee", status = StatusType.NONBILLABLE)
        val start = DateTime.today().apply { addDays(-1) }
        val end = DateTime.today().apply { addDays(1) }
        // The filter is saved under a key and then loaded into a new object, so the test covers
        // the saved form rather than the object in memory.
        ExpenseFilter().apply { setStartDate(start); setEndDate(end) }.save(app.activity, "mainexpensefilter")
        val loaded = ExpenseFilter().apply { load(app.activity, "mainexpensefilter") }
        // Both rows count, including the non-billable one, so a filter loaded with only dates does
        // not restrict status.
        db.getExpenseDisplayData(start, end, loaded).use { assertEquals(2, it.count) }
    }

    @Test
    fun generalExpenseReportIsWrittenAndPreviewed() {
        addGeneral("Hotel", "80")
        app.drawer(R.id.action_print_general)
        // The drawer opens the report definition. Its OK opens a filter under the same "genrpt"
        // tag.
        val def: ExpenseDefFragment = app.shown("genrpt")
        app.toolbar(def, R.id.ok)
        filterOk("genrpt")
        val out = tmp.newFile("General.html")
        app.document(out)
        app.waitFor("report question") { app.find<androidx.fragment.app.Fragment>("rptmsg") != null }
        assertTrue(out.readText().contains("Hotel"))
        // The positive answer opens the preview, which receives the written file's URI as its
        // FileUri argument.
        app.button(AlertDialog.BUTTON_POSITIVE)
        val preview: ViewReportFragment = app.shown("viewrpt")
        assertEquals(android.net.Uri.fromFile(out).toString(), preview.requireArguments().getString("FileUri"))
    }

    @Test
    fun mileageReportIsWrittenAndOfferedByEmail() {
        val f = newExpense(1)
        fill(f, "Site visit") {
            it.findViewById<TextInputEditText>(R.id.distanceBox).setText("35")
            it.findViewById<TextInputEditText>(R.id.rateBox).setText("0.5")
        }
        app.toolbar(f, R.id.ok)
        addGeneral("Hotel", "80")
        app.drawer(R.id.action_print_mileage)
        val def: ExpenseDefFragment = app.shown("milerpt")
        app.toolbar(def, R.id.ok)
        filterOk("milerpt")
        val out = tmp.newFile("Mileage.html")
        app.document(out)
        app.waitFor("report question") { app.find<androidx.fragment.app.Fragment>("rptmsg") != null }
        val html = out.readText()
        assertTrue(html.contains("Site visit"))
        // The mileage report leaves out the general expense added alongside it.
        assertFalse(html.contains("Hotel"))
        // The negative answer starts a chooser that wraps an ACTION_SEND with the file as its
        // stream.
        app.button(AlertDialog.BUTTON_NEGATIVE)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(android.net.Uri.fromFile(out), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun demoLimitStopsTheThirtyFirstExpense() {
        // Twenty-nine records go straight into the database, dated in 2020 so they stay out of the
        // listed period. The UI then adds the thirtieth.
        repeat(29) { i ->
            db.addExpense(ExpenseRec(app.activity).apply {
                clientID = client; description = "Old $i"; status = StatusType.NONBILLABLE; entryDate = date(2020, 1, 1)
            })
        }
        addGeneral("Thirtieth")
        assertEquals(30L, db.getEntriesExpensesCount())
        app.fab()
        // At 30 entries the FAB shows the demo message instead of the kind picker, so no "dialog"
        // fragment appears.
        val msg: androidx.fragment.app.DialogFragment = app.shown("message")
        assertEquals(app.activity.getString(R.string.demomsg), msg.requireArguments().getString("Message"))
        assertNull(app.find<androidx.fragment.app.Fragment>("dialog"))
        app.button(AlertDialog.BUTTON_POSITIVE)
        // copying is refused as well
        longPress(0)
        action(R.id.CreateCopy)
        assertNull(app.find<androidx.fragment.app.Fragment>("newgeneral"))
        action(R.id.Copy)
        assertNull(app.find<androidx.fragment.app.Fragment>("copyentry"))
        // Neither copy action opened its editor or added a record.
        assertEquals(30L, db.getEntriesExpensesCount())
    }

    @Test
    fun periodBoundsOfDayWeekMonthAndCustomPeriod() {
        // 2024 is a leap year, so 29 February exists. Each entry is labelled MM-DD.
        val days = listOf(date(2024, 2, 24), date(2024, 2, 25), date(2024, 2, 29), date(2024, 3, 1),
            date(2024, 3, 2), date(2024, 3, 3), date(2024, 3, 31), date(2024, 4, 1))
        for (d in days) addGeneral(String.format("%02d-%02d", d.month + 1, d.day), on = d)
        // week of Friday 1 March 2024: Sunday 25 February to Saturday 2 March
        goTo(date(2024, 3, 1))
        // 24 February and 3 March fall just outside the Sunday to Saturday week.
        assertEquals(listOf("02-25", "02-29", "03-01", "03-02"), shown())
        app.drawer(R.id.nav_day)
        goTo(date(2024, 3, 1))
        assertEquals(listOf("03-01"), shown())
        app.drawer(R.id.nav_month)
        // The month view keeps all of March and drops 1 April and the February dates.
        assertEquals(listOf("03-01", "03-02", "03-03", "03-31"), shown())
        app.drawer(R.id.nav_period)
        app.drawer(R.id.nav_set_period)
        val custom: CustomPeriodFragment = app.shown("setcustom")
        // updateDate takes a 0-based month, so (2024, 2, 2) is 2 March and (2024, 2, 31) is 31
        // March.
        custom.requireView().findViewById<android.widget.DatePicker>(R.id.startBox).updateDate(2024, 2, 2)
        custom.requireView().findViewById<android.widget.DatePicker>(R.id.endBox).updateDate(2024, 2, 31)
        app.toolbar(custom, R.id.ok)
        // Both ends are included: 2 and 31 March are listed, 1 March is not.
        assertEquals(listOf("03-02", "03-03", "03-31"), shown())
        // a custom period has no date picker on the date view
        val before = ShadowDialog.getLatestDialog()
        page.requireView().findViewById<TextView>(R.id.dateview).performClick()
        app.idle()
        // The latest dialog is unchanged, so the tap opened nothing.
        assertSame(before, ShadowDialog.getLatestDialog())
    }
}
