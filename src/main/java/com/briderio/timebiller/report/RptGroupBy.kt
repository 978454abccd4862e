/*
 * Renders entries from a cursor as an XHTML report split into groups, with one table per group and
 * an optional subtotal row after each. generate writes the title and the date-filter line, then
 * walks the cursor once. Whenever a row's group value differs from the previous row's, it closes
 * the prior table with its subtotals and starts a new heading and table. The last group is closed
 * after the loop. The settings can be kept in a Bundle through onSaveInstance/onRestoreInstance,
 * or as XML attributes through saveOptions/loadOptions; the XML form covers only title, date mode
 * and grouping choice.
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

class RptGroupBy(context: Context) : RptEntryBase() {
    override var name: String? = null
    override val fields = ArrayList<ReportField>()

    var title: String? = null
    /**
     * dateType selects the line written under the title: 0 writes none, 1 writes the start to end
     * range, and 2 writes only the start date.
     */
    var dateType = 1
    /**
     * groupField is an index into grpFields, not a field ID; the default 1 selects field ID 2.
     */
    var groupField = 1
    var startDate: DateTime = DateTime()
    var endDate: DateTime = DateTime()

    public override fun clone(): Any {
        return super.clone()
    }

    override val reportType: Int
        get() = IReport.RPTGROUPBY

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun generate(context: Context, output: FileOutputStream, c: Cursor) {
        /* This will generate an HTML report. */
        val serializer = Xml.newSerializer()
        // The finally block closes both the cursor and the output stream whether generation
        // completes or throws, so the caller must not reuse either afterwards.
        try {
            val writer = XhtmlWriter(serializer)
            writer.setupWriter(output, "UTF-8")
            writer.beginHtml()

            writer.beginHead(title)
            writer.addStdTableStyles()
            writer.endHead()

            writer.beginBody()

            /* Add title and filter descriptions. */
            serializer.startTag("", "h1")
            serializer.text(title)
            serializer.endTag("", "h1")
            // A dateType above zero other than 1 or 2 still emits an empty paragraph.
            if (this.dateType > 0) {
                serializer.startTag("", "p")
                when (this.dateType) {
                    /* Date range. */
                    1 -> {
                        val s = String.format("%s - %s",
                            DateUtility.formatShortDate(context, startDate.time),
                            DateUtility.formatShortDate(context, endDate.time)
                        )
                        serializer.text(s)
                    }
                    /* Start date only. */
                    2 -> serializer.text(DateUtility.formatShortDate(context, startDate.time))
                }
                serializer.endTag("", "p")
            }
            // Running subtotals for the current group, keyed by field ID; a fresh array replaces
            // it after each group's table closes, so sums never carry across groups.
            var total = SparseArray<Double?>()

			/* Get the report field to group by. */
            val groupByField = ReportField.createByFieldID(context, grpFields[this.groupField], false)

            /* Loop through all records.  We will only output the change
			 * in group.
			 */
            var lastGroup = ""
            // firstGroup stops a table being closed before the first heading exists; lastGroup
            // holds the previous row's group string.
            var firstGroup = true
            // Rows are grouped only by comparing each row with the one before, so the cursor must
            // already be sorted by the group value; otherwise a heading and table repeat each time
            // a value reappears. An empty cursor yields only the title and filter line.
            if (c.moveToFirst()) {
                do {
					/* Find out which group this row is in. */
                    var group: String
                    when (this.groupField) {
						/* Group by entry date. */
						0 -> {
                            // Grouping choice 0 formats the stored entry date as a short date, so
                            // entries on the same day share a heading.
                            group = DateUtility.formatShortDate(
                                context,
                                DataAccess.getDatabaseDate(c.getString(groupByField.fieldIndex)).time
                            )
                        }

						// Choice 5 reads its group value straight from cursor column 17 rather
						// than from groupByField.
						5 -> {
                            group = c.getString(17)
                        }

                        else -> {
                            // A null group column becomes an empty string, so all such rows fall
                            // under one heading with no text.
                            group = if (c.isNull(groupByField.fieldIndex)) {
                                ""
                            } else {
                                c.getString(groupByField.fieldIndex)
                            }
                        }
                    }

					/* Check to see if this is the first row or the group has changed. */
                    if (firstGroup || group.compareTo(lastGroup) != 0) {
						/* If we need a table closing, close it now. */
                        if (firstGroup)
                            firstGroup = false
                        else {
							/* Write out subtotals. */
                            if (total.size() > 0) {
                                writer.beginTableRow()
                                // The first shown entry in fields is used for the "Total:" label,
                                // even when it is totalled.
                                var first = true
                                for (f in fields) {
                                    if (first && f.shown) {
                                        writer.addStdTableCell(
                                            context.getString(R.string.total) + ":",
                                            false
                                        )
                                        first = false
                                    } else {
                                        if (!f.shown) continue

                                        /* See if there is a value to display. */
                                        var s: String
                                        if (total.indexOfKey(f.fieldID) >= 0) {
                                            // Subtotals print with two decimals, e.g. 3.5 prints
                                            // as "3.50".
                                            s = String.format("%.02f", total[f.fieldID])
                                            writer.addStdTableCell(
                                                s,
                                                f.alignment == ReportField.ALIGNRIGHT
                                            )
                                        } else {
                                            writer.addStdTableCell("", false)
                                        }
                                    }
                                }
                                writer.endTableRow()
                            }
                            // The table is closed even when no subtotal row was written.
                            writer.endStdTable()
                            total = SparseArray()
                        }

						/* Write out the new group. */
                        serializer.startTag("", "h2")
                        serializer.text(group)
                        serializer.endTag("", "h2")

						/* Start a new table. */
                        writer.beginStdTable()
                        writer.beginTableRow()
                        // Header cells follow the order of fields and skip fields not shown; data
                        // and subtotal rows skip the same fields, keeping the columns aligned.
                        for (f in fields) {
                            if (!f.shown) continue
                            writer.addStdTableHeader(f.displayName)
                        }
                        writer.endTableRow()
                        lastGroup = group
                    }

					/* This handles actually writing out the data. */
                    writer.beginTableRow()
                    for (f in fields) {
                        if (!f.shown) continue
                        var s: String
                        // v is the value added to the subtotal; only fields 6, 19 and 10 set it,
                        // so any other totalled field adds 0.0.
                        var v = 0.0
                        when (f.fieldID) {
                            /* Date fields. */
                            1, 26 -> {
                                s = if (c.isNull(f.fieldIndex)) {
                                    ""
                                } else {
                                    DateUtility.formatShortDate(
                                        context,
                                        DataAccess.getDatabaseDate(c.getString(f.fieldIndex)).time
                                    )
                                }
                            }

                            /* Minute values shown as hours. */
                            6, 19 -> {
                                // Stored minutes are shown as hours, e.g. 90 becomes "1.50"; the
                                // display uses the integer read of the column and the subtotal
                                // uses the double read.
                                s = String.format("%.02f", c.getInt(f.fieldIndex) / 60.0)
                                v = c.getDouble(f.fieldIndex) / 60
                            }

                            8 -> s = String.format("%.02f", c.getDouble(f.fieldIndex))
							9 -> {
                                // The stored integer indexes the rate-type label array; a value
                                // outside that array throws.
                                val rtypes = context.resources.getStringArray(R.array.ratetypes)
                                s = rtypes[c.getInt(f.fieldIndex)]
                            }

                            10 -> {
                                // A fixed rate takes the rate in column 8 as the amount. Otherwise
                                // the amount is that rate times the minutes in column 5, divided
                                // by 60, e.g. 40.0 × 90 / 60 = 60.00.
                                if (c.getInt(9) == RateType.FIXED.value) {
                                    v = c.getDouble(8)
                                    s = String.format("%.02f", v)
                                } else {
                                    v = (c.getDouble(8)
                                            * c.getInt(5)
                                            / 60)
                                    s = String.format("%.02f", v)
                                }
                            }

							16 -> {
                                // The stored integer indexes the status label array in the same
                                // way as the rate type.
                                val typeset = context.resources.getStringArray(R.array.statustypes)
                                s = typeset[c.getInt(f.fieldIndex)]
                            }

							17 -> {
                                val dt = DataAccess.getDatabaseDate(c.getString(0))
                                // The start time is printed only when the parsed value's second
                                // field equals 1; otherwise the cell is empty.
                                s = if (dt.second == 1) {
                                    DateUtility.formatTime(context, dt.time)
                                } else {
                                    ""
                                }
                            }

							18 -> {
                                val dt1 = DataAccess.getDatabaseDate(c.getString(0))
                                // The end time is not stored but derived: the start from column 0
                                // plus the minutes in column 5, e.g. 09:00 plus 90 gives 10:30. It
                                // is shown under the same second-field check.
                                dt1.addMinutes(c.getInt(5))
                                s = if (dt1.second == 1) {
                                    DateUtility.formatTime(context, dt1.time)
                                } else {
                                    ""
                                }
                            }

							else -> {
                                // Any other field is printed as its raw column string, with null
                                // shown as an empty cell.
                                s = if (c.isNull(f.fieldIndex)) {
                                    ""
                                } else {
                                    c.getString(f.fieldIndex)
                                }
                            }
                        }
                        writer.addStdTableCell(
                            s,
                            f.alignment == ReportField.ALIGNRIGHT
                        )

                        /* Update the subtotal if necessary. */
                        if (f.shouldTotal) {
                            // The first value for a field is stored as it is, and later rows add
                            // to it, e.g. 1.5 then 2.0 gives 3.5.
                            if (total.indexOfKey(f.fieldID) >= 0) {
                                v += total[f.fieldID]!!
                            }
                            total.put(f.fieldID, v)
                        }
                    }
                    writer.endTableRow()
                } while (c.moveToNext())
            }
            // Closes the last group, which no group change follows.
            if (!firstGroup) {
				/* Write out subtotals. */
                if (total.size() > 0) {
                    writer.beginTableRow()
                    var first = true
                    for (f in fields) {
                        if (first && f.shown) {
                            writer.addStdTableCell(context.getString(R.string.total) + ":", false)
                            first = false
                        } else {
                            if (!f.shown) continue

                            /* See if there is a value to display. */
                            if (total.indexOfKey(f.fieldID) >= 0) {
                                val s = String.format("%.02f", total[f.fieldID])
                	            writer.addStdTableCell(s, f.alignment == ReportField.ALIGNRIGHT)
            	            } else {
            	                writer.addStdTableCell("", false)
        	                }
    	                }
    	            }
	                writer.endTableRow()
	            }
				// This mirrors the closing done on a group change; with no rows firstGroup stays
				// true and no table is opened or closed.
				writer.endStdTable()
			}

            writer.endBody()
            writer.endHtml()
            // Flushing before the finally block closes the stream pushes any buffered serializer
            // output into the file.
            serializer.flush()
        } finally {
            c.close()
            output.close()
        }
    }

    /**
     * Fields are saved as two parallel arrays of IDs and shown flags, matched index for index, and
     * onRestoreInstance relies on that pairing.
     */
    override fun onSaveInstance(data: Bundle) {
        data.putString("RptName", name)
        data.putString("RptTitle", title)
        data.putInt("RptDateType", dateType)
        data.putInt("RptGrpField", groupField)
        data.putLong("RptStartDate", startDate.timeInMillis)
        data.putLong("RptEndDate", endDate.timeInMillis)
        val flds = IntArray(fields.size)
        val shns = BooleanArray(fields.size)
        for (i in flds.indices) {
            flds[i] = fields[i].fieldID
            shns[i] = fields[i].shown
        }
        data.putIntArray("RptFields", flds)
        data.putBooleanArray("RptFieldShowns", shns)
    }

    /**
     * Each field is rebuilt from its ID, so only the shown flag is carried over; both arrays must
     * be present, or the !! checks throw.
     */
    override fun onRestoreInstance(context: Context, data: Bundle) {
        name = data.getString("RptName")
        title = data.getString("RptTitle")
        dateType = data.getInt("RptDateType")
        groupField = data.getInt("RptGrpField")
        startDate.timeInMillis = data.getLong("RptStartDate")
        endDate.timeInMillis = data.getLong("RptEndDate")
        val flds = data.getIntArray("RptFields")
        val shns = data.getBooleanArray("RptFieldShowns")
        // Clearing drops the defaults added in init, so the list holds exactly the saved fields in
        // saved order.
        fields.clear()
        for (i in flds!!.indices) {
            val f = ReportField.createByFieldID(context, flds[i], false)
            f.shown = shns!![i]
            fields.add(f)
        }
    }

    /**
     * Only the title, date mode and grouping choice are written; the dates and the field list are
     * not part of these options.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun saveOptions(writer: XmlSerializer) {
        writer.attribute("", "Title", title)
        writer.attribute("", "DateType", dateType.toString())
        writer.attribute("", "GroupField", groupField.toString())
    }

    /**
     * Both numeric attributes must be present and parse as integers, or toInt throws.
     */
    override fun loadOptions(attrs: Attributes) {
        title = attrs.getValue("Title")
        dateType = attrs.getValue("DateType").toInt()
        groupField = attrs.getValue("GroupField").toInt()
    }

    override fun compareTo(other: IReport): Int {
        // Two null names compare equal; a null name on either side compares as an empty string.
        return if (name == null && other.name == null)
            0
        else
            (name ?: "").compareTo(other.name ?: "")
    }

    /**
     * grpFields maps groupField to a field ID, e.g. 0 gives ID 1 and 5 gives ID 16; an index past
     * 10 throws in generate.
     */
    companion object {
        /**
         * List of report fields to be used as a grouping field.
         */
        private val grpFields = intArrayOf(1, 2, 3, 4, 5, 16, 11, 7, 12, 13, 14)
    }

    /**
     * The default title and fields are set on construction; the order of this list is the column
     * order in generate.
     */
    init {
        title = context.getString(R.string.grprpt)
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
}
