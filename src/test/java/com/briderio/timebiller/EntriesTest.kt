/*
 * Drives the time entries page through its real widgets under Robolectric, then checks both what
 * the list shows and what the app's database holds. Before each test, start() seeds one client
 * with a non-project project, one project with a task, a contact, and a standard and an overtime
 * rate, keeping their ids in fields that the helpers use as defaults. addEntry opens the entry
 * form from the FAB, fillEntry sets date, times, spinners and duration and presses OK, and
 * entries() reads every stored entry back. Row helpers lay the RecyclerView out so rows exist, and
 * action() selects rows and fires a contextual menu item. Report and export helpers walk the
 * definition, filter and document steps, then read the file that was written.
 */
package com.briderio.timebiller

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.briderio.timebiller.report.LoadReportFragment
import com.briderio.timebiller.report.TabularDefFragment
import com.briderio.timebiller.report.ViewReportFragment
import com.briderio.utility.DateTime
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Calendar

/**
 * The time entries page (pager page 0). Clients, projects, tasks, contacts and rates come from
 * the app's own DataAccess; every entry is made through the entry form the FAB opens.
 */
@RunWith(RobolectricTestRunner::class)
class EntriesTest {
    /**
     * Built fresh before every test. The activity, the model with its database, the pager pages
     * and every simulated tap, menu, drawer and dialog step below go through it.
     */
    private lateinit var app: AppDriver
    /**
     * Ids returned while seeding in start(). fillEntry and the filter tests select spinner rows by
     * these ids, and filtersByTask reassigns taskID so that later entries use the new task.
     */
    private var clientID = 0L
    private var projectID = 0L
    private var taskID = 0L
    private var contactID = 0L
    /**
     * stdRateID is the rate addEntry uses by default, and overtimeRateID is the only rate of type
     * OVERTIME, which the rate type filters single out.
     */
    private var stdRateID = 0L
    private var overtimeRateID = 0L

    /**
     * Runs before each test, so every test gets a new AppDriver and the same seed rows, with fresh
     * ids.
     */
    @Before
    fun start() {
        app = AppDriver()
        val db = app.model.db
        clientID = db.addClient("Acme")
        // The non-project project takes its name from the app's string resource and is added
        // before the real project.
        db.addNonProjectProject(clientID, app.activity.getString(R.string.nonprj))
        projectID = db.addProject(ProjectRec().also { it.clientID = clientID; it.name = "Website" })
        taskID = db.addProjectTask(projectID, "Design")
        contactID = db.addContact(clientID, "Bob")
        // This rate leaves rateType as RateRec sets it. setsAndClearsTheListFilter expects it to
        // match a NORMAL rate type filter.
        stdRateID = db.addRate(RateRec().also { it.clientID = clientID; it.name = "Std"; it.rate = 60.0 })
        overtimeRateID = db.addRate(RateRec().also {
            it.clientID = clientID; it.name = "Late"; it.rate = 90.0; it.rateType = RateType.OVERTIME
        })
    }

    // ---------------------------------------------------------------- helpers

    private val page: EntriesFragment get() = app.page(0)
    private val list: RecyclerView get() = page.requireView().findViewById(R.id.mainlist)

