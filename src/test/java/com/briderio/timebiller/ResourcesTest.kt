/*
 * Checks the app's resources and basic storage under Robolectric: every layout file inflates on a
 * normal and on a large screen, a new database stores and reads back each kind of row, client
 * deletion is refused while entries still use the client, and the file-name and theme helpers
 * return what the app relies on. The layout check lists the resource folder on disk and resolves
 * each file name to a layout id. The database tests use DataAccess directly and add rows in
 * dependency order: client first, then its non-project project, then tasks, contacts, rates,
 * entries and expenses.
 */
package com.briderio.timebiller

import android.database.sqlite.SQLiteConstraintException
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.briderio.utility.AndroidFileUtility
import com.briderio.utility.DateTime
import com.briderio.utility.getThemeDrawable
import com.briderio.utility.loadDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Builds a real activity so layouts inflate with the app's theme, then inflates every file
     * found in src/main/res/<folder>, failing with the file name if one cannot be inflated.
     */
    private fun inflateAll(folder: String) {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        // The folder is found from the "basedir" property, or from the working directory when that
        // property is unset; the !! fails the test at once if the folder does not exist there.
        val names = File(System.getProperty("basedir") ?: ".", "src/main/res/$folder").list()!!.map { it.removeSuffix(".xml") }
        // Guards against listing the wrong folder: with too few names the loop below could pass
        // while checking almost nothing.
        assertTrue(names.size > 40)
        for (name in names) {
            // A name with no matching layout resolves to id 0, which the inflate call then
            // rejects.
            val id = activity.resources.getIdentifier(name, "layout", activity.packageName)
            // Passing a parent with attachToRoot false lets the root's layout parameters resolve
            // without adding the view anywhere.
            assertNotNull(name, inflater.inflate(id, FrameLayout(activity), false))
        }
    }

    @Test
    fun everyLayoutInflates() {
        inflateAll("layout")
    }

    @Test
    @Config(qualifiers = "large")
    fun everyLayoutInflatesOnALargeScreen() {
        // Confirms the "large" qualifier really switches the app to dual pane, so the layouts
        // inflated next are the large-screen variants wherever those exist.
        assertTrue(RuntimeEnvironment.getApplication().resources.getBoolean(R.bool.DualPane))
        inflateAll("layout")
    }

    @Test
    fun freshInstallDatabaseStoresAndReadsBackEachKindOfRow() {
        val context = RuntimeEnvironment.getApplication()
        // The database file must not exist yet, so this test covers the create path of
        // openOrCreate and not the upgrade path.
        assertFalse(context.getDatabasePath("timebillerdatadb.db").exists())
        val db = DataAccess()
        db.openOrCreate(context)
        assertTrue(db.isExists())

        val clientID = db.addClient("Acme")
        // Each client gets its non-project project before any other rows, as the app itself does
        // when it adds a client.
        db.addNonProjectProject(clientID, context.getString(R.string.nonprj))
        val project = ProjectRec()
        project.clientID = clientID
        project.name = "Website"
        project.timeEstimate = 600
        val projectID = db.addProject(project)
        val taskID = db.addProjectTask(projectID, "Design")
        val contactID = db.addContact(clientID, "Jane")
        val rate = RateRec()
        rate.clientID = clientID
        rate.name = "Standard"
        rate.rate = 40.0
        rate.rateID = db.addRate(rate)

        val entry = EntryRec(context)
        entry.rate = rate
        entry.clientID = clientID
        entry.projectID = projectID
        entry.taskID = taskID
        entry.contactID = contactID
        entry.setRawDuration(90)
        entry.note = "homepage"
        val entryID = db.addEntry(entry)

        val expense = ExpenseRec(context, ExpenseRec.GENERAL)
        expense.clientID = clientID
        expense.contactID = contactID
        expense.description = "Train"
        expense.amount = 12.5
        val expenseID = db.addExpense(expense)

        assertEquals("Acme", db.getClient(clientID))
        assertEquals("Website", db.getProjectRecord(projectID)!!.name)
        assertEquals(600, db.getProjectRecord(projectID)!!.timeEstimate)
        assertEquals("Design", db.getTask(taskID))
        assertEquals("Jane", db.getContact(contactID))
        val readEntry = db.getEntry(context, entryID)!!
        assertEquals(90, readEntry.duration)
        // The amount is derived from duration and rate: 90 minutes at 40 per hour gives 1.5 × 40 =
        // 60.0.
        assertEquals(60.0, readEntry.amount, 0.001)
        assertEquals("homepage", readEntry.note)
        // No date was set on the entry, so it is expected to default to the start of today.
        assertEquals(DateTime.today().timeInMillis, readEntry.entryDate.timeInMillis)
        val readExpense = db.getExpense(context, expenseID)!!
        assertEquals("Train", readExpense.description)
        assertEquals(12.5, readExpense.amount, 0.001)
        // One entry plus one expense gives the count of 2.
        assertEquals(2L, db.getEntriesExpensesCount())
        db.close()
    }

    @Test
    fun deletingAClientThatStillHasEntriesIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val db = DataAccess()
        db.openOrCreate(context)
        val clientID = db.addClient("Acme")
        val nonProjectID = db.addNonProjectProject(clientID, "none")
        val entry = EntryRec(context)
        entry.status = StatusType.NONBILLABLE
        entry.clientID = clientID
        entry.projectID = nonProjectID
        entry.taskID = db.addTask(clientID, "Support")
        entry.contactID = db.addContact(clientID, "Jane")
        db.addEntry(entry)

        // The AssertionError is thrown inside the try but is not caught by it, so the test fails
        // whenever the delete succeeds; only the constraint exception counts as a refusal.
        try {
            db.deleteClient(clientID)
            throw AssertionError("client with entries was deleted")
        } catch (e: SQLiteConstraintException) {
        }
        assertEquals("Acme", db.getClient(clientID))

        // without entries the client goes, with its projects, tasks and contacts
        val otherID = db.addClient("Empty")
        db.addNonProjectProject(otherID, "none")
        db.addTask(otherID, "Misc")
        assertTrue(db.deleteClient(otherID))
        db.close()
    }

    @Test
    fun fileNameAndThemeHelpersReadTheRightPart() {
        // A file counts as an image only by a full known extension: no extension and the partial
        // ".pn" are both rejected.
        assertFalse(AndroidFileUtility.isImageFile("/docs/notes"))
        assertFalse(AndroidFileUtility.isImageFile("/docs/photo.pn"))
        assertTrue(AndroidFileUtility.isImageFile("/docs/photo.png"))
        // Only the last path segment is examined, so the dot in the folder name "my.docs" is not
        // taken for an extension.
        assertEquals("notes", AndroidFileUtility.getFilenameWithoutExt("/my.docs/notes"))
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Resolves the platform listDivider attribute through the activity's theme and checks that
        // the result loads as a drawable.
        assertNotNull(activity.loadDrawable(activity.getThemeDrawable(android.R.attr.listDivider)))
    }
}
