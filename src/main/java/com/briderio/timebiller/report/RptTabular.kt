/*
 * Renders a tabular XHTML report from a cursor of entries and keeps the report's own settings.
 * generate() writes a heading, an optional date line, a header row, one row per cursor row and an
 * optional totals row. Each cell's text is chosen by the field's ID, and a running sum is kept per
 * field ID for fields marked to total. The title and date type go to XML through
 * saveOptions/loadOptions. The Bundle methods also keep the dates and the ordered field IDs with
 * their shown flags.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.SparseArray
import android.util.Xml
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
 * Tabular report. Displays entries in tabular form with totals.
 */

class RptTabular(context: Context) : RptEntryBase() {
    /**
     * Used both as the XHTML head title and as the h1 text; set to a string resource in init and
     * replaced by loadOptions or onRestoreInstance.
     */
    var title: String?
    var dateType: Int

    /**
     * Kept across onSaveInstance/onRestoreInstance as epoch milliseconds, but saveOptions does not
     * write it to XML.
     */
    var startDate: DateTime = DateTime()

    var endDate: DateTime = DateTime()

    override var name: String? = null
    override val fields: ArrayList<ReportField> = ArrayList()
    override val reportType: Int
        get() {
            return IReport.RPTTABULAR
        }

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun generate(context: Context, output: FileOutputStream, c: Cursor) {
        // generate owns both the cursor and the output stream: the finally block closes them
        // whether writing succeeds or throws.
        val s = Xml.newSerializer()
        try {
            val writer = XhtmlWriter(s)
            writer.setupWriter(output, "UTF-8")
            writer.beginHtml()
            writer.beginHead(title)
            writer.addStdTableStyles()
            writer.endHead()
            writer.beginBody()

            s.startTag("", "h1")
            s.text(title)
            s.endTag("", "h1")

            // Each branch writes only text, so the p element opened here is closed once for every
            // positive dateType.
            if (dateType > 0) {
                s.startTag("", "p")
                when (dateType) {
                    // date range
                    1 -> {
                        val start = DateUtility.formatShortDate(context, startDate.getTime())
                        val end = DateUtility.formatShortDate(context, endDate.getTime())
                        s.text(String.format("%s - %s", start, end))
                    }
                    // single date
                    2 -> s.text(DateUtility.formatShortDate(context, startDate.getTime()))
                }
                s.endTag("", "p")
            }

            writer.beginStdTable()

            writer.beginTableRow()

            // Headers are filtered on f.shown exactly like the data and total cells, so every row
            // has the same number of columns in the same order.
            run {
                for (f in fields) {
                    if (f.shown) {
                        writer.addStdTableHeader(f.displayName)
                    }
                }
            }

            writer.endTableRow()

            // get totals for columns that have that option set
            val dTotals = SparseArray<Double>()

            if (c.moveToFirst()) {
                do {
                    writer.beginTableRow()

                    for (f in fields) {
                        if (f.shown) {

                            var value = ""
                            var amount = 0.0
                            when (f.fieldID) {
                                1 -> {
                                    // A null date leaves the cell as an empty string instead of
                                    // parsing it.
                                    if (!c.isNull(f.fieldIndex)) {
                                        value = DateUtility.formatShortDate(
                                            context,
                                            DataAccess.getDatabaseDate(
                                                c.getString(
                                                    f.fieldIndex
                                                )
                                            ).getTime()
                                        )
                                    }
                                }

                                // minutes shown as hours
                                6, 19 -> {
                                    value = String.format("%.02f", c.getInt(f.fieldIndex) / 60.0)
                                    // Only this case and field 10 set amount, so a totaling field
                                    // of any other ID adds 0.0 per row; e.g. rows of 90 and 30
                                    // minutes total 1.5 + 0.5 = 2.00.
                                    amount = c.getDouble(f.fieldIndex) / 60.0
                                }

                                9 -> {
                                    val rateTypes =
                                        context.getResources().getStringArray(R.array.ratetypes)
                                    // The stored integer is used directly as an index into the
                                    // ratetypes array, so it must be within that array's range.
                                    value = rateTypes[c.getInt(f.fieldIndex)]
                                }

                                8 -> {
                                    value = String.format("%.02f", c.getDouble(f.fieldIndex))
                                }

                                10 -> {
                                    // Columns 8, 9 and 5 are read by fixed index rather than
                                    // through f.fieldIndex, so the cursor must put them at those
                                    // positions.
                                    if (c.getInt(9) == RateType.FIXED.value) {
                                        amount = c.getDouble(8)
                                        value = String.format("%.02f", amount)
                                    } else {
                                        // Non-fixed rates are charged per hour of the minutes in
                                        // column 5; e.g. 30.0 with 90 minutes gives 30.0 * 90 / 60
                                        // = 45.00.
                                        amount = c.getDouble(8) * c.getInt(5) / 60.0
                                        value = String.format("%.02f", amount)
                                    }
                                }

                                16 -> {
                                    val statusTypes =
                                        context.getResources()
                                            .getStringArray(R.array.statustypes)
                                    // Like the rate type, the stored integer indexes the
                                    // statustypes array directly.
                                    value = statusTypes[c.getInt(f.fieldIndex)]
                                }

                                17 -> {
                                    val dStart = DataAccess.getDatabaseDate(c.getString(0))
                                    // The start time is printed only when the parsed date's second
                                    // field is exactly 1; otherwise the cell stays empty.
                                    if (dStart.second == 1) {
                                        value = DateUtility.formatTime(context, dStart.getTime())
                                    }
                                }

                                18 -> {
                                    val dEnd = DataAccess.getDatabaseDate(c.getString(0))
                                    // The end is derived from the start in column 0 plus the
                                    // minutes in column 5; e.g. 09:00 plus 90 gives 10:30.
                                    dEnd.addMinutes(c.getInt(5))
                                    if (dEnd.second == 1) {
                                        value = DateUtility.formatTime(context, dEnd.getTime())
                                    }
                                }

                                26 -> {
                                    if (!c.isNull(f.fieldIndex)) {
                                        value = DateUtility.formatShortDate(
                                            context,
                                            DataAccess.getDatabaseDate(
                                                c.getString(
                                                    f.fieldIndex
                                                )
                                            ).getTime()
                                        )
                                    }
                                }

                                else -> {
                                    // Any other field is printed as the cursor's raw string, or
                                    // empty when null.
                                    if (!c.isNull(f.fieldIndex)) {
                                        value = c.getString(f.fieldIndex)
                                    }
                                }
                            }
                            writer.addStdTableCell(
                                value,
                                f.alignment == ReportField.ALIGNRIGHT
                            )

                            // The sum is read back, increased and put again under the same key, so
                            // it grows across rows.
                            if (f.shouldTotal) {
                                // check if a total already exits
                                if (dTotals.indexOfKey(f.fieldID) >= 0) {
                                    amount += dTotals.get(f.fieldID)
                                }
                                dTotals.put(f.fieldID, amount)
                            }
                        }
                    }
                    writer.endTableRow()
                } while (c.moveToNext())
            }

            // The totals row appears only when at least one shown field with shouldTotal was
            // visited, which needs at least one cursor row.
            if (dTotals.size() > 0) {
                // print the totals
                writer.beginTableRow()
                var first = true
                for (f in fields) {
                    // The first shown field's position gets the "Total:" label, and its own total is
                    // never printed.
                    if (first && f.shown) {
                        writer.addStdTableCell(
                            context.getString(R.string.total) + ":",
                            false
                        )
                        first = false
                    } else {
                        if (f.shown) {
                            // if there is a total, write it out, otherwise, just write an empty cell
                            if (dTotals.indexOfKey(f.fieldID) >= 0) {
                                // Totals are always printed with two decimals, whatever the
                                // column's own cell format.
                                writer.addStdTableCell(
                                    String.format("%.02f", dTotals.get(f.fieldID)),
                                    f.alignment == ReportField.ALIGNRIGHT
                                )
                            } else {
                                writer.addStdTableCell("", false)
                            }
                        }
                    }
                }
                writer.endTableRow()
            }

            writer.endStdTable()

            writer.endBody()

            writer.endHtml()

            // The serializer may buffer output, so it is flushed before the finally block closes
            // the stream.
            s.flush()
        } finally {
            c.close()
            output.close()
        }
    }

