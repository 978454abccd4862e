/*
 * Drives saved report definitions through MainActivity's drawer and checks the HTML the reports
 * write. Helpers change a definition's field rows by tapping check boxes or by calling the list's
 * drop listener, save it under a name, and run() accepts the definition and its filter, supplies
 * the output file and waits for the report. headers() and totals() then read the table back with
 * regular expressions. The load list helpers open, pick, rename and delete saved definitions.
 * Every helper reads the current app, which tests replace to restart.
 */
package com.briderio.timebiller

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.briderio.timebiller.report.BaseReportDefFragment
import com.briderio.timebiller.report.LoadReportFragment
import com.briderio.utility.DateUtility
import com.mobeta.android.dslv.DragSortListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Report definitions driven from MainActivity: showing, hiding and reordering fields, saving a
 * definition under a name, and loading, renaming and deleting saved definitions from the drawer.
 * A new AppDriver in the same test is the app started again (saved definitions live in
 * files/Reports.xml).
 */
@RunWith(RobolectricTestRunner::class)
class ReportDefTest {
    /**
     * A fresh folder per test for the report output files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Replaced by restartOnExpenses() and by tests that restart; every helper reads the current
     * value, so they act on the latest app.
     */
    private var app = AppDriver()
    /**
     * A getter, not a stored value, so after a restart it reaches the new app's database.
     */
    private val db get() = app.model.db

    /** A client with one general expense today, so the expense reports have a row. */
    private fun expenseData() {
        val client = db.addClient("Acme")
        // Fields not set here keep whatever ExpenseRec gives them.
        db.addExpense(ExpenseRec(app.activity).apply {
            clientID = client; description = "Hotel"; amount = 80.0; status = StatusType.NONBILLABLE
        })
    }

    /** A client, project and task with one unbilled 90-minute entry today, so the entry reports have a row; returns the entry. */
    private fun entryData(): EntryRec {
        val client = db.addClient("Acme")
        val project = db.addProject(ProjectRec().apply { clientID = client; name = "Website" })
        val task = db.addProjectTask(project, "Design")
        return EntryRec(app.activity).apply {
            clientID = client; projectID = project; taskID = task; status = StatusType.NONBILLABLE
            // 90 minutes, which the reports print as 1.50 hours.
            setRawDuration(90)
        }.also { db.addEntry(it) }
    }

    /** Starts the app again and opens the expenses tab. */
    private fun restartOnExpenses() {
        // The new driver reopens the app, and saved definitions are read back from storage.
        app = AppDriver()
        app.tab(R.id.expense)
    }

    private fun fieldList(def: Fragment): DragSortListView = def.requireView().findViewById(R.id.fieldsList)

    /** The definition's field rows as shown: name, with a "-" in front when unchecked. */
    private fun fields(def: Fragment): List<String> {
        val list = fieldList(def)
        // Reads each row as bound at its position; the check box text is the field's name.
        return (0 until list.adapter.count).map {
            val box = app.row(list, it).findViewById<CheckBox>(R.id.fieldCheck)
            (if (box.isChecked) "" else "-") + box.text
        }
    }

    /** Taps the check box of the field row at this position. */
    private fun toggle(def: Fragment, position: Int) {
        // Clicking the box switches the field between shown and hidden in the definition.
        app.row(fieldList(def), position).findViewById<CheckBox>(R.id.fieldCheck).performClick()
        app.idle()
    }

    /** Ends a drag of the row at "from" by dropping it at "to", as the list does when a drag ends. */
    private fun drag(def: Fragment, from: Int, to: Int) {
        // The drop listener is private to DragSortListView; calling it directly gives the
        // reordering a finished drag would, without touch events.
        val field = DragSortListView::class.java.getDeclaredField("mDropListener")
        field.isAccessible = true
        (field.get(fieldList(def)) as DragSortListView.DropListener).drop(from, to)
        app.idle()
    }

    /** Types a name into the name dialog shown last and presses OK. */
    private fun enterName(name: String) {
        // The name dialog is the last dialog shown, so app.dialog reaches its text field.
        app.dialog.findViewById<EditText>(android.R.id.edit).setText(name)
        app.button(AlertDialog.BUTTON_POSITIVE)
    }

