/*
 * Each test seeds the database straight through DataAccess, then drives the real screens through
 * AppDriver: it submits a query in the toolbar search, reads the entry tab (0) and the expense tab
 * (1) of the find screen, and taps rows. The fields hold the ids of the client set up most
 * recently, so client() has to run before entry() or expense(), and those rows then attach to that
 * client. Picker tests reach the entry or expense editor through a search result, then filter the
 * picker's list by typing into its search view and wait for the new cursor before reading it.
 */
package com.briderio.timebiller

import android.app.SearchableInfo
import android.content.pm.PackageManager
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Search and find: the toolbar search over entry and expense notes, its find results and detail
 * view, and the client and project pickers of the entry editor.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Created anew before each test, so no screen state or database rows carry over between tests.
     */
    private lateinit var app: AppDriver
    /**
     * Overwritten on every client() call; entries and expenses made afterwards go to the newest
     * client.
     */
    private var clientID = 0L
    private var projectID = 0L
    private var taskID = 0L

    @Before
    fun start() {
        app = AppDriver()
    }

    /** A client with its non-project project and a task: the precondition of every entry. */
    private fun client(name: String): Long {
        val db = app.model.db
        clientID = db.addClient(name)
        projectID = db.addNonProjectProject(clientID, app.activity.getString(R.string.nonprj))
        // The task is stored under the client; entries also take the non-project project as their
        // project.
        taskID = db.addTask(clientID, "Design")
        return clientID
    }

    private fun entry(note: String): Long {
        val rec = EntryRec(app.activity)
        rec.clientID = clientID
        rec.projectID = projectID
        rec.taskID = taskID
        // Left non-billable, with no rate or contact set, so a client, project and task are all
        // that the entry needs.
        rec.status = StatusType.NONBILLABLE
        rec.setRawDuration(90)
        rec.note = note
        return app.model.db.addEntry(rec)
    }

    /**
     * The amount is fixed; the description is what the expense row shows, and the note is the text
     * that search matches.
     */
    private fun expense(description: String, note: String): Long {
        val rec = ExpenseRec(app.activity)
        rec.clientID = clientID
        rec.status = StatusType.NONBILLABLE
        rec.description = description
        rec.amount = 12.5
        rec.note = note
        return app.model.db.addExpense(rec)
    }

    /** Types the words into the toolbar's search view and submits them, as the keyboard does. */
    private fun search(words: String): FindFragment {
        // Passing true submits the query, as the keyboard's search key does, rather than only
        // filling in the text.
        app.activity.searchView.setQuery(words, true)
        app.idle()
        return app.shown("find")
    }

    private fun results(find: FindFragment, tab: Int): RecyclerView {
        // Selecting the tab and idling makes the page for that tab exist before it is looked up.
        find.requireView().findViewById<TabLayout>(R.id.maintab).getTabAt(tab)!!.select()
        app.idle()
        // The page fragment for a tab is found under the tag "f" followed by the tab index.
        val page = find.childFragmentManager.findFragmentByTag("f$tab")!!
        return page.requireView().findViewById(R.id.mainList)
    }

    private fun rowText(list: RecyclerView, position: Int): String =
        app.row(list, position).findViewById<TextView>(android.R.id.text1).text.toString()

    /** Taps a result row. */
    private fun open(list: RecyclerView, position: Int) {
        app.row(list, position).performClick()
        app.idle()
    }

    @Test
    fun searchShowsEntriesAndExpensesWhoseNotesHoldTheWords() {
        client("Acme")
        entry("Kickoff meeting with the board")
        entry("Coding the parser")
        expense("Lunch", "Lunch after the kickoff meeting")
        expense("Taxi", "Ride to the airport")

        val find = search("kickoff meeting")

        val entries = results(find, 0)
        assertEquals(1, app.rows(entries))
        assertTrue(rowText(entries, 0).contains("Acme"))
        val expenses = results(find, 1)
        assertEquals(1, app.rows(expenses))
        assertTrue(rowText(expenses, 0).contains("Lunch"))
    }

    @Test
    fun searchThatFindsNothingShowsEmptyLists() {
        client("Acme")
        entry("Kickoff meeting")
        expense("Lunch", "Kickoff lunch")

        // No note contains "holiday", so both tabs must come back empty rather than keep the
        // earlier lists.
        val find = search("holiday")

        assertEquals(0, app.rows(results(find, 0)))
        assertEquals(0, app.rows(results(find, 1)))
    }

    @Test
    fun tappingAResultOpensItsDetail() {
        client("Acme")
        val id = entry("Kickoff meeting")

        val list = results(search("kickoff"), 0)
        open(list, 0)

        // On a normal screen the detail replaces the results under the tag "viewentry", and
        // currentEntryID carries the id of the row that was tapped.
        val view = app.shown<EntryViewFragment>("viewentry")
        assertEquals(id, view.currentEntryID)
    }

    @Test
    @Config(qualifiers = "large")
    fun onALargeScreenAResultOpensBesideTheList() {
        client("Acme")
        val entryID = entry("Kickoff meeting")
        expense("Taxi", "Ride to the airport")
        val expenseID = expense("Lunch", "Kickoff lunch")
        val find = search("kickoff")

        for ((tab, id) in listOf(0 to entryID, 1 to expenseID)) {
            val list = results(find, tab)
            open(list, 0)
            val pane = find.childFragmentManager.findFragmentById(R.id.details) as EntryViewFragment
            assertEquals(id, pane.currentEntryID)
            assertEquals(tab == 0, pane.requireArguments().getBoolean("TimeEntry"))
        }
    }

    @Test
    fun recentSearchIsSuggestedAndSearchesAgain() {
        client("Acme")
        entry("Kickoff meeting")
        // Running one search and closing its results leaves "kickoff" as a recent search that
        // suggestions can offer.
        search("kickoff").dismiss()

        app.idle()

        // on the host the window manager never reports the window shown, and Robolectric's
        // SearchManager gives no searchable: do both as the system does (the search view asks for
        // suggestions only while its window is visible)
        app.activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        val item = app.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        // Expanding the search menu item shows the search view, which only then has a suggestions
        // adapter to query.
        item.expandActionView()
        app.idle()
        val searchView = app.activity.searchView
        val info = app.activity.packageManager.getActivityInfo(app.activity.componentName, PackageManager.GET_META_DATA)
        // The searchable configuration is read from the activity's own manifest metadata so that
        // suggestion queries reach the app's provider.
        searchView.setSearchableInfo(SearchableInfo.getActivityMetaData(app.activity, info, 0))
        val suggestions = searchView.suggestionsAdapter
        // what the search view asks for while "kick" is typed
        app.waitFor("saved search") { suggestions.runQueryOnBackgroundThread("kick")?.count == 1 }
        // Installs that cursor in the adapter, so that position 0 exists when the suggestion is
        // clicked below.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("kick"))

        val text = searchView.findViewById<AutoCompleteTextView>(androidx.appcompat.R.id.search_src_text)
        // Invokes the text field's item click for position 0, as tapping the first suggestion
        // does, which runs the saved search again.
        text.onItemClickListener.onItemClick(null, null, 0, 0)
        app.idle()

        assertEquals(1, app.rows(results(app.shown("find"), 0)))
    }

    /** Opens the entry editor from a search result's detail, as the user edits a found entry. */
    private fun openEntryEditor(): EntryEditFragment {
        open(results(search("kickoff"), 0), 0)
        app.shown<EntryViewFragment>("viewentry").requireView()
            .findViewById<FloatingActionButton>(R.id.editFab).performClick()
        app.idle()
        return app.shown("editentry")
    }

    /** Types into the picker's search view and returns its list. */
    private fun type(picker: SearchListFragment, text: String): ListView {
        val list = picker.requireView().findViewById<ListView>(R.id.itemList)
        // The current cursor is kept so the wait below can tell when filtering has put a new one
        // in place.
        val before = (list.adapter as SimpleCursorAdapter).cursor
        val toolbar = picker.requireView().findViewById<Toolbar>(R.id.toolbar)
        (toolbar.menu.findItem(R.id.find).actionView as SearchView).setQuery(text, false)
        // Compares cursor identity rather than row count, so the wait ends even when the filtered
        // count equals the old one.
        app.waitFor("filtered list") { (list.adapter as SimpleCursorAdapter).cursor !== before }
        return list
    }

    private fun pickRow(list: ListView, position: Int) {
        // A row view is built from the adapter for the click, so it also works when the row is not
        // laid out on screen.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        app.idle()
    }

    @Test
    fun clientPickerFiltersAsTypedAndReturnsThePick() {
        client("Acme")
        entry("Kickoff meeting")
        val bolt = client("Bolt Works")
        client("Acorn Ltd")
        val editor = openEntryEditor()

        editor.requireView().findViewById<android.view.View>(R.id.findclientbtn).performClick()
        app.idle()
        val picker = app.shown<SearchListFragment>("findclient")
        val all = picker.requireView().findViewById<ListView>(R.id.itemList)
        // Waits for all three clients to load before filtering, so the counts below are not read
        // from a half-loaded list.
        app.waitFor("client list") { all.count == 3 }
        var list = type(picker, "ac")
        assertEquals(2, list.count)
        list = type(picker, "bolt")
        assertEquals(1, list.count)
        pickRow(list, 0)

        val clientBox = editor.requireView().findViewById<Spinner>(R.id.clientBox)
        assertEquals(bolt, clientBox.selectedItemId)
    }

    @Test
    fun projectPickerFiltersTheClientsProjectsAndReturnsThePick() {
        client("Acme")
        entry("Kickoff meeting")
        val p1 = ProjectRec().apply { this.clientID = this@SearchTest.clientID; name = "Website" }
        val p2 = ProjectRec().apply { this.clientID = this@SearchTest.clientID; name = "Mobile app" }
        app.model.db.addProject(p1)
        val mobile = app.model.db.addProject(p2)
        val editor = openEntryEditor()

        editor.requireView().findViewById<android.view.View>(R.id.findprjbtn).performClick()
        app.idle()
        val picker = app.shown<SearchListFragment>("findprj")
        val all = picker.requireView().findViewById<ListView>(R.id.itemList)
        // The picker shows the client's non-project project as well as Website and Mobile app,
        // hence 3 rows; "mob" leaves only Mobile app.
        app.waitFor("project list") { all.count == 3 }
        val list = type(picker, "mob")
        assertEquals(1, list.count)
        pickRow(list, 0)

        assertEquals(mobile, editor.requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId)
    }

    @Test
    fun expenseEditorProjectPickerReturnsThePick() {
        client("Acme")
        val website = app.model.db.addProject(ProjectRec().apply { this.clientID = this@SearchTest.clientID; name = "Website" })
        val mobile = app.model.db.addProject(ProjectRec().apply { this.clientID = this@SearchTest.clientID; name = "Mobile app" })
        val rec = ExpenseRec(app.activity)
        rec.clientID = clientID
        rec.projectID = website
        rec.status = StatusType.NONBILLABLE
        rec.description = "Lunch"
        rec.note = "Kickoff lunch"
        app.model.db.addExpense(rec)

        val list = results(search("kickoff"), 1)
        open(list, 0)
        app.shown<EntryViewFragment>("viewentry").requireView()
            .findViewById<FloatingActionButton>(R.id.editFab).performClick()
        app.idle()
        val editor = app.shown<GenExpenseEditFragment>("newgeneral")
        assertTrue(editor.requireView().findViewById<CheckBox>(R.id.prjCheck).isChecked)

        editor.requireView().findViewById<android.view.View>(R.id.findprjbtn).performClick()
        app.idle()
        val picker = app.shown<SearchListFragment>("findprj")
        // Three rows: the non-project project, Website and Mobile app.
        app.waitFor("project list") { picker.requireView().findViewById<ListView>(R.id.itemList).count == 3 }
        val found = type(picker, "mob")
        assertEquals(1, found.count)
        pickRow(found, 0)

        assertEquals(mobile, editor.requireView().findViewById<Spinner>(R.id.projectBox).selectedItemId)
    }
}