    public override fun onSaveInstance(data: Bundle) {
        data.putString("RptName", name)
        data.putString("RptTitle", title)
        data.putInt("RptDateType", dateType)
        data.putLong("RptStartDate", startDate.getTimeInMillis())
        data.putLong("RptEndDate", endDate.getTimeInMillis())

        // The two arrays are parallel: index i holds fields[i]'s ID and its shown flag, so field
        // order survives the round trip.
        val fieldIDs = IntArray(fields.size)
        val shownVals = BooleanArray(fields.size)
        for (i in fieldIDs.indices) {
            fieldIDs[i] = fields[i].fieldID
            shownVals[i] = fields[i].shown
        }
        data.putIntArray("RptFields", fieldIDs)
        data.putBooleanArray("RptFieldShowns", shownVals)
    }

    public override fun onRestoreInstance(context: Context, data: Bundle) {
        name = data.getString("RptName")
        title = data.getString("RptTitle")
        dateType = data.getInt("RptDateType")
        startDate.setTimeInMillis(data.getLong("RptStartDate"))
        endDate.setTimeInMillis(data.getLong("RptEndDate"))
        val ids = data.getIntArray("RptFields")
        val shown = data.getBooleanArray("RptFieldShowns")
        // The defaults added in init are dropped so the restored list holds only the saved fields,
        // in saved order.
        this.fields.clear()
        // The !! throws NullPointerException if the Bundle lacks the RptFields key.
        for (i in ids!!.indices) {
            val f = ReportField.createByFieldID(context, ids[i], false)
            // IDs that createByFieldID cannot build are skipped, while shown is still read at the
            // same index i, which keeps each flag with its own ID.
            if (f != null) {
                f.shown = shown!![i]
                this.fields.add(f)
            }
        }
    }

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun saveOptions(writer: XmlSerializer) {
        // Only title and dateType go to XML; the dates and fields are not written here.
        writer.attribute("", "Title", title)
        writer.attribute("", "DateType", Integer.toString(dateType))
    }