    /** Menu "save report" of a definition, under this name. */
    private fun saveAs(def: Fragment, name: String) {
        // The definition's toolbar save item opens the name dialog.
        app.toolbar(def, R.id.saveRpt)
        enterName(name)
    }

    /** Closes a dialog fragment with its toolbar's navigation (back) button. */
    private fun close(f: Fragment) {
        val bar = f.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        app.idle()
    }

    /** OK on the definition, OK on the report filter shown under the same tag, then the document. */
    private fun run(def: Fragment, tag: String): String {
        // OK on the definition opens a filter under the given tag: genrpt for expense reports,
        // rptfilter for entry reports in these tests.
        app.toolbar(def, R.id.ok)
        app.toolbar(app.shown<FilterFragment>(tag), R.id.ok)
        val out = tmp.newFile()
        // app.document hands the new file to the app's save request, so the report is written
        // there.
        app.document(out)
        // The rptmsg fragment appears after the report is written, so readText sees the whole
        // file.
        app.waitFor("report") { app.find<Fragment>("rptmsg") != null }
        return out.readText()
    }

    /** Column headers of the report's data table, in order. */
    private fun headers(html: String): List<String> =
        Regex("<th[^>]*>([^<]*)</th>").findAll(html).map { it.groupValues[1] }.toList()

    /** Cells of the report's last table row (the totals row), in order. */
    private fun totals(html: String): List<String> =
        Regex("<td[^>]*>([^<]*)</td>").findAll(html.substringAfterLast("<tr>")).map { it.groupValues[1] }.toList()

    private fun openLoad(): LoadReportFragment {
        // The drawer item opens the list of saved definitions tagged loadrpt.
        app.drawer(R.id.menu_load_report)
        return app.shown("loadrpt")
    }

    private fun loadList(load: LoadReportFragment): ListView = load.requireView().findViewById(R.id.mainList)

    private fun names(load: LoadReportFragment): List<String> {
        val list = loadList(load)
        // Names come in list order, which these tests expect sorted by name.
        return (0 until list.adapter.count).map { app.row(list, it).findViewById<TextView>(android.R.id.text1).text.toString() }
    }

    private fun pickSaved(load: LoadReportFragment, position: Int) {
        val list = loadList(load)
        // Clicking a row loads that saved definition and opens its editor.
        list.performItemClick(app.row(list, position), position, position.toLong())
        app.idle()
    }

    private fun rowMenu(load: LoadReportFragment, position: Int, item: Int) {
        // Opens the row's popup menu from its image and picks the given item, rename or delete.
        app.popup(app.row(loadList(load), position).findViewById<ImageView>(R.id.popup), item)
    }

    /**
     * The replace question carries its text in the Message argument, which is compared with the
     * formatted resource.
     */
    private fun message(): String = app.shown<Fragment>("askreplace").requireArguments().getString("Message")!!

    @Test
    fun fieldsShownHiddenAndReorderedShapeTheReport() {
        expenseData()
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val def: BaseReportDefFragment = app.shown("genrpt")
        toggle(def, 1)   // Description off
        toggle(def, 10)  // Note on
        drag(def, 5, 0)  // Amount first
        // Each index is a position at its own step: the toggles use the starting order, then the
        // drag moves the row at 5, Amount, to the top and pushes the others down one.
        assertEquals(listOf("Amount", "Date", "-Description", "Client", "Project", "Currency", "-Receipt",
            "-Custom 1", "-Custom 2", "Category", "Note", "-Date paid"), fields(def))
        // Only checked fields become columns, in the list's order.
        assertEquals(listOf("Amount", "Date", "Client", "Project", "Currency", "Category", "Note"),
            headers(run(def, "genrpt")))
    }

    @Test
    fun definitionSavedUnderANameOutlivesARestart() {
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_mileage)
        val def: BaseReportDefFragment = app.shown("milerpt")
        // A mileage definition can be saved with no data present; only its name is checked after
        // the restart.
        saveAs(def, "Trips")
        close(def)

