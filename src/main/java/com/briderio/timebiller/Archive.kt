/*
 * Exports clients with their projects, tasks, contacts and rates, plus the entries and expenses in
 * a date range, to a UTF-16 XML document, and imports such a document back into the database. On
 * export, save walks the client cursor and then the entry and expense cursors in turn, writing
 * nested elements through one serializer, and can afterwards delete what it wrote inside a
 * transaction. On import, load registers SAX listeners on a tree of elements and then parses. The
 * client, project, task, contact and rate listeners record old-to-new ID mappings in a shared
 * XmlData, which the later entry and expense listeners use to translate references. loadArchive
 * wraps an import in one transaction so that a parse that throws or reports errors leaves the
 * database unchanged.
 */
package com.briderio.timebiller

import android.content.Context
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.sax.ElementListener
import android.sax.EndTextElementListener
import android.sax.RootElement
import android.sax.StartElementListener
import android.sax.TextElementListener
import android.util.LongSparseArray
import android.util.Xml
import com.briderio.utility.DateTime
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xmlpull.v1.XmlSerializer

/**
 * Holds no state apart from the constant; each call builds its own serializer or XmlData, so
 * separate calls share only the database they are given.
 */
object Archive {

    /**
     * Written as the Version attribute of the root element; load reads it back into
     * XmlData.version.
     */
    val XMLVERSION = 352

