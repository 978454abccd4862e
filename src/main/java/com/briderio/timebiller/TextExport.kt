/*
 * Writes time entries and expenses from database cursors as UTF-8 CSV text: one header row of
 * column labels, then one row per cursor record, with every line ended by CRLF. Each export has
 * two overloads. The Uri overload opens a FileOutputStream, either directly for a file scheme or
 * through the content resolver, and hands it to the stream overload, which builds each line in one
 * reused StringBuilder and writes it. Every field is wrapped in double quotes, and cursor text and
 * custom labels pass through quoted(). Line breaks in notes are swapped for a LINEBREAKS entry so
 * each record stays on one line.
 */
package com.briderio.timebiller

import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

// A double quote inside a quoted CSV field is written twice, so the field does not end early.
internal fun String.quoted() = replace("\"", "\"\"")

/**
 * Holds no state beyond the LINEBREAKS table, so the exports can be called in any order. Each call
 * reads its own Configs for the custom labels and the line break style.
 */
object TextExport {
    // Replacements for line breaks in notes, indexed by the configured line break style
    private val LINEBREAKS = arrayOf(" ", "  ", "~`", "|")
    // Entry export to a Uri. A file Uri is opened by path, and any other scheme goes through the
    // content resolver. Both branches end in the stream overload, which closes the stream through
    // its writer.
    fun exportEntryCsv(
        context: Context,
        fileUri: Uri,
        records: Cursor,
    ) {
        // Only an exact "file" scheme takes the path branch, and then fileUri.path!! throws if the
        // Uri has no path. A null scheme falls through to the content resolver branch.
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            exportEntryCsv(
                context,
                FileOutputStream(fileUri.path!!),
                records,
            )
        } else {
            // openFileDescriptor can return null, and the !! then throws. Mode "wt" writes the
            // export from the start of the target and truncates a longer old file.
            context.contentResolver.openFileDescriptor(fileUri, "wt")!!.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { output ->
                    exportEntryCsv(context, output, records)
                }
            }
        }
    }

    // Writes one header line and then one line per record in the cursor, with twenty quoted fields
    // in the same order in both. The trailing numbers on header appends are zero-based column
    // positions, and the matching data appends carry the same numbers. Row fields read cursor
    // columns out of order: status comes from 12, bill-to from 18, paid date from 13 and break
    // minutes from 6.
    fun exportEntryCsv(
        context: Context,
        outputStream: FileOutputStream,
        records: Cursor,
    ) {
        // use closes the writer, and with it outputStream, when the block ends or throws. The
        // caller cannot write to the stream after this returns.
        outputStream.writer(Charsets.UTF_8).use { outWriter ->
            val config = Configs(context)
            // The same builder holds the header and then each data row; it is cleared at the start
            // of every row.
            val lineBuilder = StringBuilder()
            // Header labels come from string resources and are written without quoted(). Every
            // label but the last is followed by a comma, so the header line has no trailing comma.
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.entrydate),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.client),
                ),
            ) // 1
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.project),
                ),
            ) // 2
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.phase),
                ),
            ) // 3
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.task),
                ),
            ) // 4
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.starttime),
                ),
            ) // 5
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.duration),
                ),
            ) // 6 (hours)
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.status),
                ),
            ) // 7
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.currency),
                ),
            ) // 8
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.rate),
                ),
            ) // 9
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.ratetype),
                ),
            ) // 10
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.amount),
                ),
            ) // 11
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.billto),
                ),
            )
            // The three custom labels come from Configs rather than resources and go through
            // quoted(), so a double quote in a label cannot end the field. They head the values
            // read from cursor columns 14, 15 and 16.
            lineBuilder.append(String.format("\"%s\",", config.custom1.quoted()))
            lineBuilder.append(String.format("\"%s\",", config.custom2.quoted()))
            lineBuilder.append(String.format("\"%s\",", config.custom3.quoted()))
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.note),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.endtime),
                ),
            ) // 17
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.paiddate),
                ),
            )
            // Break time is the last column, so its format has no trailing comma and the CRLF
            // follows it directly.
            lineBuilder.append(
                String.format(
                    "\"%s\"",
                    context.getString(R.string.breaktime),
                ),
            )
            // The header line ends with CRLF, the same as every data row.
            outWriter.write(lineBuilder.append("\r\n").toString())
            // Locale.US keeps the date and time patterns in ASCII digits on any device. The %.02f
            // and %d fields below use String.format without a locale, so their digits and decimal
            // mark follow the device's default format locale.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
            // use closes the cursor after the loop, so the caller must not read records
            // afterwards.
            records.use {
                // moveToFirst is false for an empty cursor, and the file then holds only the
                // header line.
                if (records.moveToFirst()) {
                    do {
                        // Clearing the builder here keeps one row's text from carrying into the
                        // next, since the builder is shared.
                        lineBuilder.clear()

                        // The parsed value gives both the date for the first column and, through
                        // date.second, whether this row gets start and end time cells. When
                        // date.second is not 1, both cells are written empty.
                        val date = DataAccess.getDatabaseDate(
                            records.getString(0),
                        )

                        lineBuilder.append(
                            String.format("\"%s\"", dateFormat.format(date.time)),
                        )
                        // Client, project and task are read without a null check, unlike phase,
                        // currency and the later text columns.
                        lineBuilder.append(String.format(",\"%s\"", records.getString(1).quoted())) // 1
                        lineBuilder.append(String.format(",\"%s\"", records.getString(2).quoted())) // 2
                        // A null phase becomes an empty quoted field, which keeps the column count
                        // fixed.
                        lineBuilder.append(
                            String.format(",\"%s\"", if (records.isNull(3)) "" else records.getString(3).quoted()),
                        ) // 3
                        lineBuilder.append(String.format(",\"%s\"", records.getString(4).quoted())) // 4
                        // The start time is formatted from the date before the end time step below
                        // changes that date in place.
                        if (date.second == 1) { // 5
                            lineBuilder.append(
                                String.format(
                                    ",\"%s\"",
                                    timeFormat.format(
                                        date.time,
                                    ),
                                ),
                            )
                        } else {
                            lineBuilder.append(",\"\"")
                        }

                        // minutes to hours
                        lineBuilder.append(
                            String.format(",\"%.02f\"", records.getInt(5) / 60.0),
                        ) // 6

                        // Column 12 is turned into a StatusType and written back as its numeric
                        // value. The same status decides below whether an amount is written.
                        val status = StatusType.valueOf(records.getInt(12))
                        lineBuilder.append(
                            String.format(",\"%d\"", status.value),
                        ) // 7

                        // Currency is column 7; null gives an empty field.
                        lineBuilder.append(
                            String.format(",\"%s\"", if (records.isNull(7)) "" else records.getString(7).quoted()),
                        ) // 8
                        // A null rate is written as 0.00. Rate 12.5 gives "12.50".
                        lineBuilder.append(
                            String.format(",\"%.02f\"", if (records.isNull(9)) 0.0 else records.getDouble(9)),
                        ) // 9
                        // The rate type is written as its raw integer, and the amount step below
                        // compares the same column against RateType.FIXED.
                        lineBuilder.append(String.format(",\"%d\"", records.getInt(10))) // 10
                        // A non-billable entry gets an empty amount field rather than 0.00, so the
                        // row keeps twenty fields.
                        if (status == StatusType.NONBILLABLE) {
                            lineBuilder.append(String.format(",\"\""))
                        } else {
                            // A fixed rate is the whole amount. Any other rate type is scaled by
                            // duration in hours. For example, rate 40.0 with 90 minutes gives 40.0
                            // * 90 = 3600.0, then / 60.0 = 60.00. The product is a Double, so no
                            // integer division happens.
                            val value = if (records.getInt(10) == RateType.FIXED.value) {
                                records.getDouble(9)
                            } else {
                                records.getDouble(9) * records.getInt(5) / 60.0
                            }
                            lineBuilder.append(
                                String.format(",\"%.02f\"", value),
                            )
                        } // 11
                        // Bill-to comes from column 18, which sits after the note column in the
                        // cursor but is written before the custom values.
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (records.isNull(18)) "" else records.getString(18).quoted(),
                            ),
                        )
                        // Columns 14, 15 and 16 fill the three custom columns in the same order as
                        // the custom labels in the header.
                        lineBuilder.append(
                            String.format(",\"%s\"", if (records.isNull(14)) "" else records.getString(14).quoted()),
                        )
                        lineBuilder.append(
                            String.format(",\"%s\"", if (records.isNull(15)) "" else records.getString(15).quoted()),
                        )
                        lineBuilder.append(
                            String.format(",\"%s\"", if (records.isNull(16)) "" else records.getString(16).quoted()),
                        ) // 15
                        // The \r\n pair is replaced before a lone \n, so a Windows line break
                        // becomes one replacement instead of two. With style index 3, "a\r\nb"
                        // becomes "a|b". A style outside 0 to 3 throws
                        // ArrayIndexOutOfBoundsException. quoted() runs after the replacement, so
                        // doubled quotes in notes stay intact.
                        if (!records.isNull(17)) {
                            val value = records.getString(17)
                            val newValue =
                                value.replace("\r\n", LINEBREAKS[config.lineBreakStyle])
                                    .replace("\n", LINEBREAKS[config.lineBreakStyle])
                            lineBuilder.append(String.format(",\"%s\"", newValue.quoted()))
                        } else {
                            // A null note still writes an empty field so later columns keep their
                            // positions.
                            lineBuilder.append(",\"\"")
                        }
                        // This changes date in place by adding the duration and the break. It must
                        // stay after the start time is written. For example, 09:15 plus 90 minutes
                        // and a 15-minute break gives an end time of 11:00.
                        if (date.second == 1) {
                            date.addMinutes(records.getInt(5))
                            date.addMinutes(records.getInt(6))
                            lineBuilder.append(
                                String.format(
                                    ",\"%s\"",
                                    timeFormat.format(
                                        date.time,
                                    ),
                                ),
                            )
                        } else {
                            lineBuilder.append(",\"\"")
                        }
                        // The paid date in column 13 is parsed the same way as the entry date and
                        // formatted without a time. Null gives an empty field.
                        if (!records.isNull(13)) {
                            val dtPaid =
                                DataAccess.getDatabaseDate(
                                    records.getString(13),
                                )
                            lineBuilder.append(
                                String.format(
                                    ",\"%s\"",
                                    dateFormat.format(dtPaid.time),
                                ),
                            )
                        } else {
                            lineBuilder.append(",\"\"")
                        }
                        // Break minutes from column 6 are written as hours. 15 minutes gives 15 /
                        // 60.0 = 0.25, written as "0.25".
                        lineBuilder.append(
                            String.format(
                                ",\"%.02f\"",
                                records.getInt(6) / 60.0,
                            ),
                        )
                        // Each row is written as soon as it is built, so an exception partway
                        // through leaves the earlier rows in the output.
                        outWriter.write(lineBuilder.append("\r\n").toString())
                    } while (records.moveToNext())
                }
            }
        }
    }

    // Expense export to a Uri, following the same scheme split as exportEntryCsv. A file Uri
    // without a path throws at path!!.
    fun exportExpenseCsv(
        context: Context,
        fileUri: Uri,
        expenses: Cursor,
    ) {
        // Only an exact "file" scheme opens the path directly; any other scheme, or none, goes
        // through the content resolver.
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            exportExpenseCsv(
                context,
                FileOutputStream(fileUri.path!!),
                expenses,
            )
        } else {
            // A null result from openFileDescriptor throws at !!. Mode "wt" truncates the target
            // before writing.
            context.contentResolver.openFileDescriptor(fileUri, "wt")!!.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { output ->
                    exportExpenseCsv(context, output, expenses)
                }
            }
        }
    }

    // Writes one header line of eighteen labels and then one line per expense. Fields are written
    // in header order but read from cursor columns out of order: category comes from 14, currency
    // from 16, status from 9 and the note from 15. Closing the writer also closes outputStream.
    fun exportExpenseCsv(
        context: Context,
        outputStream: FileOutputStream,
        expenses: Cursor,
    ) {
        outputStream.writer(Charsets.UTF_8).use { outWriter ->
            val config = Configs(context)
            // The builder is shared by the header and all rows, as in the entry export.
            val lineBuilder = StringBuilder()
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.type),
                ),
            )

            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.entrydate),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.desc),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.client),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.project),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.startodo),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.distance),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.category),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.currency),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.receipt),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.rate),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.amount),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.status),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.paiddate),
                ),
            )
            lineBuilder.append(
                String.format(
                    "\"%s\",",
                    context.getString(R.string.billto),
                ),
            )
            // The two expense custom labels come from Configs and go through quoted(). They head
            // the values read from cursor columns 12 and 13.
            lineBuilder.append(String.format("\"%s\",", config.expenseCustom1.quoted()))
            lineBuilder.append(String.format("\"%s\",", config.expenseCustom2.quoted()))
            // Note is the last header field, so it has no trailing comma.
            lineBuilder.append(
                String.format(
                    "\"%s\"",
                    context.getString(R.string.note),
                ),
            )
            // The header line ends with CRLF, like each data row.
            outWriter.write(lineBuilder.append("\r\n").toString())
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // The cursor is closed when this block ends, including when it throws.
            expenses.use {
                // An empty cursor leaves only the header line in the file.
                if (expenses.moveToFirst()) {
                    do {
                        // Cleared before each row because the builder also held the header and the
                        // previous row.
                        lineBuilder.clear()
                        // The type is written as a raw integer and kept, because it chooses the
                        // rate and amount form below.
                        val type = expenses.getInt(1)
                        lineBuilder.append(
                            String.format("\"%d\"", type),
                        )
                        // Column 2 holds the expense date, written as yyyy-MM-dd with no time.
                        val date = DataAccess.getDatabaseDate(
                            expenses.getString(2),
                        )
                        lineBuilder.append(
                            String.format(",\"%s\"", dateFormat.format(date.time)),
                        )
                        // Description and client are read without a null check; project, in column
                        // 5, may be null.
                        lineBuilder.append(
                            String.format(",\"%s\"", expenses.getString(3).quoted()),
                        )
                        lineBuilder.append(
                            String.format(",\"%s\"", expenses.getString(4).quoted()),
                        )
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(5)) "" else expenses.getString(5).quoted(),
                            ),
                        )
                        // Odometer start (column 6) and distance (column 7) are written as whole
                        // numbers, with null giving an empty field.
                        lineBuilder.append(
                            String.format(",\"%s\"", if (expenses.isNull(6)) "" else expenses.getInt(6).toString()),
                        )
                        lineBuilder.append(
                            String.format(",\"%s\"", if (expenses.isNull(7)) "" else expenses.getInt(7).toString()),
                        )
                        // Category is read from column 14 and currency from column 16, out of
                        // cursor order.
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(14)) "" else expenses.getString(14).quoted(),
                            ),
                        )
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(16)) "" else expenses.getString(16).quoted(),
                            ),
                        )
                        // Column 10 is written as a receipt flag: exactly 1 gives Y, and any other
                        // value gives N.
                        lineBuilder.append(
                            String.format(",\"%s\"", if (expenses.getInt(10) == 1) "Y" else "N"),
                        )

                        // Mileage rows write the rate and derive the amount from rate times
                        // distance. For example, rate 0.5 with distance 120 gives 60.00. A null
                        // rate writes 0.00 in both cells.
                        if (type == ExpenseRec.MILEAGE) {
                            lineBuilder.append(
                                String.format(
                                    ",\"%.02f\"",
                                    if (expenses.isNull(8)) 0.0 else expenses.getDouble(8),
                                ),
                            )
                            val value = if (expenses.isNull(8)) {
                                0.0
                            } else {
                                expenses.getDouble(8) * expenses.getInt(7)
                            }
                            lineBuilder.append(
                                String.format(",\"%.02f\"", value),
                            )
                        } else {
                            // Other expense types leave the rate cell empty and write column 8
                            // itself as the amount.
                            lineBuilder.append(",\"\"")
                            lineBuilder.append(
                                String.format(",\"%.02f\"", expenses.getDouble(8)),
                            )
                        }
                        // Status is the raw integer from column 9.
                        lineBuilder.append(
                            String.format(",\"%d\"", expenses.getInt(9)),
                        )
                        // A null paid date in column 17 gives an empty field; otherwise the date
                        // is written as yyyy-MM-dd.
                        if (!expenses.isNull(17)) {
                            val dtPaid =
                                DataAccess.getDatabaseDate(
                                    expenses.getString(17),
                                )
                            lineBuilder.append(
                                String.format(",\"%s\"", dateFormat.format(dtPaid.time)),
                            )
                        } else {
                            lineBuilder.append(",\"\"")
                        }
                        // Bill-to comes from column 11, and columns 12 and 13 follow under the two
                        // custom labels.
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(11)) "" else expenses.getString(11).quoted(),
                            ),
                        )
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(12)) "" else expenses.getString(12).quoted(),
                            ),
                        )
                        lineBuilder.append(
                            String.format(
                                ",\"%s\"",
                                if (expenses.isNull(13)) "" else expenses.getString(13).quoted(),
                            ),
                        )
                        // The note is column 15. \r\n is replaced before \n so a Windows break
                        // yields one replacement. The false argument keeps the match
                        // case-sensitive. An out-of-range line break style throws.
                        if (!expenses.isNull(15)) {
                            val description = expenses.getString(15)
                                .replace("\r\n", LINEBREAKS[config.lineBreakStyle], false)
                                .replace("\n", LINEBREAKS[config.lineBreakStyle], false)
                            lineBuilder.append(
                                String.format(",\"%s\"", description.quoted()),
                            )
                        } else {
                            lineBuilder.append(",\"\"")
                        }
                        // The row ends with CRLF and is written at once, before the cursor moves
                        // on.
                        outWriter.write(lineBuilder.append("\r\n").toString())
                    } while (expenses.moveToNext())
                }
            }
        }
    }
}
