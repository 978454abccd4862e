/*
 * Reads and writes the time-billing SQLite database: clients, projects, tasks, contacts, rates,
 * list text, time entries and expenses. Every method dereferences the inherited db handle with !!,
 * so the database must be open before any call, or a NullPointerException is thrown. Methods that
 * return a Cursor leave closing it to the caller. Methods that return records, lists or maps read
 * the cursor inside use, which closes it. Entries and expenses go through paired helpers:
 * getEntryParams and getExpenseParams build the ContentValues for both insert and update, and
 * getEntry and getExpense map a row back by column index, so the SELECT lists that feed them must
 * keep their column order. Filtered queries build an EntryFilter or ExpenseFilter, take its WHERE
 * fragment and positional args, and splice them into fixed joins. Dates are stored as
 * yyyy-MM-dd'T'HH:mm:ss text from formatDatabaseDate, so comparing the text gives time order.
 */
package com.briderio.timebiller

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteException
import android.os.Bundle

import com.briderio.utility.BaseDataAccess
import com.briderio.utility.DateTime

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Has no mutable state beyond the inherited db handle and reads the clock only through timeStamp,
 * so its methods can be called in any order once the handle is set.
 */
class DataAccess : BaseDataAccess() {

    /**
     * These overrides are read by BaseDataAccess: the raw resource ID, the database file name
     * taken from DBNAME, and the schema version number.
     */
    override val mResID = R.raw.timebillerdatadb
    override val mDbFilename = DBNAME
    override val mCurrentVersion = 350

    override fun onCreate(context: Context) {

    }

    override fun onUpgrade(version: Int, context: Context) {

    }

    /**
     * Returns every client ordered by name. ClientID is aliased to _id because Android's
     * CursorAdapter requires a column with that name. The caller owns the cursor and must close
     * it.
     */
    fun getClients() : Cursor {
        val db = db!!
        return db.rawQuery("SELECT ClientID AS _id, Name FROM Clients ORDER BY Name", null)
    }

    fun getClients(filter: String) : Cursor {
        val db = db!!
        // The filter is wrapped in % on both sides and bound as a parameter, which gives a
        // substring match: "ac" matches a client named "Space Lab". SQLite's LIKE ignores ASCII
        // case. A % or _ in the filter acts as a wildcard, and an empty filter becomes "%%", which
        // matches every client.
        return db.rawQuery("SELECT ClientID AS _id, Name FROM Clients WHERE Name LIKE ? ORDER BY Name", arrayOf("%" + filter + "%"))
    }

    /**
     * Reads the client's projects of one kind into ProjectRec objects. nonProject is bound as "1"
     * or "0" against the NonProject flag. The loop repeats getProject(Cursor) inline with the same
     * column order, 0 to 5. No matching rows gives an empty list, and use closes the cursor even
     * though return leaves the block from inside it.
     */
    fun getProjects(clientID : Long, nonProject : Boolean) : ArrayList<ProjectRec> {
        val db = db!!
        val sql = "SELECT Projects.ProjectID, Projects.ClientID, Projects.Project, Projects.TimeEstimate, " +
                  "Projects.CostEstimate, Projects.NonProject " +
                  "FROM Projects " +
                  "WHERE Projects.ClientID = ? AND Projects.NonProject = ? " +
                  "ORDER BY Projects.Project"
        db.rawQuery(sql, arrayOf(clientID.toString(), if (nonProject) "1" else "0")).use { c ->
            val l = ArrayList<ProjectRec>()
            if (c.moveToFirst()) {
                do {
                    val rec = ProjectRec()
                    rec.projectID = c.getLong(0)
                    rec.clientID = c.getLong(1)
                    rec.name = c.getString(2)
                    rec.timeEstimate = c.getInt(3)
                    rec.costEstimate = c.getDouble(4)
                    // The flag is stored as an integer, and any value other than 1 reads as false.
                    rec.nonProject = c.getInt(5) == 1
                    l.add(rec)
                } while (c.moveToNext())
            }
            return l
        }
    }

    /**
     * Runs the same query without the NonProject condition, so regular and non-project projects
     * come back together, sorted by name, and each row is mapped by getProject(Cursor).
     */
    fun getProjects(clientID : Long) : ArrayList<ProjectRec> {
        val db = db!!
        val sql = "SELECT Projects.ProjectID, Projects.ClientID, Projects.Project, Projects.TimeEstimate, " +
                  "Projects.CostEstimate, Projects.NonProject " +
                  "FROM Projects " +
                  "WHERE Projects.ClientID = ? " +
                  "ORDER BY Projects.Project"
        db.rawQuery(sql, arrayOf(clientID.toString())).use { c ->
            val l = ArrayList<ProjectRec>()
            if (c.moveToFirst()) {
                do {
                    l.add(getProject(c))
                } while (c.moveToNext())
            }
            return l
        }
    }

    /**
     * Maps the cursor's current row to a ProjectRec by position. The caller's SELECT must list
     * ProjectID, ClientID, Project, TimeEstimate, CostEstimate and NonProject in that order, as
     * columns 0 to 5. The cursor is neither moved nor closed here. getProjects(clientID) and
     * getProjectRecord both rely on this layout.
     */
    fun getProject(c : Cursor) : ProjectRec {
        val rec = ProjectRec()
        rec.projectID = c.getLong(0)
        rec.clientID = c.getLong(1)
        rec.name = c.getString(2)
        rec.timeEstimate = c.getInt(3)
        rec.costEstimate = c.getDouble(4)
        rec.nonProject = c.getInt(5) == 1
        return rec
    }

    /**
     * Returns a cursor over all of the client's projects, non-project ones included, with no ORDER
     * BY. ProjectID is aliased to _id so an adapter can use it.
     */
    fun getProjectsCursor(clientID : Long) : Cursor {
        val db = db!!
        return db.rawQuery(
            "SELECT Projects.ProjectID AS _id, Project " +
                "FROM Projects " +
                "WHERE Projects.ClientID = ?", arrayOf(clientID.toString()))
    }

    fun getProjectsCursor(clientID : Long, includeNonPrj : Boolean, filter: String) : Cursor {
        val db = db!!
        // String.format fills the %s slot only with fixed text: nothing, or the NonProject = 0
        // condition. So includeNonPrj false hides the client's non-project projects. The client ID
        // and the %-wrapped filter are still bound as the two ? parameters, in that order.
        val sql = String.format(
                "SELECT Projects.ProjectID AS _id, Project " +
                "FROM Projects " +
                "WHERE Projects.ClientID = ? AND Projects.Project LIKE ?%s", if (includeNonPrj) "" else " AND Projects.NonProject = 0")
        return db.rawQuery(sql, arrayOf(clientID.toString(), "%" + filter + "%"))
    }

    fun getProjectsCursor(clientID : Long, includeNonPrj : Boolean) : Cursor {
        val db = db!!
        // Same as the filtered overload but without the LIKE condition, so the single ? takes the
        // client ID.
        val sql = String.format(
                "SELECT Projects.ProjectID AS _id, Project " +
                          "FROM Projects " +
                          "WHERE Projects.ClientID = ?%s", if (includeNonPrj) "" else " AND Projects.NonProject = 0")
        return db.rawQuery(sql, arrayOf(clientID.toString()))
    }

    /**
     * Returns the tasks of one project sorted by name. TaskID is aliased to _id, and ProjectID
     * comes back as column 2.
     */
    fun getProjectTasks(projectID : Long) : Cursor {
        val db = db!!
        val sql = "SELECT Tasks.TaskID AS _id, Task, ProjectID " +
                  "FROM Tasks " +
                  "WHERE Tasks.ProjectID = ? " +
                  "ORDER BY Tasks.Task"
        return db.rawQuery(sql, arrayOf(projectID.toString()))
    }

    /**
     * Returns only tasks that hang off the client's non-project projects, reached through the join
     * on Projects. Tasks on the client's regular projects are left out.
     */
    fun getTasks(clientID : Long) : Cursor {
        val db = db!!
        val sql =
                "SELECT Tasks.TaskID AS _id, Task " +
                "FROM Tasks " +
                "INNER JOIN Projects ON Projects.ProjectID = Tasks.ProjectID " +
                "WHERE Projects.ClientID = ? AND Projects.NonProject = 1 ORDER BY Tasks.Task"
        return db.rawQuery(sql, arrayOf(clientID.toString()))
    }

    /**
     * Returns the client's contacts sorted by name, with ContactID aliased to _id for adapters.
     */
    fun getContacts(clientID : Long) : Cursor {
        val db = db!!
        val sql = "SELECT Contacts.ContactID AS _id, Contact " +
                "FROM Contacts " +
                "WHERE Contacts.ClientID = ? " +
                "ORDER BY Contacts.Contact"
        return db.rawQuery(sql, arrayOf(clientID.toString()))
    }

    /**
     * Reads the client's rates into RateRec objects. includeCustom false appends CustomRate = 0,
     * which drops custom rates. Rows sort by RateTypeID first and then by name, so rates of one
     * type stay together in the list. The column order 0 to 6 is the one getRate also reads.
     */
    fun getRates(clientID : Long, includeCustom : Boolean) : ArrayList<RateRec> {
        val db = db!!
        val sql = String.format(
                "SELECT RateID, ClientID, Name, Rate, RateTypeID, DefaultRate, CustomRate " +
                "FROM Rates " +
                "WHERE Rates.ClientID = ?%s " +
                "ORDER BY Rates.RateTypeID, Rates.Name", if (includeCustom) "" else " AND Rates.CustomRate = 0")
        db.rawQuery(sql, arrayOf(clientID.toString())).use { c ->
            val l = ArrayList<RateRec>()
            if (c.moveToFirst()) {
                do {
                    val rec = RateRec()
                    rec.rateID = c.getLong(0)
                    rec.clientID = c.getLong(1)
                    rec.name = c.getString(2)
                    rec.rate = c.getDouble(3)
                    // RateType.valueOf is given the stored RateTypeID integer, not a name.
                    rec.rateType = RateType.valueOf(c.getInt(4))
                    rec.defaultRate = c.getInt(5) == 1
                    rec.custom = c.getInt(6) == 1
                    l.add(rec)
                } while (c.moveToNext())
            }
            return l
        }
    }