    override fun loadOptions(attrs: Attributes) {
        title = attrs.getValue("Title")
        // Integer.parseInt throws NumberFormatException when the DateType attribute is missing or
        // not a whole number.
        dateType = Integer.parseInt(attrs.getValue("DateType"))
    }

    /**
     * Runs after the property initializers above, so fields already exists here; it sets the
     * defaults of a new report: the resource title, a date range line and 20 fields in this column
     * order.
     */
    init {
        title = context.getString(R.string.tabrpt)

        dateType = 1

        fields.add(ReportField.EntryDate(context))
        fields.add(ReportField.Client(context))
        fields.add(ReportField.Project(context))
        fields.add(ReportField.Phase(context))
        fields.add(ReportField.Task(context))
        fields.add(ReportField.Duration(context))
        fields.add(ReportField.BreakTime(context))
        fields.add(ReportField.Start(context))
        fields.add(ReportField.End(context))
        fields.add(ReportField.Status(context))
        fields.add(ReportField.Contact(context))
        fields.add(ReportField.Currency(context))
        fields.add(ReportField.Rate(context))
        fields.add(ReportField.RateType(context))
        fields.add(ReportField.Amount(context))
        fields.add(ReportField.Custom1(context))
        fields.add(ReportField.Custom2(context))
        fields.add(ReportField.Custom3(context))
        fields.add(ReportField.Note(context))
        fields.add(ReportField.PaidDate(context))
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun compareTo(other: IReport): Int {
        // Two null names compare as equal. A null name on either side is compared as an empty
        // string.
        if (name == null && other.name == null) {
            return 0
        }

        return (name ?: "").compareTo(other.name ?: "")
    }
}