    /**
     * Picks a stream for the target URI: a file scheme is written through its path, anything else
     * through a descriptor from the content resolver opened with mode "wt", so an existing
     * document is truncated rather than partly overwritten. Either way the stream overload below
     * does the writing and the optional deletion.
     */
    @Throws(IOException::class)
    fun save(
        context: Context,
        db: DataAccess,
        fileUri: Uri,
        start: DateTime,
        end: DateTime,
        delAfter: Boolean
    ) {
        if(fileUri.scheme != null && fileUri.scheme == "file"){
            save(db, FileOutputStream(fileUri.path!!), start, end, delAfter)
        }
        else {
            context.contentResolver.openFileDescriptor(fileUri, "wt")!!.use{
                FileOutputStream(it.fileDescriptor).use { stream ->
                    save(db, stream, start, end, delAfter)
                }


            }
        }


    }
    /**
     * Writes the clients and the entries and expenses between the given dates
     * as XML to the given stream
     *
     * @param db
     * The database
     * @param output
     * Stream to write to; it is closed afterwards
     * @param start
     * Starting date
     * @param end
     * Ending date
     * @param delAfter
     * If true, the saved entries and expenses and any clients left empty are deleted afterwards
     */
    @Throws(
        IllegalArgumentException::class,
        IllegalStateException::class,
        IOException::class
    )
    @Suppress("deprecation")
    fun save(
        db: DataAccess,
        output: FileOutputStream,
        start: DateTime,
        end: DateTime,
        delAfter: Boolean
    ) {

        // One serializer produces the whole document; elements must close in strict nesting order,
        // so each startTag below has its endTag before the parent's endTag.
        val xmlSer = Xml.newSerializer()
        // Collects the local ID of every exported client so the deletion step can later test each
        // one for remaining records.
        val clients = ArrayList<Long>()
        // All writing happens inside use, so the stream is closed and the file complete before any
        // deletion starts; an exception while writing leaves the database untouched.
        output.use { stream -> //ensure the stream closes
            xmlSer.setOutput(stream, "UTF-16")
            // load parses with Xml.Encoding.UTF_16, so the encoding given here and to setOutput
            // must stay UTF-16 for archives to read back.
            xmlSer.startDocument("UTF-16", true)
            xmlSer.startTag("", "TimeBiller")
            xmlSer.attribute("", "Version", XMLVERSION.toString())
            xmlSer.attribute("", "Device", "Y")

            //clients start here
            xmlSer.startTag("", "Clients")
            // Client cursor: column 0 is the local ID and column 1 the name. getClients takes no
            // date range, so clients are written whether or not they have entries or expenses in
            // the range.
            db.getClients().use { cur ->
                if (cur.moveToFirst()) {
                    // The do/while after moveToFirst visits each row once and skips the body for
                    // an empty cursor, leaving an empty Clients element.
                    do {
                        xmlSer.startTag("", "Client")
                        xmlSer.attribute("", "Name", cur.getString(1))
                        val clientId = cur.getLong(0)
                        clients.add(clientId) //save for later
                        // The local ID goes out as ClientID; on import it becomes a key of
                        // clientMap, and entries and expenses refer to clients by this value.
                        xmlSer.attribute("", "ClientID", clientId.toString())
                        //projects for current client
                        val projects = db.getProjects(clientId)

                        xmlSer.startTag("", "Projects")
                        projects.forEach { rec ->
                            xmlSer.startTag("", "Project")
                            xmlSer.attribute("", "Name", rec.name)
                            // Estimates are written only when positive; load sets an estimate only
                            // when its attribute is present.
                            if (rec.timeEstimate > 0) {
                                xmlSer
                                    .attribute("", "TimeEstimate", rec.timeEstimate.toString())
                            }
                            if (rec.costEstimate > 0.0) {
                                xmlSer
                                    .attribute("", "CostEstimate", rec.costEstimate.toString())
                            }
                            // The flag is written as Y or N; load compares against "Y" only, so
                            // any other value reads back as a regular project.
                            xmlSer.attribute("", "NonProject", if (rec.nonProject) "Y" else "N")
                            xmlSer.attribute("", "ProjectID", rec.projectID.toString())
                            // Task cursor: column 0 is the task ID and column 1 its name, written
                            // as element text; load matches tasks by that text within the current
                            // project.
                            db.getProjectTasks(rec.projectID).use{
                                if(it.moveToFirst()){
                                    do{
                                        xmlSer.startTag("", "Task")
                                        xmlSer.attribute("", "TaskID", it.getLong(0).toString())
                                        xmlSer.text(it.getString(1))
                                        xmlSer.endTag("", "Task")
                                    }while(it.moveToNext())
                                }
                            }
                            xmlSer.endTag("", "Project")
                        }
                        xmlSer.endTag("", "Projects")

                        //contacts
                        xmlSer.startTag("", "Contacts")
                        // Contact cursor: column 0 is the ID and column 1 the text written as the
                        // element body, which load uses to match the contact.
                        db.getContacts(clientId).use { curC ->
                            if (curC.moveToFirst()) {
                                do {
                                    xmlSer.startTag("", "Contact")
                                    xmlSer.attribute(
                                        "",
                                        "ContactID",
                                        curC.getLong(0).toString()
                                    )
                                    xmlSer.text(curC.getString(1))
                                    xmlSer.endTag("", "Contact")
                                } while (curC.moveToNext())
                            }

                        }
                        xmlSer.endTag("", "Contacts")

                        //rates
                        xmlSer.startTag("", "Rates")
                        // Each rate's numeric value is the element text, while its ID, name, type
                        // value, default and custom flags are attributes that load reads back in
                        // the Rate listener.
                        db.getRates(clientId, true).forEach { rec ->
                            xmlSer.startTag("", "Rate")
                            xmlSer.attribute("", "RateID", rec.rateID.toString())
                            xmlSer.attribute("", "Name", rec.name)
                            xmlSer.attribute("", "RateTypeID", rec.rateType.value.toString())
                            xmlSer
                                .attribute("", "Default", if (rec.defaultRate) "Y" else "N")
                            xmlSer
                                .attribute("", "Custom", if (rec.custom) "Y" else "N")
                            xmlSer.text(rec.rate.toString())
                            xmlSer.endTag("", "Rate")
                        }
                        xmlSer.endTag("", "Rates")

                        xmlSer.endTag("", "Client")

                    } while (cur.moveToNext())
                }
            }
            xmlSer.endTag("", "Clients")

            //entries
            val sdfLong = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.US)
            val sdfShort = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            xmlSer.startTag("", "Entries")
            // Entry cursor columns used here: 0 ID, 1 entry date, 2 client, 3 project, 4 phase, 5
            // task, 6 duration, 7 break, 8 currency, 9 rate, 10 status, 11 paid date, 12 contact,
            // 13 to 15 custom fields, 16 note text. Only the rows that getEntries returns for
            // start and end are written.
            db.getEntries(start, end).use { cur ->
                if (cur.moveToFirst()) {
                    do {
                        xmlSer.startTag("", "Entry")
                        xmlSer
                            .attribute("", "EntryID", cur.getLong(0).toString())
                        xmlSer.attribute("", "StatusID", cur.getInt(10).toString())
                        xmlSer.startTag("", "EntryDate")
                        val cal = DateTime()
                        // If the stored date fails to parse, EntryDate is written empty; on import
                        // the empty text fails dateFmt, today is used and an error line is added,
                        // so loadArchive does not commit.
                        try {
                            cal.timeInMillis = sdfShort.parse(cur.getString(1)).time
                            xmlSer.text(sdfLong.format(cal.time))
                        } catch (ex: ParseException) { //ignore entry date parse errors
                        }

                        xmlSer.endTag("", "EntryDate")
                        // writeElement emits an empty element for an empty value; the load
                        // listeners for optional IDs skip empty bodies, so "" stands for null
                        // there.
                        writeElement(xmlSer, "ClientID", cur.getLong(2).toString())
                        writeElement(xmlSer, "ProjectID", cur.getLong(3).toString())
                        // A null phase becomes empty text, and load assigns the body directly, so
                        // it reads back as an empty string rather than null.
                        writeElement(
                            xmlSer, "Phase",
                            if (cur.isNull(4)) "" else cur.getString(4)
                        )
                        writeElement(xmlSer, "TaskID", cur.getLong(5).toString())
                        writeElement(xmlSer, "Duration", cur.getInt(6).toString())
                        writeElement(xmlSer, "BreakTime", cur.getInt(7).toString())
                        writeElement(
                            xmlSer, "RateID",
                            if (cur.isNull(9)) "" else cur.getLong(9).toString()
                        )
                        // If the stored paid date parses, it is written in the long format. If it
                        // fails to parse, no PaidDate element is written at all, so load leaves
                        // the entry's paid date as initialised and reports no error.
                        if (!cur.isNull(11)) {
                            try {
                                cal.timeInMillis = sdfShort.parse(cur.getString(11)).time
                                writeElement(xmlSer, "PaidDate", sdfLong.format(cal.time))
                            } catch (ex: ParseException) { //ignore paid date parse errors
                            }

                        } else {
                            writeElement(xmlSer, "PaidDate", "") //this is necessary so the importer knows
                            //there is no paid date
                        }
                        writeElement(
                            xmlSer, "ContactID",
                            if (cur.isNull(12)) "" else cur.getLong(12).toString()
                        )
                        writeElement(
                            xmlSer, "Currency", if (cur.isNull(8)) "" else cur.getString(
                                8
                            )
                        )
                        writeElement(xmlSer, "Custom1", if (cur.isNull(13)) "" else cur.getString(13))
                        writeElement(xmlSer, "Custom2", if (cur.isNull(14)) "" else cur.getString(14))
                        writeElement(xmlSer, "Custom3", if (cur.isNull(15)) "" else cur.getString(15))

                        // An empty Note element is written for every entry; load registers no Note
                        // listener under Entry and takes the note from NoteText instead.
                        @Suppress("DEPRECATION")
                        writeElement(xmlSer, "Note", "")
                        if (cur.isNull(16)) writeElement(xmlSer, "NoteText", "")
                        else {
                            // The note goes into a CDATA section via writeMultiLineTextElement; a
                            // null note becomes an empty NoteText, which load skips.
                            writeMultiLineTextElement(xmlSer, "NoteText", cur.getString(16))
                        }
                        xmlSer.endTag("", "Entry")

                    } while (cur.moveToNext())
                }
            }
            xmlSer.endTag("", "Entries")

            //expenses
            xmlSer.startTag("", "Expenses")
            // Expense cursor columns used here: 0 ID, 1 type, 2 description, 3 date, 4 client, 5
            // project, 6 start odometer, 7 distance, 8 rate amount, 9 currency, 10 status, 11
            // receipt flag, 12 paid date, 13 contact, 14 and 15 custom fields, 16 category, 17
            // note.
            db.getExpenses(start, end).use { cur ->
                if (cur.moveToFirst()) {
                    do {
                        xmlSer.startTag("", "Expense")
                        xmlSer
                            .attribute("", "ExpenseID", cur.getLong(0).toString())
                        xmlSer.attribute("", "StatusID", cur.getInt(10).toString())
                        val type = cur.getInt(1)
                        xmlSer.attribute("", "Type", type.toString())
                        // The receipt column is written as Y only when it holds exactly 1; load
                        // sets receipt only for Y.
                        xmlSer.attribute("", "Receipt", if (cur.getInt(11) == 1) "Y" else "N")
                        xmlSer.startTag("", "EntryDate")
                        val cal = DateTime()
                        try {
                            cal.timeInMillis = sdfShort.parse(cur.getString(3)).time
                            xmlSer.text(sdfLong.format(cal.time))
                        } catch (ex: ParseException) { //ignore entry date parse errors
                        }

                        xmlSer.endTag("", "EntryDate")

                        writeElement(xmlSer, "Description", cur.getString(2))
                        writeElement(xmlSer, "ClientID", cur.getLong(4).toString())
                        writeElement(
                            xmlSer, "ProjectID",
                            if (cur.isNull(5)) "" else cur.getLong(5).toString()
                        )
                        // Odometer and distance are written only for mileage expenses, so on
                        // import their listeners fire only for that type.
                        if (type == ExpenseRec.MILEAGE) {
                            writeElement(xmlSer, "StartOdo", cur.getInt(6).toString())
                            writeElement(xmlSer, "Distance", cur.getInt(7).toString())
                        }
                        writeElement(
                            xmlSer, "RateAmt",
                            if (cur.isNull(8)) "0" else cur.getDouble(8).toString()
                        )

                        if (!cur.isNull(12)) {
                            try {
                                cal.timeInMillis = sdfShort.parse(cur.getString(12)).time
                                writeElement(xmlSer, "PaidDate", sdfLong.format(cal.time))
                            } catch (ex: ParseException) { //ignore paid date parse errors
                            }

                        } else {
                            writeElement(xmlSer, "PaidDate", "") //this is necessary so the importer knows
                            //there is no paid date
                        }
                        writeElement(
                            xmlSer, "ContactID",
                            if (cur.isNull(13)) "" else cur.getLong(13).toString()
                        )
                        writeElement(
                            xmlSer, "Currency", if (cur.isNull(9)) "" else cur.getString(
                                9
                            )
                        )
                        writeElement(xmlSer, "Custom1", if (cur.isNull(14)) "" else cur.getString(14))
                        writeElement(xmlSer, "Custom2", if (cur.isNull(15)) "" else cur.getString(15))

                        writeElement(
                            xmlSer, "Category",
                            if (cur.isNull(16)) "" else cur.getString(16)
                        )
                        // Unlike entries, expenses keep their note in the Note element itself, as
                        // CDATA when present and as an empty element otherwise.
                        if (cur.isNull(17)) writeElement(
                            xmlSer,
                            "Note",
                            ""
                        )

                        else writeMultiLineTextElement(xmlSer, "Note", cur.getString(17))
                        xmlSer.endTag("", "Expense")
                    } while (cur.moveToNext())
                }
            }
            xmlSer.endTag("", "Expenses")
            xmlSer.endTag("", "TimeBiller")
            xmlSer.endDocument()
            xmlSer.flush()
        }
        // Deletion runs in one transaction after the file is closed. Entries and expenses in the
        // range go first, and only then is each exported client counted, so a client is removed
        // only when getNumRecordsForClient reports 0 after those deletions. If any step throws,
        // commit is skipped and endTransaction in finally runs without it.
        if (delAfter) {
            // delete saved records and empty clients
            try {
                db.beginTransaction()
                db.deleteEntries(start, end)
                db.deleteExpenses(start, end)
                // now delete empty clients
                for (client in clients) {
                    val cnt = db.getNumRecordsForClient(client)
                    if (cnt == 0L) db.deleteClient(client)
                }
                db.commit()
            } finally {
                db.endTransaction()
            }
        }

    }

    /**
     * Load the XML info stored in the given file into the application database.
     *
     * @param context The context.
     * @param db The database.
     * @param fileUri The URI of the file to load from.
     * @return The text of any parse errors, empty if there were none.
     */
    @Throws(
        IOException::class,
        SAXException::class
    )
    fun load(
        context: Context,
        db: DataAccess,
        fileUri: Uri
    ): String {

        // Mirrors the save overload: a file scheme is read by path, and other URIs through a
        // read-only descriptor from the content resolver. The error text from the stream overload
        // is returned unchanged.
        if(fileUri.scheme != null && fileUri.scheme == "file"){
            return FileInputStream(fileUri.path!!).use { load(context, db, it) }
        }
        else {
            return context.contentResolver.openFileDescriptor(fileUri, "r")!!.use {

                FileInputStream(it.fileDescriptor).use { fileInputStream ->
                    load(context, db, fileInputStream)
                }

            }
        }


    }

    // parse the archive XML into the database; returns the text of any parse errors
    @Throws(
        IOException::class,
        SAXException::class
    )
    /**
     * Nothing is read until Xml.parse at the end; everything before it only registers listeners on
     * the element tree rooted at TimeBiller. Listeners fire in document order, so the maps filled
     * while parsing Clients must be complete before the Entries and Expenses that refer to them,
     * which is the order save writes.
     */
    fun load(context: Context, db: DataAccess, input: FileInputStream): String {
        // Holds all state the listeners share for this one parse: the current client, project,
        // task, contact and rate, the entry or expense being built, the old-to-new ID maps and the
        // collected error text.
        val importData = XmlData()
        val root = RootElement("TimeBiller")
        root.setStartElementListener(
            object : StartElementListener {
                @Throws(SAXException::class)

                override fun start(atts: Attributes) {
                    // The Version attribute is parsed as an integer and stored; a non-numeric
                    // value throws NumberFormatException.
                    importData.version = atts.getValue("Version").toInt()
                }
            })
        val client = root.getChild("Clients").getChild("Client")
        client.setStartElementListener(
            object : StartElementListener {
                @Throws(SAXException::class)

                override fun start(attr: Attributes) {
                    // Clients are matched by name: an existing client with the same name is
                    // reused, otherwise one is added. The archive's ClientID then maps to the
                    // local ID; for example, archive ID 7 matched to local client 3 stores 7 to 3,
                    // so an Entry with ClientID 7 is imported under client 3.
                    val name = attr.getValue("Name")
                    importData.clientID = db.findClient(name)

                    // clientID stays set after this listener returns, so the Project, Contact and
                    // Rate listeners nested in this Client attach their records to it.
                    if (importData.clientID == -1L)
                        importData.clientID = db.addClient(name)
                    importData.clientMap.put(
                        attr.getValue("ClientID")!!.toLong(),
                        importData.clientID
                    )
                }
            })
        val project = client.getChild("Projects").getChild("Project")
        project.setStartElementListener(object : StartElementListener {
            @Throws(SAXException::class)

            override fun start(attr: Attributes?) {
                // Resolves the project within the current client. The non-project is looked up by
                // client alone and named with the localized nonprj string, while regular projects
                // are looked up by client and name. A new record is added only when that lookup
                // returns -1.
                val rec = ProjectRec()
                rec.nonProject = (attr!!.getValue("NonProject") == "Y")
                rec.name = attr.getValue("Name")
                if (rec.nonProject) rec.name = context.getString(R.string.nonprj)
                else rec.name = attr.getValue("Name")
                rec.clientID = importData.clientID
                rec.projectID =
                    if (rec.nonProject) db.findNonProject(rec.clientID) else db.findProject(
                        rec.clientID, rec.name!!
                    )
                if (rec.projectID == -1L) {
                    if (rec.nonProject) rec.projectID =
                        db.addNonProjectProject(rec.clientID, rec.name!!)
                    else {
                        // Archive estimates apply only when a regular project is newly added; a
                        // project found by name keeps its own estimates.
                        if (attr.getValue("TimeEstimate") != null) rec.timeEstimate =
                            attr.getValue("TimeEstimate").toInt()
                        if (attr.getValue("CostEstimate") != null) rec.costEstimate =
                            attr.getValue("CostEstimate").toDouble()
                        rec.projectID = db.addProject(rec)
                    }
                }
                // projectID stays current for the Task children that follow inside this Project
                // element.
                importData.projectID = rec.projectID
                importData.projectMap.put(attr.getValue("ProjectID").toLong(), rec.projectID)
            }
        })
        // start keeps the archive's task ID. end receives the task name as its body, finds or adds
        // that task in the current project, and records the old-to-new mapping in taskMap.
        project.getChild("Task").setTextElementListener(object : TextElementListener {
            @Throws(SAXException::class)

            override fun start(attributes: Attributes) {
                importData.taskID = attributes.getValue("TaskID").toLong()
            }

            @Throws(SAXException::class)

            override fun end(body: String) {
                val oldID = importData.taskID
                importData.taskID = db.findTask(importData.projectID, body)
                if (importData.taskID == -1L) importData.taskID =
                    db.addProjectTask(importData.projectID, body)
                importData.taskMap.put(oldID, importData.taskID)
            }
        })
        // Same pattern as tasks, scoped to the current client: the contact is matched by its text,
        // added if not found, and its archive ID is mapped to the local one.
        client
            .getChild("Contacts")
            .getChild("Contact")
            .setTextElementListener(object : TextElementListener {
                @Throws(SAXException::class)

                override fun start(attributes: Attributes) {
                    importData.contactID = attributes.getValue("ContactID").toLong()
                }

                @Throws(SAXException::class)

                override fun end(body: String) {
                    //look for contact, adding it if not found
                    val oldID = importData.contactID
                    importData.contactID = db.findContact(importData.clientID, body)
                    if (importData.contactID == -1L)
                        importData.contactID = db.addContact(importData.clientID, body)
                    importData.contactMap.put(oldID, importData.contactID)
                }
            })
        client
            .getChild("Rates")
            .getChild("Rate")
            .setTextElementListener(object : TextElementListener {
                // start builds a RateRec from the attributes, still holding the archive's rate ID.
                // end parses the body as the rate value, so a non-numeric body throws
                // NumberFormatException from parseDouble.
                @Throws(SAXException::class)

                override fun start(attr: Attributes) {
                    importData.rate = RateRec()
                    importData.rate!!.rateID = attr.getValue("RateID").toLong()
                    importData.rate!!.name = attr.getValue("Name")
                    importData.rate!!
                        .rateType = RateType.valueOf(attr.getValue("RateTypeID").toInt())
                    importData.rate!!.defaultRate =
                        (attr.getValue("Default") == "Y")
                    importData.rate!!.custom = (attr.getValue("Custom") == "Y")
                }

                @Throws(SAXException::class)

                override fun end(body: String) {
                    // A rate is reused only when client, name, type value, custom flag and amount
                    // all match. The default flag is not part of the match and only takes effect
                    // when a new rate is added with the current client ID.
                    val oldID = importData.rate!!.rateID
                    importData.rate!!.rate = java.lang.Double.parseDouble(body) //if
                    //thrown, record is
                    //invalid
                    importData.rate!!.rateID = db.findRate(
                        importData.clientID, importData.rate!!.name!!,
                        importData.rate!!.rateType.value, importData.rate!!.custom,
                        importData.rate!!.rate
                    )
                    //If valid and not found, save
                    if (importData.rate!!.rateID == -1L) {
                        importData.rate!!.clientID = importData.clientID
                        importData.rate!!.rateID = db.addRate(importData.rate!!)
                    }
                    importData.rateMap.put(oldID, importData.rate!!.rateID)
                }

            })
        // Each Entry gets a fresh EntryRec in start, its children fill fields as their text ends,
        // and end inserts it with addEntry. A child element that does not appear leaves that field
        // as EntryRec(context) initialises it.
        val entry = root.getChild("Entries").getChild("Entry")
        entry.setElementListener(object : ElementListener {
            @Throws(SAXException::class)

            override fun start(attr: Attributes) {
                importData.entry = EntryRec(context)
                importData.entry!!.status = StatusType.valueOf(attr.getValue("StatusID").toInt())
            }

            @Throws(SAXException::class)

            override fun end() {
                db.addEntry(importData.entry!!)
            }
        })
        entry.getChild("EntryDate").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)
            override fun end(body: String?) {
                // The date starts as today; a parse failure keeps today as the entry date but
                // appends an error line, so loadArchive will not commit.
                val cal = DateTime.today()
                try {
                    cal.timeInMillis = importData.dateFmt.parse(body!!).time
                    importData.entry!!.entryDate = cal
                } catch (ex: ParseException) {
                    importData.entry!!.entryDate = cal
                    importData.err.append("Unable to parse entry date.\n")
                }
            }
        })
        // The archive ClientID must be a key recorded while parsing Clients; otherwise get returns
        // null and the !! throws. The same holds for ProjectID and TaskID below with their own
        // maps.
        entry.getChild("ClientID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!
                    .clientID = importData.clientMap.get(body!!.toLong())!!
            }
        })
        entry.getChild("ProjectID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!
                    .projectID = importData.projectMap.get(body!!.toLong())!!
            }
        })
        entry.getChild("Phase").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.phase = body!!
            }
        })
        entry.getChild("TaskID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!
                    .taskID = importData.taskMap.get(body!!.toLong())!!
            }
        })
        entry.getChild("Duration").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.setDuration(body!!.toInt(), context)
            }
        })
        entry.getChild("BreakTime").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.breakMin = body!!.toInt()
            }
        })
        // An empty RateID means the entry had no rate. Otherwise the mapped local ID is loaded
        // with getRate and the whole record is attached to the entry.
        entry.getChild("RateID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.entry!!
                        .rate = db.getRate(importData.rateMap.get(body.toLong())!!)
            }
        })
        // An empty PaidDate is how save marks a null paid date, so nothing is set. A non-empty
        // value that fails to parse sets today and records an error.
        entry.getChild("PaidDate").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty()) {
                    val cal = DateTime.today()
                    try {
                        cal.timeInMillis = importData.dateFmt.parse(body).time
                        importData.entry!!.paidDate = cal
                    } catch (ex: ParseException) {
                        importData.entry!!.paidDate = cal
                        importData.err.append("Unable to parse paid date.\n")
                    }
                }
            }
        })
        // An empty ContactID leaves the entry's contact as initialised; otherwise the archive ID
        // must be in contactMap.
        entry.getChild("ContactID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.entry!!
                        .contactID = importData.contactMap.get(body.toLong())!!
            }
        })
        // Currency and the custom fields are copied as they are; an empty element gives an empty
        // string.
        entry.getChild("Currency").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.currency = body!!
            }
        })
        entry.getChild("Custom1").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.custom1 = body!!
            }
        })
        entry.getChild("Custom2").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.custom2 = body!!
            }
        })
        entry.getChild("Custom3").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.entry!!.custom3 = body!!
            }
        })
        // Only NoteText fills the entry note; an empty body leaves the EntryRec's note as
        // initialised.
        entry.getChild("NoteText").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.entry!!.note = body
            }
        })
        // The expense's status, numeric type and receipt flag come from attributes in start,
        // before any child element, so the RateAmt listener can branch on type and status.
        val expense = root.getChild("Expenses").getChild("Expense")
        expense.setElementListener(object : ElementListener {
            @Throws(SAXException::class)

            override fun start(attr: Attributes) {
                importData.expense = ExpenseRec(context)
                importData.expense!!.status = StatusType.valueOf(attr.getValue("StatusID").toInt())
                importData.expense!!.type = attr.getValue("Type").toInt()
                importData.expense!!.receipt = attr.getValue("Receipt") == "Y"
            }

            @Throws(SAXException::class)

            override fun end() {
                db.addExpense(importData.expense!!)
            }
        })
        expense.getChild("EntryDate").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                val cal = DateTime.today()
                try {
                    cal.timeInMillis = importData.dateFmt.parse(body!!).time
                    importData.expense!!.entryDate = cal
                } catch (ex: ParseException) {
                    importData.expense!!.entryDate = cal
                    importData.err.append("Unable to parse expense date.\n")
                }

            }
        })
        expense.getChild("Description").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!
                    .description = body!!
            }
        })
        expense.getChild("ClientID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!
                    .clientID = importData.clientMap.get(body!!.toLong())!!
            }
        })
        expense.getChild("ProjectID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.expense!!
                        .projectID = importData.projectMap.get(body.toLong())!!
            }
        })

        expense.getChild("RateAmt").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                // RateAmt means different things by type. For a general expense it is the amount,
                // so a body of 12.5 sets amount to 12.5; for a mileage expense that is not
                // NONBILLABLE it sets rate; for any other combination it is ignored.
                if (importData.expense!!.type == ExpenseRec.GENERAL) {
                    //rate is amount for general item
                    importData.expense!!.amount = body!!.toDouble()
                } else if (importData.expense!!.type == ExpenseRec.MILEAGE
                    && importData.expense!!.status != StatusType.NONBILLABLE
                ) {
                    importData.expense!!.rate = body!!.toDouble()
                }
            }
        })
        // Written by save only for mileage expenses; toInt throws NumberFormatException on
        // non-numeric text.
        expense.getChild("StartOdo").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.startOdo = body!!.toInt()
            }
        })

        expense.getChild("Distance").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.distance = body!!.toInt()
            }
        })

        // Same handling as the entry PaidDate: an empty body sets nothing, and a parse failure
        // sets today and records an error.
        expense.getChild("PaidDate").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty()) {
                    val cal = DateTime.today()
                    try {
                        cal.timeInMillis = importData.dateFmt.parse(body).time
                        importData.expense!!.paidDate = cal
                    } catch (ex: ParseException) {
                        importData.expense!!.paidDate = cal
                        importData.err.append("Unable to parse expense paid date.\n")
                    }
                }
            }
        })

        // An empty ContactID leaves the expense's contact as initialised; otherwise the archive ID
        // must be in contactMap.
        expense.getChild("ContactID").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.expense!!
                        .contactID = importData.contactMap.get(body.toLong())!!
            }
        })

        expense.getChild("Currency").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.currency = body!!
            }
        })

        expense.getChild("Custom1").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.custom1 = body!!
            }
        })

        expense.getChild("Custom2").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.custom2 = body!!
            }
        })

        expense.getChild("Category").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                importData.expense!!.category = body!!
            }
        })

        // The expense note arrives here as CDATA text; an empty body leaves the note as
        // initialised.
        expense.getChild("Note").setEndTextElementListener(object : EndTextElementListener {
            @Throws(SAXException::class)

            override fun end(body: String?) {
                if (!body.isNullOrEmpty())
                    importData.expense!!.note = body
            }
        })

        // Parsing drives every listener above; an exception from a listener or from malformed XML
        // leaves this method. Otherwise the collected error text is returned, empty when every
        // date parsed.
        Xml.parse(input, Xml.Encoding.UTF_16, root.contentHandler)
        return importData.err.toString()
    }

    /**
     * State for one load: entry, expense and rate are the records being built, the four IDs track
     * the current element's local or archive ID, each map turns archive IDs into local ones, and
     * err collects messages that do not stop parsing.
     */
    private class XmlData {

        var entry: EntryRec? = null
        var expense: ExpenseRec? = null
        var rate: RateRec? = null
        var version: Int = 0
        /**
         * -1 is the not-found value compared against the find results; clientID is replaced in
         * every Client start before any child reads it.
         */
        var clientID = -1L
        var projectID = -1L
        var taskID = -1L
        var contactID = -1L
        var clientMap = LongSparseArray<Long>()
        var projectMap = LongSparseArray<Long>()
        var taskMap = LongSparseArray<Long>()
        var contactMap = LongSparseArray<Long>()
        var rateMap =
            LongSparseArray<Long>()// old ID the key, new ID the value
        var err = StringBuilder()
        /**
         * Same pattern as sdfLong in save; the seven S digits parse as a millisecond count, so
         * .0000000 gives zero milliseconds.
         */
        internal var dateFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.US)
    }

    /**
     * Writes an element whose text is left out for null or empty values, giving an empty element
     * that load's listeners receive as an empty body.
     */
    private fun writeElement(writer: XmlSerializer, tag: String, value: String?) {
        writer.startTag("", tag)
        if (value != null && value.isNotEmpty())
            writer.text(value)
        writer.endTag("", tag)
    }

    /**
     * Wraps the value in CDATA, so newlines and characters such as < or & are kept as written
     * instead of being escaped.
     */
    private fun writeMultiLineTextElement(writer: XmlSerializer, tag: String, value: String) {

        writer.startTag("", tag)
        writer.cdsect(value)
        writer.endTag("", tag)
    }

    /**
     * The whole import runs in one transaction. It is committed only when load() returns no error
     * text. Otherwise endTransaction() without commit() discards every added row, and an
     * exception carrying that text is returned.
     */
    fun loadArchive(context: Context, db: DataAccess, fileUri: Uri): java.lang.Exception? {
        // Stays null on success; each catch below turns a thrown exception into the return value
        // instead of letting it reach the caller.
        var ex: Exception? = null
        try {

            // The transaction opens before the file is read, so every client, project, task,
            // contact, rate, entry and expense added by the listeners belongs to it.
            db.beginTransaction()
            val err = load(context, db, fileUri)
            if (err.isEmpty())
                db.commit()
            else
                ex = Exception(err)

        } catch (nfe: NumberFormatException) {
            ex = nfe
        } catch (fnf: FileNotFoundException) {
            ex = fnf
        } catch (ioe: IOException) {
            ex = ioe
        } catch (saxe: SAXException) {
            ex = saxe
        } catch (sqle: SQLiteException) {
            ex = sqle

        } finally {
            // Runs on every path, including after a commit; on the paths where commit was not
            // reached it discards the import.
            db.endTransaction()
        }
        return ex
    }
}