    /**
     * Returns the cursor behind the entry list for a period, in date order. With a filter, the
     * period is pushed into it through setStartDate and setEndDate, and generateWhere supplies the
     * whole clause with its args. Without a filter, the clause is a plain EntryDate range. Either
     * way the clause lands after WHERE in the fixed join, so it may refer to any joined table. The
     * caller closes the cursor.
     */
    @Throws(SQLiteException::class)
    fun getEntryDisplayData(start : DateTime, end : DateTime, filter : EntryFilter?) : Cursor {
        var sql : String
        // The start is formatted as a bare date and the end with its time. A bare yyyy-MM-dd
        // string is a prefix of every stored timestamp on that day, so it sorts before that day's
        // T00:00:00 value. BETWEEN therefore takes the whole start day from midnight and stops at
        // the exact end second.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        // applyPattern switches the same formatter to the full stored layout for the end bound,
        // instead of creating a second formatter.
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)
        val args : Array<String>?
        if (filter != null) {
            filter.setStartDate(start)
            filter.setEndDate(end)
            sql = filter.generateWhere()
            // An empty arg list is passed as null, which rawQuery accepts when the clause has no ?
            // placeholders.
            args = if (filter.args.size > 0) {
                filter.args.toTypedArray()
            } else null
        } else {
            sql = "EntryDate BETWEEN ? AND ?"
            args = arrayOf(strStart, strEnd)
        }

        val db = db!!

