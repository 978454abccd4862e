/*
 * Writes an invoice for a set of time entries as an XHTML document, and keeps the invoice's own
 * settings. generate() works in one pass over the output. It first looks up the owner's contact
 * through the Contacts provider to build a letterhead. It then writes a bill-to block with the
 * issue date and invoice number from the first cursor row, one table row per cursor row for every
 * shown entry of fields, and a totals row. The fields list sets both the column order and which
 * columns appear; onSaveInstance/onRestoreInstance carry it through a Bundle together with name,
 * dateIssued and invoiceNo. saveOptions/loadOptions carry only the date and invoice number, as XML
 * attributes.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.SparseArray
import android.util.Xml
import com.briderio.timebiller.Configs
import com.briderio.timebiller.DataAccess
import com.briderio.timebiller.R
import com.briderio.timebiller.RateType
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.briderio.utility.XhtmlWriter
import java.io.FileOutputStream
import java.io.IOException
import org.xml.sax.Attributes
import org.xmlpull.v1.XmlSerializer

/**
 * The Context is used only to build the default field list and is not kept, so generate and
 * onRestoreInstance each receive their own.
 */
class RptInvoice(context: Context) : RptEntryBase() {
    override val reportType: Int
        get() = IReport.RPTINVOICE
    /**
     * Optional; when null, the invoice-number cell is left empty and no attribute is written by
     * saveOptions.
     */
    var invoiceNo: String? = null

    override var name: String? = null
    /**
     * Defaults to the current date at construction; it is printed in the header and persisted
     * through timeInMillis in both the Bundle and the XML options.
     */
    var dateIssued = DateTime.today()

    /**
     * Default column set in display order. generate walks it in this order for the header, every
     * data row and the totals row, and onRestoreInstance replaces its contents entirely.
     */
    override val fields = ArrayList<ReportField>().apply {
        add(ReportField.EntryDate(context))
        add(ReportField.Client(context))
        add(ReportField.Project(context))
        add(ReportField.Phase(context))
        add(ReportField.Task(context))
        add(ReportField.Duration(context))
        add(ReportField.BreakTime(context))
        add(ReportField.Start(context))
        add(ReportField.End(context))
        add(ReportField.Status(context))
        add(ReportField.Contact(context))
        add(ReportField.Currency(context))
        add(ReportField.Rate(context))
        add(ReportField.RateType(context))
        add(ReportField.Amount(context))
        add(ReportField.Custom1(context))
        add(ReportField.Custom2(context))
        add(ReportField.Custom3(context))
        add(ReportField.Note(context))
        add(ReportField.PaidDate(context))
    }

