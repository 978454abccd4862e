/*
 * Turns one time-entry or expense record, read through DataAccess cursors, into labelled display
 * rows (ViewItem) sorted into four groups for an expandable list. A caller fills the map with
 * generate, regenerate or generateExpense, then reads labels and rows back through getGroup,
 * getChildItem and getChildren using the same group and child positions. A successful fill writes
 * keys 0 to 3 of data, in order identification, amounts, custom fields and other, possibly with
 * empty lists. generateExpense also swaps the group labels to the expense set, and that set stays
 * in place for later getGroup calls. Row ids come from one shared, clock-seeded random generator.
 */
package com.briderio.timebiller

import android.content.Context
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import kotlin.random.Random

class EntryViewData(context: Context) {
    /**
     * Labels start as the time-entry set; this is a var because generateExpense replaces it with
     * the expense labels.
     */
    private var groups = context.resources.getStringArray(R.array.viewgroups)
    /**
     * Computed once here from the entry label array, at construction.
     */
    val groupCount = groups.size
    /**
     * Maps a group position to its row list; keys 0 to 3 are set only by a fill that finds a row.
     */
    val data = HashMap<Int, ArrayList<ViewItem>>()

    /** Returns the group label for the indicated group position.  */
    fun getGroup(groupIndex: Int): String {
        // An index outside the current label array throws ArrayIndexOutOfBoundsException.
        return groups[groupIndex]
    }
    //--------------------------------------------------------------------
    /** Returns the child item for the indicated group and child position.  */
    fun getChildItem(groupIndex: Int, childIndex: Int): ViewItem {
        // The !! throws NullPointerException for a group that has not been filled, for example
        // before the first successful generate; a bad child index throws from ArrayList.
        return data[groupIndex]!![childIndex]
    }
    //--------------------------------------------------------------------
    /** Returns the ViewItems of the indicated group.  */
    fun getChildren(groupIndex: Int): ArrayList<ViewItem>? {
        // Unlike getChildItem, this returns null instead of throwing for an unfilled group.
        return data[groupIndex]
    }