        // The inner joins on Clients, Projects and Tasks drop entries whose referenced rows no
        // longer exist. Contacts and Rates are outer-joined because non-billable entries have no
        // contact and no rate; Rates is joined for the filter's rate type clause.
        sql = "SELECT Entries.EntryID AS _id, EntryDate, Clients.Name, Project, Contact, Phase, Task, Duration, BreakTime, Currency, StatusID " +
              "FROM Entries " +
              "INNER JOIN Clients ON Clients.ClientID = Entries.ClientID " +
              "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID " +
              "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
              "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
              "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
              "WHERE $sql ORDER BY Entries.EntryDate"
        return db.rawQuery(sql, args)
    }

    /**
     * Searches entry notes for queryText anywhere in the text, ordered by entry date. This
     * overload has no Rates join, because its fixed clause does not need one. A % or _ in
     * queryText works as a LIKE wildcard, and an empty queryText matches every entry whose Note is
     * not NULL.
     */
    @Throws(SQLiteException::class)
    fun getEntryDisplayData(queryText : String) : Cursor {
        val db = db!!

        val sql = "SELECT Entries.EntryID AS _id, EntryDate, Name, Project, Contact, Phase, Task, Duration, BreakTime, Currency, StatusID " +
                  "FROM Entries " +
                  "INNER JOIN Clients ON Clients.ClientID = Entries.ClientID " +
                  "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID " +
                  "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
                  "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
                  "WHERE Entries.Note LIKE ? ORDER BY Entries.EntryDate"
        return db.rawQuery(sql, arrayOf("%$queryText%"))
    }

    /**
     * Follows the same pattern as getEntryDisplayData, over Expenses. Projects is outer-joined
     * because getExpenseParams stores NULL as the ProjectID of an expense with no project, and an
     * inner join would drop those rows. Contacts is outer-joined because non-billable expenses
     * store no contact.
     */
    @Throws(SQLiteException::class)
    fun getExpenseDisplayData (start : DateTime, end : DateTime, filter: ExpenseFilter?) : Cursor {
        var sql : String
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)
        val args : Array<String>?
        if (filter != null) {
            filter.setStartDate(start)
            filter.setEndDate(end)
            sql = filter.generateWhere()
            args = if (filter.args.size > 0) {
                filter.args.toTypedArray()
            } else null
        } else {
            sql = "EntryDate BETWEEN ? AND ?"
            args = arrayOf(strStart, strEnd)
        }
        sql = "SELECT Expenses.ExpenseID AS _id, ExpenseTypeID, EntryDate, Description, Name, Project, StartOdo, Distance, RateAmt, StatusID, Receipt, Contact, Custom1, Custom2, Category, Note, Currency "+
              "FROM Expenses "+
              "INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID "+
              "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID "+
              "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID "+
              "WHERE $sql ORDER BY Expenses.EntryDate"

        val db = db!!
        return db.rawQuery(sql, args)
    }

    /**
     * Searches expense notes by substring with the same joins as the period overload, so expenses
     * without a project or contact still appear.
     */
    @Throws(SQLiteException::class)
    fun getExpenseDisplayData(queryText : String) : Cursor {
        val db = db!!

        val sql = "SELECT Expenses.ExpenseID AS _id, ExpenseTypeID, EntryDate, Description, Name, Project, StartOdo, Distance, RateAmt, StatusID, Receipt, Contact, Custom1, Custom2, Category, Note, Currency " +
                  "FROM Expenses " +
                  "INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                  "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                  "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID " +
                  "WHERE Expenses.Note LIKE ? ORDER BY Expenses.EntryDate"
        return db.rawQuery(sql, arrayOf("%$queryText%"))
    }

    /**
     * Returns the list text of one ListType, keyed by RecID as _id and sorted alphabetically. The
     * type's integer value is bound as text.
     */
    fun getListData(type : ListType) : Cursor {
        val db = db!!
        return db.rawQuery("SELECT RecID AS _id, ListText FROM ListData WHERE TypeID = ? ORDER BY ListText", arrayOf(type.value.toString()))
    }

    /**
     * Copies the ListText column (index 1) of getListData into a list of strings and closes the
     * cursor. A type with no rows gives an empty list.
     */
    fun getListDataArray(type : ListType) : ArrayList<String> {
        getListData(type).use { c ->
            val l = ArrayList<String>()
            if (c.moveToFirst()) {
                do {
                    l.add(c.getString(1))
                } while (c.moveToNext())
            }
            return l
        }
    }

    /**
     * The current local time in the stored date layout, recomputed on every read. Inserts and full
     * updates write it into EntryUpdated.
     */
    val timeStamp : String
        get() {
            val timeStamp = Calendar.getInstance()
            return formatDatabaseDate(timeStamp)
        }

    /**
     * Adds text under a list type and returns the new RecID as an Int. It returns -1, without
     * inserting, when the text is null, blank, or already stored for that type. The duplicate
     * check compares ListText exactly, and the text is stored untrimmed: a stored "Travel" does
     * not block " Travel ".
     */
    fun addListData(type : Int, text: String?) : Int {
        if (text == null) return -1
        // Blank means made only of characters at or below the space character, the same test
        // hasStringValue applies.
        if (text.trim { it <= ' ' }.length == 0) return -1

        val db = db!!
        var sql = "SELECT 1 FROM ListData WHERE TypeID = ? AND ListText = ?"
        db.compileStatement(sql).use { stmt ->
            stmt.bindLong(1, type.toLong())
            stmt.bindString(2, text)
            // simpleQueryForLong throws SQLiteDoneException when the query yields no row. Here
            // that means no duplicate exists, so the exception is swallowed and the insert goes
            // ahead.
            try {
                val result = stmt.simpleQueryForLong()
                if (result == 1L) {
                    return -1 //record already exists
                }
            }
            catch (dbEX: SQLiteDoneException) {
                //should stay blank
            }
        }

        val data = ContentValues()
        data.put("TypeID", type)
        data.put("ListText", text)
        data.put("EntryUpdated", timeStamp)
        // insertOrThrow raises a SQLException on failure instead of returning -1, so a failed
        // insert reaches the caller as an exception, not as a -1 result. The row ID is narrowed to
        // Int.
        return db.insertOrThrow("ListData", null, data).toInt()
    }

    /**
     * Inserts a client with its EntryUpdated stamp and returns the new row ID. This method does no
     * name lookup; findClient is the lookup for an existing name.
     */
    @Throws(SQLiteException::class)
    fun addClient(client : String) : Long {
        val data = ContentValues()
        data.put("Name", client)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Clients", null, data)
    }

    @Throws(SQLiteException::class)
    fun addNonProjectProject(clientID: Long, name: String) : Long {
        val data = ContentValues()
        data.put("Project", name)
        data.put("ClientID", clientID)
        data.put("NonProject", 1)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Projects", null, data)
    }

    @Throws(SQLiteException::class)
    fun addProject(rec: ProjectRec) : Long {
        val data = ContentValues()
        data.put("ClientID", rec.clientID)
        data.put("Project", rec.name)
        if (rec.timeEstimate > 0) data.put("TimeEstimate", rec.timeEstimate)
        if (rec.costEstimate > 0) data.put("CostEstimate", rec.costEstimate)
        data.put("NonProject", 0)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Projects", null, data)
    }

    @Throws(SQLiteException::class)
    fun addProjectTask(projectID: Long, name: String) : Long {
        val data = ContentValues()
        data.put("ProjectID", projectID)
        data.put("Task", name)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Tasks", null, data)
    }

    //adds the task to the client's non-project project.
    @Throws(SQLiteException::class)
    fun addTask(clientID : Long, name: String) : Long {
        var projectID: Long? = null
        val db = db!!
        //fist need to get the project id from the client id
        val sql = "SELECT ProjectID FROM Projects WHERE ClientID = ? AND NonProject = 1"
        // Only the first row is read. If a client has several non-project projects, the order
        // SQLite returns them in decides which one gets the task. No row leaves projectID null,
        // and the method then returns -1 without inserting anything.
        db.rawQuery(sql, arrayOf(clientID.toString())).use { c ->
            if (c.moveToFirst()) {
                projectID = c.getInt(0).toLong()
            }
        }

        if (projectID == null) return -1
        return addProjectTask(projectID!!, name)
    }

    /**
     * Inserts a contact for the client and returns the new ContactID row ID. insertOrThrow raises
     * on failure.
     */
    fun addContact(clientID : Long, name: String) : Long {
        val data = ContentValues()
        data.put("ClientID", clientID)
        data.put("Contact", name)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Contacts", null, data)
    }

    /**
     * Stores the rate type as its integer value and the custom flag as 1 or 0. DefaultRate is not
     * written here, so a new rate takes the column default; updateRate is the method that sets it.
     */
    fun addRate(rate: RateRec) : Long {
        val data = ContentValues()
        data.put("ClientID", rate.clientID)
        data.put("Name", rate.name)
        data.put("Rate", rate.rate)
        data.put("RateTypeID", rate.rateType.value)
        data.put("CustomRate", if (rate.custom) 1 else 0)
        data.put("EntryUpdated", timeStamp)
        val db = db!!
        return db.insertOrThrow("Rates", null, data)
    }

    /**
     * Builds the full column set for an entry and is shared by addEntry and updateEntry. An update
     * therefore rewrites every column listed here and clears any optional text column whose value
     * is blank. Rate and contact are stored only for billable statuses: a NONBILLABLE entry gets
     * NULL RateID and ContactID, which is why the display queries outer-join Rates and Contacts.
     */
    private fun getEntryParams(rec : EntryRec) : ContentValues {
        val data = ContentValues()
        data.put("EntryDate", formatDatabaseDate(rec.entryDate))
        data.put("ClientID", rec.clientID)
        data.put("ProjectID", rec.projectID)
        if (hasStringValue(rec.phase))
            data.put("Phase", rec.phase)
        else
            data.putNull("Phase")
        data.put("TaskID", rec.taskID)
        data.put("Duration", rec.duration)
        // Break minutes are kept only when the entry has a start time set. Otherwise 0 is written,
        // whatever breakMin holds.
        data.put("BreakTime", if (rec.isStartTimeSet) rec.breakMin else 0)
        if (hasStringValue(rec.currency))
            data.put("Currency", rec.currency)
        else
            data.putNull("Currency")

        if (rec.status != StatusType.NONBILLABLE) {
            // For any status other than NONBILLABLE, rec.rate must be set: its rateID is read
            // through !!, and a null rate throws before anything is written.
            data.put("RateID", rec.rate!!.rateID)
        } else {
            data.putNull("RateID")
        }

        data.put("StatusID", rec.status.value)

        // DatePaid is kept only when the status is PAID and a date is present. Saving an entry
        // with any other status clears a payment date stored earlier.
        if (rec.status == StatusType.PAID && rec.paidDate != null) {
            data.put("DatePaid", formatDatabaseDate(rec.paidDate!!))
        } else {
            data.putNull("DatePaid")
        }

        if (rec.status != StatusType.NONBILLABLE) {
            // contactID is written as it stands, even when it is a "none" value, whenever the
            // status is billable.
            data.put("ContactID", rec.contactID)
        } else {
            data.putNull("ContactID")
        }

        if (hasStringValue(rec.custom1))
            data.put("Custom1", rec.custom1)
        else
            data.putNull("Custom1")

        if (hasStringValue(rec.custom2))
            data.put("Custom2", rec.custom2)
        else
            data.putNull("Custom2")

        if (hasStringValue(rec.custom3))
            data.put("Custom3", rec.custom3)
        else
            data.putNull("Custom3")

        if (hasStringValue(rec.note))
            data.put("Note", rec.note)
        else
            data.putNull("Note")

        data.put("EntryUpdated", timeStamp)

        return data
    }

    /**
     * Inserts the entry built by getEntryParams and returns the new EntryID. Constraint failures
     * surface as exceptions from insertOrThrow.
     */
    @Throws(SQLiteException::class)
    fun addEntry(rec: EntryRec) : Long {
        val data = getEntryParams(rec)
        val db = db!!
        return db.insertOrThrow("Entries", null, data)
    }

    /**
     * Rewrites the row with rec.entryID from getEntryParams. It returns true only when exactly one
     * row changed, so an unknown ID gives false.
     */
    fun updateEntry(rec: EntryRec) : Boolean {
        val data = getEntryParams(rec)
        val db = db!!
        return db.update("Entries", data, "EntryID = ?", arrayOf(rec.entryID.toString())) == 1
    }

    /**
     * Changes only the name. EntryUpdated is left as it was, unlike in the add methods.
     */
    fun updateClient(clientID : Long, name : String) : Boolean
    {
        val data = ContentValues()
        data.put("Name", name)
        val db = db!!
        return db.update("Clients", data, "ClientID = ?", arrayOf(clientID.toString())) == 1
    }

    /**
     * Writes both estimates as given, including zero. addProject, by contrast, leaves non-positive
     * estimates out. ClientID and the NonProject flag are not changed.
     */
    fun updateProject(prj: ProjectRec) : Boolean {
        val data = ContentValues()
        data.put("Project", prj.name)
        data.put("TimeEstimate", prj.timeEstimate)
        data.put("CostEstimate", prj.costEstimate)
        val db = db!!
        return db.update("Projects", data, "ProjectID = ?", arrayOf(prj.projectID.toString())) == 1
    }

    /**
     * Renames one task. Entries refer to it by TaskID, so they show the new name at once. Returns
     * true only when exactly one row changed.
     */
    fun updateTask(taskID : Long, name : String) : Boolean
    {
        val data = ContentValues()
        data.put("Task", name)
        val db = db!!
        return db.update("Tasks", data, "TaskID = ?", arrayOf(taskID.toString())) == 1
    }

    /**
     * Renames one contact. Returns true only when exactly one row changed.
     */
    fun updateContact(contactID : Long, name : String) : Boolean
    {
        val data = ContentValues()
        data.put("Contact", name)
        val db = db!!
        return db.update("Contacts", data, "ContactID = ?", arrayOf(contactID.toString())) == 1
    }

    /**
     * Rewrites every rate column, including DefaultRate, which addRate never sets. Entries refer
     * to a rate by RateID, and getEntry loads it through getRate, so a changed amount applies to
     * every entry already using this rate.
     */
    fun updateRate(rate: RateRec) : Boolean {
        val data = ContentValues()
        data.put("ClientID", rate.clientID)
        data.put("Name", rate.name)
        data.put("Rate", rate.rate)
        data.put("RateTypeID", rate.rateType.value)
        data.put("DefaultRate", if (rate.defaultRate) 1 else 0)
        data.put("CustomRate", if (rate.custom) 1 else 0)
        val db = db!!
        return db.update("Rates", data, "RateID = ?", arrayOf(rate.rateID.toString())) == 1
    }

    /**
     * Deletes only the Clients row and returns true when exactly one row went. Entries still
     * pointing at the client drop out of the display queries, which inner-join Clients.
     * getNumRecordsForClient gives the count a caller can check first.
     */
    fun deleteClient(clientID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Clients", "ClientID = ?", arrayOf(clientID.toString())) == 1
    }

    /**
     * Deletes one project row only; its tasks and entries are not touched by this method.
     */
    fun deleteProject(projectID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Projects", "ProjectID = ?", arrayOf(projectID.toString())) == 1
    }

    fun deleteTask(taskID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Tasks", "TaskID = ?", arrayOf(taskID.toString())) == 1
    }

    fun deleteContact(contactID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Contacts", "ContactID = ?", arrayOf(contactID.toString())) == 1
    }

    /**
     * Deletes one rate. getNumRecordsForRate counts the entries that still refer to it.
     */
    fun deleteRate(rateID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Rates", "RateID = ?", arrayOf(rateID.toString())) == 1
    }

    fun deleteEntry(entryID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Entries", "EntryID = ?", arrayOf(entryID.toString())) == 1
    }

    /**
     * where is a caller-built clause applied with no bound arguments, and the method returns the
     * number of rows removed. SQLiteDatabase.delete adds no WHERE for an empty string, so an empty
     * clause deletes every entry.
     */
    fun deleteEntries(where : String) : Int
    {
        val db = db!!
        return db.delete("Entries", where, null)
    }

    fun deleteExpense(expenseID : Long) : Boolean
    {
        val db = db!!
        return db.delete("Expenses", "ExpenseID = ?", arrayOf(expenseID.toString())) == 1
    }

    /**
     * Same contract as deleteEntries(where), over Expenses: a raw clause, no args, and an empty
     * string clears the table.
     */
    fun deleteExpenses(where : String) : Int
    {
        val db = db!!
        return db.delete("Expenses", where, null)
    }

    /**
     * Deletes one list item by its RecID. Returns true only when exactly one row went.
     */
    fun deleteListText(recID : Long) : Boolean
    {
        val db = db!!
        return db.delete("ListData", "RecID = ?", arrayOf(recID.toString())) == 1
    }

    /**
     * Clears every ListData row of the type. The row count returned by delete is discarded.
     */
    fun deleteListTextByType(type : Int) {
        val db = db!!
        db.delete("ListData", "TypeID = ?", arrayOf(type.toString()))
    }

    /**
     * Unlike findNonProject, this catches nothing. A client with no non-project project makes
     * simpleQueryForLong throw SQLiteDoneException up to the caller. With several matches, the
     * first row's ID is returned.
     */
    fun getNonProjectProject(clientID : Long) : Long {
        val db = db!!
        db.compileStatement("SELECT Projects.ProjectID " +
                            "FROM Projects WHERE Projects.ClientID = ? AND Projects.NonProject = 1")
                .use { stmt ->
                    stmt.bindLong(1, clientID)
                    return stmt.simpleQueryForLong()
                }
    }

    /**
     * Returns the rate with this ID, or null when no row matches. The ID is taken from the
     * argument rather than from column 0, and ClientID is read through getInt and then widened to
     * Long.
     */
    fun getRate(rateID : Long) : RateRec? {
        val db = db!!
        val sql =
                "SELECT RateID, ClientID, Name, Rate, RateTypeID, DefaultRate, CustomRate " +
                "FROM Rates " +
                "WHERE RateID = ?"
        db.rawQuery(sql, arrayOf(rateID.toString())).use { c ->
            if (c.moveToFirst()) {
                val rec = RateRec()
                rec.rateID = rateID
                rec.clientID = c.getInt(1).toLong()
                rec.name = c.getString(2)
                rec.rate = c.getDouble(3)
                rec.rateType = RateType.valueOf(c.getInt(4))
                rec.defaultRate = c.getInt(5) == 1
                rec.custom = c.getInt(6) == 1
                return rec
            }
        }
        return null
    }

    /**
     * Count(*) always yields exactly one row, so simpleQueryForLong has a value to return even on
     * an empty table.
     */
    fun anyClientExists() : Boolean {
        val db = db!!
        db.compileStatement("SELECT Count(*) FROM Clients").use { stmt ->
            val count = stmt.simpleQueryForLong()
            return count > 0
        }
    }

    /**
     * Maps one row to an EntryRec by position: EntryDate 0, ClientID 1, ProjectID 2, Phase 3,
     * TaskID 4, Duration 5, BreakTime 6, Currency 7, RateID 8, StatusID 9, DatePaid 10, ContactID
     * 11, Custom1 to Custom3 12 to 14, Note 15, EntryID 16. The SELECTs in getEntry(context,
     * entryID), getEntries(context, where), getEntries(clientID, …) and getEntriesForSummary all
     * use this order. Optional columns are assigned only when not NULL, so the record keeps its
     * own defaults for them.
     */
    fun getEntry(context: Context, c : Cursor) : EntryRec {
        val e = EntryRec(context)
        e.entryID = c.getLong(16)
        var str = c.getString(0)
        var fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val dt = DateTime()
        // An EntryDate that fails to parse is ignored, and entryDate keeps whatever value EntryRec
        // gave it.
        try {
            dt.setTimeInMillis(fmt.parse(str).time)
            e.entryDate = dt
        }
        catch (_: ParseException){
        }
        e.clientID = c.getLong(1)
        e.projectID = c.getLong(2)
        if (!c.isNull(3)) e.phase = c.getString(3)
        e.taskID = c.getLong(4)
        // The stored Duration integer is handed to setRawDuration unchanged.
        e.setRawDuration(c.getInt(5))
        e.breakMin = c.getInt(6)

        if (!c.isNull(7)) e.currency = c.getString(7)

        // Each row with a RateID runs one more query through getRate, so mapping a long cursor
        // costs one rate lookup per billable row. A RateID with no Rates row leaves rate null.
        if (!c.isNull(8)) e.rate = getRate(c.getLong(8))

        // StatusID is read without a NULL check and converted through StatusType.valueOf.
        e.status = StatusType.valueOf(c.getInt(9))

        // DatePaid is parsed with the same formatter as EntryDate. A bad value is skipped and
        // paidDate stays unset.
        if (!c.isNull(10)) {
            try {
                val paidDt = DateTime()
                paidDt.setTimeInMillis(fmt.parse(c.getString(10)).time)
                e.paidDate = paidDt
            } catch (_: ParseException) {
            }
        }

        if (!c.isNull(11)) {
            e.contactID = c.getLong(11)
        }
        if (!c.isNull(12)) {
            e.custom1 = c.getString(12)
        }
        if (!c.isNull(13)) {
            e.custom2 = c.getString(13)
        }
        if (!c.isNull(14)) {
            e.custom3 = c.getString(14)
        }
        if (!c.isNull(15)) {
            e.note = c.getString(15)
        }

        return e
    }

    /**
     * Loads one entry by ID and maps it with getEntry(context, c). Returns null when no row
     * matches.
     */
    fun getEntry(context: Context, entryID : Long) : EntryRec? {
        val db = db!!
        val sql = "SELECT EntryDate, ClientID, ProjectID, Phase, TaskID, Duration, BreakTime, Currency, RateID, StatusID, " +
                "DatePaid, ContactID, Custom1, Custom2, Custom3, Note, EntryID FROM Entries WHERE EntryID = ?"

        db.rawQuery(sql, arrayOf(entryID.toString())).use { c ->
            if (c.moveToFirst()) {
                return getEntry(context, c)
            }
        }
        return null
    }

    /**
     * Returns names in place of IDs for one entry. Client, project and task come through inner
     * joins; rate fields and contact come through outer joins, so a NONBILLABLE entry still yields
     * a row, with NULL rate and contact columns. An entry whose client, task or project row is
     * gone yields an empty cursor.
     */
    fun getEntryEx(entryID : Long) : Cursor {
        val db = db!!
        """SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, Tasks.Task, Entries.Duration,
                           Entries.BreakTime, Entries.Currency, Rates.Name, Rates.Rate, Rates.RateTypeID, Rates.CustomRate,
                           Entries.StatusID, Entries.DatePaid, Entries.Custom1, Entries.Custom2, Entries.Custom3,
                           Entries.Note, Contacts.Contact
                       FROM Entries
                       INNER JOIN Clients ON Entries.ClientID = Clients.ClientID
                       LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID
                       LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID
                       INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID
                       INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID
                       WHERE Entries.EntryID = ?""".trimMargin().let { sql ->
            
            return db.rawQuery(sql, arrayOf(entryID.toString()))
        }
    }

    /**
     * where is pasted into the SQL with no bound args, so the caller supplies a complete clause.
     * There is no ORDER BY, so rows come in the order SQLite returns them. Each row is mapped by
     * getEntry, with one getRate query per row that has a rate.
     */
    fun getEntries(context: Context, where : String) : ArrayList<EntryRec> {
        val l = ArrayList<EntryRec>()
        val db = db!!
        val sql = "SELECT EntryDate, ClientID, ProjectID, Phase, TaskID, Duration, BreakTime, Currency, RateID, StatusID, " +
                  "DatePaid, ContactID, Custom1, Custom2, Custom3, Note, EntryID FROM Entries WHERE " + where
        db.rawQuery(sql, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    l.add(getEntry(context, cursor))
                } while(cursor.moveToNext())
            }
        }
        return l
    }

    /**
     * Sets only StatusID, plus DatePaid when one is given. With null, the stored DatePaid stays as
     * it is, unlike updateEntry, which clears it for statuses other than PAID. EntryUpdated is not
     * refreshed. Returns true only when exactly one row changed.
     */
    fun updateEntryStatus (entryID : Long, status : Int, datePaid : DateTime?) : Boolean {
        val updateValues = ContentValues()
        updateValues.put("StatusID", status)
        if (datePaid != null) {
            val dateStr = formatDatabaseDate(datePaid)
            updateValues.put("DatePaid", dateStr)
        }
        val db = db!!
        return db.update("Entries", updateValues, "EntryID = ?", arrayOf(entryID.toString())) == 1
    }
    /**
     * Bulk form of the status update. where is a raw clause with no args; an empty string matches
     * every entry. Returns the number of rows changed.
     */
    fun updateEntryStatus(status : Int, datePaid : DateTime?, where: String) : Int {
        val updateValues = ContentValues()
        updateValues.put("StatusID", status)
        if (datePaid != null) {
            val dateStr = formatDatabaseDate(datePaid)
            updateValues.put("DatePaid", dateStr)
        }
        val db = db!!
        return db.update("Entries", updateValues, where, null)
    }
    /**
     * Same as updateEntryStatus for one expense: the payment date is written only when given, and
     * a null date leaves the stored one in place.
     */
    fun updateExpenseStatus(expenseID : Long, status : Int, datePaid : DateTime?) : Boolean {
        val updateValues = ContentValues()
        updateValues.put("StatusID", status)
        if (datePaid != null) {
            val dateStr = formatDatabaseDate(datePaid)
            updateValues.put("DatePaid", dateStr)
        }
        val db = db!!
        return db.update("Expenses", updateValues, "ExpenseID = ?", arrayOf(expenseID.toString())) == 1
    }
    /**
     * Bulk status update over Expenses with a raw clause. Returns the number of rows changed.
     */
    fun updateExpenseStatus (status : Int, datePaid : DateTime?, where: String) : Int {
        val updateValues = ContentValues()
        updateValues.put("StatusID", status)
        if (datePaid != null) {
            val dateStr = formatDatabaseDate(datePaid)
            updateValues.put("DatePaid", dateStr)
        }
        val db = db!!
        return db.update("Expenses", updateValues, where, null)
    }


    private fun getExpense(context: Context, c : Cursor) : ExpenseRec {
        val e = ExpenseRec(context)
        var str : String

        // Column positions follow the SELECT in getExpense(context, expenseID) and
        // getExpenses(context, where). Index 16 holds EntryUpdated and is skipped, Currency is
        // read from 17 and DatePaid from 18.
        e.expenseID = c.getLong(0)
        // ExpenseTypeID is kept as its raw integer. getExpenseParams compares it with
        // ExpenseRec.MILEAGE and ExpenseRec.GENERAL.
        e.type = c.getInt(1)
        e.description = c.getString(2)
        str = c.getString(3)

        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val dt = DateTime()
        // An unparsable EntryDate leaves entryDate as ExpenseRec set it.
        try {
            dt.setTimeInMillis(fmt.parse(str).time)
            e.entryDate = dt
        }
        catch (_: ParseException){
        }

        e.clientID = c.getLong(4)
        // A NULL ProjectID reads as -1, the value getExpenseParams turns back into NULL. An
        // expense read and saved again therefore still has no project.
        e.projectID = if (c.isNull(5)) -1 else c.getLong(5)
        // NULL odometer and distance read as 0, which is how non-mileage expenses come back.
        e.startOdo = if (c.isNull(6)) 0 else c.getInt(6)
        e.distance = if (c.isNull(7)) 0 else c.getInt(7)
        e.currency = if (c.isNull(17)) null else c.getString(17)
        e.amount = c.getDouble(8)
        e.status = StatusType.valueOf(c.getInt(9))
        e.receipt = c.getInt(10) == 1
        // A NULL ContactID reads as -1. getExpenseParams writes contactID back as it stands for
        // billable statuses.
        e.contactID = if (!c.isNull(11)) c.getLong(11) else -1
        e.custom1 = if (c.isNull(12)) null else c.getString(12)
        e.custom2 = if (c.isNull(13)) null else c.getString(13)
        e.category = if (c.isNull(14)) null else c.getString(14)
        e.note = if (!c.isNull(15)) c.getString(15) else null
        // DatePaid goes through getDatabaseDate, which returns an unchanged DateTime when the text
        // does not parse.
        if (!c.isNull(18)) e.paidDate = getDatabaseDate(c.getString(18))
        return e
    }

    /**
     * Loads one expense by ID. Returns null when no row matches. The column list must stay in the
     * order getExpense reads.
     */
    fun getExpense(context: Context, expenseID : Long) : ExpenseRec? {
        val db = db!!
        val sql = "SELECT Expenses.ExpenseID, Expenses.ExpenseTypeID, Expenses.Description, Expenses.EntryDate, " +
                  "Expenses.ClientID, Expenses.ProjectID, Expenses.StartOdo, Expenses.Distance, Expenses.RateAmt, " +
                  "Expenses.StatusID, Expenses.Receipt, Expenses.ContactID, Expenses.Custom1, Expenses.Custom2, " +
                  "Expenses.Category, Expenses.Note, Expenses.EntryUpdated, Expenses.Currency, Expenses.DatePaid " +
                  "FROM Expenses WHERE Expenses.ExpenseID = ?"

        db.rawQuery(sql, arrayOf(expenseID.toString())).use { c ->
            if (c.moveToFirst()) {
                return getExpense(context, c)
            }
        }
        return null
    }

    /**
     * Raw-clause query with no args and no ORDER BY. Uses the same column list as
     * getExpense(context, expenseID), so each row maps through getExpense.
     */
    fun getExpenses(context: Context, where: String) : ArrayList<ExpenseRec> {
        val db = db!!
        val sql = "SELECT Expenses.ExpenseID, Expenses.ExpenseTypeID, Expenses.Description, Expenses.EntryDate, " +
                "Expenses.ClientID, Expenses.ProjectID, Expenses.StartOdo, Expenses.Distance, Expenses.RateAmt, " +
                "Expenses.StatusID, Expenses.Receipt, Expenses.ContactID, Expenses.Custom1, Expenses.Custom2, " +
                "Expenses.Category, Expenses.Note, Expenses.EntryUpdated, Expenses.Currency, Expenses.DatePaid " +
                "FROM Expenses WHERE " + where

        db.rawQuery(sql, null).use { c ->
            val l = ArrayList<ExpenseRec>()
            if (c.moveToFirst()) {
                do {
                    l.add(getExpense(context, c))
                } while (c.moveToNext())
            }
            return l
        }
    }

    /**
     * Returns names in place of IDs for one expense. Project and contact are outer-joined so that
     * expenses without them still return their row.
     */
    fun getExpenseEx(expenseID : Long) : Cursor {
        val db = db!!
        val sql = "SELECT Expenses.ExpenseTypeID, Expenses.EntryDate, Expenses.Description, Clients.Name, Projects.Project, " +
                "Expenses.StartOdo, Expenses.Distance, Expenses.RateAmt, Expenses.StatusID, Expenses.Receipt, " +
                "Contacts.Contact, Expenses.Currency, Expenses.Custom1, Expenses.Custom2, Expenses.Category, Expenses.Note, " +
                "Expenses.DatePaid " +
                "FROM Expenses " +
                "INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID " +
                "WHERE Expenses.ExpenseID = ?"
        return db.rawQuery(sql, arrayOf(expenseID.toString()))
    }

    /**
     * Columns not put here take their table default on insert and keep their stored value on
     * update. As in getEntryParams, blank custom fields, category and note are set to NULL.
     */
    private fun getExpenseParams(rec : ExpenseRec) : ContentValues {
        val data = ContentValues()
        data.put("ExpenseTypeID", rec.type)
        data.put("Description", rec.description)
        data.put("EntryDate", formatDatabaseDate(rec.entryDate))
        data.put("ClientID", rec.clientID)
        // -1 means no project, and then ProjectID is set to NULL.
        if (rec.projectID != -1L) data.put("ProjectID", rec.projectID) else data.putNull("ProjectID")

        // Only MILEAGE expenses carry odometer and distance values.
        if (rec.type == ExpenseRec.MILEAGE)
            data.put("StartOdo", rec.startOdo)

        if (rec.type == ExpenseRec.MILEAGE)
            data.put("Distance", rec.distance)
        if (hasStringValue(rec.category)) {
            data.put("Category", rec.category)
        } else {
            data.putNull("Category")
        }
        // The condition reduces to: any billable status, or a GENERAL expense. A NONBILLABLE
        // mileage expense therefore stores NULL Currency and writes no RateAmt, while a
        // NONBILLABLE general expense keeps both.
        if (hasStringValue(rec.currency) && (rec.status != StatusType.NONBILLABLE ||
                (rec.status == StatusType.NONBILLABLE && rec.type == ExpenseRec.GENERAL)))
            data.put("Currency", rec.currency)
        else
            data.putNull("Currency")

        // RateAmt is the amount of a general expense and the per-distance rate of a mileage one;
        // see getTotalMileageAmount.
        if (rec.status != StatusType.NONBILLABLE || (rec.status == StatusType.NONBILLABLE && rec.type == ExpenseRec.GENERAL))
            data.put("RateAmt", rec.amount)

        data.put("StatusID", rec.status.value)

        if (rec.status == StatusType.PAID && rec.paidDate != null) {
            data.put("DatePaid", formatDatabaseDate(rec.paidDate!!))
        } else {
            data.putNull("DatePaid")
        }

        // As for entries, the contact is kept only for billable statuses.
        if (rec.status != StatusType.NONBILLABLE) {
            data.put("ContactID", rec.contactID)
        } else {
            data.putNull("ContactID")
        }

        data.put("Receipt", if (rec.receipt) 1 else 0)
        if (hasStringValue(rec.custom1)) {
            data.put("Custom1", rec.custom1)
        } else {
            data.putNull("Custom1")
        }
        if (hasStringValue(rec.custom2)) {
            data.put("Custom2", rec.custom2)
        } else {
            data.putNull("Custom2")
        }
        if (hasStringValue(rec.note)) {
            data.put("Note", rec.note)
        } else {
            data.putNull("Note")
        }
        data.put("EntryUpdated", timeStamp)
        return data
    }

    /**
     * Inserts the expense built by getExpenseParams and returns the new ExpenseID. Failures raise
     * from insertOrThrow.
     */
    fun addExpense(rec: ExpenseRec) : Long {
        val data = getExpenseParams(rec)
        val db = db!!
        return db.insertOrThrow("Expenses", null, data)
    }

    /**
     * Rewrites the expense with rec.expenseID. Returns true only when exactly one row changed.
     */
    fun updateExpense(rec: ExpenseRec) : Boolean {
        val data = getExpenseParams(rec)
        val db = db!!
        return db.update("Expenses", data, "ExpenseID = ?", arrayOf(rec.expenseID.toString())) == 1
    }

    /**
     * Returns raw Entries rows for a period, with no joins, in date order, using the same date
     * bounds as getEntryDisplayData. EntryID is column 0 and EntryUpdated comes last, so this
     * layout differs from the one getEntry(context, c) reads, and its rows cannot be passed there.
     */
    fun getEntries(start : DateTime, end : DateTime) : Cursor {
        val db = db!!
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)
        val sql = "SELECT Entries.EntryID, Entries.EntryDate, Entries.ClientID, Entries.ProjectID, Entries.Phase, Entries.TaskID, " +
                  "Entries.Duration, Entries.BreakTime, Entries.Currency, Entries.RateID, Entries.StatusID, Entries.DatePaid, " +
                  "Entries.ContactID, Entries.Custom1, Entries.Custom2, Entries.Custom3, Entries.Note, Entries.EntryUpdated " +
                  "FROM Entries " +
                  "WHERE Entries.EntryDate BETWEEN ? AND ? " +
                  "ORDER BY Entries.EntryDate"
        return db.rawQuery(sql, arrayOf(strStart, strEnd))
    }

    fun getEntriesForSummary(filter : Bundle) : Cursor {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        // The args are read after generateWhere, the order every filter method here keeps.
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        // The first 17 columns are in the order getEntry(context, c) reads, and Clients.Name and
        // Projects.Project follow at 17 and 18. Rows from this cursor can therefore go straight to
        // getEntry. Rates is outer-joined for the filter's rate type clause.
        val db = db!!
        """SELECT Entries.EntryDate, Entries.ClientID, Entries.ProjectID, Entries.Phase, Entries.TaskID,
                           Entries.Duration, Entries.BreakTime, Entries.Currency, Entries.RateID, Entries.StatusID, Entries.DatePaid,
                           Entries.ContactID, Entries.Custom1, Entries.Custom2, Entries.Custom3, Entries.Note,
                           Entries.EntryID, Clients.Name, Projects.Project
                       FROM Entries
                       INNER JOIN Clients ON Clients.ClientID = Entries.ClientID
                       INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID
                       LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID
                       WHERE$sql ORDER BY Entries.EntryDate""".trimMargin().let { query ->
            
            return db.rawQuery(query, args)
        }
    }

    /**
     * Returns raw Expenses rows for a period in date order. Currency is at 9 and DatePaid at 12,
     * unlike getExpense's layout, so these rows cannot be mapped by getExpense.
     */
    fun getExpenses(start : DateTime, end : DateTime) : Cursor {
        val db = db!!
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)
        val sql = "SELECT Expenses.ExpenseID, Expenses.ExpenseTypeID, Expenses.Description, Expenses.EntryDate, " +
                "Expenses.ClientID, Expenses.ProjectID, Expenses.StartOdo, Expenses.Distance, Expenses.RateAmt, Expenses.Currency, " +
                "Expenses.StatusID, Expenses.Receipt, Expenses.DatePaid, " +
                "Expenses.ContactID, Expenses.Custom1, Expenses.Custom2, Expenses.Category, " +
                "Expenses.Note, Expenses.EntryUpdated " +
                "FROM Expenses " +
                "WHERE Expenses.EntryDate BETWEEN ? AND ? " +
                "ORDER BY Expenses.EntryDate"
        return db.rawQuery(sql, arrayOf(strStart, strEnd))
    }

    /**
     * Removes the entries in the period with the same bounds as the period queries: from midnight
     * of the start day through the exact end time. The deleted count is discarded.
     */
    fun deleteEntries(start: DateTime, end: DateTime) {
        val db = db!!

        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)

        db.delete("Entries", "EntryDate BETWEEN ? AND ?", arrayOf(strStart, strEnd))
    }

    /**
     * Removes the expenses in the period with the same date bounds as deleteEntries(start, end).
     */
    fun deleteExpenses(start: DateTime, end: DateTime) {
        val db = db!!

        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val strStart = fmt.format(start.time)
        fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
        val strEnd = fmt.format(end.time)

        db.delete("Expenses", "EntryDate BETWEEN ? AND ?", arrayOf(strStart, strEnd))
    }

    /**
     * Adds the client's entry count to its expense count. A result above 0 means time or expense
     * rows still refer to the client.
     */
    fun getNumRecordsForClient(clientID : Long) : Long {
        var count : Long

        val db = db!!
        db.compileStatement("SELECT Count(*) FROM Entries WHERE ClientID = ?").use { stmt ->
            stmt.bindLong(1, clientID)
            try {
                count = stmt.simpleQueryForLong()
            } catch (_: SQLiteDoneException) {
                count = 0
            }
        }

        db.compileStatement("SELECT Count(*) FROM Expenses WHERE ClientID = ?").use { stmt ->
            stmt.bindLong(1, clientID)
            try {
                count += stmt.simpleQueryForLong()
            } catch (_: SQLiteDoneException) {

            }
        }
        return count
    }

    /**
     * Counts only entries. getExpenseParams writes no RateID, so expenses are not counted against
     * a rate.
     */
    fun getNumRecordsForRate(rateID : Long) : Long {
        val db = db!!
        db.compileStatement("SELECT Count(*) FROM Entries WHERE RateID = ?").use { stmt ->
            stmt.bindLong(1, rateID)
            try {
                return stmt.simpleQueryForLong()
            } catch (_: SQLiteDoneException) {
                return 0
            }
        }
    }

    /**
     * Exact name match with = rather than LIKE. Returns the first matching ClientID, or -1 when no
     * client has that name.
     */
    fun findClient(name: String) : Long {
        val db = db!!
        db.compileStatement("SELECT ClientID FROM Clients WHERE Name = ?").use { stmt ->
            stmt.bindString(1, name)
            try {
                return stmt.simpleQueryForLong()
            }
            catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * Looks up a project by exact name within one client. Returns -1 when none exists.
     */
    fun findProject(clientID: Long, name: String) : Long {
        val db = db!!
        db.compileStatement("SELECT ProjectID FROM Projects WHERE Project = ? AND ClientID = ?").use { stmt ->
            stmt.bindString(1, name)
            stmt.bindLong(2, clientID)
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * Safe-return form of getNonProjectProject: -1 when the client has no non-project project,
     * instead of an exception.
     */
    fun findNonProject(clientID: Long) : Long {
        val db = db!!
        db.compileStatement("SELECT ProjectID FROM Projects WHERE NonProject = 1 AND ClientID = ?").use { stmt ->
            stmt.bindLong(1, clientID)
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * Looks up a task by exact name within one project. Returns -1 when none exists.
     */
    fun findTask(projectID: Long, name: String) : Long {
        val db = db!!
        db.compileStatement("SELECT TaskID FROM Tasks WHERE Task = ? AND ProjectID = ?").use { stmt ->
            stmt.bindString(1, name)
            stmt.bindLong(2, projectID)
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * Looks up a contact by exact name within one client. Returns -1 when none exists.
     */
    fun findContact(clientID: Long, name: String) : Long {
        val db = db!!
        db.compileStatement("SELECT ContactID FROM Contacts WHERE Contact = ? AND ClientID = ?").use { stmt ->
            stmt.bindString(1, name)
            stmt.bindLong(2, clientID)
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * All five fields must match. The Rate amount is compared as a floating value, so 12.5 finds a
     * stored 12.5 but 12.50001 does not. The custom flag is bound as 1 or 0.
     */
    fun findRate(clientID: Long, name: String, type : Int, custom: Boolean, rate: Double) : Long {
        val db = db!!
        db.compileStatement("SELECT RateID FROM Rates WHERE clientID = ? AND Name = ? AND RateTypeID = ? AND CustomRate = ? AND Rate = ?").use { stmt ->
            stmt.bindLong(1, clientID)
            stmt.bindString(2, name)
            stmt.bindLong(3, type.toLong())
            stmt.bindLong(4, (if (custom) 1 else 0).toLong())
            stmt.bindDouble(5, rate)
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return -1
            }
        }
    }

    /**
     * Returns the client's name, or an empty string when the ID has no row.
     */
    fun getClient(clientID: Long) : String {
        val db = db!!
        db.compileStatement("SELECT Name FROM Clients WHERE ClientID = ?").use { stmt ->
            stmt.bindLong(1, clientID)
            return try {
                stmt.simpleQueryForString()
            } catch (_: SQLiteDoneException) {
                ""
            }
        }
    }

    /**
     * Returns the project's name, or an empty string when the ID has no row.
     */
    fun getProject(projectID: Long) : String {
        val db = db!!
        db.compileStatement("SELECT Project FROM Projects WHERE ProjectID = ?").use { stmt ->
            stmt.bindLong(1, projectID)
            return try {
                stmt.simpleQueryForString()
            } catch (_: SQLiteDoneException) {
                ""
            }
        }
    }

    /**
     * Returns the task's name, or an empty string when the ID has no row.
     */
    fun getTask(taskID: Long) : String {
        val db = db!!
        db.compileStatement("SELECT Task FROM Tasks WHERE TaskID = ?").use { stmt ->
            stmt.bindLong(1, taskID)
            return try {
                stmt.simpleQueryForString()
            } catch (_: SQLiteDoneException) {
                ""
            }
        }
    }

    /**
     * Returns the contact's name, or an empty string when the ID has no row.
     */
    fun getContact(contactID: Long) : String {
        val db = db!!
        db.compileStatement("SELECT Contact FROM Contacts WHERE ContactID = ?").use { stmt ->
            stmt.bindLong(1, contactID)
            return try {
                stmt.simpleQueryForString()
            } catch (_: SQLiteDoneException) {
                ""
            }
        }
    }

    /**
     * Returns a one-row cursor with the earliest and latest EntryDate for the client, optionally
     * narrowed to a project and a task; -1 for either means no restriction. An aggregate with no
     * GROUP BY still returns a row, and its two values are NULL when nothing matches. The clauses
     * and the args are built in the same order, so each ? lines up with its value.
     */
    fun getEntriesRange(clientID: Long, projectID: Long, taskID: Long) : Cursor {
        val db = db!!
        val sql = StringBuilder("SELECT MIN(EntryDate),MAX(EntryDate) FROM Entries WHERE ClientID = ?")
        var count = 1
        if (projectID != -1L) {
            sql.append(" AND ProjectID = ?")
            ++count
        }
        if (taskID != -1L) {
            sql.append(" AND TaskID = ?")
            ++count
        }
        val args = arrayOfNulls<String>(count)
        args[0] = clientID.toString()
        // For example, projectID -1 and taskID 7 allocate two slots. The project branch is skipped
        // and count stays 1, so the task ID lands in args[1], matching the single TaskID
        // placeholder.
        count = 1
        if (projectID != -1L) {
            args[1] = projectID.toString()
            ++count
        }
        if (taskID != -1L) {
            args[count] = taskID.toString()
        }
        return db.rawQuery(sql.toString(), args)
    }

    /**
     * Sums Duration for the client, with the project, task and status each skipped when -1. The
     * placeholders are bound by running position. For projectID -1, taskID 5 and status 2,
     * ClientID binds at 1, TaskID at 2 and StatusID at 3.
     */
    fun getTotalDuration(clientID: Long, projectID: Long, taskID: Long, status: Int) : Long {
        val db = db!!
        val sql = StringBuilder("SELECT SUM(Duration) FROM Entries WHERE ClientID = ?")
        if (projectID != -1L) {
            sql.append(" AND ProjectID = ?")
        }
        if (taskID != -1L) {
            sql.append(" AND TaskID = ?")
        }
        if (status != -1) {
            sql.append(" AND StatusID = ?")
        }
        db.compileStatement(sql.toString()).use { stmt ->
            stmt.bindLong(1, clientID)
            // count is the next free placeholder position, starting after the ClientID at 1.
            var count = 2
            if (projectID != -1L) {
                stmt.bindLong(2, projectID)
                ++count
            }
            if (taskID != -1L) {
                stmt.bindLong(count, taskID)
                ++count
            }
            if (status != -1) {
                stmt.bindLong(count, status.toLong())
            }
            try {
                return stmt.simpleQueryForLong()
            } catch (dbEx: SQLiteDoneException) {
                return 0
            }
        }
    }

    fun getTotalDuration(filter: Bundle, status : Int): Long {
        val fltr = EntryFilter(filter)
        var sql = fltr.generateWhere()
        // The status condition and its arg are appended after the filter's own clause, so its ? is
        // the last placeholder. A status of -1 leaves the filter as it is.
        if (status != -1) {
            sql = "$sql AND Entries.StatusID = ?"
            fltr.args.add(status.toString())

            //if the status is nonbillable and the filter doesn't include nonbillable entries, just return 0 without executing sql statement
            if (StatusType.valueOf(status) == StatusType.NONBILLABLE && !fltr.includeNonBillable())
                return 0

            //if the status is billable and the filter doesn't include unpaid entries, just return 0 without executing sql statement
            if (StatusType.valueOf(status) == StatusType.BILLABLE && !fltr.includeUnpaid())
                return 0

            //if the status is billed and the filter doesn't include billed entries, just return 0 without executing sql statement
            if (StatusType.valueOf(status) == StatusType.BILLED && !fltr.includeBilled())
                return 0

            //if the status is paid and the filter doesn't include paid entries, just return 0 without executing sql statement
            if (StatusType.valueOf(status) == StatusType.PAID && !fltr.includePaid())
                return 0
        }
        var args: Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val db = db!!
        // Rates is outer-joined so the filter's clause can refer to it, as in the other filter
        // queries.
        db.rawQuery("SELECT Sum(Duration) FROM Entries " +
                            "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
                            "WHERE $sql", args).use { cursor ->
            
            return if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(0)
            } else 0
        }
    }

    /**
     * Sums Duration per project name under the filter and reads each sum as an Int. The map is
     * keyed by name, so projects of different clients that share a name add into one total.
     * HashMap keeps no order, so the ORDER BY does not carry into the result.
     */
    fun getHoursByProject(filter : Bundle) : HashMap<String, Int> {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Int>()

        val db = db!!
        """SELECT Projects.Project, Sum(Entries.Duration)
                       FROM Entries
                       INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID
                       LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID
                       WHERE$sql GROUP BY Projects.Project
                       ORDER BY Projects.Project""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        val str = c.getString(0)
                        l[str] = c.getInt(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Sums Duration per client name under the filter. Clients that share a name merge into one
     * key, and the returned map is unordered.
     */
    fun getHoursByClient(filter: Bundle) : HashMap<String, Int> {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Int>()

        val db = db!!
        """SELECT Clients.Name, Sum(Entries.Duration)
                       FROM Entries
                       INNER JOIN Clients ON Clients.ClientID = Entries.ClientID
                       LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID
                       WHERE $sql GROUP BY Clients.Name
                       ORDER BY Clients.Name""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        val str = c.getString(0)
                        l[str] = c.getInt(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Returns the same column layout getEntry(context, c) reads, so its rows can be mapped with
     * it. A filter is skipped when its value is -1, and the args are filled in clause order. For
     * example, projectID 3, taskID -1 and status 2 give three args: the client, "3" and "2", with
     * the status at index 2.
     */
    fun getEntries(clientID: Long, projectID: Long, taskID: Long, status: Int) : Cursor {
        val db = db!!
        val sql = StringBuilder("SELECT EntryDate, ClientID, ProjectID, Phase, TaskID, Duration, " +
                                "BreakTime, Currency, RateID, StatusID, DatePaid, ContactID, Custom1, Custom2, " +
                                "Custom3, Note, EntryID FROM Entries WHERE ClientID = ?")
        var count = 1
        if (projectID != -1L) {
            sql.append(" AND ProjectID = ?")
            ++count
        }
        if (taskID != -1L) {
            sql.append(" AND TaskID = ?")
            ++count
        }
        if (status != -1) {
            sql.append(" AND StatusiD = ?")
            ++count
        }

        val args = arrayOfNulls<String>(count)
        args[0] = clientID.toString()
        count = 1
        if (projectID != -1L) {
            args[1] = projectID.toString()
            ++count
        }
        if (taskID != -1L) {
            args[count] = taskID.toString()
            ++count
        }
        if (status != -1) {
            args[count] = status.toString()
        }
        return db.rawQuery(sql.toString(), args)
    }

    /**
     * Loads one ProjectRec through getProject(Cursor). Returns null when the ID has no row.
     */
    fun getProjectRecord(projectID: Long) : ProjectRec? {
        val db = db!!
        val sql = "SELECT Projects.ProjectID, Projects.ClientID, Projects.Project, Projects.TimeEstimate, Projects.CostEstimate, Projects.NonProject " +
                  "FROM Projects " +
                  "WHERE Projects.ProjectID = ?"
        db.rawQuery(sql, arrayOf(projectID.toString())).use { c ->
            if (c.moveToFirst()) {
                return getProject(c)
            }
        }
        return null
    }

    /**
     * Sums Distance over rows with ExpenseTypeID 1, the type the other mileage totals here also
     * use, with the filter's clause ANDed after the fixed conditions.
     */
    fun getTotalMileage(filter: Bundle) : Long {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val db = db!!
        db.rawQuery("SELECT Sum(Distance) FROM Expenses WHERE Distance IS NOT NULL AND ExpenseTypeID = 1" +
                            " AND $sql", args).use { cursor ->
            
            return if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(0)
            } else 0
        }
    }

    /**
     * Runs a query that yields one value and returns column 0 as a double, or 0.0 when the cursor
     * has no row.
     */
    private fun queryForDoubleValue(sql: String, args : Array<String>?) : Double {
        val db = db!!
        db.rawQuery(sql, args).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getDouble(0)
            else 0.0
        }
    }
    /**
     * Each row adds Distance times RateAmt, so for these rows RateAmt is a rate per distance unit:
     * 120 units at 0.5 add 60 to the total. Rows missing either value are skipped.
     */
    fun getTotalMileageAmount(filter: Bundle) : Double {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        return queryForDoubleValue("SELECT Sum(Distance * RateAmt) FROM Expenses " +
                                   "WHERE Distance IS NOT NULL AND RateAmt IS NOT NULL " +
                                   "AND ExpenseTypeID = 1" + " AND $sql", args)
    }

    /**
     * Sums RateAmt over rows with ExpenseTypeID 0, where it is the expense amount itself.
     */
    fun getTotalGeneralExpense(filter: Bundle) : Double {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        return queryForDoubleValue("SELECT Sum(RateAmt) FROM Expenses " +
                                   "WHERE RateAmt IS NOT NULL " +
                                   "AND ExpenseTypeID = 0" + " AND $sql", args)
    }

    /**
     * Totals general expenses per category. Rows with a NULL category group together under a null
     * key, which HashMap allows. The map keeps no order.
     */
    fun getExpensesByCategory(filter : Bundle) : HashMap<String, Double> {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Double>()

        val db = db!!
        """SELECT Expenses.Category, Sum(Expenses.RateAmt)
                       FROM Expenses
                       WHERE Expenses.ExpenseTypeID = 0 AND$sql
                       GROUP BY Expenses.Category
                       ORDER BY Expenses.Category""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        l[c.getString(0)] = c.getDouble(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Totals general expenses per project name. The outer join keeps expenses with no project, and
     * they group under a null key.
     */
    fun getGeneralExpensesByProject(filter: Bundle) : HashMap<String, Double> {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Double>()
        val db = db!!
        """SELECT Projects.Project, Sum(Expenses.RateAmt)
                       FROM Expenses
                       LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID
                       WHERE Expenses.ExpenseTypeID = 0 AND$sql
                       GROUP BY Projects.Project
                       ORDER BY Projects.Project""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        l[c.getString(0)] = c.getDouble(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Totals Distance times RateAmt per project name for mileage rows. Expenses with no project
     * group under a null key.
     */
    fun getMileageExpensesByProject(filter: Bundle) : HashMap<String, Double> {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Double>()

        val db = db!!
        """SELECT Projects.Project, Sum(Expenses.RateAmt * Expenses.Distance)
                       FROM Expenses
                       LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID
                       WHERE Expenses.ExpenseTypeID = 1 AND Expenses.RateAmt IS NOT NULL AND Expenses.Distance IS NOT NULL AND$sql
                       GROUP BY Projects.Project
                       ORDER BY Projects.Project""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        l[c.getString(0)] = c.getDouble(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Totals general expenses per client name. The inner join drops rows whose client row is gone,
     * and clients that share a name merge.
     */
    fun getGeneralExpensesByClient(filter: Bundle) : HashMap<String, Double> {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Double>()

        val db = db!!
        """SELECT Clients.Name, Sum(Expenses.RateAmt)
                       FROM Expenses
                       INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID
                       WHERE Expenses.ExpenseTypeID = 0 AND$sql
                       GROUP BY Clients.Name
                       ORDER BY Clients.Name""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        l[c.getString(0)] = c.getDouble(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * Totals Distance times RateAmt per client name. This query outer-joins Clients, so a mileage
     * row whose client row is gone lands under a null key instead of being dropped.
     */
    fun getMileageExpensesByClient(filter: Bundle) : HashMap<String, Double> {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val l = HashMap<String, Double>()

        val db = db!!
        """SELECT Clients.Name, Sum(Expenses.RateAmt * Expenses.Distance)
                       FROM Expenses
                       LEFT OUTER JOIN Clients ON Clients.ClientID = Expenses.ClientID
                       WHERE Expenses.ExpenseTypeID = 1 AND Expenses.RateAmt IS NOT NULL AND Expenses.Distance IS NOT NULL AND$sql
                       GROUP BY Clients.Name
                       ORDER BY Clients.Name""".trimMargin().let { query ->
            db.rawQuery(query, args).use { c ->
                if (c.moveToFirst()) {
                    do {
                        l[c.getString(0)] = c.getDouble(1)
                    } while (c.moveToNext())
                }
            }
            return l
        }
    }

    /**
     * The list starts with an item of ID -1 labelled with the caller's "all" text, the same -1
     * that the methods here take to mean no restriction. Real clients follow, sorted by name.
     */
    fun getClientsForFilter(all : String) : ArrayList<FilterListItem> {
        val l = ArrayList<FilterListItem>()
        l.add(FilterListItem(-1, all))

        val db = db!!
        db.rawQuery("SELECT ClientID AS _id, Name FROM Clients ORDER BY Name", null).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val str = c.getString(1)
                    val item = FilterListItem(id, str)
                    l.add(item)
                } while (c.moveToNext())
            }
        }
        return l
    }

    /**
     * Adds an "all" item with ID -1, then the client's projects by name, including non-project
     * ones.
     */
    fun getProjectsForFilter(clientID : Long, all : String) : ArrayList<FilterListItem> {
        val l = ArrayList<FilterListItem>()
        l.add(FilterListItem(-1, all))

        val db = db!!
        val sql = "SELECT ProjectID AS _id, Project FROM Projects WHERE ClientID = ? ORDER BY Project"
        db.rawQuery(sql, arrayOf(clientID.toString())).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val str = c.getString(1)
                    val item = FilterListItem(id, str)
                    l.add(item)
                } while (c.moveToNext())
            }
        }
        return l
    }

    /**
     * Adds an "all" item with ID -1, then the list text of one type by its RecID.
     */
    fun getListDataForFilter(typeID : Int, all : String) : ArrayList<FilterListItem> {
        val l = ArrayList<FilterListItem>()
        l.add(FilterListItem(-1, all))

        val db = db!!
        val sql = "SELECT RecID, ListText FROM ListData WHERE TypeID = ? ORDER BY ListText"
        db.rawQuery(sql, arrayOf(typeID.toString())).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val str = c.getString(1)
                    val item = FilterListItem(id, str)
                    l.add(item)
                } while (c.moveToNext())
            }
        }
        return l
    }

    /**
     * Adds an "all" item with ID -1, then the project's tasks by name.
     */
    fun getTasksForFilter(projectID : Long, all : String) : ArrayList<FilterListItem> {
        val l = ArrayList<FilterListItem>()
        l.add(FilterListItem(-1, all))

        val db = db!!
        val sql = "SELECT TaskID AS _id, Task FROM Tasks WHERE ProjectID = ? ORDER BY Task"
        db.rawQuery(sql, arrayOf(projectID.toString())).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val str = c.getString(1)
                    val item = FilterListItem(id, str)
                    l.add(item)
                } while (c.moveToNext())
            }
        }
        return l
    }

    /**
     * Adds an "all" item with ID -1, then the client's contacts by name.
     */
    fun getContactsForFilter(clientID : Long, all : String) : ArrayList<FilterListItem> {
        val l = ArrayList<FilterListItem>()
        l.add(FilterListItem(-1, all))

        val db = db!!
        val sql = "SELECT ContactID AS _id, Contact FROM Contacts WHERE ClientID = ? ORDER BY Contact"
        db.rawQuery(sql, arrayOf(clientID.toString())).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val str = c.getString(1)
                    val item = FilterListItem(id, str)
                    l.add(item)
                } while (c.moveToNext())
            }
        }
        return l
    }

    fun updateEntryStatusByFilter(status: Int, filter : Bundle, paidDate : DateTime?) : Int {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        // Every entry the filter matches gets this StatusID. The returned count is the number of
        // rows changed.
        val data = ContentValues()
        data.put("StatusID", status)

        if (paidDate != null) {
            val dateStr = formatDatabaseDate(paidDate)
            data.put("DatePaid", dateStr)
        }
        val db = db!!
        // The filter's clause can refer to Rates, which an UPDATE cannot join, so the rows are
        // picked by a subquery that joins it. DatePaid is written only when paidDate is given;
        // otherwise stored dates stay.
        return db.update("Entries", data, "EntryID IN (SELECT Entries.EntryID FROM Entries " +
                "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID WHERE $sql)", args)
    }

    /**
     * Expenses need no subquery: the filter's clause is used directly as the UPDATE's where, with
     * its args. DatePaid is written only when paidDate is given.
     */
    fun updateExpenseStatusByFilter(status : Int, filter : Bundle, paidDate: DateTime?) : Int {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        val data = ContentValues()
        data.put("StatusID", status)

        if (paidDate != null) {
            val dateStr = formatDatabaseDate(paidDate)
            data.put("DatePaid", dateStr)
        }
        val db = db!!
        return db.update("Expenses", data, sql, args)
    }

    fun getEntriesByFilter(filter: Bundle) : Cursor {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }
        // When generateWhere returns an empty string, the WHERE keyword is left out and every
        // entry is returned. The two branches are otherwise the same text. The rows carry names in
        // place of IDs, and there is no _id alias.
        val query = ((if (sql.length > 0) {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
            "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
            "Rates.Name, Rates.Rate, Rates.RateTypeID, Rates.CustomRate, Entries.StatusID, Entries.DatePaid, " +
            "Entries.Custom1, Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact " +
            "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
            "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
            "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
            "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
            "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID WHERE " + sql
        } else {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
            "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
            "Rates.Name, Rates.Rate, Rates.RateTypeID, Rates.CustomRate, Entries.StatusID, Entries.DatePaid, " +
            "Entries.Custom1, Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact " +
            "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
            "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
            "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
            "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
            "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID "
        })) + " ORDER BY Entries.EntryDate"

        val db = db!!
        return db.rawQuery(query, args)
    }

    fun getExpensesByFilter(filter: Bundle) : Cursor {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }
        // Same empty-clause handling as getEntriesByFilter. This cursor keeps ExpenseID as _id, so
        // an adapter can use it.
        val query = ((if (sql.length > 0) {
            "SELECT Expenses.ExpenseID AS _id, Expenses.ExpenseTypeID, Expenses.EntryDate, " +
                    "Expenses.Description, Clients.Name, Projects.Project, Expenses.StartOdo, " +
                    "Expenses.Distance, Expenses.RateAmt, Expenses.StatusID, Expenses.Receipt, Contacts.Contact, " +
                    "Expenses.Custom1, Expenses.Custom2, Expenses.Category, Expenses.Note, " +
                    "Expenses.Currency, Expenses.DatePaid " +
                    "FROM Expenses INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                    "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID WHERE " + sql
        }
        else {
            "SELECT Expenses.ExpenseID AS _id, Expenses.ExpenseTypeID, Expenses.EntryDate, " +
                    "Expenses.Description, Clients.Name, Projects.Project, Expenses.StartOdo, " +
                    "Expenses.Distance, Expenses.RateAmt, Expenses.StatusID, Expenses.Receipt, Contacts.Contact, " +
                    "Expenses.Custom1, Expenses.Custom2, Expenses.Category, Expenses.Note, " +
                    "Expenses.Currency, Expenses.DatePaid " +
                    "FROM Expenses INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                    "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID "
        })) + " ORDER BY Expenses.EntryDate"

        val db = db!!
        return db.rawQuery(query, args)
    }

    fun getReportEntries(filter: Bundle) : Cursor {
        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        // The report layout has no rate name or CustomRate, so from Rates.Rate onward the column
        // indexes differ from getEntriesByFilter's. Code reading this cursor must use these
        // positions.
        val query = ((if (sql.length > 0) {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
                    "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
                    "Rates.Rate, Rates.RateTypeID, Entries.StatusID, Entries.DatePaid, Entries.Custom1, " +
                    "Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact " +
                    "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
                    "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
                    "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
                    "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID WHERE " + sql
        }
        else {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
                    "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
                    "Rates.Rate, Rates.RateTypeID, Entries.StatusID, Entries.DatePaid, Entries.Custom1, " +
                    "Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact " +
                    "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
                    "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
                    "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
                    "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID "
        })) + " ORDER BY Entries.EntryDate"

        val db = db!!
        return db.rawQuery(query, args)
    }

    fun getReportGroupedEntries(filter: Bundle, groupField : Int) : Cursor {
        // groupField indexes this array to pick the leading sort column: 0 sorts by date, 1 by
        // client name, 5 by status name, and so on up to 10 for Custom3. A value outside 0 to 10
        // throws ArrayIndexOutOfBoundsException before any query runs. Only the fixed column names
        // from this array enter the SQL.
        val groups = arrayOf("Entries.EntryDate", "Clients.Name", "Projects.Project", "Entries.Phase",
                "Tasks.Task", "EntryStatuses.Name", "Contacts.Contact", "Entries.Currency",
                "Entries.Custom1", "Entries.Custom2", "Entries.Custom3")

        val fltr = EntryFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        // There is no GROUP BY: sorting only brings equal group values together, and every entry
        // row is returned. EntryStatuses is inner-joined for the status name, so an entry whose
        // StatusID has no row there is left out.
        val query = ((if (sql.length > 0) {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
            "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
            "Rates.Rate, Rates.RateTypeID, Entries.StatusID, Entries.DatePaid, Entries.Custom1, " +
            "Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact, EntryStatuses.Name " +
            "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
            "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
            "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
            "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
            "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID " +
            "INNER JOIN EntryStatuses ON EntryStatuses.StatusID = Entries.StatusID WHERE " + sql
        }
        else {
            "SELECT Entries.EntryDate, Clients.Name, Projects.Project, Entries.Phase, " +
            "Tasks.Task, Entries.Duration, Entries.BreakTime, Entries.Currency, " +
            "Rates.Rate, Rates.RateTypeID, Entries.StatusID, Entries.DatePaid, Entries.Custom1, " +
            "Entries.Custom2, Entries.Custom3, Entries.Note, Contacts.Contact, EntryStatuses.Name " +
            "FROM Entries INNER JOIN Clients ON Entries.ClientID = Clients.ClientID " +
            "LEFT OUTER JOIN Rates ON Rates.RateID = Entries.RateID " +
            "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Entries.ContactID " +
            "INNER JOIN Tasks ON Tasks.TaskID = Entries.TaskID " +
            "INNER JOIN Projects ON Projects.ProjectID = Entries.ProjectID " +
            "INNER JOIN EntryStatuses ON EntryStatuses.StatusID = Entries.StatusID "
        })) + " ORDER BY ${groups[groupField]}, Entries.EntryDate"

        val db = db!!
        return db.rawQuery(query, args)
    }

    fun getReportExpenses(filter: Bundle) : Cursor {
        val fltr = ExpenseFilter(filter)
        val sql = fltr.generateWhere()
        var args : Array<String>? = null
        if (fltr.args.size > 0) {
            args = fltr.args.toTypedArray()
        }

        // Report layout for expenses: ExpenseTypeID is at 5, so a reader can tell mileage from
        // general rows. Expenses without a project or contact are kept by the outer joins.
        val query = ((if (sql.length > 0) {
            "SELECT Expenses.EntryDate, Clients.Name, Projects.Project, Expenses.StartOdo, " +
                    "Expenses.Distance, Expenses.ExpenseTypeID, Expenses.Description, Expenses.Currency, " +
                    "Expenses.RateAmt, Expenses.Receipt, Expenses.StatusID, Expenses.DatePaid, Expenses.Custom1, " +
                    "Expenses.Custom2, Expenses.Category, Expenses.Note, Contacts.Contact " +
                    "FROM Expenses INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                    "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID WHERE " + sql
        }
        else {
            "SELECT Expenses.EntryDate, Clients.Name, Projects.Project, Expenses.StartOdo, " +
                    "Expenses.Distance, Expenses.ExpenseTypeID, Expenses.Description, Expenses.Currency, " +
                    "Expenses.RateAmt, Expenses.Receipt, Expenses.StatusID, Expenses.DatePaid, Expenses.Custom1, " +
                    "Expenses.Custom2, Expenses.Category, Expenses.Note, Contacts.Contact " +
                    "FROM Expenses INNER JOIN Clients ON Clients.ClientID = Expenses.ClientID " +
                    "LEFT OUTER JOIN Contacts ON Contacts.ContactID = Expenses.ContactID " +
                    "LEFT OUTER JOIN Projects ON Projects.ProjectID = Expenses.ProjectID "
        })) + " ORDER BY Expenses.EntryDate"

        val db = db!!
        return db.rawQuery(query, args)
    }

    /**
     * Both counts always return one row each, so the total is entries plus expenses, 0 when both
     * tables are empty.
     */
    fun getEntriesExpensesCount() : Long {
        var total : Long = 0
        val db = db!!
        db.compileStatement("SELECT Count(*) FROM Entries").use { stmt ->
            total += stmt.simpleQueryForLong()
        }
        db.compileStatement("SELECT Count(*) FROM Expenses").use { stmt ->
            total += stmt.simpleQueryForLong()
        }
        return total
    }

    fun isEntryBillable(entryID : Long) : Boolean {
        var isBillable = false
        val db = db!!
        // SELECT 1 returns a row only for an entry whose StatusID is above 0. No row throws
        // SQLiteDoneException, which is caught and leaves false, so a missing entry also reads as
        // not billable.
        db.compileStatement("SELECT 1 FROM Entries WHERE StatusID > 0 AND EntryID = ?").use { stmt ->
            stmt.bindLong(1, entryID)
            try {
                val result = stmt.simpleQueryForLong()
                if (result == 1L) {
                    isBillable = true
                }
            } catch (_: SQLiteDoneException) {
            }
        }
        return isBillable
    }

    /**
     * Any StatusID above 0 counts as billable.
     */
    fun isExpenseBillable(expenseID : Long) : Boolean {
        var isBillable = false
        val db = db!!
        db.compileStatement("SELECT 1 FROM Expenses WHERE StatusID > 0 AND ExpenseID = ?").use { stmt ->
            stmt.bindLong(1, expenseID)
            try {
                val result = stmt.simpleQueryForLong()
                if (result == 1L) {
                    isBillable = true
                }
            } catch (_: SQLiteDoneException) {
            }
        }
        return isBillable
    }

    /**
     * Returns task names across all projects and clients with duplicates removed, so a name used
     * on two projects appears once.
     */
    fun getTaskNames() : ArrayList<String> {
        val db = db!!
        db.rawQuery("SELECT DISTINCT Task FROM Tasks ORDER BY Task", null).use { cursor ->
            val l = ArrayList<String>()
            if (cursor.moveToFirst()) {
                do {
                    l.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
            return l
        }
    }

    companion object {
        /**
         * Formats in the device's default time zone, with Locale.US so the digits stay ASCII. The
         * fixed-width layout runs from most to least significant field, so comparing the text
         * gives time order; the BETWEEN ranges and ORDER BY EntryDate rely on this.
         */
        fun formatDatabaseDate(date : Calendar) : String {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            return fmt.format(date.time)
        }

        /**
         * Parses the stored layout. When parsing fails, the DateTime is returned as it was
         * constructed, with no error.
         */
        fun getDatabaseDate(dateStr : String) : DateTime {
            var fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            var dt = DateTime()
            try {
                dt.setTimeInMillis(fmt.parse(dateStr).time)
            }
            catch (_: ParseException){

            }
            return dt;
        }

        /**
         * False for null and for text made only of characters at or below the space, such as
         * spaces, tabs and newlines. For example, " \t" gives false and " x " gives true.
         */
        fun hasStringValue(text: String?) : Boolean {
            return !(text == null || text.trim { it <= ' ' }.length == 0)
        }
    }
}
