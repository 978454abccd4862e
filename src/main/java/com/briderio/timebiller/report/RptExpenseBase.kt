/*
 * Builds an XHTML expense report from a cursor of expense rows and writes it to a file path or
 * content URI. The public generate opens the output, and the protected generate writes the whole
 * document. It starts with an optional header from the owner contact in the Contacts provider,
 * then a bill-to table filled from the first cursor row. Next comes a data table with one column
 * per shown ReportField and one row per cursor row, plus an optional totals row. Report settings
 * (name, title, issue date and field list) persist through a Bundle via
 * onSaveInstance/onRestoreInstance and through XML attributes via saveOptions/loadOptions, and
 * compareTo orders reports by name.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.util.SparseArray
import android.util.Xml
import com.briderio.timebiller.Configs
import com.briderio.timebiller.DataAccess
import com.briderio.timebiller.ExpenseRec
import com.briderio.timebiller.R
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.briderio.utility.XhtmlWriter
import org.xml.sax.Attributes
import org.xmlpull.v1.XmlSerializer
import java.io.FileOutputStream
import java.io.IOException

/**
 * Generic basic expense report.
 */
open class RptExpenseBase : IReport, Cloneable  {
    /**
     * Object.clone makes a shallow copy, so a clone shares the same m_fields list and the same
     * dateIssued DateTime object with the original until one of them is reassigned.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Fixed at 0 here; because the class is open, a subclass can override it.
     */
    override val reportType: Int
        get() = 0

    override var name: String?
        get() = m_name
        set(name) {
            m_name = name
        }

    /**
     * Returns the live m_fields list, not a copy, so callers that add, remove or toggle shown on
     * entries change what generate and onSaveInstance use.
     */
    override val fields: ArrayList<ReportField>
        get() = m_fields