        restartOnExpenses()
        assertEquals(listOf("Trips"), names(openLoad()))
    }

    @Test
    fun loadedDefinitionRunsWithItsFieldsInItsOrder() {
        expenseData()
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        var def: BaseReportDefFragment = app.shown("genrpt")
        // After Client moves from 2 to 0 the order is Client, Date, Description, Project,
        // Currency, so index 4 is Currency.
        drag(def, 2, 0)  // Client first
        toggle(def, 4)   // Currency off
        saveAs(def, "By client")
        close(def)

        restartOnExpenses()
        // Picking the saved row restores both the order and the check states.
        pickSaved(openLoad(), 0)
        def = app.shown("genrpt")
        assertEquals(listOf("Client", "Date", "Description", "Project", "-Currency", "Amount", "-Receipt",
            "-Custom 1", "-Custom 2", "Category", "-Note", "-Date paid"), fields(def))
        assertEquals(listOf("Client", "Date", "Description", "Project", "Amount", "Category"),
            headers(run(def, "genrpt")))
    }

    @Test
    fun savedDefinitionRenamedFromTheLoadList() {
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val def: BaseReportDefFragment = app.shown("genrpt")
        saveAs(def, "Weekly")
        close(def)

        restartOnExpenses()
        val load = openLoad()
        // Rename opens the name dialog; the list shows the new name at once and again after a
        // restart.
        rowMenu(load, 0, R.id.rename)
        enterName("Monthly")
        assertEquals(listOf("Monthly"), names(load))

        restartOnExpenses()
        assertEquals(listOf("Monthly"), names(openLoad()))
    }

    @Test
    fun savedDefinitionDeletedFromTheLoadList() {
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        var def: BaseReportDefFragment = app.shown("genrpt")
        saveAs(def, "A")
        close(def)
        app.drawer(R.id.action_print_mileage)
        def = app.shown("milerpt")
        saveAs(def, "B")
        close(def)

        restartOnExpenses()
        val load = openLoad()
        // Delete asks first and the positive button confirms; row 0 is A, so only B remains.
        rowMenu(load, 0, R.id.delete)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("B"), names(load))

        restartOnExpenses()
        assertEquals(listOf("B"), names(openLoad()))
    }

    @Test
    fun takingAUsedNameAsksBeforeReplacing() {
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        var def: BaseReportDefFragment = app.shown("genrpt")
        saveAs(def, "A")
        close(def)

        // saving again under the name: cancel keeps the old one, replace puts the new one in its place
        app.drawer(R.id.action_print_general)
        def = app.shown("genrpt")
        // Turns the first field, Date, off, so the replacing definition can be told apart when it
        // is loaded.
        toggle(def, 0)
        saveAs(def, "A")
        assertEquals(app.activity.getString(R.string.replacerpt, "A"), message())
        // Cancel keeps the old A and leaves the definition open for another save.
        app.button(AlertDialog.BUTTON_NEGATIVE)
        saveAs(def, "A")
        app.button(AlertDialog.BUTTON_POSITIVE)
        close(def)
        app.drawer(R.id.action_print_mileage)
        def = app.shown("milerpt")
        saveAs(def, "B")
        close(def)
        restartOnExpenses()
        var load = openLoad()
        assertEquals(listOf("A", "B"), names(load))
        pickSaved(load, 0)
        def = app.shown("genrpt")
        // The loaded A shows Date unchecked, so the second save replaced the first.
        assertEquals("-Date", fields(def)[0])
        close(def)

        // renaming to a used name: replace removes the other; the report's own name keeps it
        load = openLoad()
        // Row 1 is B; renaming it to A asks the same replace question.
        rowMenu(load, 1, R.id.rename)
        enterName("A")
        assertEquals(app.activity.getString(R.string.replacerpt, "A"), message())
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("A"), names(load))
        // Renaming A to its own name; after the restart there is still just one A.
        rowMenu(load, 0, R.id.rename)
        enterName("A")
        app.button(AlertDialog.BUTTON_POSITIVE)
        restartOnExpenses()
        assertEquals(listOf("A"), names(openLoad()))
    }

    @Test
    fun issuedDatePickedOnTheDefinitionIsPrinted() {
        expenseData()
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val def: BaseReportDefFragment = app.shown("genrpt")
        def.requireView().findViewById<android.view.View>(R.id.dateBtn).performClick()
        app.idle()
        app.pickDate(2024, 4, 15)
        // The same year, month and day go to both the picker and DateTime, set to midnight, so the
        // expected text is that day in the app's short date format.
        val issued = com.briderio.utility.DateTime().apply { set(2024, 4, 15); setMidnight() }
        val html = run(def, "genrpt")
        val expected = DateUtility.formatShortDate(app.activity, issued.time)
        // In the report the date follows a colon and a space.
        assertTrue(html, html.contains(": $expected"))
    }

    @Test
    fun entryDefinitionsAreSavedAndListedOnlyOnTheEntriesPage() {
        app.tab(R.id.entry)
        // Each entry report kind is saved under its own name on the entries tab.
        for ((item, tag, name) in listOf(Triple(R.id.action_print_invoice, "invrpt", "Invoice"),
                Triple(R.id.action_print_groupby, "grprpt", "Grouped"), Triple(R.id.action_print_tabular, "tabrpt", "Tabular"))) {
            app.drawer(item)
            val def: BaseReportDefFragment = app.shown(tag)
            saveAs(def, name)
            close(def)
        }
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val def: BaseReportDefFragment = app.shown("genrpt")
        saveAs(def, "Costs")
        close(def)

        restartOnExpenses()
        val load = openLoad()
        // On the expenses tab only the expense definition is listed.
        assertEquals(listOf("Costs"), names(load))
        close(load)
        app.tab(R.id.entry)
        // The entry definitions come back in name order, not in the order they were saved.
        assertEquals(listOf("Grouped", "Invoice", "Tabular"), names(openLoad()))
    }

    @Test
    fun loadedEntryDefinitionRunsWithItsFieldsOrderAndDateType() {
        entryData()
        app.tab(R.id.entry)
        app.drawer(R.id.action_print_tabular)
        var def: BaseReportDefFragment = app.shown("tabrpt")
        toggle(def, 0)   // Date off
        // The starting order begins Date, Client, Project, Phase, Task; moving row 4 to the top
        // gives Task, Date, Client, Project, Phase.
        drag(def, 4, 0)  // Task first
        // The date type spinner's second choice is saved with the definition and checked after the
        // restart.
        def.requireView().findViewById<Spinner>(R.id.dateTypeBox).setSelection(1)
        saveAs(def, "Tasks")
        close(def)

        app = AppDriver()
        app.tab(R.id.entry)
        pickSaved(openLoad(), 0)
        def = app.shown("tabrpt")
        assertEquals(listOf("Task", "-Date", "Client", "Project"), fields(def).take(4))
        assertEquals(1, def.requireView().findViewById<Spinner>(R.id.dateTypeBox).selectedItemPosition)
        assertEquals(listOf("Task", "Client", "Project", "Phase", "Duration", "Break", "Start time", "End time",
            "Currency", "Rate", "Amount"), headers(run(def, "rptfilter")))
    }

    @Test
    fun totalsStayUnderTheirHeadersWhenTheFirstFieldIsHidden() {
        entryData()
        app.tab(R.id.entry)
        app.drawer(R.id.action_print_tabular)
        val def: BaseReportDefFragment = app.shown("tabrpt")
        toggle(def, 0)   // Date off
        val html = run(def, "rptfilter")
        val headers = headers(html)
        val totals = totals(html)
        assertEquals(headers.size, totals.size)
        // The totals row has one cell per header, with the label in the first cell where Date
        // would have been, and the single 90-minute entry gives 1.50 under Duration.
        assertEquals(listOf("Total:", "1.50"), listOf(totals[0], totals[headers.indexOf("Duration")]))
    }

    @Test
    fun loadedInvoiceDefinitionKeepsItsInvoiceNumber() {
        entryData()
        app.tab(R.id.entry)
        app.drawer(R.id.action_print_invoice)
        var def: BaseReportDefFragment = app.shown("invrpt")
        def.requireView().findViewById<EditText>(R.id.invoiceNo).setText("INV-9")
        saveAs(def, "Invoice")
        close(def)

        app = AppDriver()
        app.tab(R.id.entry)
        pickSaved(openLoad(), 0)
        def = app.shown("invrpt")
        assertEquals("INV-9", def.requireView().findViewById<EditText>(R.id.invoiceNo).text.toString())
        val html = run(def, "rptfilter")
        assertTrue(html, html.contains("Invoice no.: INV-9"))
    }

    @Test
    fun savingAgainUnderAnotherNameKeepsTheFirstSave() {
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val def: BaseReportDefFragment = app.shown("genrpt")
        saveAs(def, "A")
        toggle(def, 0)
        saveAs(def, "B")
        close(def)

        restartOnExpenses()
        val load = openLoad()
        assertEquals(listOf("A", "B"), names(load))
        pickSaved(load, 0)
        assertEquals("Date", fields(app.shown("genrpt"))[0])
    }

    @Test
    fun entriesWithoutAPhaseGetTheirOwnGroupAndSubtotal() {
        // entryData adds a 90-minute entry with no phase; the same record, now with phase Build
        // and 60 minutes, is added again as a second entry.
        db.addEntry(entryData().apply { phase = "Build"; setRawDuration(60) })
        app.tab(R.id.entry)
        app.drawer(R.id.action_print_groupby)
        val def: BaseReportDefFragment = app.shown("grprpt")
        // Position 3 of the group spinner groups by phase.
        def.requireView().findViewById<Spinner>(R.id.groupBox).setSelection(3)  // Phase
        app.idle()
        val html = run(def, "rptfilter")
        val duration = headers(html).indexOf("Duration")
        // Each row holding "Total:" is parsed on its own; the group without a phase comes first
        // with 1.50 hours, then Build with 1.00.
        assertEquals(listOf("1.50", "1.00"), html.split("<tr>").filter { "Total:" in it }.map { totals("<tr>$it")[duration] })
    }

    /** Stands in for the contacts provider: the owner has a work phone and e-mail but no postal address. */
    class Owner : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val path = uri.path!!
            fun row(cols: Array<String>, vararg values: Any) = MatrixCursor(cols).apply { addRow(values) }
            // Answers by uri path: a lookup gives id 7, a contact gives its name and a phone flag,
            // phones and e-mails give one value each, and any other path, postal addresses
            // included, returns no rows.
            return when {
                path.startsWith("/contacts/lookup") -> row(arrayOf("_id"), 7L)
                path.startsWith("/contacts") -> row(arrayOf("_id", "display_name", "has_phone_number"), 7L, "Jane Owner", "1")
                path == "/data/phones" -> row(arrayOf("data1"), "555-0100")
                path == "/data/emails" -> row(arrayOf("data1"), "jane@example.com")
                else -> MatrixCursor(arrayOf("data1"))
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun ownerPhoneAndEmailArePrintedWhenTheOwnerHasNoPostalAddress() {
        Robolectric.buildContentProvider(Owner::class.java).create(ContactsContract.AUTHORITY)
        // Sets the owner contact by storing its lookup key under OwnerContact directly, without
        // the picker.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("OwnerContact", "jane-key").commit()
        entryData()
        expenseData()
        app.tab(R.id.entry)
        app.drawer(R.id.action_print_invoice)
        val invoice = run(app.shown("invrpt"), "rptfilter")
        // Dismisses the invoice's message so that the next wait for rptmsg waits for the expense
        // report.
        app.shown<DialogFragment>("rptmsg").dismiss()
        app.tab(R.id.expense)
        app.drawer(R.id.action_print_general)
        val expenses = run(app.shown("genrpt"), "genrpt")
        // Both the invoice and the general expense report must print the owner's name, phone and
        // e-mail.
        for (html in listOf(invoice, expenses)) {
            assertTrue(html, html.contains("Jane Owner") && html.contains("Phone: 555-0100") && html.contains("Email: jane@example.com"))
        }
    }
}