    /**
     * Overridden as public so a report can be copied from outside; the result is whatever the base
     * class clone returns.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Takes ownership of both the cursor and the stream: the outer finally closes both even if
     * writing fails. The cursor must match the column layout that the fixed indexes and each
     * field's fieldIndex refer to.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun generate(context: Context, output: FileOutputStream, c: Cursor) {
        val serializer = Xml.newSerializer()
        val configs = Configs(context)

        try {
            // Stays false unless the owner contact row was found, and it gates the whole
            // letterhead paragraph.
            var hasContacts = false
            // Contact _ID of the owner, used as the CONTACT_ID argument of every Data, Phone and
            // Email query below.
            var id = ""
            var myContact: Cursor? = null

            val ownerContactKey = configs.ownerContactKey
            // With no stored lookup key the contact step is skipped, and the document starts at
            // the bill-to label.
            if (ownerContactKey.isNotEmpty()) {
                // The stored key is appended to the lookup URI and resolved with lookupContact,
                // which yields the current contact URI, or null when no contact matches.
                val cUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, ownerContactKey)
                // A SecurityException, such as when the contacts permission is not granted, is
                // swallowed so the invoice is still produced without the letterhead.
                try {
                    val lookupContactUri = ContactsContract.Contacts.lookupContact(context.contentResolver, cUri)
                    if (lookupContactUri != null) {
                        myContact = context.contentResolver.query(lookupContactUri, null, null, null, null)
                        if (myContact != null) {
                            // Only the first row is used. The cursor stays open because the
                            // letterhead later reads DISPLAY_NAME and HAS_PHONE_NUMBER from it;
                            // the finally below closes it.
                            hasContacts = myContact.moveToFirst()
                            if (hasContacts) id = myContact.getString(myContact.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                        }
                    }
                } catch (e: SecurityException) {
                }
            }

            // The serializer is shared: XhtmlWriter wraps it for the standard structure, while
            // this method also writes raw tags and text through it directly, so both must be
            // driven in document order.
            val writer = XhtmlWriter(serializer)
            writer.setupWriter(output, "UTF-8")
            writer.beginHtml()
            writer.beginHead("Invoice")
            writer.addStdTableStyles()
            writer.endHead()
            writer.beginBody()

            // The inner try closes the owner contact cursor whether or not the letterhead writes
            // succeed, before the rest of the document is produced.
            try {
                if (hasContacts) {
                    // Non-null here because hasContacts can only become true after myContact was
                    // assigned.
                    val curr = myContact!!
                    // Name and company share one bold run separated by a line break; the company
                    // is added only if an Organization data row exists.
                    serializer.startTag("", "p")
                    serializer.startTag("", "b")
                    serializer.text(curr.getString(curr.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)))
                    writer.addLineBreak()
                    // Selects this contact's rows in the Data table that have the Organization
                    // mime type; only the first such row is read.
                    var where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                            ContactsContract.Data.MIMETYPE + " = ?"
                    var params = arrayOf(id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, params, null).use { cur2 ->
                        if (cur2 != null && cur2.moveToFirst()) {
                            serializer.text(cur2.getString(cur2.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY)))
                        }
                    }
                    serializer.endTag("", "b")
                    writer.addLineBreak()

                    where = (ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = ?")
                    // Only the WORK-type postal address is considered; other address types are
                    // ignored.
                    params = arrayOf(id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK.toString())
                    context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, params, null).use { cur2 ->
                        var temp: String?
                        if (cur2 != null && cur2.moveToFirst()) {
                            // Each address part is printed only if it is non-null and non-empty.
                            // The street goes on its own line, then city, ", region" and "
                            // postcode" share a line, then the country. For example, city A,
                            // region B and postcode C give "A, B C". The break after that line
                            // depends on the postcode, so with an empty postcode the country runs
                            // onto the same line.
                            temp = cur2.getString(cur2.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                            if (temp != null && temp.isNotEmpty()) {
                                serializer.text(temp)
                                writer.addLineBreak()
                            }

                            temp = cur2.getString(cur2.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                            if (temp != null && temp.isNotEmpty()) {
                                serializer.text(temp)
                            }

                            temp = cur2.getString(cur2.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                            if (temp != null && temp.isNotEmpty()) {
                                serializer.text(", $temp")
                            }

                            temp = cur2.getString(cur2.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                            if (temp != null && temp.isNotEmpty()) {
                                serializer.text(" $temp")
                                writer.addLineBreak()
                            }

                            temp = cur2.getString(cur2.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                            if (temp != null && temp.isNotEmpty()) {
                                serializer.text(temp)
                                writer.addLineBreak()
                            }
                        }

                        // Phone and fax are looked up only when the contact's HAS_PHONE_NUMBER
                        // column parses to a positive integer. This check sits outside the
                        // postal-address block, so it runs even when no work address exists.
                        if (curr.getString(curr.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                                .toInt() > 0) {
                            // Work phone and work fax are separate queries with the same selection
                            // and different TYPE values; each prints its first matching number as
                            // "label: number".
                            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                        ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
                                arrayOf(id, ContactsContract.CommonDataKinds.Phone.TYPE_WORK.toString()), null).use { pCur ->
                                if (pCur != null && pCur.moveToFirst()) {
                                    temp = String.format("%s: %s", context.getString(R.string.phone),
                                        pCur.getString(pCur.getColumnIndexOrThrow(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)))
                                    serializer.text(temp)
                                    writer.addLineBreak()
                                }
                            }
                            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                        ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
                                arrayOf(id, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK.toString()),
                                null).use { pCur ->
                                if (pCur != null && pCur.moveToFirst()) {
                                    temp = String.format("%s: %s", context.getString(R.string.fax),
                                        pCur.getString(pCur.getColumnIndexOrThrow(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)))
                                    serializer.text(temp)
                                    writer.addLineBreak()
                                }
                            }
                        }

                        // The work email query runs whatever HAS_PHONE_NUMBER says, and prints
                        // only the first match.
                        context.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                    ContactsContract.CommonDataKinds.Email.TYPE + " = ?",
                            arrayOf(id, ContactsContract.CommonDataKinds.Email.TYPE_WORK.toString()), null).use { pCur ->
                            if (pCur != null && pCur.moveToFirst()) {
                                temp = String.format("%s: %s", context.getString(R.string.email),
                                    pCur.getString(pCur.getColumnIndexOrThrow(
                                        ContactsContract.CommonDataKinds.Email.DATA)))
                                serializer.text(temp)
                                writer.addLineBreak()
                            }
                        }
                    }
                    // Closes the letterhead paragraph; none of this paragraph is written when
                    // hasContacts is false.
                    serializer.endTag("", "p")
                }
            } finally {
                // Also closes a cursor that was opened but had no rows: myContact is non-null
                // then, even though hasContacts is false.
                myContact?.close()
            }

            // The bill-to label is written for every invoice, even when the entries cursor is
            // empty.
            serializer.startTag("", "b")
            serializer.text(context.getString(R.string.billto) + ":")
            serializer.endTag("", "b")

            // An empty cursor yields no bill-to details and no entries table. Otherwise the cursor
            // stays on its first row, which feeds the header block and is also the first row of
            // the do-while loop.
            if (c.moveToFirst()) {
                // Two-column layout table. The left column holds column 16 and then column 1 of
                // the first entry row; the right column holds the issue date and then the invoice
                // number.
                serializer.startTag("", "table")
                serializer.attribute("", "cellpadding", "0")
                serializer.attribute("", "cellspacing", "0")
                serializer.attribute("", "border", "0")
                serializer.attribute("", "width", "100%")
                writer.beginTableRow()
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.attribute("", "style", "width: 50%")
                // A null column 16 leaves the cell empty; column 1 further down is written without
                // a null check.
                if (!c.isNull(16))
                    serializer.text(c.getString(16))
                serializer.endTag("", "td")
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.text(
                    String.format("%s: %s", context.getString(R.string.date),
                        DateUtility.formatShortDate(context, dateIssued.time)))
                serializer.endTag("", "td")
                writer.endTableRow()
                writer.beginTableRow()
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                serializer.attribute("", "style", "width: 50%")
                serializer.text(c.getString(1))
                serializer.endTag("", "td")
                serializer.startTag("", "td")
                serializer.attribute("", "valign", "top")
                if (invoiceNo != null) {
                    serializer.text(
                        String.format("%s: %s", context.getString(R.string.invoiceno), invoiceNo))
                }
                serializer.endTag("", "td")
                writer.endTableRow()
                writer.endStdTable()
                // The entries table opens after the layout table is closed, with one header cell
                // per shown field in fields order.
                writer.beginStdTable()
                writer.beginTableRow()

                for (field in fields) {
                    if (field.shown)
                        writer.addStdTableHeader(field.displayName)
                }
                writer.endTableRow()

                // Running sums keyed by fieldID, holding only fields that are both shown and
                // marked shouldTotal.
                val totals = SparseArray<Double>()
                // A do-while is used because the cursor is already on the first row from
                // moveToFirst; a plain while with moveToNext would skip that row.
                do {
                    writer.beginTableRow()
                    for (field in fields) {
                        if (!field.shown)
                            continue

                        // value is this row's contribution to the total. It stays 0.0 in every
                        // case except 6, 19 and 10, so a totalled field of any other kind sums to
                        // 0.00.
                        var value = 0.0
                        val text: String
                        when (field.fieldID) {
                            // date columns
                            1, 26 -> text =
                                if (!c.isNull(field.fieldIndex)) {
                                    DateUtility.formatShortDate(context, DataAccess.getDatabaseDate(c.getString(field.fieldIndex)).time)
                                } else {
                                    ""
                                }
                            // minutes shown as hours
                            6, 19 -> {
                                // text uses the integer minutes and value the double, e.g. 90
                                // minutes shows 1.50 and adds 1.5. String.format without a Locale
                                // uses the default locale, so the decimal separator can vary.
                                text = String.format("%.02f", c.getInt(field.fieldIndex) / 60.0)
                                value = c.getDouble(field.fieldIndex) / 60.0
                            }
                            8 -> text = String.format("%.02f", c.getDouble(field.fieldIndex))
                            9 -> {
                                val ratetype = context.resources.getStringArray(R.array.ratetypes)
                                // The stored integer indexes the ratetypes string array, so it
                                // must lie within that array's bounds.
                                text = ratetype[c.getInt(field.fieldIndex)]
                            }
                            // Amount is computed rather than read from fieldIndex. When column 9
                            // equals RateType.FIXED, column 8 is taken as a flat value. Otherwise
                            // column 8 is multiplied by the column 5 minutes and divided by 60,
                            // e.g. 40.0 * 90 / 60 = 60.00. Because the product is a double,
                            // fractions are kept.
                            10 -> {
                                if (c.getInt(9) == RateType.FIXED.value) {
                                    value = c.getDouble(8)
                                    text = String.format("%.02f", value)
                                } else {
                                    value = c.getDouble(8) * c.getInt(5) / 60.0
                                    text = String.format("%.02f", value)
                                }
                            }
                            16 -> {
                                val status = context.resources.getStringArray(R.array.statustypes)
                                // Same lookup pattern as the rate type: the stored integer indexes
                                // the statustypes array.
                                text = status[c.getInt(field.fieldIndex)]
                            }
                            // The start time comes from column 0 regardless of fieldIndex. It is
                            // printed only when the parsed value's second field equals 1;
                            // otherwise the cell is blank.
                            17 -> {
                                val startTime = DataAccess.getDatabaseDate(c.getString(0))
                                text =
                                    if (startTime.second == 1) {
                                        DateUtility.formatTime(context, startTime.time)
                                    } else {
                                        ""
                                    }
                            }
                            // The end time is column 0 plus column 5 minutes, with the same second
                            // == 1 test as the start column; e.g. 09:30 plus 90 minutes gives
                            // 11:00.
                            18 -> {
                                val endTime = DataAccess.getDatabaseDate(c.getString(0))
                                endTime.addMinutes(c.getInt(5))
                                text =
                                    if (endTime.second == 1) {
                                        DateUtility.formatTime(context, endTime.time)
                                    } else {
                                        ""
                                    }
                            }
                            else ->
                                if (c.isNull(field.fieldIndex))
                                    // Any other fieldID prints the raw column text, or an empty
                                    // cell when the column is null.
                                    text = ""
                                else
                                    text = c.getString(field.fieldIndex)
                        }

                        // Right alignment follows the field's alignment setting; any other
                        // alignment value renders as left.
                        writer.addStdTableCell(
                            text,
                            field.alignment == ReportField.ALIGNRIGHT
                        )
                        if (field.shouldTotal) {
                            // The first row stores value and later rows add to the stored sum,
                            // e.g. durations of 90 and 30 minutes over two rows total 1.5 + 0.5 =
                            // 2.00.
                            if (totals.indexOfKey(field.fieldID) >= 0) value += totals[field.fieldID]
                            totals.put(field.fieldID, value)
                        }
                    }
                    writer.endTableRow()
                } while (c.moveToNext())

                // The totals row appears only if at least one shown field is marked shouldTotal.
                if (totals.size() > 0) {
                    var firstItem = true
                    writer.beginTableRow()
                    for (field in fields) {
                        // The first shown entry of fields gives its cell to the "Total:" label,
                        // so that field's own total is never printed.
                        if (firstItem && field.shown) {
                            writer.addStdTableCell(
                                context.getString(R.string.total) + ":",
                                false
                            )
                            firstItem = false
                            continue
                        }
                        if (!field.shown)
                            continue

                        // A shown field without a total gets an empty left-aligned cell, so the
                        // row keeps the same number of cells as the header.
                        if (totals.indexOfKey(field.fieldID) >= 0) {
                            writer.addStdTableCell(
                                String.format("%.02f", totals[field.fieldID]),
                                field.alignment == ReportField.ALIGNRIGHT
                            )
                        } else {
                            writer.addStdTableCell("", false)
                        }
                    }
                    writer.endTableRow()
                }

                writer.endStdTable()
            }
            writer.endBody()
            writer.endHtml()
            // Flushing before the finally closes the stream pushes any buffered serializer output
            // into the file.
            serializer.flush()
        } finally {
            c.close()
            output.close()
        }
    }

    /**
     * IDs and shown flags are stored as parallel arrays in fields order, so index i of one matches
     * index i of the other on restore.
     */
    override fun onSaveInstance(data: Bundle) {
        data.putString("RptName", name)
        data.putLong("RptDate", dateIssued.timeInMillis)
        data.putString("RptInvoiceNo", invoiceNo)
        val fieldIDs = IntArray(fields.size)
        val fieldShowns = BooleanArray(fields.size)

        for (i in fieldIDs.indices) {
            fieldIDs[i] = fields[i].fieldID
            fieldShowns[i] = fields[i].shown
        }
        data.putIntArray("RptFields", fieldIDs)
        data.putBooleanArray("RptFieldShowns", fieldShowns)
    }

