/*
 * Robolectric tests work backup, restore, archive, clear-data and drop-down list screens through
 * AppDriver's menu, toolbar, dialog-button and document-picker helpers, then check the outcome by
 * querying the db of the shared DataViewModel. Each test builds its own AppDriver and so starts
 * with a fresh activity and database. Records are inserted directly with db calls rather than
 * through the screens. Because file work runs off the main thread, tests wait for a snackbar text,
 * a toast, or archiveNotify losing its observers before asserting.
 */
package com.briderio.timebiller

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briderio.timebiller.report.RptTabular
import com.briderio.timebiller.report.SavedReports
import com.briderio.utility.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = AppDriver()
    /**
     * A getter, so each use reads the db of the driver's current model.
     */
    private val db get() = app.model.db
    private val context get() = app.activity
    /**
     * Backup and archive files are written to and picked from the app's cache directory.
     */
    private val dir: File get() = context.cacheDir

    /** Middle of the current month, inside the archive dialog's default range. */
    private fun inMonth(): DateTime {
        val d = DateTime.today()
        // today() is midnight, and set keeps the time fields, so 3 March gives 14 March 00:00.
        d.set(d.year, d.month, 14)
        return d
    }

    private fun lastMonth(): DateTime {
        val d = inMonth()
        // Day 14 exists in every month, so going back a month never clamps the day: 14 March gives
        // 14 February.
        d.addMonths(-1)
        return d
    }

    /** A client with a project, task, contact and rate, one entry and one expense on the date. */
    private fun addClientWithRecords(name: String, date: DateTime): Long {
        val client = db.addClient(name)
        val project = ProjectRec()
        project.clientID = client
        project.name = "Site"
        val projectID = db.addProject(project)
        val task = db.addProjectTask(projectID, "Build")
        val contact = db.addContact(client, "Ann")
        val rate = RateRec()
        rate.clientID = client
        rate.name = "Hourly"
        rate.rate = 40.0
        // The id from addRate is stored back so the entry's rate refers to the saved row.
        rate.rateID = db.addRate(rate)
        addRecords(client, projectID, task, contact, rate, date)
        return client
    }

    private fun addRecords(client: Long, project: Long, task: Long, contact: Long, rate: RateRec, date: DateTime) {
        val entry = EntryRec(context)
        // Each record gets its own copy, so later changes to the caller's date or to the record do
        // not affect each other.
        entry.entryDate = DateTime.fromTimeMs(date.timeInMillis)
        entry.clientID = client
        entry.projectID = project
        entry.taskID = task
        entry.contactID = contact
        entry.status = StatusType.BILLABLE
        entry.rate = rate
        entry.note = "wall"
        // Later asserted back as a duration of 90 after the archive round trip.
        entry.setDuration(90, context)
        db.addEntry(entry)
        val expense = ExpenseRec(context)
        expense.entryDate = DateTime.fromTimeMs(date.timeInMillis)
        expense.clientID = client
        expense.contactID = contact
        expense.status = StatusType.BILLABLE
        expense.description = "Paint"
        expense.amount = 12.5
        db.addExpense(expense)
    }

    private fun all(): Pair<DateTime, DateTime> {
        // 1 January 2000 to 1 January 2100 (month 0 is January), wide enough to count every record
        // the tests create.
        val start = DateTime.today(); start.set(2000, 0, 1)
        val end = DateTime.today(); end.set(2100, 0, 1)
        return Pair(start, end)
    }

    /**
     * use closes the cursor after its count is read.
     */
    private fun entries(): Int = all().let { (s, e) -> db.getEntries(s, e).use { it.count } }
    private fun expenses(): Int = all().let { (s, e) -> db.getExpenses(s, e).use { it.count } }
    private fun clients(): List<String> = db.getClients().use { c ->
        val l = ArrayList<String>()
        // Column 1 of the clients cursor is read as the name, in cursor order.
        while (c.moveToNext()) l.add(c.getString(1))
        l
    }

    /** Text of the snackbar shown, or null. */
    private fun snackbar(): String? {
        // Depth-first search of the window's views for the snackbar's text view; the first one
        // found wins.
        fun search(v: View): String? {
            if (v.id == com.google.android.material.R.id.snackbar_text) return (v as TextView).text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i))?.let { return it }
            return null
        }
        return search(context.window.decorView)
    }

    /**
     * Opens the clear-data question and confirms it.
     */
    private fun clearData() {
        app.menu(R.id.cleardata)
        app.button(AlertDialog.BUTTON_POSITIVE)
    }

    private fun saveArchive(file: File, delete: Boolean) {
        app.menu(R.id.SaveArchive)
        val dlg = app.shown<CreateArchiveFragment>("savearchive")
        // The delete box is set before OK, so the archive dialog reads it when saving.
        dlg.requireView().findViewById<CheckBox>(R.id.delCheck).isChecked = delete
        app.toolbar(dlg, R.id.ok)
        app.document(file)
        // The wait ends once archiveNotify has no observers left, which the test takes as the end
        // of the write.
        app.waitFor("archive written") { !app.model.archiveNotify.hasObservers() }
    }

    private fun loadArchive(file: File) {
        app.menu(R.id.LoadArchive)
        app.document(file)
        app.waitFor("archive loaded") { !app.model.archiveNotify.hasObservers() }
    }

    /**
     * Settings and a saved report are set before the backup and changed after the clear, so
     * restoring the first values can only come from the backup.
     */
    @Test
    fun backupRestoredIntoClearedDataBringsBackEntriesExpensesSettingsAndReports() {
        addClientWithRecords("Acme", inMonth())
        val configs = Configs(context)
        configs.setStartOnMonday(true)
        configs.isDefaultBillable = false
        configs.defaultCurrency = "EUR"
        configs.entryTimeScale = ViewStyle.MONTH
        configs.customPeriodStart = inMonth()
        val reports = SavedReports()
        val rpt = RptTabular(context)
        rpt.name = "Weekly"
        reports.reports.add(rpt)
        reports.save(context)
        val reportsFile = File(context.filesDir, "Reports.xml")

        // the backup runs from the timers page
        app.tab(R.id.timers)
        val file = File(dir, "tb.atdx")
        app.menu(R.id.SaveBackup)
        app.document(file)
        // The backup finishes off the main thread; the snackbar text is the signal that it is
        // done.
        app.waitFor("backup") { snackbar() == context.getString(R.string.backupdone) }
        assertTrue(file.length() > 0)
        assertTrue("saved reports kept", reportsFile.exists())

        clearData()
        assertEquals(0, entries())
        assertEquals(0, expenses())
        // Clearing data also removes the saved reports file.
        assertFalse(reportsFile.exists())
        // Each setting is flipped to another value, so the asserts below can only pass if the
        // restore brings the old values back.
        configs.setStartOnMonday(false)
        configs.isDefaultBillable = true
        configs.defaultCurrency = "USD"
        configs.entryTimeScale = ViewStyle.WEEK
        configs.customPeriodStart = null

        // The restore is started from the entries tab, while the backup ran from the timers tab.
        app.tab(R.id.entry)
        app.menu(R.id.LoadBackup)
        app.document(file)
        app.waitFor("restore") { snackbar() == context.getString(R.string.restoredone) }
        assertEquals(listOf("Acme"), clients())
        assertEquals(1, entries())
        assertEquals(1, expenses())
        assertTrue(configs.isStartOnMonday)
        assertFalse(configs.isDefaultBillable)
        assertEquals("EUR", configs.defaultCurrency)
        assertEquals(ViewStyle.MONTH, configs.entryTimeScale)
        // Compared as milliseconds, since the restored value is a new DateTime.
        assertEquals(inMonth().timeInMillis, configs.customPeriodStart!!.timeInMillis)
        val restored = SavedReports()
        restored.load(context)
        assertEquals(listOf("Weekly"), restored.reports.map { it.name })
    }

    @Test
    fun filesThatAreNoBackupOrArchiveAreRefused() {
        addClientWithRecords("Acme", inMonth())
        val other = File(dir, "notes.txt")
        other.writeText("hello")

        app.menu(R.id.LoadBackup)
        app.document(other)
        // Checked straight after the pick, with no waitFor.
        assertEquals(context.getString(R.string.invalidbackupfile), snackbar())

        app.menu(R.id.LoadArchive)
        app.document(other)
        assertEquals(context.getString(R.string.invalidarchive), snackbar())

        // a broken archive adds nothing: the load runs in one transaction
        val broken = File(dir, "broken.tbax")
        // An archive cut off inside an open Client element, written as UTF-16 like the archives
        // read later in these tests.
        broken.writeText("<TimeBiller Version=\"352\"><Clients><Client Name=\"Zed\" ClientID=\"1\">", Charsets.UTF_16)
        loadArchive(broken)
        assertEquals(listOf("Acme"), clients())
        assertEquals(1, entries())
    }

    @Test
    fun damagedBackupShowsItsErrorAndTheNextBackupIsStillConfirmed() {
        addClientWithRecords("Acme", inMonth())
        val damaged = File(dir, "damaged.atdx")
        damaged.writeText("hello")
        app.menu(R.id.LoadBackup)
        app.document(damaged)
        // Waits for any toast; the error text itself is not checked.
        app.waitFor("restore error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(listOf("Acme"), clients())

        app.menu(R.id.SaveBackup)
        app.document(File(dir, "tb.atdx"))
        // A backup after the failed restore still reaches its confirmation.
        app.waitFor("backup") { snackbar() == context.getString(R.string.backupdone) }
    }

    @Test
    fun archiveLoadedIntoClearedDataBringsBackClientsEntriesAndExpenses() {
        addClientWithRecords("Acme", inMonth())
        addClientWithRecords("Bolt", lastMonth())
        val file = File(dir, "tb.tbax")
        // Acme's records are in this month and Bolt's are in the last, so only Acme's fall inside
        // the default range.
        saveArchive(file, false)
        // without deleting, all stays
        assertEquals(2, entries())
        assertEquals(2, expenses())

        clearData()
        assertEquals(emptyList<String>(), clients())
        loadArchive(file)
        // every client comes back, the records of the range only
        assertEquals(listOf("Acme", "Bolt"), clients())
        // One of the two entries and one of the two expenses come back: Bolt's last-month records
        // were not in the range.
        assertEquals(1, entries())
        assertEquals(1, expenses())
        val acme = db.findClient("Acme")
        val entry = db.getEntries(context, "ClientID = $acme").single()
        // These match addRecords: 90 minutes, a rate of 40.0, the note "wall", and an expense
        // amount of 12.5.
        assertEquals(90, entry.duration)
        assertEquals(40.0, entry.rate!!.rate, 0.0)
        assertEquals("wall", entry.note)
        assertEquals(inMonth().timeInMillis, entry.entryDate.timeInMillis)
        assertEquals(12.5, db.getExpenses(context, "ClientID = $acme").single().amount, 0.0)
    }

    @Test
    fun archiveWithDeleteRemovesTheRangeAndClientsLeftEmpty() {
        addClientWithRecords("Acme", inMonth())
        val bolt = addClientWithRecords("Bolt", lastMonth())
        // Bolt gets a second set of records in the current month, so it keeps its last-month set
        // after the delete.
        val project = db.findProject(bolt, "Site")
        addRecords(bolt, project, db.findTask(project, "Build"), db.findContact(bolt, "Ann"),
            db.getRates(bolt, true).single(), inMonth())
        val file = File(dir, "tb.tbax")
        saveArchive(file, true)
        // Acme is removed because all its records were archived; Bolt stays with its last-month
        // entry and expense.
        assertEquals(listOf("Bolt"), clients())
        assertEquals(1, entries())
        assertEquals(1, expenses())

        // loading it back merges into the client still there
        loadArchive(file)
        assertEquals(listOf("Acme", "Bolt"), clients())
        // One record left plus the two archived (Acme's and Bolt's current-month pair) gives 3
        // entries and 3 expenses.
        assertEquals(3, entries())
        assertEquals(3, expenses())
        // Merging into Bolt does not add a second rate.
        assertEquals(1, db.getRates(db.findClient("Bolt"), true).size)
    }

    @Test
    fun archiveWithAnUnparsableDateAddsNothingAndShowsItsError() {
        addClientWithRecords("Acme", inMonth())
        val file = File(dir, "tb.tbax")
        saveArchive(file, false)
        clearData()
        // Only the first EntryDate is replaced, with text that cannot be parsed.
        file.writeText(file.readText(Charsets.UTF_16).replaceFirst(Regex("<EntryDate>[^<]*"), "<EntryDate>soon"), Charsets.UTF_16)
        loadArchive(file)
        assertEquals("Unable to parse entry date.", ShadowToast.getTextOfLatestToast()?.trim())
        // The failed load leaves the cleared database with no clients.
        assertEquals(emptyList<String>(), clients())
    }

    @Test
    fun clearDataAsksFirst() {
        addClientWithRecords("Acme", inMonth())
        app.menu(R.id.cleardata)
        // Answering no leaves the data in place.
        app.button(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, entries())
        clearData()
        assertEquals(emptyList<String>(), clients())
        assertEquals(0, entries())
        assertEquals(0, expenses())
    }

    @Test
    fun dropDownListsDeleteAnItemOrAWholeList() {
        // Two items in each of two lists; the fragment shows the phase list first.
        db.addListData(ListType.PHASE.value, "Design")
        db.addListData(ListType.PHASE.value, "Test")
        db.addListData(ListType.CURRENCY.value, "EUR")
        db.addListData(ListType.CURRENCY.value, "USD")
        app.menu(R.id.DropList)
        val frag = app.shown<DropListFragment>("droplist")
        val list = frag.requireView().findViewById<ListView>(R.id.itemList)
        assertEquals(2, list.adapter.count)

        // a row's button deletes its item
        val row = list.adapter.getView(0, null, list)
        assertEquals("Design", row.findViewById<TextView>(R.id.text1).text.toString())
        row.findViewById<ImageButton>(R.id.delete).performClick()
        app.idle()
        assertEquals(listOf("Test"), db.getListDataArray(ListType.PHASE))
        assertEquals(1, list.adapter.count)

        // "Delete all" empties the chosen list after the question
        frag.requireView().findViewById<Spinner>(R.id.listTypeBox).setSelection(1)
        app.idle()
        assertEquals(2, list.adapter.count)
        app.toolbar(frag, R.id.deleteall)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, list.adapter.count)
        assertEquals(emptyList<String>(), db.getListDataArray(ListType.CURRENCY))
        // Deleting all currencies leaves the phase list untouched.
        assertEquals(listOf("Test"), db.getListDataArray(ListType.PHASE))
    }
}
