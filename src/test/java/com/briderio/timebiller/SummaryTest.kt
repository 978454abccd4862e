/*
 * Drives MainActivity through AppDriver as a user would. setUp seeds one client with projects,
 * tasks, a contact and two rates. Helpers add entries and expenses through the real editors, open
 * the summaries from the drawer, and read the summary list rows back as title and value. Each test
 * compares those rows, and the CSV files that the export writes, with totals worked out by hand
 * from the entries. Before reading any rows, a helper waits until the view model's LiveData holds
 * a value other than the one seen before the summary opened. showClientSummary stores that earlier
 * value in shownBefore, so it must run before clientRows.
 */
package com.briderio.timebiller

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The quick summary of the shown period (entries and expenses pages) and the client summary
 * (single and dual pane), each started from the drawer of MainActivity, with their CSV exports.
 */
@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    /**
     * Gives each test its own export files, which are deleted when the test ends.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var app: AppDriver
    /**
     * Read through app on every use, because setUp creates a new AppDriver for each test.
     */
    private val db get() = app.model.db
    private var client = 0L
    private var web = 0L
    private var noPrj = 0L
    private var design = 0L
    private var admin = 0L
    private var contact = 0L
    private var std = 0L
    private var fixed = 0L
    /**
     * Forty days back lies outside the current week, so the quick summary leaves it out, but the
     * client summary still counts it.
     */
    private val earlier = DateTime.today().apply { addDays(-40) }

    @Before
    fun setUp() {
        app = AppDriver()
        // Client, projects (with estimates), tasks, contact and rates belong to the setup screens.
        client = db.addClient("Acme")
        // The client's no-project bucket; the Admin task below hangs on it, while Design belongs
        // to the Web project.
        noPrj = db.addNonProjectProject(client, "Acme (no project)")
        admin = db.addTask(client, "Admin")
        // A time estimate of 240 minutes shows as a 4.00-hour budget, and 500.0 is the cost
        // budget.
        web = db.addProject(ProjectRec().apply { clientID = client; name = "Web"; timeEstimate = 240; costEstimate = 500.0 })
        design = db.addProjectTask(web, "Design")
        contact = db.addContact(client, "Bob")
        // Std bills 60.00 per hour, so 120 minutes comes to 120.00. Fix is asserted as a flat
        // 100.00, even for 30 minutes.
        std = db.addRate(RateRec().apply { clientID = client; name = "Std"; rate = 60.0 })
        fixed = db.addRate(RateRec().apply { clientID = client; name = "Fix"; rate = 100.0; rateType = RateType.FIXED })
    }

    private fun Spinner.selectId(id: Long) {
        // Finds the adapter position whose item id matches the wanted id; first throws if no such
        // item exists. The idle that follows lets selection listeners refill any dependent
        // spinners.
        setSelection((0 until adapter.count).first { adapter.getItemId(it) == id })
        app.idle()
    }

    /** Adds a time entry (today unless a date is given) through the entries page's FAB and editor. */
    private fun addEntry(task: Long, minutes: Int, status: StatusType, rate: Long = std, date: DateTime? = null) {
        app.tab(R.id.entry)
        app.fab()
        val form = app.shown<EntryEditFragment>("newentry")
        val v = form.requireView()
        if (date != null) {
            v.findViewById<View>(R.id.dateBtn).performClick()
            app.idle()
            app.pickDate(date.year, date.month, date.day)
        }
        v.findViewById<Spinner>(R.id.clientBox).selectId(client)
        // Design lives on Web and Admin on the no-project bucket, so the project box has to be set
        // before the task box can list the task.
        v.findViewById<Spinner>(R.id.projectBox).selectId(if (task == design) web else noPrj)
        v.findViewById<Spinner>(R.id.taskBox).selectId(task)
        // The status box's positions equal the StatusType values.
        v.findViewById<Spinner>(R.id.statusBox).setSelection(status.value)
        // Lets the form react to the new status before the contact and rate boxes are used.
        app.idle()
        if (status != StatusType.NONBILLABLE) {
            v.findViewById<Spinner>(R.id.contactBox).selectId(contact)
            val rates = v.findViewById<Spinner>(R.id.rateBox)
            // Rates are matched on the RateRec item's rateID, not on the adapter's item id.
            rates.setSelection((0 until rates.adapter.count).first { (rates.adapter.getItem(it) as RateRec).rateID == rate })
            app.idle()
        }
        // The duration picker takes hours and minutes, so 90 minutes becomes 1 and 30.
        v.findViewById<TimePicker>(R.id.durationBox).hour = minutes / 60
        v.findViewById<TimePicker>(R.id.durationBox).minute = minutes % 60
        app.toolbar(form, R.id.ok)
    }

    /** Adds an expense for today through the expenses page's FAB and the general (0) or mileage (1) editor. */
    private fun addExpense(kind: Int, desc: String, project: Long, fill: (View) -> Unit) {
        app.tab(R.id.expense)
        app.fab()
        app.pick(kind)
        // Kind 0 opens the general editor, tagged newgeneral, and any other kind the mileage one;
        // app.pick selects that kind from the FAB's choice.
        val form = app.shown<BaseExpenseEditFragment>(if (kind == 0) "newgeneral" else "newmileage")
        val v = form.requireView()
        v.findViewById<AutoCompleteTextView>(R.id.descBox).setText(desc)
        v.findViewById<Spinner>(R.id.statusBox).setSelection(StatusType.BILLABLE.value)
        app.idle()
        v.findViewById<Spinner>(R.id.contactBox).selectId(contact)
        // -1 leaves the project box unticked, so the expense has no project.
        if (project != -1L) {
            v.findViewById<CheckBox>(R.id.prjCheck).isChecked = true
            v.findViewById<Spinner>(R.id.projectBox).selectId(project)
        }
        // Sets the fields that only one expense kind has, before OK saves the form.
        fill(v)
        app.toolbar(form, R.id.ok)
    }

    /** The rows a summary list shows, as title to value. */
    private fun rows(list: ListView): List<Pair<String, String>> =
        (0 until list.adapter.count).map {
            val v = app.row(list, it)
            v.findViewById<TextView>(R.id.headerView).text.toString() to v.findViewById<TextView>(R.id.textView1).text.toString()
        }

    /** Opens the quick summary from the drawer and returns its rows once this summary is shown. */
    private fun quickSummary(): List<Pair<String, String>> {
        // Compared by reference afterwards, so the rows of an earlier summary are never read as
        // this one's.
        val before = app.model.quickSumData.value
        app.drawer(R.id.nav_quick_sum)
        val list = app.shown<QuickSummaryFragment>("quicksum").requireView().findViewById<ListView>(R.id.mainList)
        app.waitFor("quick summary") { app.model.quickSumData.value !== before && list.adapter != null }
        return rows(list)
    }

    /**
     * Page 0 is the entries page and page 1 the expenses page; the Period row must match the date
     * header that page shows.
     */
    private fun dateText(page: Int): String =
        app.page<androidx.fragment.app.Fragment>(page).requireView().findViewById<TextView>(R.id.dateview).text.toString()

    @Test
    fun quickSummaryOfTimeEntriesAndItsCsvExport() {
        addEntry(design, 120, StatusType.BILLABLE)          // 120.00
        addEntry(design, 30, StatusType.BILLED, fixed)      // 100.00
        addEntry(admin, 60, StatusType.PAID)                // 60.00
        addEntry(design, 30, StatusType.NONBILLABLE)
        addEntry(design, 60, StatusType.BILLABLE, date = earlier)   // outside the shown week
        // Returns to the entries page so the quick summary covers time entries for the shown week.
        app.tab(R.id.entry)

        val shown = quickSummary()
        // The week holds 240 minutes = 4.00 hours. Billable is 120 min (50%), billed 30 (12.5%),
        // paid 60 (25%) and non-billable 30 (12.5%).
        assertEquals(listOf(
            "Period type" to "Week",
            "Period" to dateText(0),
            "Total hours" to "4.00",
            "Billable hours" to "2.00 (50.00%)",
            "Billed hours" to "0.50 (12.50%)",
            "Paid hours" to "1.00 (25.00%)",
            "Non-billable hours" to "0.50 (12.50%)"), shown.take(7))
        // The remaining rows are compared as a map, so their order is not checked. Web has 120 +
        // 30 + 30 = 180 min (75%). Amounts are 120 + 100 + 60 = 280.00, with 220.00 unpaid. The
        // per-project and per-client amount rows expect 220.00, and the paid 60.00 entry has no
        // row of its own.
        assertEquals(mapOf(
            "Total hours for Acme (no project)" to "1.00 (25.00%)",
            "Total hours for Web" to "3.00 (75.00%)",
            "Total hours for Acme" to "4.00 (100.00%)",
            "Total amount" to "280.00",
            "Unpaid amount" to "220.00",
            "Billed amount" to "100.00",
            "Paid amount" to "60.00",
            "Total amount for Web" to "220.00 (100.00%)",
            "Total amount for Acme" to "220.00 (100.00%)"), shown.drop(7).toMap())
        // 16 = 7 + 9 also catches duplicate titles, which toMap would collapse.
        assertEquals(16, shown.size)

        val file = tmp.newFile("QuickSum.csv")
        app.toolbar(app.shown<QuickSummaryFragment>("quicksum"), R.id.exportCsv)
        app.document(file)
        // Waits until the file holds one line per shown row, as the export runs off the test
        // thread.
        app.waitFor("export") { file.readText().count { it == '\n' } == shown.size }
        val lines = file.readText().split("\r\n")
        assertEquals("\"Total hours\",\"4.00\"", lines[2])
        // A value with a percentage is split into two CSV fields.
        assertEquals("\"Billable hours\",\"2.00\",\"50.00%\"", lines[3])
    }

    @Test
    fun quickSummaryExportedBeforeItHasLoadedWritesNoRows() {
        val file = tmp.newFile("QuickSum.csv")
        // Pre-filled so that an empty file proves the export rewrote it rather than leaving it
        // alone.
        file.writeText("old")
        app.tab(R.id.entry)
        // the open transaction holds the summary's queries until the export has run
        db.beginTransaction()
        app.drawer(R.id.nav_quick_sum)
        app.toolbar(app.shown<QuickSummaryFragment>("quicksum"), R.id.exportCsv)
        app.document(file)
        // With no rows to count, the archiveNotify flag turning true is taken as the sign the
        // export has finished.
        app.waitFor("export") { app.model.archiveNotify.value == true }
        // Releases the held summary queries once the export is over.
        db.endTransaction()
        assertEquals("", file.readText())
    }

    @Test
    fun quickSummaryOfExpenses() {
        addExpense(0, "Hotel", web) {
            it.findViewById<TextInputEditText>(R.id.amountBox).setText("100")
            it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Lodging")
        }
        addExpense(0, "Taxi", -1) {
            it.findViewById<TextInputEditText>(R.id.amountBox).setText("20")
            it.findViewById<AutoCompleteTextView>(R.id.categoryBox).setText("Travel")
        }
        addExpense(1, "Drive", web) {
            it.findViewById<TextInputEditText>(R.id.distanceBox).setText("50")
            it.findViewById<TextInputEditText>(R.id.rateBox).setText("0.5")
        }

        val shown = quickSummary()
        // Hotel 100 + Taxi 20 make 120.00 general, and the drive gives 50 × 0.5 = 25.00 mileage.
        assertEquals(listOf(
            "Period type" to "Week",
            "Period" to dateText(1),
            "Total distance" to "50",
            "Total mileage amount" to "25.00",
            "Total general expenses" to "120.00"), shown.take(5))
        // Category shares come from the general 120.00: 100/120 = 83.33% and 20/120 = 16.67%.
        // Project shares come from the 145.00 total: Web 125/145 = 86.21%, no project 20/145 =
        // 13.79%.
        assertEquals(mapOf(
            "Total expenses for Lodging" to "100.00 (83.33%)",
            "Total expenses for Travel" to "20.00 (16.67%)",
            "Total expenses" to "145.00",
            "Total expenses for Web" to "125.00 (86.21%)",
            "Total expenses for No project" to "20.00 (13.79%)",
            "Total expenses for Acme" to "145.00 (100.00%)"), shown.drop(5).toMap())
        // 11 = 5 + 6 rows.
        assertEquals(11, shown.size)
    }

    @Test
    fun quickSummaryCountsOnlyWhatTheActiveFilterShows() {
        // entries page: a rate type filter (its clause refers to Rates)
        addEntry(design, 120, StatusType.BILLABLE)
        addEntry(design, 30, StatusType.BILLED, fixed)
        app.tab(R.id.entry)
        app.drawer(R.id.nav_set_filter)
        val entryFilter = app.shown<FilterFragment>("setfilter")
        // The filter's positions are the RateType values shifted by one. With only FIXED kept,
        // just the 30-minute billed entry at 100.00 is left.
        entryFilter.requireView().findViewById<Spinner>(R.id.rateTypeBox).setSelection(RateType.FIXED.value + 1)
        app.idle()
        app.toolbar(entryFilter, R.id.ok)
        val times = quickSummary().toMap()
        assertEquals("0.50", times["Total hours"])
        assertEquals("0.00 (0.00%)", times["Billable hours"])
        assertEquals("0.50 (100.00%)", times["Billed hours"])
        assertEquals("100.00", times["Total amount"])
        // Closed before the expenses part, so the next drawer action reopens a fresh summary.
        app.shown<QuickSummaryFragment>("quicksum").dismiss()
        app.idle()

        // expenses page: an expense type filter (mileage only)
        addExpense(0, "Hotel", web) { it.findViewById<TextInputEditText>(R.id.amountBox).setText("100") }
        addExpense(1, "Drive", web) {
            it.findViewById<TextInputEditText>(R.id.distanceBox).setText("50")
            it.findViewById<TextInputEditText>(R.id.rateBox).setText("0.5")
        }
        app.drawer(R.id.nav_set_filter)
        // The expense page's filter dialog is found under the tag markbilled.
        val expenseFilter = app.shown<FilterFragment>("markbilled")
        // The task box here lists expense kinds shifted by one. Keeping MILEAGE leaves only the
        // 25.00 drive, so general expenses drop to 0.00.
        expenseFilter.requireView().findViewById<Spinner>(R.id.taskBox).setSelection(ExpenseRec.MILEAGE + 1)
        app.idle()
        app.toolbar(expenseFilter, R.id.ok)
        val expenses = quickSummary().toMap()
        assertEquals("25.00", expenses["Total mileage amount"])
        assertEquals("0.00", expenses["Total general expenses"])
        assertEquals("25.00", expenses["Total expenses"])
        assertEquals("25.00 (100.00%)", expenses["Total expenses for Web"])
    }

    /** Two entries on the project (one 40 days ago), one on the client's other task. */
    private fun clientEntries() {
        addEntry(design, 120, StatusType.BILLABLE, date = earlier)  // 120.00
        addEntry(design, 180, StatusType.PAID)                      // 180.00
        addEntry(admin, 60, StatusType.BILLED)                      // 60.00
    }

    /** Fills the client summary form (the only client, and the Web project if asked) and presses Show. */
    private fun showClientSummary(project: Boolean, task: Long = -1): ClientSummaryFragment {
        // Recorded before the summary opens, so clientRows can wait for a newer value.
        shownBefore = app.model.clientSumData.value
        app.drawer(R.id.nav_client_sum)
        val form = app.shown<ClientSummaryFragment>("clientsum")
        val v = form.requireView()
        if (project) {
            v.findViewById<CheckBox>(R.id.prjCheck).isChecked = true
            v.findViewById<Spinner>(R.id.projectBox).selectId(web)
        }
        if (task != -1L) {
            v.findViewById<CheckBox>(R.id.taskCheck).isChecked = true
            // The project box is set even though its check box stays unticked, so the task box
            // lists that project's tasks.
            v.findViewById<Spinner>(R.id.projectBox).selectId(if (task == design) web else noPrj)
            v.findViewById<Spinner>(R.id.taskBox).selectId(task)
        }
        v.findViewById<Button>(R.id.showBtn).performClick()
        app.idle()
        return form
    }

    /**
     * Shared between showClientSummary, which sets it, and clientRows, which waits for
     * clientSumData to move past it.
     */
    private var shownBefore: Any? = null

    /** The rows of a client summary, title, value and whether the value is red, once this summary is shown. */
    private fun clientRows(view: ClientSummaryViewFragment): List<Triple<String, String, Boolean>> {
        val list = view.requireView().findViewById<ListView>(R.id.mainList)
        app.waitFor("client summary") { app.model.clientSumData.value !== shownBefore && list.adapter != null }
        return (0 until list.adapter.count).map {
            val v = app.row(list, it)
            val value = v.findViewById<TextView>(R.id.textView1)
            // The red flag records whether a value is drawn in Color.RED, as a negative budget
            // remainder is in projectSummary.
            Triple(v.findViewById<TextView>(R.id.headerView).text.toString(), value.text.toString(), value.currentTextColor == android.graphics.Color.RED)
        }
    }

    /**
     * Formats as the app does for the current activity, so expected dates match the shown text in
     * any locale.
     */
    private fun fullDate(d: DateTime) = DateUtility.formatFullDate(app.activity, d.time)

    /**
     * A getter rather than a stored value, because fullDate needs app, which only exists after
     * setUp. Web has 120 min billable (120.00) and 180 min paid (180.00), so 5.00 hours against a
     * 4.00-hour budget leaves -1.00, shown red. Of the 500.00 cost budget, 300.00 is used and
     * 200.00 remains.
     */
    private val projectSummary get() = listOf(
        Triple("Client", "Acme", false),
        Triple("Project", "Web", false),
        Triple("First entry", fullDate(earlier), false),
        Triple("Last entry", fullDate(DateTime.today()), false),
        Triple("Total hours", "5.00", false),
        Triple("Billable hours", "2.00", false),
        Triple("Billed hours", "0.00", false),
        Triple("Paid hours", "3.00", false),
        Triple("Non-billable hours", "0.00", false),
        Triple("Time budget (hours)", "4.00", false),
        Triple("Budget remaining", "-1.00", true),
        Triple("Total amount", "300.00", false),
        Triple("Unpaid amount", "120.00", false),
        Triple("Billed amount", "0.00", false),
        Triple("Paid amount", "180.00", false),
        Triple("Cost budget", "500.00", false),
        Triple("Budget remaining", "200.00", false))

    @Test
    fun clientSummaryOfAProjectAndItsCsvExport() {
        clientEntries()
        showClientSummary(project = true)
        val view = app.shown<ClientSummaryViewFragment>("clientsumview")
        assertEquals(projectSummary, clientRows(view))

        val file = tmp.newFile("ClientSum.csv")
        app.toolbar(view, R.id.exportCsv)
        app.document(file)
        app.waitFor("export") { file.readText().count { it == '\n' } == projectSummary.size }
        // Each row is written as two quoted fields ending in CRLF, and the red flag is not part of
        // the file.
        assertEquals(projectSummary.joinToString("") { "\"${it.first}\",\"${it.second}\"\r\n" }, file.readText())
    }

    @Test
    @Config(qualifiers = "large")
    fun clientSummaryInDualPaneAndItsCsvExport() {
        clientEntries()
        val form = showClientSummary(project = true)
        // In dual pane the export item sits on the form's own toolbar and must be visible once a
        // summary is shown.
        val export = form.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.exportCsv)
        assertTrue(export.isVisible)
        val pane = form.childFragmentManager.findFragmentById(R.id.clientsumdetails) as ClientSummaryViewFragment
        assertEquals(projectSummary, clientRows(pane))

        val file = tmp.newFile("ClientSum.csv")
        app.toolbar(form, R.id.exportCsv)
        app.document(file)
        app.waitFor("export") { file.readText().count { it == '\n' } == projectSummary.size }
        // The fifth line is the fifth row of projectSummary.
        assertEquals("\"Total hours\",\"5.00\"", file.readText().split("\r\n")[4])
    }

    @Test
    fun clientSummaryOfTheWholeClientOrOfOneTask() {
        clientEntries()
        // the whole client: all three entries, no budget rows
        showClientSummary(project = false)
        val client = clientRows(app.shown("clientsumview")).associate { it.first to it.second }
        // The whole client counts 120 + 180 + 60 = 360 minutes. Only the 60-minute Admin entry is
        // billed, and 120.00 + 60.00 = 180.00 is unpaid.
        assertEquals("6.00", client["Total hours"])
        assertEquals("1.00", client["Billed hours"])
        assertEquals("360.00", client["Total amount"])
        assertEquals("60.00", client["Billed amount"])
        assertEquals("180.00", client["Unpaid amount"])
        assertFalse(client.containsKey("Project") || client.containsKey("Budget remaining"))
        // Both the view and the form are dismissed, so the next drawer action starts from an empty
        // form.
        app.shown<ClientSummaryViewFragment>("clientsumview").dismiss()
        app.shown<ClientSummaryFragment>("clientsum").dismiss()
        app.idle()

        // one task, its project box left unchecked: only that task's entry
        showClientSummary(project = false, task = admin)
        val task = clientRows(app.shown("clientsumview"))
        // Only the Admin entry counts: 60 minutes billed at 60.00 per hour. The summary has no
        // Project row and no budget rows.
        assertEquals(listOf(
            "Client" to "Acme", "Task" to "Admin",
            "First entry" to fullDate(DateTime.today()), "Last entry" to fullDate(DateTime.today()),
            "Total hours" to "1.00", "Billable hours" to "0.00", "Billed hours" to "1.00", "Paid hours" to "0.00",
            "Non-billable hours" to "0.00", "Total amount" to "60.00", "Unpaid amount" to "60.00",
            "Billed amount" to "60.00", "Paid amount" to "0.00"), task.map { it.first to it.second })
    }

    @Test
    fun clientSummaryFormKeepsItsChoicesWhenTheActivityIsRecreated() {
        // Gives Web a second task, so the task box has a real choice to restore.
        db.addProjectTask(web, "Build")
        app.drawer(R.id.nav_client_sum)
        val v = app.shown<ClientSummaryFragment>("clientsum").requireView()
        v.findViewById<CheckBox>(R.id.taskCheck).isChecked = true
        v.findViewById<Spinner>(R.id.projectBox).selectId(web)
        v.findViewById<Spinner>(R.id.taskBox).selectId(design)

        val activity = app.recreate()
        // Looked up by tag in the new activity's fragment manager, since the old fragment
        // instances are gone.
        val restored = app.find<ClientSummaryFragment>(activity.supportFragmentManager, "clientsum")!!.requireView()
        assertEquals(web, restored.findViewById<Spinner>(R.id.projectBox).selectedItemId)
        assertEquals(design, restored.findViewById<Spinner>(R.id.taskBox).selectedItemId)
        // The task box is asserted to be enabled again, as it was with the task check box ticked
        // before recreation.
        assertTrue(restored.findViewById<Spinner>(R.id.taskBox).isEnabled)
    }
}