    /**
     * Picks how to open the output from the URI scheme: a file URI is written straight to its
     * path, and any other URI goes through the content resolver. Both paths hand the stream to the
     * overload below, which does all the writing.
     */
    @Throws(IOException::class)
    public override fun generate(ctx: Context, fileUri: Uri, c: Cursor) {

        val scheme = fileUri.getScheme()
        if (scheme != null && scheme == "file") {
            val path = fileUri.getPath()!!
            generate(ctx, FileOutputStream(path), c)
            return
        }

        var pfd: ParcelFileDescriptor? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            // Mode "wt" opens for writing and truncates, so an existing document is overwritten
            // rather than appended to; pfd!! throws if the resolver returns null.
            pfd = ctx.contentResolver.openFileDescriptor(
                fileUri, "wt"
            )
            fileOutputStream = FileOutputStream(pfd!!.getFileDescriptor())
            generate(ctx, fileOutputStream, c)
        }
        finally {
            // Closes the stream before the descriptor it wraps; both are nullable because
            // openFileDescriptor can throw before either is assigned.
            fileOutputStream?.close()
            pfd?.close()
        }
    }

    @Throws(IOException::class)
    protected fun generate(ctx: Context, output: FileOutputStream, c: Cursor?) {
        val serializer = Xml.newSerializer()
        // A null cursor returns before any markup is written.
        if (c == null)
            return
        try{
            // contactId, foundContact and ownerContact carry the owner lookup result into the
            // header block below. ownerContact stays open until the finally after the header,
            // because its HAS_PHONE_NUMBER column is read there.
            var contactId: String? = ""
            var foundContact = false
            var ownerContact: Cursor? = null

            // first line of report is the company name / address / information.
            val cfg = Configs(ctx)
            val contactKey = cfg.ownerContactKey
            // The header is attempted only when a lookup key is configured; lookupContact resolves
            // that key to the contact's current URI and gives null when no contact matches.
            if (contactKey.length > 0) {
                val contactLookupUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactKey
                )
                try {
                    val contactUri = ContactsContract.Contacts.lookupContact(
                        ctx.getContentResolver(), contactLookupUri
                    )
                    if (contactUri != null) {
                        ownerContact =
                            ctx.getContentResolver().query(contactUri, null, null, null, null)
                        if (ownerContact != null) {
                            // foundContact becomes true only when the contact query returns a row,
                            // and it alone decides whether the header paragraph is written.
                            foundContact = ownerContact.moveToFirst()
                            if (foundContact) contactId = ownerContact.getString(
                                ownerContact.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                            )
                        }
                    }
                } catch (e: SecurityException) {
                    // Catching SecurityException, as thrown when contacts permission is not
                    // granted, lets the report still be produced; foundContact stays false, so the
                    // header is skipped.
                    contactId = ""
                }
            }
            // The writer wraps the same serializer used directly below, so raw startTag/text calls
            // and writer helpers interleave in one stream. The head, with title and the standard
            // table styles, is completed before the body opens.
            val writer = XhtmlWriter(serializer)
            writer.setupWriter(output, "UTF-8")
            writer.beginHtml()
            writer.beginHead(title)
            writer.addStdTableStyles()
            writer.endHead()
            writer.beginBody()
            try {
                if (foundContact) {
                    serializer.startTag("", "p")

                    // line 1 of the company information is the owner's display name, line 2 the company name (if any)
                    serializer.startTag("", "b")
                    // Read from the owner row that moveToFirst positioned above.
                    val ownerName = ownerContact!!.getString(
                        ownerContact.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                    )
                    serializer.text(ownerName)

                    writer.addLineBreak()

                    // get the company name for company information line 2...
                    val companyWhere = (ContactsContract.CommonDataKinds.Organization.CONTACT_ID
                            + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?")
                    // contactId picks that contact's Data rows and MIMETYPE keeps only
                    // organization rows. Only the first row's company is written, right after the
                    // display name and inside the same bold tag.
                    val companyParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    var orgCursor = ctx.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI, null, companyWhere, companyParams, null
                    )
                    if (orgCursor != null) {
                        try {
                            if (orgCursor.moveToFirst()) {
                                val company = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.DATA)
                                )
                                serializer.text(company)
                            }
                        } finally {
                            orgCursor.close()
                        }
                    }
                    serializer.endTag("", "b")
                    writer.addLineBreak()

                    // get the company address lines...
                    val addrWhere = (ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                            + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = ?")
                    // Only a work-type postal address matches; when there are several, only the
                    // first row's parts are written.
                    val addrParams = arrayOf(
                        contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK.toString()
                    )
                    // orgCursor is reassigned after the organization cursor was closed in its
                    // finally above, so the finally further down closes only this address cursor.
                    orgCursor = ctx.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI, null, addrWhere, addrParams, null
                    )
                    if (orgCursor != null) {
                        var data: String?
                        try {
                            // Phone, fax and email lines below are written whether or not the
                            // contact has a work postal address.
                            if (orgCursor.moveToFirst()) {
                                // Street gets its own line only when it is non-empty.
                                data = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                                )
                                if (data != null && data.length > 0) {
                                    serializer.text(data)
                                    writer.addLineBreak()
                                }
                                // city, region, postcode, country line
                                data = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                                )
                                // City, region and postcode share one line, e.g. "Springfield",
                                // "IL", "62701" give "Springfield, IL 62701". A line break ends it,
                                // and the country, when present, takes a line of its own.
                                if (data != null && data.length > 0) serializer.text(
                                    data
                                )
                                data = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION)
                                )
                                if (data != null && data.length > 0) serializer.text(
                                    ", $data"
                                )
                                data = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                                )
                                if (data != null && data.length > 0) serializer.text(
                                    " $data"
                                )
                                writer.addLineBreak()
                                data = orgCursor.getString(
                                    orgCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)
                                )
                                if (data != null && data.length > 0) {
                                    serializer.text(data)
                                    writer.addLineBreak()
                                }
                            }
                            // HAS_PHONE_NUMBER is read as a string and parsed to Int; the phone
                            // and fax queries run only when it is above 0.
                            if (ownerContact.getString(
                                    ownerContact.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                                )
                                    .toInt() > 0
                            ) {
                                // query the work phone number of the contact
                                val phoneWhere = (ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE
                                        + " = ?")
                                // Phone.CONTENT_URI already limits rows to phone data, so the
                                // selection needs only the contact id and the phone type.
                                val phoneParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Phone.TYPE_WORK.toString())
                                val phoneCursor = ctx.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    phoneWhere, phoneParams, null
                                )
                                if (phoneCursor != null) {
                                    try {
                                        if (phoneCursor.moveToFirst()) {
                                            // Each contact line is a localized label, a colon and
                                            // the value, e.g. label "Phone" and number "123" give
                                            // "Phone: 123"; only the first matching row is used.
                                            val phoneNo = String.format(
                                                "%s: %s",
                                                ctx.getString(R.string.phone),
                                                phoneCursor.getString(
                                                    phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                                )
                                            )
                                            serializer.text(phoneNo)
                                            writer.addLineBreak()
                                        }
                                    } finally {
                                        phoneCursor.close()
                                    }
                                }
                                // repeat for fax number
                                val faxParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK.toString())
                                val faxCursor = ctx.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, phoneWhere, faxParams, null
                                )
                                if (faxCursor != null) {
                                    try {
                                        if (faxCursor.moveToFirst()) {
                                            val faxNo = String.format(
                                                "%s: %s",
                                                ctx.getString(R.string.fax),
                                                faxCursor.getString(
                                                    faxCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                                )
                                            )
                                            serializer.text(faxNo)
                                            writer.addLineBreak()
                                        }
                                    } finally {
                                        faxCursor.close()
                                    }
                                }
                            }
                            // query the work email address
                            val emailWhere = (ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                    + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE
                                    + " = ?")
                            // The email query does not depend on HAS_PHONE_NUMBER, but it still
                            // runs only when the address cursor was obtained.
                            val emailParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Email.TYPE_WORK.toString())
                            val emailCursor = ctx.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                emailWhere, emailParams, null
                            )
                            if (emailCursor != null) {
                                try {
                                    if (emailCursor.moveToFirst()) {
                                        val email = String.format(
                                            "%s: %s",
                                            ctx.getString(R.string.email),
                                            emailCursor.getString(
                                                emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)
                                            )
                                        )
                                        serializer.text(email)
                                        writer.addLineBreak()
                                    }
                                } finally {
                                    emailCursor.close()
                                }
                            }
                        } finally {
                            orgCursor.close()
                        }
                    }
                    serializer.endTag("", "p")
                }
            } finally {
                // Closes the owner cursor even if writing the header throws; the safe call covers
                // the case where no lookup was made.
                ownerContact?.close()
            }

            // display bill to information.
            serializer.startTag("", "b")
            serializer.text(ctx.getString(R.string.billto) + ":")
            serializer.endTag("", "b")
            if (c.moveToFirst()) {
                // start a borderless table so we can left & right align two pieces
                // of information on the same line.
                serializer.startTag("", "table")
                serializer.attribute("", "cellpadding", "0")
                serializer.attribute("", "cellspacing", "0")
                serializer.attribute("", "border", "0")
                serializer.attribute("", "width", "100%")
                writer.beginTableRow()
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.attribute("", "style", "width: 50%")
                // Column 16 is skipped when it is SQL NULL, leaving the cell empty; only the first
                // row supplies bill-to details.
                if (!c.isNull(16 /* VEND_BILL_ADDR */)) serializer.text(
                    c.getString(16 /* VEND_BILL_ADDR */)
                )
                serializer.endTag("", "td")

                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                // The date comes from dateIssued, not from any cursor column.
                serializer.text(String.format(
                    "%s: %s",
                    ctx.getString(R.string.date),
                    DateUtility.formatShortDate(
                        ctx, dateIssued.getTime()
                    )
                ))
                serializer.endTag("", "td")

                writer.endTableRow()
                writer.beginTableRow()
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.attribute("", "style", "width: 50%")
                serializer.text(c.getString(1 /* VEND_NAME */))
                serializer.endTag("", "td")
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.endTag("", "td")

                writer.endTableRow()
                writer.endStdTable()

                // Headers follow the order of the fields list and skip hidden entries. The row
                // loop uses the same order and skip test, so each cell lines up with its header.
                writer.beginStdTable()
                writer.beginTableRow()
                for (f in fields) {
                    if (!f.shown) continue
                    writer.addStdTableHeader(
                        f.displayName
                    )
                }
                writer.endTableRow()
                // loop and write out the data.
                val totals = SparseArray<Double?>()
                // A do-while is used because moveToFirst has already positioned the cursor on the
                // first row; the loop ends when moveToNext returns false.
                do {
                    writer.beginTableRow()
                    for (f in fields) {
                        if (!f.shown) continue

                        var value = ""
                        var numericValue = 0.0
                        // fieldIndex is the cursor column read for the field, while fieldID
                        // chooses how the cell is formatted.
                        var ci = f.fieldIndex

                        when (f.fieldID) {
                            // date columns
                            1, 26 -> if (!c.isNull(ci)) {
                                // The stored string is parsed by DataAccess.getDatabaseDate and
                                // reformatted as a short date; NULL leaves the cell empty.
                                val d = DataAccess.getDatabaseDate(c.getString(ci))
                                value = DateUtility.formatShortDate(ctx, d.getTime())
                            }

                            // Four decimal places, e.g. 3.5 becomes "3.5000"; String.format uses
                            // the default locale, so the decimal separator can differ.
                            8 -> value = String.format("%.04f", c.getDouble(ci))

                            // extended cost: plain amount for general expenses, otherwise mileage times rate
                            10 -> {
                                // Reads columns 5, 8 and 4 by fixed index rather than fieldIndex.
                                // Example: amount 0.55 with mileage 120 gives 66.0, printed
                                // "66.00"; a general expense of 12.5 prints "12.50".
                                if (c.getInt(5 /* ET_COL_EXPTYPE */) == ExpenseRec.GENERAL)
                                    numericValue = c.getDouble(8 /* ET_COL_AMOUNT */)
                                else
                                    numericValue = c.getDouble(8 /* ET_COL_AMOUNT */) * c.getInt(4 /* ET_COL_MILEAGE */)
                                value = String.format("%.02f", numericValue)
                            }

                            16 -> {
                                // The integer in the column indexes the statustypes string array;
                                // a value outside the array's range throws
                                // ArrayIndexOutOfBoundsException.
                                val statuses =
                                    ctx.getResources().getStringArray(R.array.statustypes)
                                value = statuses[c.getInt(ci)]
                            }

                            25 -> {
                                // 1 gives "Y", any other non-null integer gives "N", and NULL
                                // gives an empty cell.
                                if (c.isNull(ci)) value = ""
                                else {
                                    value = if (c.getInt(ci) == 1) "Y" else "N"
                                }
                            }

                            // Whole number only; NULL gives an empty cell and numericValue stays
                            // 0.0.
                            21 -> value = if (c.isNull(ci)) "" else String.format(
                                "%d", c.getInt(ci)
                            )

                            22 -> {
                                // Adds columns 3 and 4 by fixed index, e.g. 2 and 5 give "7"; if
                                // either is NULL the cell is empty.
                                value =
                                    if (c.isNull(3) || c.isNull(4)) ""
                                    else String.format(
                                        "%d", (c.getInt(3) + c.getInt(4))
                                    )
                            }

                            // Only this case and the extended-cost case set numericValue, so a
                            // totalled field of any other ID adds 0.0 to its sum.
                            23 -> if (c.isNull(ci)) {
                                value = ""
                            } else {
                                value = String.format("%d", c.getInt(ci))
                                numericValue = c.getInt(ci).toDouble()
                            }

                            else -> if (c.isNull(ci)) value = "" else value = c.getString(ci)
                        }
                        // A cell is right-aligned only when the field's alignment equals
                        // ALIGNRIGHT.
                        writer.addStdTableCell(value, f.alignment == ReportField.ALIGNRIGHT)
                        if (f.shouldTotal) {
                            // Adds the stored sum to this row's value, e.g. 12.5 then 7.25 store
                            // 12.5 and then 19.75, printed "19.75" in the totals row.
                            if (totals.indexOfKey(f.fieldID) >= 0) numericValue += totals.get(f.fieldID)!!

                            totals.put(f.fieldID, numericValue)
                        }
                    }
                    writer.endTableRow()
                } while (c.moveToNext())
                // The totals row is written only when at least one shown field has shouldTotal
                // set; it has one cell per shown field, so it lines up with the header.
                if (totals.size() > 0) {
                    var tc = 0

                    writer.beginTableRow()

                    for (f in fields) {
                        // The first shown entry of fields takes the "Total:" label cell, so its own
                        // total is never printed.
                        if (tc == 0 && f.shown) {
                            writer.addStdTableCell(ctx.getString(R.string.total) + ":", false)
                            tc += 1
                        } else {
                            if (!f.shown) continue
                            // A shown field with no entry in totals gets an empty left-aligned
                            // cell.
                            if (totals.indexOfKey(f.fieldID) >= 0)
                                writer.addStdTableCell(
                                    String.format("%.02f", totals.get(f.fieldID)),
                                    f.alignment == ReportField.ALIGNRIGHT
                                )
                            else
                                writer.addStdTableCell("", false)
                        }
                    }

                    writer.endTableRow()
                }
                writer.endStdTable()
            }
            writer.endBody()
            writer.endHtml()
            // Pushes buffered serializer output to the stream before the finally below closes it.
            serializer.flush()
        } finally {
            // The cursor and the stream are closed here whether or not generation succeeds, so
            // callers cannot reuse either afterwards.
            c.close()
            output.close()
        }
    }

    /**
     * Saves name, title and issue date in milliseconds, plus two parallel arrays of field IDs and
     * shown flags in list order. Other field properties are not saved; onRestoreInstance rebuilds
     * them from the IDs.
     */
    override fun onSaveInstance(data: Bundle) {
        data.putString("RptName", name)
        data.putString("RptTitle", title)
        data.putLong("RptDate", dateIssued.getTimeInMillis())
        val size = m_fields.size
        val fieldIDs = IntArray(size)
        val showns = BooleanArray(m_fields.size)
        for (i in 0..<size) {
            fieldIDs[i] = m_fields.get(i).fieldID
            showns[i] = m_fields.get(i).shown
        }
        data.putIntArray("RptFields", fieldIDs)
        data.putBooleanArray("RptFieldShowns", showns)
    }

    override fun onRestoreInstance(ctx: Context, data: Bundle) {
        name = data.getString("RptName")
        title = data.getString("RptTitle")
        dateIssued.setTimeInMillis(data.getLong("RptDate"))
        val ids = data.getIntArray("RptFields")
        val showns = data.getBooleanArray("RptFieldShowns")
        // Replaces the whole column list, so the restored order matches the saved order.
        m_fields.clear()
        // Both arrays must be present, or the !! operators throw. IDs that createByFieldID cannot
        // build return null and are dropped, but showns is still read at the same index i, so each
        // flag stays paired with its ID.
        for (i in ids!!.indices) {
            val field = ReportField.createByFieldID(ctx, ids[i], true)
            if (field != null) {
                field.shown = showns!![i]
                m_fields.add(field)
            }
        }
    }

    @Throws(IOException::class)
    override fun saveOptions(writer: XmlSerializer) {
        writer.attribute("", "Title", title)
        // The issue date is stored as a decimal millisecond string, e.g. 1000 becomes "1000".
        writer.attribute("", "DateIssued", "" + dateIssued.getTimeInMillis())
    }

    override fun loadOptions(attrs: Attributes) {
        // Both attributes must be present: getValue returns null for a missing attribute, and
        // ms.toLong() then throws, as it does for non-numeric text. Unlike onRestoreInstance, this
        // assigns a new DateTime instead of updating the existing one, so a clone's shared date
        // object is left untouched.
        title = attrs.getValue("Title")
        val ms = attrs.getValue("DateIssued")
        dateIssued = DateTime.fromTimeMs(ms.toLong())
    }


    override fun compareTo(other: IReport): Int {
        // Two null names compare as equal.
        if (name == null && other.name == null) return 0
        // A null name on either report compares as an empty string.
        return (name ?: "").compareTo(other.name ?: "")
    }

    /**
     * Backing field for name; null until set or restored.
     */
    private var m_name: String? = null
    /**
     * Heading passed to beginHead and stored by both save paths; it may be null.
     */
    var title: String? = null
    /**
     * Ordered report columns; generate, onSaveInstance and onRestoreInstance all depend on this
     * order.
     */
    private val m_fields: ArrayList<ReportField> = ArrayList()
    /**
     * Defaults to today when the report is created; it is printed in the bill-to table and saved
     * as milliseconds.
     */
    var dateIssued: DateTime = DateTime.today()
}
