/*
 * Drives the options screens through the app's own UI and checks that each change reaches the main
 * screens, the editors, reports and the CSV export. It also covers About, the backup agent and the
 * search suggestion provider. options() opens the options from MainActivity's menu and shows one
 * group, click() and enter() change preferences on that screen, and leaveOptions() finishes the
 * options and hands their result back to MainActivity. The order matters: options() stores the
 * start request and the OptionsActivity that leaveOptions() and the permission tests read later.
 */
package com.briderio.timebiller

import android.Manifest
import android.app.Activity
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.SearchRecentSuggestions
import android.text.style.URLSpan
import android.text.Spanned
import android.view.View
import android.widget.ExpandableListView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.briderio.timebiller.options.CustomPreferenceFragment
import com.briderio.timebiller.options.DefaultsPreferenceFragment
import com.briderio.timebiller.options.GeneralPreferenceFragment
import com.briderio.timebiller.options.OptionsActivity
import com.briderio.timebiller.options.TimerPreferenceFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * The options screens (each group changed through its preference screen and then used by the
 * app), About, the backup agent and the recent-search suggestions provider.
 */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * A fresh folder per test, used as the target file for the CSV export.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var app: AppDriver
    /**
     * Set by options(); leaveOptions(), click() callers and the permission tests read it, so
     * options() must run first.
     */
    private lateinit var opts: OptionsActivity
    /**
     * The options' start request recorded by options(); leaveOptions() answers this same intent so
     * the result goes back to the request that opened the options.
     */
    private lateinit var started: ShadowActivity.IntentForResult

    @Before
    fun start() {
        app = AppDriver()
    }

    /** Opens the options from the menu and one group (0 general, 1 defaults, 2 custom, 3 timer). */
    private fun options(group: Int): PreferenceFragmentCompat {
        // Opening the options through the app's menu also checks that MainActivity starts them for
        // a result and not as a plain activity.
        app.menu(R.id.options)
        started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(OptionsActivity::class.java.name, started.intent.component!!.className)
        // Only the low 16 bits of the request code are compared, so any bits set above them on the
        // way out do not affect the check.
        assertEquals(1038, started.requestCode and 0xffff)
        opts = Robolectric.buildActivity(OptionsActivity::class.java, started.intent).setup().get()
        val list = opts.findViewById<ListView>(R.id.optionlist)
        // The list holds the four groups, and the group index is the adapter position clicked
        // next.
        assertEquals(4, list.count)
        // performItemClick needs a row view; getView builds one for that position, which is enough
        // for the list's click handler.
        list.performItemClick(list.adapter.getView(group, null, list), group, group.toLong())
        app.idle()
        // The group's screen is the fragment inside optionscontent; the cast lets tests reach its
        // preferences by key.
        return opts.supportFragmentManager.findFragmentById(R.id.optionscontent) as PreferenceFragmentCompat
    }

    /** Leaves the options with Up twice (group, then list); the app gets the options' result. */
    private fun leaveOptions() {
        // The first Up closes the group screen and shows the list again; the second finishes the
        // activity.
        shadowOf(opts).clickMenuItem(android.R.id.home)
        app.idle()
        shadowOf(opts).clickMenuItem(android.R.id.home)
        app.idle()
        assertTrue(opts.isFinishing)
        // Passes the finished options' result code and intent to MainActivity as the answer to the
        // intent it started, so the app handles them as it would a real return from the options.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(opts).resultCode, shadowOf(opts).resultIntent)
        app.idle()
    }

    /** Taps the row of a preference. */
    private fun click(screen: PreferenceFragmentCompat, key: String) {
        val list = screen.listView
        // The adapter of a preference screen's list maps a preference key to its row position, so
        // rows are found by key and not by their place on screen.
        val pos = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        // Measuring and laying out the list at a fixed 1080 by 1920 frame makes it bind view
        // holders for the rows that fit; a row outside that frame would have none and the !! below
        // would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        app.idle()
    }

    /** Types a value into a text preference's dialog and presses OK. */
    private fun enter(screen: PreferenceFragmentCompat, key: String, value: String) {
        click(screen, key)
        // app.dialog is the dialog shown last, here the text preference's edit dialog opened by
        // the click; android.R.id.edit is its text field.
        app.dialog.findViewById<EditText>(android.R.id.edit).setText(value)
        app.button(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Reads the same default shared preferences the preference screens write, so a test can check
     * that a change was stored.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app.activity)

    /** Client with a non-project project and a task, needed by any entry. */
    private fun client(): EntryRec {
        // Records go through the app's own model database, the one its screens and reports read.
        val db = app.model.db
        val rec = EntryRec(app.activity)
        rec.clientID = db.addClient("Acme")
        // The non-project project takes its name from the app's string resource.
        rec.projectID = db.addNonProjectProject(rec.clientID, app.activity.getString(R.string.nonprj))
        rec.taskID = db.addTask(rec.clientID, "Design")
        db.addContact(rec.clientID, "Bob")
        // The returned EntryRec is not saved; it only carries the three ids, and callers fill in
        // the rest and add it themselves.
        return rec
    }

    @Test
    fun optionsShowEachGroupInPlaceAndReturnToTheApp() {
        // Indexed by group number, so kinds[group] is the fragment class that group must show.
        val kinds = listOf(GeneralPreferenceFragment::class.java, DefaultsPreferenceFragment::class.java,
            CustomPreferenceFragment::class.java, TimerPreferenceFragment::class.java)
        // Each round opens the options again from the menu, so every group is checked from the
        // same starting point.
        for (group in 0..3) {
            val screen = options(group)
            assertEquals(kinds[group], screen.javaClass)
            assertTrue(screen.preferenceScreen.preferenceCount > 0)
            // While a group is shown the list is hidden; the group takes the list's place.
            assertEquals(View.GONE, opts.findViewById<View>(R.id.optionlist).visibility)
            shadowOf(opts).clickMenuItem(android.R.id.home)
            app.idle()
            // Up goes back to the list first
            assertEquals(View.VISIBLE, opts.findViewById<View>(R.id.optionlist).visibility)
            assertFalse(opts.isFinishing)
            shadowOf(opts).clickMenuItem(android.R.id.home)
            app.idle()
            assertTrue(opts.isFinishing)
            // For each of the four groups, leaving through Up reports RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(opts).resultCode)
        }
    }

    @Test
    fun startOfWeekMovesTheShownWeek() {
        val page: EntriesFragment = app.page(0)
        val dateview = page.requireView().findViewById<TextView>(R.id.dateview)
        // Builds the expected heading for the day that lies "back" days before today, with the
        // same resource and date format the page uses.
        fun weekOf(back: Int): String {
            val day = Calendar.getInstance()
            day.add(Calendar.DATE, -back)
            return app.activity.getString(R.string.weekof) + " " + DateUtility.formatMediumDate(app.activity, day.time)
        }
        // Calendar numbers the days 1 for Sunday to 7 for Saturday, so dow - 1 days back is the
        // last Sunday: on a Wednesday, 4 - 1 = 3.
        val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        assertEquals(weekOf(dow - 1), dateview.text.toString()) // Sunday

        val screen = options(0)
        click(screen, "StartOnMonday")
        // The switch starts false, so one click turns it on.
        assertTrue(prefs().getBoolean("StartOnMonday", false))
        leaveOptions()
        // Moving the page to today makes it show its week again, now under the new start day.
        page.requireView().findViewById<View>(R.id.todaybtn).performClick()
        app.idle()

        // (dow + 5) % 7 is the number of days back to the last Monday: Wednesday gives 9 % 7 = 2,
        // Monday gives 0, and Sunday gives 6, the Monday before.
        assertEquals(weekOf((dow + 5) % 7), dateview.text.toString()) // Monday
    }

    @Test
    fun customFieldLabelsNameTheEditorsFields() {
        // An existing expense with a custom value, so the expenses page has a row whose detail
        // lists the custom field.
        val rec = ExpenseRec(app.activity)
        rec.clientID = client().clientID
        rec.status = StatusType.NONBILLABLE
        rec.description = "Lunch"
        rec.custom1 = "R-17"
        app.model.db.addExpense(rec)
        val screen = options(2)
        // Entry and expense custom labels are separate preferences, so each editor is checked
        // against its own label.
        enter(screen, "Custom1", "Ticket")
        enter(screen, "ExpenseCustom1", "Receipt no")
        leaveOptions()

        app.fab()
        // The floating button on the entry tab opens the new entry editor as a dialog fragment
        // tagged newentry.
        val entry = app.shown<EntryEditFragment>("newentry")
        assertEquals("Ticket", entry.requireView().findViewById<TextInputLayout>(R.id.custom1).hint.toString())
        entry.dismiss()
        app.idle()
        app.tab(R.id.expense)
        app.fab()
        // On the expense tab the button first asks for a kind; choice 0 opens the editor tagged
        // newgeneral.
        app.pick(0)
        val expense = app.shown<GenExpenseEditFragment>("newgeneral")
        assertEquals("Receipt no", expense.requireView().findViewById<TextInputLayout>(R.id.custom1).hint.toString())
        expense.dismiss()
        app.idle()

        // the expense's detail names the field the same way
        val page: ExpensesFragment = app.page(1)
        // Opens the expense added above, the only row, at position 0.
        app.row(page.requireView().findViewById<RecyclerView>(R.id.mainlist), 0).performClick()
        app.idle()
        val details = app.shown<EntryViewFragment>("viewentry").requireView()
            .findViewById<ExpandableListView>(R.id.expandlist).expandableListAdapter
        // Collects the header of every child row in every group, so the check does not depend on
        // which group holds the custom field.
        val headers = (0 until details.groupCount).flatMap { g ->
            (0 until details.getChildrenCount(g)).map { (details.getChild(g, it) as ViewItem).header }
        }
        // The header list is the failure message, showing what was there instead.
        assertTrue(headers.toString(), headers.contains("Receipt no"))
    }

    @Test
    fun defaultsApplyToNewEntries() {
        // Only a client, a project and a task are needed, so the editor has something to select;
        // no entry is saved.
        client()
        val screen = options(1)
        // One tap flips the billable default; the check below shows that it leaves new entries
        // non-billable.
        click(screen, "DefaultBillable")
        enter(screen, "DefaultCurrency", "EUR")
        leaveOptions()

        app.fab()
        val v = app.shown<EntryEditFragment>("newentry").requireView()
        // The status spinner's positions follow StatusType values, so the selected position is
        // compared with NONBILLABLE's value.
        assertEquals(StatusType.NONBILLABLE.value, v.findViewById<Spinner>(R.id.statusBox).selectedItemPosition)
        assertEquals("EUR", v.findViewById<AutoCompleteTextView>(R.id.currencyBox).text.toString())
    }

    @Test
    fun minimumTimeRoundsTheDurationUp() {
        client()
        val screen = options(0)
        click(screen, "MinTimeInterval")
        app.pick(4) // 15 minutes
        leaveOptions()

        app.fab()
        val editor = app.shown<EntryEditFragment>("newentry")
        val v = editor.requireView()
        // The entry is made non-billable first, and the duration picker is then set to 0 hours 50
        // minutes.
        v.findViewById<Spinner>(R.id.statusBox).setSelection(StatusType.NONBILLABLE.value)
        app.idle()
        v.findViewById<TimePicker>(R.id.durationBox).hour = 0
        v.findViewById<TimePicker>(R.id.durationBox).minute = 50
        // With a 15-minute minimum, the 50 minutes typed become 60, the next multiple of 15, which
        // is what the saved row must hold.
        app.toolbar(editor, R.id.ok)

        // A window from a week before to a week after today is wide enough to catch the entry
        // saved today.
        val from = DateTime.today().apply { addDays(-7) }
        val to = DateTime.today().apply { addDays(7) }
        app.model.db.getEntryDisplayData(from, to, null).use { c ->
            assertTrue(c.moveToFirst())
            // Duration is read in minutes: 60, not the 50 typed.
            assertEquals(60, c.getInt(c.getColumnIndexOrThrow("Duration")))
        }
    }

    @Test
    fun timerOptionsCountBreaksAndExitWithoutAsking() {
        client()
        val screen = options(3)
        click(screen, "BreakTimeOption")
        app.pick(1) // count paused time as break
        click(screen, "TimerConfirmExit")
        leaveOptions()

        app.tab(R.id.timers)
        // The timers page is page 2 of the pager.
        val timers: TimersFragment = app.page(2)
        val list = timers.requireView().findViewById<RecyclerView>(R.id.mainList)
        fun row() = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Starting a timer opens the newtimer dialog; OK on it starts the count.
        row().findViewById<View>(R.id.startBtn).performClick()
        app.idle()
        val dlg = app.shown<NewTimerDialog>("newtimer")
        app.toolbar(dlg, R.id.ok)
        // pause it and let the break run
        row().findViewById<View>(R.id.startBtn).performClick()
        app.idle()
        // five seconds after the timers' last count, as drawing the screens moves the clock too
        ShadowSystemClock.advanceBy(Duration.ofMillis(timers.timers.lastTime + 5000 - SystemClock.elapsedRealtime()))
        // waitFor keeps checking until the row shows the new value, as it need not appear at once.
        app.waitFor("break shown") { row().findViewById<TextView>(R.id.timerValue).text.toString() == "00:00:05" }
        // breakTime counts seconds here: 5 after the 5000 ms advance.
        assertEquals(5, timers.timers.timers[0].breakTime)

        // The tap on TimerConfirmExit above changed the exit setting, so Back finishes at once and
        // no askexit dialog is found.
        app.activity.onBackPressed()
        app.idle()
        assertTrue(app.activity.isFinishing)
        assertNull(app.find("askexit"))
    }

    @Test
    fun lineBreakStyleReplacesLineBreaksInCsvNotes() {
        // The note's line break is what the chosen style replaces in the export.
        val rec = client()
        rec.status = StatusType.NONBILLABLE
        rec.note = "first\nsecond"
        app.model.db.addEntry(rec)
        val screen = options(0)
        click(screen, "LineBreakStyle")
        app.pick(3) // vertical bar
        leaveOptions()

        app.menu(R.id.exportCsv)
        // The export's filter dialog opens as exportcsv; accepting it leads to the document
        // request that app.document answers with the temporary file.
        app.toolbar(app.shown<FilterFragment>("exportcsv"), R.id.ok)
        val file = tmp.newFile("export.csv")
        app.document(file)
        // Polls until the exportmsg fragment appears; only then is the file read.
        app.waitFor("export") { app.find<androidx.fragment.app.Fragment>("exportmsg") != null }
        // The file's text is the failure message, so a miss shows what was written.
        assertTrue(file.readText(), file.readText().contains("first|second"))
    }

    /** Stands in for the contacts app's provider: every query finds Jane Owner. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Whatever the uri or selection, the cursor holds one row with id 7, a lookup key and a
         * display name, matching the id the pick result below returns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(7L, "jane-key", "Jane Owner")) }
        /**
         * Only query is used by these tests; the other calls answer with nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun ownerContactIsPickedAfterAskingForContactsPermission() {
        // Registers the stub under the contacts authority, so the app's contact lookups reach it.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        // Opening the general group is enough to request the contacts permission, which the next
        // line reads.
        options(0)
        val asked = shadowOf(opts).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        // Granting in the shadow application makes later permission checks pass; the result call
        // then tells the options the request succeeded.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        opts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.idle()

        val screen = opts.supportFragmentManager.findFragmentById(R.id.optionscontent) as PreferenceFragmentCompat
        click(screen, "RptContact")
        // Tapping the owner contact preference starts a contact pick for a result.
        val pick = shadowOf(opts).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.data)
        // Returns a contact uri that ends in id 7, matching the stub's row, so the app's lookup
        // finds the stub's key and name.
        shadowOf(opts).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        app.idle()

        // The stored key is the stub's lookup key, read back through Configs, and the preference
        // summary shows the stub's display name.
        assertEquals("jane-key", Configs(app.activity).ownerContactKey)
        assertEquals("Jane Owner", screen.findPreference<androidx.preference.Preference>("RptContact")!!.summary)
    }

    @Test
    fun refusedContactsPermissionLeadsToTheAppSettings() {
        options(0)
        val asked = shadowOf(opts).lastRequestedPermission
        // Denying leads to the app settings activity of the permissions library instead of a
        // contact pick.
        opts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        app.idle()

        val next = shadowOf(opts).nextStartedActivity
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", next.component!!.className)
        // No contact key is stored after a refusal.
        assertEquals("", Configs(app.activity).ownerContactKey)
    }

    @Test
    fun aboutShowsVersionCopyrightWebLinkAndDemoMessage() {
        // About starts as a plain activity, not for a result.
        app.menu(R.id.About)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()

        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("Copyright \u00a9 2011 - " + Calendar.getInstance().get(Calendar.YEAR),
            about.findViewById<TextView>(R.id.cp).text.toString())
        // The link text is a Spanned with exactly one URLSpan; single() fails if there are none or
        // several.
        val web = about.findViewById<TextView>(R.id.weblink).text as Spanned
        assertEquals("https://www.example.com", web.getSpans(0, web.length, URLSpan::class.java).single().url)
        // The demo message is visible because these tests run the app as the demo, as
        // MainActivityTest checks.
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.demomsg).visibility)
    }

    @Test
    fun backupAgentBacksUpThePreferencesAndTheDatabase() {
        val context = app.activity
        // the agent the manifest names
        val name = context.applicationInfo.backupAgentName
        @Suppress("UNCHECKED_CAST")
        val agent = Robolectric.buildBackupAgent(Class.forName(name) as Class<AppBackupAgent>).create().get()

        // BackupAgentHelper keeps its helpers in a private map on its dispatcher; reflection reads
        // it because there is no public getter.
        val helpers = agent.dispatcher.let { d ->
            d.javaClass.getDeclaredField("mHelpers").apply { isAccessible = true }.get(d) as Map<*, *>
        }
        // single() requires exactly one preferences helper here and exactly one file helper below.
        val prefs = helpers.values.filterIsInstance<SharedPreferencesBackupHelper>().single()
        val groups = SharedPreferencesBackupHelper::class.java.getDeclaredField("mPrefGroups")
            .apply { isAccessible = true }.get(prefs) as Array<*>
        // The only preference group backed up is the default shared preferences file, the one the
        // option screens write.
        assertEquals(listOf(PreferenceManager.getDefaultSharedPreferencesName(context)), groups.toList())
        val files = helpers.values.filterIsInstance<FileBackupHelper>().single()
        val names = FileBackupHelper::class.java.getDeclaredField("mFiles")
            .apply { isAccessible = true }.get(files) as Array<*>
        // File helper names are relative to the files folder; resolving the name there and
        // comparing canonical paths shows that it leads to the app's database file.
        val db = File(agent.filesDir, names.single() as String)
        assertEquals(context.getDatabasePath(DBNAME).canonicalPath, db.canonicalPath)
        assertTrue(db.exists())
    }

    @Test
    fun suggestionsProviderAnswersWithRecentSearches() {
        // the provider the manifest declares for the searchable's authority
        val info = app.activity.packageManager.resolveContentProvider(SuggestionProvider.AUTHORITY, 0)!!
        assertEquals(SuggestionProvider::class.java.name, info.name)
        // Creates the provider and registers it under the authority, so resolver queries reach it.
        Robolectric.setupContentProvider(SuggestionProvider::class.java, SuggestionProvider.AUTHORITY)
        val recent = SearchRecentSuggestions(app.activity, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE)
        recent.saveRecentQuery("kickoff", null)
        recent.saveRecentQuery("invoice", null)

        val uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/search_suggest_query")
        app.waitFor("saved") {
            // saveRecentQuery writes on a background thread, so this waits until both rows exist;
            // an empty argument matches every saved query.
            app.activity.contentResolver.query(uri, null, " ?", arrayOf(""), null)!!.use { it.count } == 2
        }
        // The argument "kick" matches only the first saved query, which comes back in the
        // suggest_text_1 column.
        app.activity.contentResolver.query(uri, null, " ?", arrayOf("kick"), null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("kickoff", c.getString(c.getColumnIndexOrThrow("suggest_text_1")))
        }
    }
}
