/*
 * Drives the client setup screens through AppDriver and checks each result twice, in the lists
 * shown on screen and in the rows stored by DataAccess. The helpers build on each other: open the
 * client list, add a client, open its structure, then add projects, tasks, contacts and rates
 * through the structure's add button. The structure's groups are always indexed 0 projects, 1
 * tasks, 2 contacts and 3 rates, and clientWithStructure leaves exactly one child in each group,
 * so many tests address child 0. Entries that make items count as in use are written directly to
 * the database, because they belong to another screen.
 */
package com.briderio.timebiller

import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.briderio.timebiller.setupclients.ClientItem
import com.briderio.timebiller.setupclients.ClientStructFragment
import com.briderio.timebiller.setupclients.ClientsFragment
import com.briderio.timebiller.setupclients.ProjectTaskFragment
import com.briderio.timebiller.setupclients.RateEditFragment
import com.briderio.utility.MessageDialog
import com.briderio.utility.TimeSpan
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * JUnit makes a new instance of the class for each test method, so every test starts with its
     * own app and database.
     */
    private val app = AppDriver()
    /**
     * A getter, so every use reads the model's current database rather than one captured when the
     * object was built.
     */
    private val db get() = app.model.db

    private fun openClients(): ClientsFragment {
        app.menu(R.id.clients)
        return app.shown("setupclients")
    }

    /** Types a name into an item editor shown under this tag and presses OK. */
    private fun enterName(tag: String, name: String) {
        val dlg = app.shown<Fragment>(tag)
        dlg.requireView().findViewById<TextInputEditText>(R.id.nameEdit).setText(name)
        // Presses the editor's OK toolbar item; setting the text and pressing OK are the whole
        // save.
        app.toolbar(dlg, R.id.ok)
    }

    /**
     * The client list is looked up again on every call because the fragment may rebuild its view.
     */
    private fun clientList(clients: ClientsFragment): ListView = clients.requireView().findViewById(R.id.list)

    private fun clientNames(clients: ClientsFragment): List<String> {
        val list = clientList(clients)
        // Reads the text of every adapter row, visible or not, through the driver's row helper.
        return (0 until list.adapter.count).map { app.row(list, it).findViewById<TextView>(R.id.text1).text.toString() }
    }

    private fun addClient(clients: ClientsFragment, name: String) {
        // On a normal screen the client add button opens the client editor straight away; the
        // large-screen tests must first pick from a menu.
        clients.requireView().findViewById<View>(R.id.clientFab).performClick()
        app.idle()
        enterName("newclient", name)
    }

    private fun openStruct(clients: ClientsFragment, position: Int = 0): ClientStructFragment {
        val list = clientList(clients)
        // Tapping a client opens its structure, shown under "showstruct".
        list.performItemClick(app.row(list, position), position, list.adapter.getItemId(position))
        app.idle()
        return app.shown("showstruct")
    }

    private fun structList(struct: ClientStructFragment): ExpandableListView = struct.requireView().findViewById(R.id.structList)

    /** Names the structure shows in a group: 0 projects, 1 tasks, 2 contacts, 3 rates. */
    private fun structNames(struct: ClientStructFragment, group: Int): List<String> {
        val a = structList(struct).expandableListAdapter
        // Each child of the adapter is a ClientItem, and only its name is compared.
        return (0 until a.getChildrenCount(group)).map { (a.getChild(group, it) as ClientItem).name }
    }

    private fun structRow(struct: ClientStructFragment, group: Int, child: Int): View {
        val list = structList(struct)
        // Expanding the group first gives its children flat positions in the list.
        list.expandGroup(group)
        app.idle()
        val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        // getChildAt counts from the first visible row, so the first visible position is
        // subtracted. A row that is not on screen is instead built by the adapter and is not
        // attached to the list.
        return list.getChildAt(flat - list.firstVisiblePosition)
            ?: list.expandableListAdapter.getChildView(group, child, false, null, list)
    }

    private fun tapStructRow(struct: ClientStructFragment, group: Int, child: Int) {
        val list = structList(struct)
        val row = structRow(struct, group, child)
        val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        // The click uses the flat position and the child id, which the expandable list turns into
        // a child click.
        list.performItemClick(row, flat, list.expandableListAdapter.getChildId(group, child))
        app.idle()
    }

    private fun structPopup(struct: ClientStructFragment, group: Int, child: Int, item: Int) =
        app.popup(structRow(struct, group, child).findViewById(R.id.popup), item)

    /** Adds an item through the structure's add button; selection follows R.array.structnames. */
    private fun addStructItem(struct: ClientStructFragment, selection: Int, tag: String, name: String) {
        struct.requireView().findViewById<View>(R.id.structFab).performClick()
        app.idle()
        app.pick(selection)
        enterName(tag, name)
    }

    private fun addRate(struct: ClientStructFragment, name: String, rate: String) {
        struct.requireView().findViewById<View>(R.id.structFab).performClick()
        app.idle()
        // Selection 3 adds a rate; even a new rate is edited under the tag "editrate".
        app.pick(3)
        val dlg = app.shown<RateEditFragment>("editrate")
        // The value must be set before enterName, because enterName presses OK.
        dlg.requireView().findViewById<TextInputEditText>(R.id.rateEdit).setText(rate)
        enterName("editrate", name)
    }

    /** A client with a project, a non-project task, a contact and a rate, all entered through the screens. */
    private fun clientWithStructure(): ClientStructFragment {
        val clients = openClients()
        addClient(clients, "Acme")
        val struct = openStruct(clients)
        addStructItem(struct, 0, "newprj", "Site")
        addStructItem(struct, 1, "newtask", "Admin")
        addStructItem(struct, 2, "newbillto", "Ann")
        addRate(struct, "Hourly", "40")
        return struct
    }

    private fun textFile(vararg lines: String): File {
        // Always the same cache file, so each call overwrites the lines of the call before.
        val f = File(app.activity.cacheDir, "items.txt")
        f.writeText(lines.joinToString("\n"))
        return f
    }

    /** Answers the document picker with the lines, then presses Import in the list shown. */
    private fun importLines(vararg lines: String) {
        app.document(textFile(*lines))
        // Makes sure the list of lines to import is shown before the import is confirmed.
        app.shown<Fragment>("importtxt")
        app.button(AlertDialog.BUTTON_POSITIVE)
    }

    private fun taskNames(tasks: ProjectTaskFragment): List<String> {
        val list = tasks.requireView().findViewById<ListView>(R.id.taskList)
        return (0 until list.adapter.count).map { app.row(list, it).findViewById<TextView>(R.id.text1).text.toString() }
    }

    /** An entry (another area's data, so written through the app's DataAccess) that uses these items. */
    private fun addEntry(clientID: Long, projectID: Long, taskID: Long, contactID: Long = -1, rateID: Long = -1) {
        val e = EntryRec(app.activity)
        e.clientID = clientID
        e.projectID = projectID
        e.taskID = taskID
        e.status = StatusType.NONBILLABLE
        if (rateID != -1L) {
            e.status = StatusType.BILLABLE
            e.contactID = contactID
            e.rate = db.getRate(rateID)
        }
        db.addEntry(e)
    }

    /**
     * Reads the text passed to the message dialog shown under "message"; that dialog must be on
     * screen.
     */
    private fun message(): String = app.shown<MessageDialog>("message").requireArguments().getString("Message")!!

    @Test
    fun addEditAndDeleteClient() {
        val clients = openClients()
        addClient(clients, "Acme")
        assertEquals(listOf("Acme"), clientNames(clients))
        val id = db.findClient("Acme")
        // a new client gets its non-project project
        assertEquals(listOf(app.activity.getString(R.string.nonprj)), db.getProjects(id, true).map { it.name })

        app.popup(app.row(clientList(clients), 0).findViewById(R.id.popup), R.id.modify)
        val edit = app.shown<Fragment>("newclient")
        assertEquals("Acme", edit.requireView().findViewById<TextInputEditText>(R.id.nameEdit).text.toString())
        enterName("newclient", "Acme Ltd")
        assertEquals(listOf("Acme Ltd"), clientNames(clients))
        // Renaming keeps the same row id.
        assertEquals(id, db.findClient("Acme Ltd"))

        app.popup(app.row(clientList(clients), 0).findViewById(R.id.popup), R.id.delete)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), clientNames(clients))
        // After the delete, the client is gone (findClient returns -1) and so are its projects,
        // the non-project one included.
        assertEquals(-1L, db.findClient("Acme Ltd"))
        assertEquals(0, db.getProjectsCursor(id).use { it.count })
    }

    @Test
    fun clientInUseIsNotDeleted() {
        val clients = openClients()
        addClient(clients, "Acme")
        val id = db.findClient("Acme")
        val nonPrj = db.getNonProjectProject(id)
        // The task is added under the non-project project, which is where the entry's task must
        // belong.
        addEntry(id, nonPrj, db.addProjectTask(nonPrj, "Admin"))
        app.popup(app.row(clientList(clients), 0).findViewById(R.id.popup), R.id.delete)
        // Confirming the delete shows the cantdelclient message, and the client stays both in the
        // list and in the database.
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.activity.getString(R.string.cantdelclient), message())
        assertEquals(listOf("Acme"), clientNames(clients))
        assertEquals(id, db.findClient("Acme"))
    }

    @Test
    fun addProjectTaskContactAndRateToStructure() {
        val clients = openClients()
        addClient(clients, "Acme")
        val id = db.findClient("Acme")
        val struct = openStruct(clients)

        struct.requireView().findViewById<View>(R.id.structFab).performClick()
        app.idle()
        app.pick(0)
        val prj = app.shown<Fragment>("newprj")
        prj.requireView().findViewById<TextInputEditText>(R.id.costEdit).setText("2500")
        prj.requireView().findViewById<View>(R.id.timeEstBtn).performClick()
        app.idle()
        val span = app.shown<Fragment>("timeest").requireView()
        span.findViewById<NumberPicker>(R.id.nweek).value = 1
        span.findViewById<NumberPicker>(R.id.nday).value = 2
        span.findViewById<NumberPicker>(R.id.nhour).value = 3
        span.findViewById<NumberPicker>(R.id.nmin).value = 4
        app.toolbar(app.shown("timeest"), R.id.ok)
        assertEquals("1 weeks 2 days 3 hours 4 minutes",
            prj.requireView().findViewById<MaterialButton>(R.id.timeEstBtn).text.toString())
        enterName("newprj", "Site")

        addStructItem(struct, 1, "newtask", "Admin")
        addStructItem(struct, 2, "newbillto", "Ann")
        addRate(struct, "Hourly", "40")

        assertEquals(listOf("Site"), structNames(struct, 0))
        assertEquals(listOf("Admin"), structNames(struct, 1))
        assertEquals(listOf("Ann"), structNames(struct, 2))
        assertEquals(listOf(String.format("%s (%.04f)", "Hourly", 40.0)), structNames(struct, 3))
        assertEquals(true, structList(struct).isGroupExpanded(1))

        val site = db.getProjects(id, false).single()
        assertEquals(13144, site.timeEstimate)
        assertEquals(2500.0, site.costEstimate, 0.0)
        // Reads column 1 of each task row, which holds the name.
        assertEquals(listOf("Admin"), db.getTasks(id).use { c -> List(c.count) { c.moveToPosition(it); c.getString(1) } })
        // The rate's clientID must point back at the client it was added to.
        assertEquals(id, db.getRate(db.getRates(id, false).single().rateID)!!.clientID)
        assertEquals("Ann", db.getContact(db.findContact(id, "Ann")))
    }

    @Test
    fun editAndDeleteStructureItems() {
        val struct = clientWithStructure()
        val id = db.findClient("Acme")

        // Projects are edited through the popup's Modify item. Tasks, contacts and rates open
        // their editor on a tap, and a contact is edited under the same tag it is created with.
        structPopup(struct, 0, 0, R.id.Modify1)
        enterName("editprj", "Site 2")
        tapStructRow(struct, 1, 0)
        enterName("edittask", "Admin 2")
        tapStructRow(struct, 2, 0)
        enterName("newbillto", "Ann 2")
        tapStructRow(struct, 3, 0)   // a rate no entry uses opens the editor straight away
        enterName("editrate", "Hourly 2")
        assertEquals(listOf("Site 2"), structNames(struct, 0))
        assertEquals(listOf("Admin 2"), structNames(struct, 1))
        assertEquals(listOf("Ann 2"), structNames(struct, 2))
        assertEquals(listOf(String.format("%s (%.04f)", "Hourly 2", 40.0)), structNames(struct, 3))
        assertEquals("Site 2", db.getProjects(id, false).single().name)
        assertEquals("Hourly 2", db.getRates(id, false).single().name)
        // Column 0 of the contacts cursor is the id; only the renamed contact may remain.
        assertEquals(listOf(db.findContact(id, "Ann 2")), db.getContacts(id).use { c -> List(c.count) { c.moveToPosition(it); c.getLong(0) } })

        // Every group accepts the delete of its unused item once it is confirmed, and is left
        // empty.
        for (group in 0..3) {
            structPopup(struct, group, 0, R.id.Delete1)
            app.button(AlertDialog.BUTTON_POSITIVE)
            assertEquals(emptyList<String>(), structNames(struct, group))
        }
        assertEquals(0, db.getProjects(id, false).size)
        assertEquals(0, db.getTasks(id).use { it.count })
        assertEquals(0, db.getContacts(id).use { it.count })
        assertEquals(0, db.getRates(id, false).size)
    }

    @Test
    fun itemsInUseAreKeptAndRateEditWarns() {
        val struct = clientWithStructure()
        val id = db.findClient("Acme")
        val site = db.getProjects(id, false).single().projectID
        val rate = db.getRates(id, false).single().rateID
        // The first entry uses Site (through its task Build), Ann and Hourly. The second uses the
        // non-project task Admin: tasks in the tasks group are stored under the client's
        // non-project project.
        addEntry(id, site, db.addProjectTask(site, "Build"), db.findContact(id, "Ann"), rate)
        addEntry(id, db.getNonProjectProject(id), db.findTask(db.getNonProjectProject(id), "Admin"))

        // Listed in group order, so refused[group] is the message expected for that group.
        val refused = listOf(R.string.cantdelprj, R.string.cantdeltask, R.string.cantdelcontact, R.string.cantdelrate)
        for (group in 0..3) {
            structPopup(struct, group, 0, R.id.Delete1)
            app.button(AlertDialog.BUTTON_POSITIVE)
            assertEquals(app.activity.getString(refused[group]), message())
            // The first positive press confirms the delete; this one dismisses the refusal
            // message.
            app.button(AlertDialog.BUTTON_POSITIVE)
            assertEquals(1, structNames(struct, group).size)
        }

        // Tapping a rate that an entry uses does not open the editor; a warning showing the count
        // of entries using the rate (1 here) comes first, and confirming it then opens the editor.
        tapStructRow(struct, 3, 0)
        assertNull(app.find<RateEditFragment>("editrate"))
        assertEquals(app.activity.getString(R.string.editratewarn, 1L),
            app.dialog.findViewById<TextView>(android.R.id.message).text.toString())
        app.button(AlertDialog.BUTTON_POSITIVE)
        enterName("editrate", "Hourly 2")
        assertEquals("Hourly 2", db.getRate(rate)!!.name)
    }

    @Test
    fun editProjectTasks() {
        val struct = clientWithStructure()
        val id = db.findClient("Acme")
        val site = db.getProjects(id, false).single().projectID
        // Tapping a project opens its task list under "prjtask", headed with the project's name.
        tapStructRow(struct, 0, 0)
        val tasks = app.shown<ProjectTaskFragment>("prjtask")
        assertEquals("Site", tasks.requireView().findViewById<TextView>(R.id.headerText).text.toString())

        for (name in listOf("Build", "Paint")) {
            tasks.requireView().findViewById<View>(R.id.taskFab).performClick()
            app.idle()
            enterName("addtask", name)
        }
        assertEquals(listOf("Build", "Paint"), taskNames(tasks))
        // Makes Paint in use, so that only the renamed Design can be deleted below.
        addEntry(id, site, db.findTask(site, "Paint"))

        val list = tasks.requireView().findViewById<ListView>(R.id.taskList)
        // Tapping a task row opens the task editor under "edittask".
        list.performItemClick(app.row(list, 0), 0, list.adapter.getItemId(0))
        app.idle()
        enterName("edittask", "Design")
        assertEquals(listOf("Design", "Paint"), taskNames(tasks))

        app.popup(app.row(list, 0).findViewById(R.id.popup), R.id.Delete1)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Paint"), taskNames(tasks))
        // a task an entry uses is refused
        app.popup(app.row(list, 0).findViewById(R.id.popup), R.id.Delete1)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.activity.getString(R.string.cantdeltask), message())
        assertEquals(listOf("Paint"), taskNames(tasks))
        // The deleted task is gone from the database as well as from the list.
        assertEquals(-1L, db.findTask(site, "Design"))
    }

    @Test
    fun importClientsFromTextFile() {
        val clients = openClients()
        app.toolbar(clients, R.id.timport)
        importLines("Acme", "Bolt")
        assertEquals(listOf("Acme", "Bolt"), clientNames(clients))
        // Imported clients get their non-project project just as clients added by hand do.
        assertEquals(1, db.getProjects(db.findClient("Bolt"), true).size)
    }

    @Test
    fun importStructureItemsFromTextFile() {
        val clients = openClients()
        addClient(clients, "Acme")
        val struct = openStruct(clients)
        val list = structList(struct)
        val lines = listOf(listOf("Shed", "Site"), listOf("Admin", "Travel"), listOf("Ann", "Bob"))
        for (group in 0..2) {
            // Group header views are built from the adapter; the import button for projects, tasks
            // and contacts lives on them, and the rates header hides it.
            val row = list.expandableListAdapter.getGroupView(group, false, null, list)
            row.findViewById<View>(R.id.importbtn).performClick()
            app.idle()
            importLines(*lines[group].toTypedArray())
            // Imported names appear in file order, so the first lines come first in the group.
            assertEquals(lines[group], structNames(struct, group))
        }
        assertEquals(View.GONE, list.expandableListAdapter.getGroupView(3, false, null, list).findViewById<View>(R.id.importbtn).visibility)

        // Child 1 of the projects group is Site, because Shed was imported before it.
        tapStructRow(struct, 0, 1)   // Site
        val tasks = app.shown<ProjectTaskFragment>("prjtask")
        app.toolbar(tasks, R.id.timport)
        importLines("Dig", "Pour")
        assertEquals(listOf("Dig", "Pour"), taskNames(tasks))
        val site = db.findProject(db.findClient("Acme"), "Site")
        assertEquals(2, db.getProjectTasks(site).use { it.count })
    }

    @Test
    fun entryEditorAddsClientProjectTaskAndContact() {
        app.fab()
        val entry = app.shown<EntryEditFragment>("newentry")
        val v = entry.requireView()
        fun shown(id: Int): String {
            val s = v.findViewById<Spinner>(id)
            return s.adapter.getView(s.selectedItemPosition, null, s).findViewById<TextView>(android.R.id.text1).text.toString()
        }
        v.findViewById<View>(R.id.addclientbtn).performClick()
        app.idle()
        enterName("newclient", "Acme")
        app.idle()
        assertEquals("Acme", shown(R.id.clientBox))
        val id = db.findClient("Acme")
        assertEquals(1, db.getProjects(id, true).size)

        v.findViewById<View>(R.id.addprjbtn).performClick()
        app.idle()
        enterName("newprj", "Site")
        assertEquals("Site", shown(R.id.projectBox))
        v.findViewById<View>(R.id.addtaskbtn).performClick()
        app.idle()
        enterName("newtask", "Build")
        assertEquals("Build", shown(R.id.taskBox))
        v.findViewById<View>(R.id.addbilltobtn).performClick()
        app.idle()
        enterName("newbillto", "Ann")
        assertEquals("Ann", shown(R.id.contactBox))

        val site = db.findProject(id, "Site")
        assertEquals(site, v.findViewById<Spinner>(R.id.projectBox).selectedItemId)
        assertEquals(db.findTask(site, "Build"), v.findViewById<Spinner>(R.id.taskBox).selectedItemId)
        assertEquals(db.findContact(id, "Ann"), v.findViewById<Spinner>(R.id.contactBox).selectedItemId)
    }

    @Test
    @Config(qualifiers = "large")
    fun dualPaneShowsStructureBesideClients() {
        val clients = openClients()
        clients.requireView().findViewById<View>(R.id.clientFab).performClick()
        app.idle()
        app.pick(0)
        enterName("newclient", "Acme")
        val struct = clients.childFragmentManager.findFragmentById(R.id.clientdetails) as ClientStructFragment
        assertEquals(db.findClient("Acme"), struct.clientID)
        assertEquals(View.GONE, struct.requireView().findViewById<View>(R.id.toolbar).visibility)

        clients.requireView().findViewById<View>(R.id.clientFab).performClick()
        app.idle()
        app.pick(3)
        enterName("newbillto", "Ann")
        assertEquals(listOf("Ann"), structNames(struct, 2))
    }

    @Test
    fun costOrRateThatIsNoNumberKeepsTheEditorOpen() {
        val clients = openClients()
        addClient(clients, "Acme")
        val struct = openStruct(clients)
        struct.requireView().findViewById<View>(R.id.structFab).performClick()
        app.idle()
        app.pick(0)
        app.shown<Fragment>("newprj").requireView().findViewById<TextInputEditText>(R.id.costEdit).setText(".")
        enterName("newprj", "Site")
        app.shown<Fragment>("newprj")
        addRate(struct, "Hourly", ".")
        app.shown<RateEditFragment>("editrate")
        val id = db.findClient("Acme")
        assertEquals(0, db.getProjects(id, false).size)
        assertEquals(0, db.getRates(id, false).size)
    }

    @Test
    fun estimateOfAWholeDayShowsAsOneDay() {
        val struct = clientWithStructure()
        structPopup(struct, 0, 0, R.id.Modify1)
        app.shown<Fragment>("editprj").requireView().findViewById<View>(R.id.timeEstBtn).performClick()
        app.idle()
        app.shown<Fragment>("timeest").requireView().findViewById<NumberPicker>(R.id.nday).value = 1
        app.toolbar(app.shown("timeest"), R.id.ok)
        enterName("editprj", "Site")
        structPopup(struct, 0, 0, R.id.Modify1)
        assertEquals("1 days", app.shown<Fragment>("editprj").requireView().findViewById<MaterialButton>(R.id.timeEstBtn).text.toString())
        // a span set again from fewer minutes keeps none of the larger units
        val span = TimeSpan(10080 + 1440 + 61)
        span.setFromMinutes(5)
        assertEquals("5 minutes", span.formatTimeSpan())
    }

    @Test
    @Config(qualifiers = "large")
    fun dualPaneAddsItemsOnlyToASelectedClient() {
        val clients = openClients()
        fun fabMenu(selection: Int) {
            clients.requireView().findViewById<View>(R.id.clientFab).performClick()
            app.idle()
            app.pick(selection)
        }
        fabMenu(1)
        assertNull(app.find<Fragment>("newprj"))
        assertEquals(app.activity.getString(R.string.noclient), ShadowToast.getTextOfLatestToast())
        for (name in listOf("Acme", "Bolt")) {
            fabMenu(0)
            enterName("newclient", name)
        }
        // Bolt, selected when added, is deleted; no client is selected after it
        app.popup(app.row(clientList(clients), 1).findViewById(R.id.popup), R.id.delete)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Acme"), clientNames(clients))
        fabMenu(1)
        assertNull(app.find<Fragment>("newprj"))
    }
}