    /**
     * Supplies the id of every ViewItem; seeded from the clock so ids differ between runs, and
     * values are not checked for uniqueness.
     */
    private val keyGen = Random(System.currentTimeMillis())
    //--------------------------------------------------------------------
    fun regenerate(context: Context, db: DataAccess, entryID: Long) {
        // Clearing first means a missing entry leaves the map empty rather than holding the
        // previous record's rows, because generate returns before writing any group.
        data.clear()
        generate(context, db, entryID)
    }
    //--------------------------------------------------------------------
    fun generate(context: Context, db: DataAccess, entryID: Long): Boolean {
        // Reused for each group in turn: filled, stored under its key, then replaced by a new list
        // so the stored lists are never shared.
        var lsGroup = ArrayList<ViewItem>()

        // use closes the cursor on every exit, including the return false and return true made
        // from inside the lambda.
        db.getEntryEx(entryID).use { cursor ->
            if (!cursor.moveToFirst())
                // No row for this id: data is left as it was and false is returned.
                return false

            // Column positions are fixed by the query behind getEntryEx; column 12 holds the
            // status code.
            val status = StatusType.valueOf(cursor.getInt(12))

            //  Group: identification
            val d = DataAccess.getDatabaseDate(cursor.getString(0))
            // Each row draws a fresh random id just before it is added.
            var g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.date, context.getString(R.string.entrydate),
                DateUtility.formatFullDate(context, d.time)))
            g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.client, context.getString(R.string.client), cursor.getString(1)))
            g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.project, context.getString(R.string.project), cursor.getString(2)))
            // The phase row is optional and appears only when column 3 is not null.
            if (!cursor.isNull(3)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.version, context.getString(R.string.phase), cursor.getString(3)))
            }
            g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.task, context.getString(R.string.task), cursor.getString(4)))
            g = keyGen.nextInt()
            // Columns 5 and 6 hold minutes shown as hours with two decimals, so 90 and 30 give
            // "1.50h (0.50h)"; the icon is picked from statusImages by the raw code in column 12.
            lsGroup.add(
                ViewItem(
                    g, StatusType.statusImages[cursor.getInt(12)], context.getString(R.string.durationline),
                    String.format(
                        "%.02fh (%.02fh)",
                        cursor.getInt(5).toDouble() / 60.0, cursor.getInt(6).toDouble() / 60.0
                    )
                )
            )
            //  A seconds value of 1 marks an entry with a start time
            if (d.second == 1) {
                // The end time is the start plus both minute counts: a 09:00 start with 90 and 30
                // minutes shows "09:00 - 11:00".
                val ed = DateTime.fromTimeMs(d.timeInMillis)
                ed.addMinutes(cursor.getInt(5))
                ed.addMinutes(cursor.getInt(6))
                g = keyGen.nextInt()
                lsGroup.add(
                    ViewItem(
                        g, R.drawable.clock, context.getString(R.string.startend),
                        String.format(
                            "%s - %s",
                            DateUtility.formatTime(context, d.time),
                            DateUtility.formatTime(context, ed.time)
                        )
                    )
                )
            }

            //  Store group list
            data[0] = lsGroup
            lsGroup = ArrayList()

            //  Group: amounts
            if (status !== StatusType.NONBILLABLE) {
                // Amount rows are built only for billable statuses; for NONBILLABLE, group 1 is
                // stored as an empty list.
                g = keyGen.nextInt()
                // Shows the rate name from column 8 with its value from column 9 to four decimals;
                // the icon is picked by the rate type code in column 10.
                lsGroup.add(
                    ViewItem(
                        g, RateType.rateImages[cursor.getInt(10)], context.getString(R.string.rate),
                        String.format("%s (%.4f)", cursor.getString(8), cursor.getDouble(9))
                    )
                )

                //  Amount
                val amount = if (RateType.valueOf(cursor.getInt(10)) === RateType.FIXED)
                    // A FIXED rate takes column 9 as the whole amount; otherwise the amount is
                    // column 5 minutes times the hourly rate over 60, so 90 minutes at 40.0 gives
                    // 60.0, and only column 5 enters the product.
                    cursor.getDouble(9) else cursor.getInt(5) * cursor.getDouble(9) / 60.0
                g = keyGen.nextInt()
                // Column 7 is a prefix, blank when null, so prefix "£" and 60.0 give "£60.00"; the
                // number follows the default locale's decimal format.
                lsGroup.add(
                    ViewItem(
                        g, R.drawable.amount, context.getString(R.string.amount),
                        String.format(
                            "%s%.02f",
                            if (cursor.isNull(7)) "" else cursor.getString(7), amount
                        )
                    )
                )

                //  Date paid
                if (status === StatusType.PAID) {
                    // A paid-date row needs both PAID status and a non-null column 13.
                    if (!cursor.isNull(13)) {
                        g = keyGen.nextInt()
                        lsGroup.add(
                            ViewItem(
                                g, R.drawable.paiddate, context.getString(R.string.paiddate),
                                DateUtility.formatFullDate(
                                    context,
                                    DataAccess.getDatabaseDate(
                                        cursor.getString(13)
                                    ).time
                                )
                            )
                        )
                    }
                }

                //  Bill to
                g = keyGen.nextInt()
                // The bill-to row from column 18 is added for every billable entry, with no null
                // check.
                lsGroup.add(
                    ViewItem(
                        g, R.drawable.contact, context.getString(R.string.billto), cursor
                            .getString(18)
                    )
                )
            }

            //  Store group list
            data[1] = lsGroup
            lsGroup = ArrayList()

            //  Group: custom fields
            val config = Configs(context)
            // Custom rows take their labels from Configs and appear only for non-null columns 14
            // to 16; all three share the custom1 icon.
            if (!cursor.isNull(14)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.custom1, config.custom1, cursor.getString(14)))
            }
            if (!cursor.isNull(15)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.custom1, config.custom2, cursor.getString(15)))
            }
            if (!cursor.isNull(16)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.custom1, config.custom3, cursor.getString(16)))
            }

            //  Store group list
            data[2] = lsGroup
            lsGroup = ArrayList()

            //  Group: other
            if (!cursor.isNull(17)) {
                g = keyGen.nextInt()
                // The note comes from column 17; group 3 is stored even when it is empty.
                lsGroup.add(ViewItem(g, R.drawable.note, context.getString(R.string.note), cursor.getString(17)))
            }

            //  Store group list
            data[3] = lsGroup
            return true
        }
    }
    //--------------------------------------------------------------------
    fun generateExpense(context: Context, db: DataAccess, expenseID: Long): Boolean {
        var lsGroup = ArrayList<ViewItem>()
        // The label set is swapped before the query and kept afterwards, so getGroup returns
        // expense labels from now on, even when no row is found.
        groups = context.resources.getStringArray(R.array.expviewgroups)

        db.getExpenseEx(expenseID).use { cursor ->
            if (!cursor.moveToFirst())
                // A missing expense returns false and leaves data as it was.
                return false

            // Column 8 holds the status and column 0 the expense kind, which is compared with the
            // ExpenseRec constants.
            val status = StatusType.valueOf(cursor.getInt(8))
            val expenseType = cursor.getInt(0)

            //  Group: identification
            var g: Int
            val d = DataAccess.getDatabaseDate(cursor.getString(1))
            g = keyGen.nextInt()
            lsGroup.add(
                ViewItem(
                    g, R.drawable.date, context.getString(R.string.entrydate),
                    DateUtility.formatFullDate(context, d.time)
                )
            )
            g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.expense, context.getString(R.string.desc), cursor.getString(2)))
            g = keyGen.nextInt()
            lsGroup.add(ViewItem(g, R.drawable.client, context.getString(R.string.client), cursor.getString(3)))
            if (!cursor.isNull(4)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.project, context.getString(R.string.project), cursor.getString(4)))
            }
            if (expenseType == ExpenseRec.GENERAL) {
                // The category row is shown only for GENERAL expenses whose column 14 is not null.
                if (!cursor.isNull(14)) {
                    g = keyGen.nextInt()
                    lsGroup.add(
                        ViewItem(g, R.drawable.foldercategory, context.getString(R.string.category), cursor
                            .getString(14))
                    )
                }
            }

            //  Store group list
            data[0] = lsGroup
            lsGroup = ArrayList()

            //  Group: amounts
            var isMileage = false
            val isNonBillable = status === StatusType.NONBILLABLE
            if (expenseType == ExpenseRec.GENERAL) {
                //  Amount
                g = keyGen.nextInt()
                // A GENERAL expense always shows its column 7 amount, even when non-billable, with
                // the icon taken from statusImages by status.value.
                lsGroup.add(
                    ViewItem(
                        g, StatusType.statusImages[status.value],
                        context.getString(R.string.amount),
                        String.format(
                            "%s%.02f",
                            if (cursor.isNull(11)) "" else cursor.getString(11), cursor.getDouble(7)
                        )
                    )
                )
            } else if (expenseType == ExpenseRec.MILEAGE) {
                //  Mileage
                g = keyGen.nextInt()
                // Column 5 is the starting reading and column 6 the distance, so 1200 and 35 give
                // "35 (1200 - 1235)".
                lsGroup.add(
                    ViewItem(
                        g, R.drawable.mileage, context.getString(R.string.mileage),
                        String.format(
                            "%d (%d - %d)", cursor.getInt(6), cursor.getInt(5),
                            cursor.getInt(5) + cursor.getInt(6)
                        )
                    )
                )
                isMileage = true
            }

            // Everything in this block is skipped for NONBILLABLE, so a non-billable mileage
            // expense shows only its distance row in group 1.
            if (!isNonBillable) {
                //  Amount and currency (mileage only)
                if (expenseType == ExpenseRec.MILEAGE) {
                    g = keyGen.nextInt()
                    // For mileage, column 7 is the per-unit rate: 35 units at 0.5 give "17.50 @
                    // 0.5000" after the column 11 prefix.
                    lsGroup.add(
                        ViewItem(
                            g, StatusType.statusImages[status.value],
                            context.getString(R.string.amount),
                            String.format(
                                "%s%.02f @ %.04f", if (cursor.isNull(11)) "" else cursor.getString(11),
                                cursor.getDouble(7) * cursor.getInt(6), cursor.getDouble(7)
                            )
                        )
                    )
                }

                //  Date paid
                if (status === StatusType.PAID) {
                    // A paid-date row needs both PAID status and a non-null column 16.
                    if (!cursor.isNull(16)) {
                        g = keyGen.nextInt()
                        lsGroup.add(
                            ViewItem(
                                g, R.drawable.paiddate, context.getString(R.string.paiddate),
                                DateUtility.formatFullDate(context, DataAccess.getDatabaseDate(cursor.getString(16)).time)
                            )
                        )
                    }
                }

                //  Bill to
                g = keyGen.nextInt()
                // The bill-to row from column 10 is added for every billable expense.
                lsGroup.add(ViewItem(g, R.drawable.contact, context.getString(R.string.billto), cursor.getString(10)))
            }

            //  Store group list
            data[1] = lsGroup
            lsGroup = ArrayList()

            //  Group: custom fields
            val config = Configs(context)
            // Expense custom rows use the expense labels from Configs and appear only for non-null
            // columns 12 and 13.
            if (!cursor.isNull(12)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.custom1, config.expenseCustom1, cursor.getString(12)))
            }
            if (!cursor.isNull(13)) {
                g = keyGen.nextInt()
                lsGroup.add(ViewItem(g, R.drawable.custom1, config.expenseCustom2, cursor.getString(13)))
            }

            //  Store group list
            data[2] = lsGroup
            lsGroup = ArrayList()

            //  Group: other
            if (!cursor.isNull(15)) {
                g = keyGen.nextInt()
                // The note comes from column 15; group 3 is stored even when it is empty.
                lsGroup.add(ViewItem(g, R.drawable.note, context.getString(R.string.note), cursor.getString(15)))
            }

            //  Store group list
            data[3] = lsGroup
            // The result reports the mileage kind rather than success, so a found GENERAL expense
            // returns false, the same as a missing one.
            return isMileage
        }
    }
}