    /**
     * RecyclerView binds view holders only during layout. Measuring and laying the list out at
     * exactly 1080 by 1920 pixels first lets findViewHolderForAdapterPosition find the row. The !!
     * throws if pos has no bound holder, for example a position past the adapter's count or below
     * that screen.
     */
    private fun row(pos: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Reads the row's standard text1 view. Tests match parts of it such as "1.50h", the task name,
     * or a trailing client name.
     */
    private fun rowText(pos: Int): String =
        row(pos).findViewById<TextView>(android.R.id.text1).text.toString()

    /**
     * Selects the first adapter position whose item id equals id. first() throws
     * NoSuchElementException when no row matches, so a missing client, project or task fails the
     * test at once.
     */
    private fun Spinner.selectId(id: Long) {
        setSelection((0 until adapter.count).first { adapter.getItemId(it) == id })
        // The driver idles after each choice because the next spinners in fillEntry are set from
        // lists that follow this choice.
        app.idle()
    }

    /** Selects the row of a filter dialog's list by its FilterListItem id. */
    private fun Spinner.selectItem(id: Long) {
        // Filter dialogs are matched by FilterListItem.id instead of the adapter's item id.
        // Callers also pass -1, an id the project list holds besides real project ids.
        setSelection((0 until adapter.count).first { (adapter.getItem(it) as FilterListItem).id == id })
        app.idle()
    }

    /** Answers the date picker dialog shown last. */
    private fun pickDate(year: Int, month: Int, day: Int) {
        // Throws ClassCastException if the last dialog is not a date picker. Months are zero-based
        // as in Calendar, so Calendar.MAY is 4.
        val dlg = app.dialog as DatePickerDialog
        dlg.updateDate(year, month, day)
        // Only the positive button hands the chosen date back to the screen that opened the
        // picker.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
    }

    /** Fills the entry form shown under this tag and presses OK. */
    private fun fillEntry(tag: String, date: IntArray? = null, hours: Int = 2, minutes: Int = 0,
                          status: StatusType = StatusType.BILLABLE, note: String = "",
                          rateID: Long = stdRateID, from: IntArray? = null, to: IntArray? = null, breakMin: Int = 0) {
        // Fails unless a form with this tag is shown: "newentry" comes from the FAB or CreateCopy,
        // and "editentry" comes from editing.
        val form = app.shown<EntryEditFragment>(tag)
        val v = form.requireView()
        // With no date the form keeps its own default, which addsAnEntryFromTheFab expects to be
        // today.
        if (date != null) {
            v.findViewById<View>(R.id.dateBtn).performClick()
            app.idle()
            pickDate(date[0], date[1], date[2])
        }
        // The time dialog is used only when both ends are given. The break picker is set to 0
        // hours and breakMin minutes, so a break of an hour or more cannot be set here.
        if (from != null && to != null) {
            v.findViewById<View>(R.id.setTimeBtn).performClick()
            app.idle()
            val times = app.shown<SetTimeDialog>("settime")
            times.requireView().findViewById<TimePicker>(R.id.startBox).apply { hour = from[0]; minute = from[1] }
            times.requireView().findViewById<TimePicker>(R.id.breakBox).apply { hour = 0; minute = breakMin }
            times.requireView().findViewById<TimePicker>(R.id.endBox).apply { hour = to[0]; minute = to[1] }
            app.toolbar(times, R.id.ok)
        }
        // Client, project and task are set in that order, each after the choice above it.
        v.findViewById<Spinner>(R.id.clientBox).selectId(clientID)
        v.findViewById<Spinner>(R.id.projectBox).selectId(projectID)
        v.findViewById<Spinner>(R.id.taskBox).selectId(taskID)
        // The status spinner is selected by position, using the enum's value as the index.
        v.findViewById<Spinner>(R.id.statusBox).setSelection(status.value)
        app.idle()
        // For non-billable entries the contact and rate spinners are left as the form fills them.
        if (status != StatusType.NONBILLABLE) {
            v.findViewById<Spinner>(R.id.contactBox).selectId(contactID)
            val rates = v.findViewById<Spinner>(R.id.rateBox)
            // Rates are found by the RateRec item's rateID rather than by adapter item id.
            rates.setSelection((0 until rates.count).first { (rates.getItemAtPosition(it) as RateRec).rateID == rateID })
            app.idle()
        }
        // The duration is set after the time dialog, so it overrides whatever the dialog filled
        // in. Callers pass a matching duration: 8:30 to 11:00 with a 30-minute break is 150 − 30 =
        // 120 minutes, the default 2 hours.
        v.findViewById<TimePicker>(R.id.durationBox).hour = hours
        v.findViewById<TimePicker>(R.id.durationBox).minute = minutes
        v.findViewById<TextInputEditText>(R.id.noteBox).setText(note)
        app.toolbar(form, R.id.ok)
    }

    /** Adds an entry from the FAB and returns its id. */
    private fun addEntry(date: IntArray? = null, hours: Int = 2, minutes: Int = 0,
                         status: StatusType = StatusType.BILLABLE, note: String = "",
                         rateID: Long = stdRateID, from: IntArray? = null, to: IntArray? = null, breakMin: Int = 0): Long {
        // The FAB opens the form tagged "newentry"; fillEntry then fills and saves it.
        app.fab()
        fillEntry("newentry", date, hours, minutes, status, note, rateID, from, to, breakMin)
        // Takes the largest entryID among all stored entries as the new entry's id.
        return entries().maxOf { it.entryID }
    }

    /** Moves the list to the period holding this date through the date picker on its label. */
    private fun showPeriodOf(year: Int, month: Int, day: Int) {
        // Tapping the period label opens a date picker. The period that holds the picked date, at
        // the current scale, is then shown.
        page.requireView().findViewById<View>(R.id.dateview).performClick()
        app.idle()
        pickDate(year, month, day)
    }

    /**
     * Taps a view on the entries page, such as previous, next or today, and lets the page update.
     */
    private fun button(id: Int) {
        page.requireView().findViewById<View>(id).performClick()
        app.idle()
    }

    /** The contextual action mode a long press started. */
    private val actionMode: ActionMode?
        get() {
            // Reads the private mActionMode field of the activity's AppCompat delegate by
            // reflection. It is null when no contextual mode is running, and getDeclaredField
            // throws if the delegate class has no such field.
            val delegate = (app.activity as AppCompatActivity).delegate
            val field = delegate.javaClass.getDeclaredField("mActionMode")
            field.isAccessible = true
            return field.get(delegate) as ActionMode?
        }

    /** Long-presses the first row, taps the others, and clicks an item of the action mode. */
    private fun action(id: Int, vararg rows: Int) {
        // The long press on the first row starts the contextual mode. Taps on the rows listed
        // after it add them to the selection, and an empty rows list throws at rows[0].
        row(rows[0]).performLongClick()
        app.idle()
        for (r in rows.drop(1)) {
            row(r).performClick()
            app.idle()
        }
        // Fires the menu item as if it were tapped. The !! fails the test if the long press
        // started no action mode.
        actionMode!!.menu.performIdentifierAction(id, 0)
        app.idle()
    }

    /**
     * "1=1" matches every entry, and the clause goes on to sort by date and then id. Lists
     * compared in tests therefore run in date order, with same-day entries in creation order.
     */
    private fun entries() = app.model.db.getEntries(app.activity, "1=1 ORDER BY EntryDate, EntryID")

    private fun day(rec: EntryRec) = rec.entryDate.day

    /** The texts of an entry view's rows. */
    private fun viewTexts(view: EntryViewFragment): List<String> {
        // Flattens the values of every child row in every group of the entry view's expandable
        // list into one list.
        val adapter = view.requireView().findViewById<ExpandableListView>(R.id.expandlist).expandableListAdapter
        return (0 until adapter.groupCount).flatMap { g ->
            (0 until adapter.getChildrenCount(g)).map { (adapter.getChild(g, it) as ViewItem).value }
        }
    }

    /** Runs a report's definition, filter and document steps and returns the written file. */
    private fun runReport(defTag: String, fill: (View) -> Unit): File {
        // The definition fragment is looked up only as a Fragment, because invoice, tabular and
        // group-by definitions are different types.
        val def = app.shown<androidx.fragment.app.Fragment>(defTag)
        fill(def.requireView())
        app.toolbar(def, R.id.ok)
        // After the definition, the filter step tagged "rptfilter" must appear; its OK leads on to
        // the document step.
        app.toolbar(app.shown("rptfilter"), R.id.ok)
        // The temporary file is handed to the document step through the driver and deleted when
        // the JVM exits.
        val file = File.createTempFile("report", ".html").apply { deleteOnExit() }
        app.document(file)
        // Waits until the message dialog tagged "rptmsg" exists; the file is read only after that.
        app.waitFor("report") { app.find<androidx.fragment.app.DialogFragment>("rptmsg") != null }
        return file
    }

    // ---------------------------------------------------------------- jobs

    @Test
    fun listsThePeriodsEntries() {
        // Entries on Wed 15 May, Wed 8 May and Tue 30 Apr 2024, plus one left on the form's
        // default date of today.
        addEntry(date = intArrayOf(2024, Calendar.MAY, 15), note = "wed")
        addEntry(date = intArrayOf(2024, Calendar.MAY, 8), note = "prev week")
        addEntry(date = intArrayOf(2024, Calendar.APRIL, 30), note = "april")
        addEntry(note = "today")

        // the default scale is the week
        showPeriodOf(2024, Calendar.MAY, 15)
        assertEquals(1, app.rows(list))
        assertTrue(rowText(0).endsWith("Acme"))
        button(R.id.previous)
        assertEquals(1, app.rows(list))
        button(R.id.previous)
        assertEquals(1, app.rows(list)) // 28 Apr - 4 May
        button(R.id.next)
        button(R.id.next)
        assertEquals(1, app.rows(list))

        // a day scale starts on the week's first day (Sunday 12 May)
        app.drawer(R.id.nav_day)
        assertEquals(ViewStyle.DAY, Configs(app.activity).entryTimeScale)
        assertEquals(0, app.rows(list))
        button(R.id.next); button(R.id.next); button(R.id.next)
        assertEquals(1, app.rows(list))

        // The month scale holds 8 and 15 May. Going back, April holds 30 Apr. The today button
        // moves to today's month, whose only row is the entry dated today.
        app.drawer(R.id.nav_month)
        assertEquals(2, app.rows(list))
        button(R.id.previous)
        assertEquals(1, app.rows(list))
        button(R.id.todaybtn)
        assertEquals(1, app.rows(list))
        assertEquals("today", app.model.db.getEntry(app.activity, list.adapter!!.getItemId(0))!!.note)

        // a custom period from 30 Apr to 8 May
        app.drawer(R.id.nav_period)
        app.drawer(R.id.nav_set_period)
        val custom = app.shown<CustomPeriodFragment>("setcustom")
        custom.requireView().findViewById<DatePicker>(R.id.startBox).updateDate(2024, Calendar.APRIL, 30)
        custom.requireView().findViewById<DatePicker>(R.id.endBox).updateDate(2024, Calendar.MAY, 8)
        app.toolbar(custom, R.id.ok)
        assertEquals(ViewStyle.PERIOD, Configs(app.activity).entryTimeScale)
        assertEquals(2, app.rows(list))
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.todaybtn).visibility)
    }

    @Test
    fun aPeriodKeepsItsLastDaysLateEntries() {
        // Saturday 18 May 2024, 23:00 to 23:45, is in the week of 12 May; Sunday 19 May is not
        addEntry(date = intArrayOf(2024, Calendar.MAY, 18), hours = 0, minutes = 45,
            from = intArrayOf(23, 0), to = intArrayOf(23, 45))
        addEntry(date = intArrayOf(2024, Calendar.MAY, 19))
        // first() is the 18 May entry because entries() sorts by date.
        val late = entries().first()
        assertEquals(23, late.entryDate.hour)
        assertTrue(late.isStartTimeSet)

        showPeriodOf(2024, Calendar.MAY, 18)
        assertEquals(1, app.rows(list))
        assertTrue(rowText(0), rowText(0).contains("0.75h ("))
        // the same bounds hold while a filter is set
        app.drawer(R.id.nav_set_filter)
        app.toolbar(app.shown<FilterFragment>("setfilter"), R.id.ok)
        assertEquals(1, app.rows(list))
        button(R.id.next)
        assertEquals(1, app.rows(list))
    }

    @Test
    @Config(qualifiers = "large")
    fun dualPaneShowsTheEntryBeside() {
        val first = addEntry(date = intArrayOf(2024, Calendar.MAY, 13), note = "first")
        // The period is shown before the second entry is added, so that entry lands in the list
        // already on screen.
        showPeriodOf(2024, Calendar.MAY, 13)
        val second = addEntry(date = intArrayOf(2024, Calendar.MAY, 14), note = "second")

        // Looked up again on each call, because the details fragment can be replaced when another
        // row is picked.
        val details = { app.mainFragment.childFragmentManager.findFragmentById(R.id.details) as EntryViewFragment? }
        // the new entry is shown beside the list
        assertEquals(second, details()!!.currentEntryID)
        row(0).performClick()
        app.idle()
        assertEquals(first, details()!!.currentEntryID)
        assertTrue(viewTexts(details()!!).contains("first"))
        assertNull(app.find<EntryViewFragment>("viewentry"))
    }

    @Test
    fun addsAnEntryFromTheFab() {
        // 1 hour 30 minutes is stored as 90 minutes. The date is compared with DateTime.today(),
        // the form's default day.
        val id = addEntry(hours = 1, minutes = 30, note = "kick-off")

        assertNull(app.find<EntryEditFragment>("newentry"))
        val rec = app.model.db.getEntry(app.activity, id)!!
        assertEquals(90, rec.duration)
        assertEquals(taskID, rec.taskID)
        assertEquals(contactID, rec.contactID)
        assertEquals(stdRateID, rec.rate!!.rateID)
        assertEquals(StatusType.BILLABLE, rec.status)
        assertEquals("kick-off", rec.note)
        assertEquals(DateTime.today().timeInMillis, rec.entryDate.timeInMillis)
        assertEquals(1, app.rows(list))
        assertTrue(rowText(0), rowText(0).contains("1.50h") && rowText(0).contains("Design"))
        // the page got the new id back and selected its row
        assertEquals(0, (list.adapter as EntriesAdapter).getSingleSelection())
    }

    @Test
    fun setTimesPastMidnightGiveAPositiveDuration() {
        app.fab()
        val form = app.shown<EntryEditFragment>("newentry")
        form.requireView().findViewById<View>(R.id.setTimeBtn).performClick()
        app.idle()
        val times = app.shown<SetTimeDialog>("settime")
        times.requireView().findViewById<TimePicker>(R.id.startBox).apply { hour = 22; minute = 0 }
        times.requireView().findViewById<TimePicker>(R.id.endBox).apply { hour = 2; minute = 30 }
        app.toolbar(times, R.id.ok)
        val duration = form.requireView().findViewById<TimePicker>(R.id.durationBox)
        assertEquals(4 to 30, duration.hour to duration.minute)
    }

    @Test
    fun entryFormOfAClientWithoutProjectsSurvivesTwoRecreations() {
        val solo = app.model.db.addClient("Solo")
        app.fab()
        val form = app.shown<EntryEditFragment>("newentry")
        form.requireView().findViewById<View>(R.id.dateBtn).performClick()
        app.idle()
        pickDate(2024, Calendar.MAY, 13)
        form.requireView().findViewById<Spinner>(R.id.clientBox).selectId(solo)
        val date = form.requireView().findViewById<TextView>(R.id.dateBtn).text.toString()
        val activity = app.recreate(app.recreate())
        val restored = app.find<EntryEditFragment>(activity.supportFragmentManager, "newentry")!!
        assertEquals(date, restored.requireView().findViewById<TextView>(R.id.dateBtn).text.toString())
    }

    @Test
    fun aRecreatedFilterKeepsItsPaidDateAndTakesAnotherClient() {
        addEntry(note = "std")
        val beta = app.model.db.addClient("Beta")
        app.menu(R.id.MarkPaid)
        val v = app.shown<FilterFragment>("markpaid").requireView()
        v.findViewById<Spinner>(R.id.clientBox).selectItem(clientID)
        v.findViewById<Spinner>(R.id.projectBox).selectItem(projectID)
        v.findViewById<Spinner>(R.id.taskBox).selectItem(taskID)
        v.findViewById<View>(R.id.paidDateBtn).performClick()
        app.idle()
        pickDate(2024, Calendar.MARCH, 4)

        val filter = app.find<FilterFragment>(app.recreate().supportFragmentManager, "markpaid")!!
        // another project, another client and back: the saved task and project are not put on
        // the other lists
        filter.requireView().findViewById<Spinner>(R.id.projectBox).selectItem(-1)
        filter.requireView().findViewById<Spinner>(R.id.clientBox).selectItem(beta)
        filter.requireView().findViewById<Spinner>(R.id.clientBox).selectItem(clientID)
        app.toolbar(filter, R.id.ok)
        val paid = entries().single()
        assertEquals(StatusType.PAID, paid.status)
        assertEquals(listOf(2024, Calendar.MARCH, 4), paid.paidDate!!.let { listOf(it.year, it.month, it.day) })
    }

    @Test
    fun theDemoLimitStopsNewEntries() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 1))
        showPeriodOf(2024, Calendar.MAY, 1)
        // 28 copies up to 29 May, then one more entry: 30 in all
        action(R.id.Copy, 0)
        val copy = app.shown<CopyEntriesFragment>("copyentry")
        // Copy type position 2 copies daily up to the chosen date; copiesAnEntryToOtherDays uses
        // positions 0 and 1 too.
        copy.requireView().findViewById<Spinner>(R.id.copyTypeBox).setSelection(2)
        copy.requireView().findViewById<View>(R.id.dateBtn).performClick()
        app.idle()
        pickDate(2024, Calendar.MAY, 29)
        copy.requireView().findViewById<CheckBox>(R.id.incWeekend).isChecked = true
        app.toolbar(copy, R.id.ok)
        addEntry()
        assertEquals(30, entries().size)

        // With 30 entries the FAB shows a "message" dialog instead of the form, and nothing is
        // added.
        app.fab()
        assertNull(app.find<EntryEditFragment>("newentry"))
        assertNotNull(app.find<androidx.fragment.app.DialogFragment>("message"))
        assertEquals(30, entries().size)
    }

    @Test
    fun viewsAnEntryAndEditsItFromTheView() {
        // A tap on a row opens the view fragment "viewentry". Its edit FAB opens "editentry", and
        // after OK the same view shows the new note.
        addEntry(hours = 1, note = "seen")
        row(0).performClick()
        app.idle()
        val view = app.shown<EntryViewFragment>("viewentry")
        assertTrue(viewTexts(view).containsAll(listOf("Acme", "Website", "Design", "seen")))

        view.requireView().findViewById<View>(R.id.editFab).performClick()
        app.idle()
        val form = app.shown<EntryEditFragment>("editentry")
        form.requireView().findViewById<TextInputEditText>(R.id.noteBox).setText("seen twice")
        app.toolbar(form, R.id.ok)
        assertTrue(viewTexts(view).contains("seen twice"))
        assertEquals("seen twice", entries().single().note)
    }

    @Test
    fun editsAnEntry() {
        addEntry(hours = 1, note = "draft")
        action(R.id.modify, 0)
        val form = app.shown<EntryEditFragment>("editentry")
        assertEquals(1, form.requireView().findViewById<TimePicker>(R.id.durationBox).hour)
        form.requireView().findViewById<TimePicker>(R.id.durationBox).hour = 3
        form.requireView().findViewById<TextInputEditText>(R.id.noteBox).setText("final")
        app.toolbar(form, R.id.ok)

        val rec = entries().single()
        assertEquals(180, rec.duration)
        assertEquals("final", rec.note)
        assertTrue(rowText(0).contains("3.00h"))
    }

    @Test
    fun createsACopy() {
        val original = addEntry(hours = 2, minutes = 15, note = "again")
        action(R.id.CreateCopy, 0)
        app.toolbar(app.shown<EntryEditFragment>("newentry"), R.id.ok)

        val all = entries()
        assertEquals(2, all.size)
        val copy = all.single { it.entryID != original }
        assertEquals(135, copy.duration)
        assertEquals("again", copy.note)
        assertEquals(taskID, copy.taskID)
        assertEquals(2, app.rows(list))
        // the copy's row is the selected one
        assertEquals(copy.entryID, list.adapter!!.getItemId((list.adapter as EntriesAdapter).getSingleSelection()))
    }

    /**
     * Copies row 0 through the copy dialog: type is the spinner position, until is a day of May
     * 2024 (null keeps the dialog's own date), and hours, when given, replaces the copies'
     * duration hours.
     */
    private fun copyEntry(type: Int, until: Int?, weekends: Boolean, hours: Int? = null) {
        action(R.id.Copy, 0)
        val copy = app.shown<CopyEntriesFragment>("copyentry")
        val v = copy.requireView()
        v.findViewById<Spinner>(R.id.copyTypeBox).setSelection(type)
        if (until != null) {
            v.findViewById<View>(R.id.dateBtn).performClick()
            app.idle()
            pickDate(2024, Calendar.MAY, until)
        }
        v.findViewById<CheckBox>(R.id.incWeekend).isChecked = weekends
        if (hours != null) v.findViewById<TimePicker>(R.id.durationBox).hour = hours
        app.toolbar(copy, R.id.ok)
    }

    @Test
    fun copiesAnEntryToOtherDays() {
        // Wednesday 15 May 2024, weeks start on Sunday
        addEntry(date = intArrayOf(2024, Calendar.MAY, 15), hours = 1)
        showPeriodOf(2024, Calendar.MAY, 15)

        copyEntry(0, 20, false, hours = 3)  // one day
        assertEquals(listOf(15, 20), entries().map { day(it) })
        assertEquals(180, entries().last().duration)

        copyEntry(1, null, false)           // the rest of the week, no weekend
        assertEquals(listOf(15, 16, 17, 20), entries().map { day(it) })

        copyEntry(2, 21, false)             // until Tuesday, no weekend
        copyEntry(2, 18, true)              // until Saturday, weekend included
        assertEquals(listOf(15, 16, 16, 16, 17, 17, 17, 18, 20, 20, 21), entries().map { day(it) })
        assertEquals(8, app.rows(list))
    }

    @Test
    fun copiesUntilTheEndDateAnEntryWithAStartTime() {
        // Wednesday 15 May 2024, 10:00 to 12:00, until Tuesday 21 May without weekends
        addEntry(date = intArrayOf(2024, Calendar.MAY, 15), from = intArrayOf(10, 0), to = intArrayOf(12, 0))
        showPeriodOf(2024, Calendar.MAY, 15)
        copyEntry(2, 21, false)
        assertEquals(listOf(15, 16, 17, 20, 21), entries().map { day(it) })
        assertTrue(entries().all { it.entryDate.hour == 10 })
    }

    @Test
    fun setsBillableBilledAndPaid() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 13), status = StatusType.BILLABLE)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 14), status = StatusType.NONBILLABLE)
        showPeriodOf(2024, Calendar.MAY, 13)
        val status = { entries().map { it.status } }

        action(R.id.Billed, 0)
        assertEquals(listOf(StatusType.BILLED, StatusType.NONBILLABLE), status())
        action(R.id.Paid, 0)
        assertEquals(listOf(StatusType.PAID, StatusType.NONBILLABLE), status())
        assertEquals(DateTime.today().timeInMillis, entries()[0].paidDate!!.timeInMillis)
        // Paid is checked for a paid entry, so tapping it goes back to billed
        action(R.id.Paid, 0)
        assertEquals(listOf(StatusType.BILLED, StatusType.NONBILLABLE), status())
        actionMode?.finish()
        // a non-billable entry can't be billed
        action(R.id.Billed, 1)
        assertEquals(listOf(StatusType.BILLED, StatusType.NONBILLABLE), status())
        actionMode?.finish()
        app.idle()
        // Billable on both rows touches only the billable one
        action(R.id.Billable, 0, 1)
        assertEquals(listOf(StatusType.BILLABLE, StatusType.NONBILLABLE), status())
    }

    @Test
    fun billedAndPaidOnSeveralRowsWhateverTheFirstRow() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 13), status = StatusType.BILLED)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 14), status = StatusType.BILLABLE)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 15), status = StatusType.NONBILLABLE)
        showPeriodOf(2024, Calendar.MAY, 13)
        val status = { entries().map { it.status } }

        // begun on the billed row, Billed is not left checked, so it bills the billable row
        action(R.id.Billed, 0, 1)
        assertEquals(listOf(StatusType.BILLED, StatusType.BILLED, StatusType.NONBILLABLE), status())
        // begun on the non-billable row, Paid is enabled and pays the billable rows
        action(R.id.Paid, 2, 0, 1)
        assertEquals(listOf(StatusType.PAID, StatusType.PAID, StatusType.NONBILLABLE), status())
    }

    @Test
    fun billableOnNonBillableRowsChangesNothing() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 13), status = StatusType.NONBILLABLE)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 14), status = StatusType.NONBILLABLE)
        showPeriodOf(2024, Calendar.MAY, 13)

        action(R.id.Billable, 0, 1)
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast())
        assertEquals(listOf(StatusType.NONBILLABLE, StatusType.NONBILLABLE), entries().map { it.status })
    }

    @Test
    fun deletesEntriesWithUndo() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 13), note = "one")
        addEntry(date = intArrayOf(2024, Calendar.MAY, 14), note = "two")
        showPeriodOf(2024, Calendar.MAY, 13)

        action(R.id.delete, 0, 1)
        assertEquals(0, entries().size)
        assertEquals(0, app.rows(list))
        val snackText = app.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("2 items deleted", snackText.text.toString())

        app.activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        app.idle()
        assertEquals(listOf("one", "two"), entries().map { it.note })
        assertEquals(2, app.rows(list))
    }

    @Test
    fun startsATimerFromAnEntry() {
        addEntry(note = "timed")
        action(R.id.StartTimer, 0)

        assertEquals(R.id.timers, app.activity.findViewById<BottomNavigationView>(R.id.navView).selectedItemId)
        val dlg = app.shown<NewTimerDialog>("newtimer")
        assertEquals(taskID, dlg.requireView().findViewById<Spinner>(R.id.taskBox).selectedItemId)
        app.toolbar(dlg, R.id.ok)
        assertEquals(1, app.model.runningTimer.value)
    }

    @Test
    fun printsAnInvoice() {
        addEntry(hours = 2, note = "invoiced work")
        app.drawer(R.id.action_print_invoice)
        val file = runReport("invrpt") {
            it.findViewById<EditText>(R.id.invoiceNo).setText("INV-7")
        }
        val html = file.readText()
        assertTrue(html, html.contains("INV-7") && html.contains("Design") && html.contains("120.00"))

        // preview
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertNotNull(app.find<ViewReportFragment>("viewrpt"))
    }

    @Test
    fun printsATabularReportAndMailsIt() {
        addEntry(hours = 1, note = "tabled")
        app.drawer(R.id.action_print_tabular)
        val file = runReport("tabrpt") {
            it.findViewById<EditText>(R.id.nameBox).setText("Week sheet")
        }
        val html = file.readText()
        assertTrue(html, html.contains("Week sheet") && html.contains("Design") && html.contains("1.00"))

        // e-mail
        app.button(AlertDialog.BUTTON_NEGATIVE)
        val started = generateSequence { shadowOf(app.activity).nextStartedActivity }
        assertTrue(started.any { it.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun printsAGroupByReportByStatus() {
        addEntry(date = intArrayOf(2024, Calendar.MAY, 13), status = StatusType.BILLABLE)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 14), status = StatusType.NONBILLABLE)
        addEntry(date = intArrayOf(2024, Calendar.MAY, 15), status = StatusType.BILLABLE)
        showPeriodOf(2024, Calendar.MAY, 13)
        app.drawer(R.id.action_print_groupby)
        val file = runReport("grprpt") {
            // the sixth group field is the status
            it.findViewById<Spinner>(R.id.groupBox).setSelection(5)
            app.idle()
        }
        val headings = Regex("<h2>([^<]*)</h2>").findAll(file.readText()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("Billable", "Non-billable"), headings)
    }

    @Test
    fun loadsASavedEntryReport() {
        addEntry()
        app.drawer(R.id.action_print_tabular)
        val def = app.shown<TabularDefFragment>("tabrpt")
        def.requireView().findViewById<EditText>(R.id.nameBox).setText("Weekly")
        app.toolbar(def, R.id.saveRpt)
        (app.dialog as AlertDialog).findViewById<EditText>(android.R.id.edit)!!.setText("Weekly hours")
        app.button(AlertDialog.BUTTON_POSITIVE)
        def.dismiss()
        app.idle()

        app.drawer(R.id.menu_load_report)
        val load = app.shown<LoadReportFragment>("loadrpt")
        val rows = load.requireView().findViewById<android.widget.ListView>(R.id.mainList)
        assertEquals(1, rows.adapter.count)
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0)
        app.idle()
        val reopened = app.shown<TabularDefFragment>("tabrpt")
        assertEquals("Weekly", reopened.requireView().findViewById<EditText>(R.id.nameBox).text.toString())
        // it goes on through the filter and document steps
        app.toolbar(reopened, R.id.ok)
        assertNotNull(app.find<FilterFragment>("rptfilter"))
    }

    @Test
    fun marksBilledAndPaidByFilter() {
        addEntry(note = "std")
        addEntry(note = "late", rateID = overtimeRateID)
        addEntry(note = "free", status = StatusType.NONBILLABLE)
        val status = { entries().associate { it.note to it.status } }

        // the menu goes to the page shown, also after the expenses page has been visited
        app.tab(R.id.expense)
        app.tab(R.id.entry)
        // only the overtime entry (rate type filter)
        app.menu(R.id.MarkBilled)
        val billed = app.shown<FilterFragment>("markbilled")
        assertEquals(1, billed.requireArguments().getInt("Type"))
        // The rate type spinner's position is the RateType value plus one, so only the overtime
        // entry "late" is billed.
        billed.requireView().findViewById<Spinner>(R.id.rateTypeBox).setSelection(RateType.OVERTIME.value + 1)
        app.idle()
        app.toolbar(billed, R.id.ok)
        assertEquals(mapOf("std" to StatusType.BILLABLE, "late" to StatusType.BILLED, "free" to StatusType.NONBILLABLE), status())

        // With the dialog's defaults, the second MarkBilled also bills "std". MarkPaid then pays
        // both billed entries with today's paid date, and "free" stays non-billable.
        app.menu(R.id.MarkBilled)
        app.toolbar(app.shown<FilterFragment>("markbilled"), R.id.ok)
        assertEquals(mapOf("std" to StatusType.BILLED, "late" to StatusType.BILLED, "free" to StatusType.NONBILLABLE), status())

        app.menu(R.id.MarkPaid)
        app.toolbar(app.shown<FilterFragment>("markpaid"), R.id.ok)
        assertEquals(mapOf("std" to StatusType.PAID, "late" to StatusType.PAID, "free" to StatusType.NONBILLABLE), status())
        assertEquals(DateTime.today().timeInMillis, entries().first { it.note == "std" }.paidDate!!.timeInMillis)
    }

    /** Exports the entries through menu, filter and document picker; returns the file's lines. */
    private fun exportCsv(): List<String> {
        app.menu(R.id.exportCsv)
        app.toolbar(app.shown<FilterFragment>("exportcsv"), R.id.ok)
        val file = File.createTempFile("entries", ".csv").apply { deleteOnExit() }
        app.document(file)
        app.waitFor("export") { app.find<androidx.fragment.app.DialogFragment>("exportmsg") != null }
        // The text is trimmed before it is split, so a trailing newline adds no empty line; the
        // first line is the header.
        return file.readText().trim().lines()
    }

    @Test
    fun exportsEntriesAsCsv() {
        addEntry(note = "first line")
        addEntry(note = "second line", status = StatusType.NONBILLABLE)
        val lines = exportCsv()
        assertEquals(3, lines.size)
        assertTrue(lines.any { it.contains("first line") } && lines.any { it.contains("second line") })
    }

    @Test
    fun exportedEndTimeIncludesTheBreak() {
        // From 8:30 with the default 2-hour duration and a 30-minute break, the exported end time
        // is 11:00. Header names are quoted, so the column is found by the quoted string;
        // splitting on commas works because no field here contains one.
        addEntry(from = intArrayOf(8, 30), to = intArrayOf(11, 0), breakMin = 30)
        val (header, row) = exportCsv().map { it.split(",") }
        assertEquals("\"11:00\"", row[header.indexOf("\"${app.activity.getString(R.string.endtime)}\"")])
    }

    @Test
    fun exportedCsvDoublesQuotesInsideAField() {
        // The CSV wraps the field in quotes and doubles each quote inside it, so the comma in the
        // note stays inside one field.
        addEntry(note = "say \"hi\", then go")
        assertTrue(exportCsv()[1].contains(",\"say \"\"hi\"\", then go\","))
    }

    @Test
    fun filterSavedWithOnlyItsDatesKeepsEveryEntryWhenLoaded() {
        addEntry(note = "std")
        addEntry(note = "free", status = StatusType.NONBILLABLE)
        val start = DateTime.today().apply { addDays(-1) }
        val end = DateTime.today().apply { addDays(1) }
        EntryFilter().apply { setStartDate(start); setEndDate(end) }.save(app.activity, "mainentryfilter")
        val loaded = EntryFilter().apply { load(app.activity, "mainentryfilter") }
        app.model.db.getEntryDisplayData(start, end, loaded).use { assertEquals(2, it.count) }
    }

    @Test
    fun setsAndClearsTheListFilter() {
        addEntry(note = "std")
        addEntry(note = "late", rateID = overtimeRateID)
        addEntry(note = "free", status = StatusType.NONBILLABLE)
        assertEquals(3, app.rows(list))

        app.drawer(R.id.nav_set_filter)
        val filter = app.shown<FilterFragment>("setfilter")
        filter.requireView().findViewById<Spinner>(R.id.rateTypeBox).setSelection(RateType.NORMAL.value + 1)
        app.idle()
        app.toolbar(filter, R.id.ok)
        assertEquals(1, app.rows(list))
        assertEquals("std", app.model.db.getEntry(app.activity, list.adapter!!.getItemId(0))!!.note)

        app.drawer(R.id.nav_clear_filter)
        assertEquals(3, app.rows(list))

        app.drawer(R.id.nav_set_filter)
        val second = app.shown<FilterFragment>("setfilter")
        second.requireView().findViewById<CheckBox>(R.id.nonBillCheck).isChecked = false
        app.toolbar(second, R.id.ok)
        assertEquals(2, app.rows(list))
        assertFalse((0 until 2).any { app.model.db.getEntry(app.activity, list.adapter!!.getItemId(it))!!.note == "free" })
    }

    @Test
    fun filtersByTask() {
        addEntry(note = "design")
        taskID = app.model.db.addProjectTask(projectID, "Review")
        addEntry(note = "review")

        app.drawer(R.id.nav_set_filter)
        val filter = app.shown<FilterFragment>("setfilter")
        filter.requireView().findViewById<Spinner>(R.id.clientBox).selectItem(clientID)
        filter.requireView().findViewById<Spinner>(R.id.projectBox).selectItem(projectID)
        filter.requireView().findViewById<Spinner>(R.id.taskBox).selectItem(taskID)
        app.toolbar(filter, R.id.ok)
        assertEquals(1, app.rows(list))
        assertEquals("review", app.model.db.getEntry(app.activity, list.adapter!!.getItemId(0))!!.note)
    }
}