    /**
     * Reverses onSaveInstance and needs both arrays to be present; dateIssued is updated in place
     * rather than replaced.
     */
    override fun onRestoreInstance(context: Context, data: Bundle) {
        name = data.getString("RptName")
        dateIssued.timeInMillis = data.getLong("RptDate")
        invoiceNo = data.getString("RptInvoiceNo")
        val fieldIDs = data.getIntArray("RptFields")
        val fieldShowns = data.getBooleanArray("RptFieldShowns")

        // The list is rebuilt in saved order. Any ID for which createByFieldID returns null is
        // dropped along with its shown flag, so fields can end up shorter than what was saved.
        fields.clear()
        fieldIDs!!.indices
            .asSequence()
            .mapNotNull { i ->
                ReportField.createByFieldID(context, fieldIDs[i], false)?.also { it.shown = fieldShowns!![i] }
            }
            .forEach {
                fields.add(it)
            }
    }

    /**
     * Only the issue date and the invoice number are written here; name and the field selection
     * are not part of these attributes.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun saveOptions(writer: XmlSerializer) {
        writer.attribute("", "DateIssued", dateIssued.timeInMillis.toString())
        // With no invoice number the attribute is left out, and loadOptions reads it back as null.
        invoiceNo?.let { writer.attribute("", "InvoiceNo", it) }
    }

    override fun loadOptions(attrs: Attributes) {
        val tempDate = attrs.getValue("DateIssued")
        // DateIssued must be present and numeric, which holds for output of saveOptions. Unlike
        // onRestoreInstance, this replaces dateIssued with a new object.
        dateIssued = DateTime.fromTimeMs(tempDate.toLong())
        invoiceNo = attrs.getValue("InvoiceNo")
    }

    override fun compareTo(other: IReport): Int {
        // Null names compare as empty strings, so a null name sorts like "" and before any
        // non-empty name; when both are null the result is 0 directly.
        return if (name == null && other.name == null)
            0
        else
            (name ?: "").compareTo(other.name ?: "")
    }
}
