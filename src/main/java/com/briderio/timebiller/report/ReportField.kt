/*
 * Describes one report column: an ID, header text, a column index (or -1), visibility, text
 * alignment and whether the column is summed. The three constructors differ only in which of
 * alignment and shouldTotal they take, defaulting to left alignment and no total. Companion
 * factories build each predefined column, taking its header text from string resources or, for
 * custom columns, from Configs. createByFieldID maps the integer IDs 1 to 26 onto those factories.
 * clone returns a field-by-field copy, so a report can change its own copy's visibility or
 * alignment without touching another.
 */
package com.briderio.timebiller.report

import android.content.Context
import com.briderio.timebiller.Configs
import com.briderio.timebiller.R

// Represents a field in a report (a column).
class ReportField : Cloneable {
    var fieldID: Int         // The field's ID.
    var displayName: String  // The text to display in the header column.
    var fieldIndex: Int      // Index of the field (-1 if none).
    var shown: Boolean       // Controls whether the field is part of the report or not.
    var alignment: Int       // Alignment of text for this field.
    var shouldTotal: Boolean // Defines whether the field should be summarized.

    /**
     * Object.clone copies the fields one by one; since they are primitives and an immutable
     * String, the copy shares no mutable state with the original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    // Minimum constructor, sets alignment to left.
    constructor(id: Int, name: String, field: Int, isShown: Boolean) {
        fieldID = id
        displayName = name
        fieldIndex = field
        shown = isShown
        alignment = ALIGNLEFT
        shouldTotal = false
    }

    // Construct with alignment (shouldTotal false).
    constructor(id: Int, name: String, field: Int, isShown: Boolean, align: Int) {
        fieldID = id
        displayName = name
        fieldIndex = field
        shown = isShown
        alignment = align
        shouldTotal = false
    }

    // Full constructor with shouldTotal.
    constructor(id: Int, name: String, field: Int, isShown: Boolean, align: Int, isTotal: Boolean) {
        fieldID = id
        displayName = name
        fieldIndex = field
        shown = isShown
        alignment = align
        shouldTotal = isTotal
    }

    /**
     * Values stored in alignment; the factories below pass only ALIGNRIGHT explicitly and
     * otherwise get ALIGNLEFT from the shorter constructor.
     */
    companion object {
        val ALIGNLEFT: Int = 0
        val ALIGNCENTRE: Int = 1
        val ALIGNRIGHT: Int = 2

        /**
         * Rebuilds a column from its stored ID; for example, 12 with expense true gives ID 12
         * headed by the expense custom 1 name. The expense flag matters only for IDs 12 and 13,
         * and any ID outside 1 to 26 throws IllegalArgumentException. Each call returns a new
         * default instance, so shown, alignment and shouldTotal come from the factory, not from
         * any earlier copy.
         */
        fun createByFieldID(context: Context, fieldID: Int, expense: Boolean): ReportField {
            return when (fieldID) {
                1 -> EntryDate(context)
                2 -> Client(context)
                3 -> Project(context)
                4 -> Phase(context)
                5 -> Task(context)
                6 -> Duration(context)
                7 -> Currency(context)
                8 -> Rate(context)
                9 -> RateType(context)
                10 -> Amount(context)
                11 -> Contact(context)
                12 -> Custom1(context, expense)
                13 -> Custom2(context, expense)
                14 -> Custom3(context)
                15 -> Note(context)
                16 -> Status(context)
                17 -> Start(context)
                18 -> End(context)
                19 -> BreakTime(context)
                20 -> Description(context)
                21 -> StartOdo(context)
                22 -> EndOdo(context)
                23 -> Distance(context)
                24 -> Category(context)
                25 -> Receipt(context)
                26 -> PaidDate(context)
                else -> throw IllegalArgumentException("Invalid field ID.")
            }
        }

        fun EntryDate(context: Context): ReportField {
            return ReportField(1, context.getString(R.string.entrydate), 0, true)
        }

        fun Client(context: Context): ReportField {
            return ReportField(2, context.getString(R.string.client), 1, true)
        }

        fun Project(context: Context): ReportField {
            return ReportField(3, context.getString(R.string.project), 2, true)
        }

        fun Phase(context: Context): ReportField {
            return ReportField(4, context.getString(R.string.phase), 3, true)
        }

        fun Task(context: Context): ReportField {
            return ReportField(5, context.getString(R.string.task), 4, true)
        }

        /**
         * Right-aligned and totaled; Duration, BreakTime, Amount and Distance are the only
         * factories that set shouldTotal.
         */
        fun Duration(context: Context): ReportField {
            return ReportField(6, context.getString(R.string.duration), 5, true, ALIGNRIGHT, true)
        }

        fun BreakTime(context: Context): ReportField {
            return ReportField(19, context.getString(R.string.breaktime), 6, true, ALIGNRIGHT, true)
        }

        /**
         * Start and End carry fieldIndex -1, as do Amount and EndOdo, so these columns have no
         * index of their own.
         */
        fun Start(context: Context): ReportField {
            return ReportField(17, context.getString(R.string.starttime), -1, true)
        }

        fun End(context: Context): ReportField {
            return ReportField(18, context.getString(R.string.endtime), -1, true)
        }

        /**
         * Status, Contact, RateType, Custom1 to Custom3, Note, Receipt and PaidDate start hidden;
         * all other factories start shown.
         */
        fun Status(context: Context): ReportField {
            return ReportField(16, context.getString(R.string.status), 10, false)
        }

        /**
         * The header text comes from R.string.billto, and ID 11 uses column index 16.
         */
        fun Contact(context: Context): ReportField {
            return ReportField(11, context.getString(R.string.billto), 16, false)
        }

        fun Currency(context: Context): ReportField {
            return ReportField(7, context.getString(R.string.currency), 7, true)
        }

        fun Rate(context: Context): ReportField {
            return ReportField(8, context.getString(R.string.rate), 8, true, ALIGNRIGHT)
        }

        fun RateType(context: Context): ReportField {
            return ReportField(9, context.getString(R.string.ratetype), 9, false)
        }

        fun Amount(context: Context): ReportField {
            return ReportField(10, context.getString(R.string.amount), -1, true, ALIGNRIGHT, true)
        }

        /**
         * JvmOverloads also emits a one-argument overload for Java callers, with expense false,
         * which selects the time-entry custom name.
         */
        @JvmOverloads
        fun Custom1(context: Context, expense: Boolean = false): ReportField {
            // A Configs is created per call to read the custom column header.
            val cfgs = Configs(context)
            return ReportField(12, if (expense) cfgs.expenseCustom1 else cfgs.custom1, 12, false)
        }

        @JvmOverloads
        fun Custom2(context: Context, expense: Boolean = false): ReportField {
            val cfgs = Configs(context)
            return ReportField(13, if (expense) cfgs.expenseCustom2 else cfgs.custom2, 13, false)
        }

        /**
         * Custom3 has no expense variant and shares column index 14 with Category.
         */
        fun Custom3(context: Context): ReportField {
            val cfgs = Configs(context)
            return ReportField(14, cfgs.custom3, 14, false)
        }

        fun Note(context: Context): ReportField {
            return ReportField(15, context.getString(R.string.note), 15, false)
        }

        /**
         * Column indexes repeat across factories: Description shares 6 with BreakTime, StartOdo
         * shares 3 with Phase, Distance shares 4 with Task and Receipt shares 9 with RateType. So
         * fieldIndex alone does not identify a column, while each fieldID from 1 to 26 is used by
         * exactly one factory.
         */
        fun Description(context: Context): ReportField {
            return ReportField(20, context.getString(R.string.desc), 6, true)
        }

        fun StartOdo(context: Context): ReportField {
            return ReportField(21, context.getString(R.string.start), 3, true, ALIGNRIGHT)
        }

        fun EndOdo(context: Context): ReportField {
            return ReportField(22, context.getString(R.string.end), -1, true, ALIGNRIGHT)
        }

        fun Distance(context: Context): ReportField {
            return ReportField(23, context.getString(R.string.distance), 4, true, ALIGNRIGHT, true)
        }

        fun Category(context: Context): ReportField {
            return ReportField(24, context.getString(R.string.category), 14, true)
        }

        fun Receipt(context: Context): ReportField {
            return ReportField(25, context.getString(R.string.receipt), 9, false)
        }

        fun PaidDate(context: Context): ReportField {
            return ReportField(26, context.getString(R.string.paiddate), 11, false)
        }
    }
}
