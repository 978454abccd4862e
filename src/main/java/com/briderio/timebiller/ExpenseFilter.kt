/*
 * Holds expense filter criteria in a Bundle and turns them into a parameterized WHERE fragment
 * over the Expenses table, with args holding the matching values in placeholder order. Criteria
 * come from the setters, from a caller-supplied Bundle, from SharedPreferences through load, or
 * from restoreInstance. generateWhere must run before args is read, and it needs StartDate and
 * EndDate to be set. A missing ID key or -1, a null string and a true status flag each mean no
 * restriction, and save and load round-trip those values.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Bundle

import com.briderio.utility.DateTime

import java.util.ArrayList

class ExpenseFilter {
    /**
     * Keyed by criterion name; the dataIn constructor keeps the caller's Bundle itself, so the
     * setters write into that Bundle.
     */
    private var data: Bundle
    /**
     * Holds the values for the ? placeholders in order. generateWhere clears and refills it.
     */
    var args:ArrayList<String> = arrayListOf()

    constructor() {
        data = Bundle()
        args = arrayListOf()
    }

    constructor(dataIn: Bundle) {
        data = dataIn
        args = arrayListOf()
    }

    fun setStartDate(date: DateTime) {
        data.putSerializable("StartDate", date)
    }

    fun setEndDate(date: DateTime) {
        data.putSerializable("EndDate", date)
    }

    /**
     * Each status flag defaults to true, which means rows with that status are included.
     */
    fun includeNonBillable(): Boolean {
        return data.getBoolean("NonBillable", true)
    }

    fun includeUnpaid(): Boolean {
        return data.getBoolean("Unpaid", true)
    }

    fun includeBilled(): Boolean {
        return data.getBoolean("Billed", true)
    }

    fun includePaid(): Boolean {
        return data.getBoolean("Paid", true)
    }

    /**generateWhere
     * Creates the where clause for database expense views from the filter values.
     * Placeholder values are appended to args for use in a prepared statement.
     * @return String containing where clause fragment.
     */
    fun generateWhere() : String {
        val where = StringBuilder()
        args.clear()

        where.append(" Expenses.EntryDate BETWEEN ? AND ? AND")
        args.add(DataAccess.formatDatabaseDate(data.getSerializable("StartDate") as DateTime))
        args.add(DataAccess.formatDatabaseDate(data.getSerializable("EndDate") as DateTime))

        // -1 marks an unset id; each criterion that is set adds one clause and one arg, in the
        // same order as the placeholders.
        if (data.getLong("ClientID", -1) != -1L) {
            where.append(" Expenses.ClientID = ? AND")
            args.add(data.getLong("ClientID").toString())
        }
        if (data.getLong("ProjectID", -1) != -1L) {
            where.append(" Expenses.ProjectID = ? AND")
            args.add(data.getLong("ProjectID").toString())
        }
        if (data.getString("Category") != null) {
            where.append(" Expenses.Category = ? AND")
            args.add(data.getString("Category") ?: "")
        }
        if (data.getInt("ExpenseTypeID", -1) != -1) {
            where.append(" Expenses.ExpenseTypeID = ? AND")
            args.add(data.getInt("ExpenseTypeID").toString())
        }
        if (data.getLong("ContactID", -1) != -1L) {
            where.append(" Expenses.ContactID = ? AND")
            args.add(data.getLong("ContactID").toString())
        }
        if (data.getString("Currency") != null) {
            where.append(" Expenses.Currency = ? AND")
            args.add(data.getString("Currency") ?: "")
        }
        if (data.getString("Custom1") != null) {
            where.append(" Expenses.Custom1 = ? AND")
            args.add(data.getString("Custom1") ?: "")
        }
        if (data.getString("Custom2") != null) {
            where.append(" Expenses.Custom2 = ? AND")
            args.add(data.getString("Custom2") ?: "")
        }
        // Status flags work by exclusion: a false flag adds StatusID != its code (Unpaid 1, Billed
        // 2, Paid 3, NonBillable 0), so clearing Billed and Paid adds two clauses with args 2 and
        // 3.
        if (!(data.getBoolean("Unpaid", true))) {
            where.append(" Expenses.StatusID != ? AND")
            args.add("1")
        }
        if (!(data.getBoolean("Billed", true))) {
            where.append(" Expenses.StatusID != ? AND")
            args.add("2")
        }
        if (!(data.getBoolean("Paid", true))) {
            where.append(" Expenses.StatusID != ? AND")
            args.add("3")
        }
        if (!(data.getBoolean("NonBillable", true))) {
            where.append(" Expenses.StatusID != ? AND")
            args.add("0")
        }

        //remove the last " AND"
        if (where.isEmpty()) return ""
        where.setLength(where.length - 4)

        // Every clause ends in " AND", and the four-character trim removes the last one; with only
        // ClientID 7 set, the result is " Expenses.EntryDate BETWEEN ? AND ? AND Expenses.ClientID
        // = ?" and args holds start, end and "7".
        return where.toString()
    }

    /**
     * Writes every criterion to the named private preferences file. commit writes synchronously.
     * Absent keys are saved as the no-restriction values load uses: -1 for IDs, true for flags.
     */
    fun save(context: Context, prefName:String) {
        val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val e = sp.edit()
        // Dates are stored as millisecond times; a missing date throws at the cast.
        e.putLong("StartDate", (data.getSerializable("StartDate") as DateTime).timeInMillis)
        e.putLong("EndDate", (data.getSerializable("EndDate") as DateTime).timeInMillis)
        e.putLong("ClientID", data.getLong("ClientID", -1))
        e.putLong("ProjectID", data.getLong("ProjectID", -1))
        e.putString("Category", data.getString("Category"))
        e.putInt("ExpenseTypeID", data.getInt("ExpenseTypeID", -1))
        e.putLong("ContactID", data.getLong("ContactID", -1))
        e.putString("Currency", data.getString("Currency"))
        e.putString("Custom1", data.getString("Custom1"))
        e.putString("Custom2", data.getString("Custom2"))
        e.putBoolean("Unpaid", data.getBoolean("Unpaid", true))
        e.putBoolean("Billed", data.getBoolean("Billed", true))
        e.putBoolean("Paid", data.getBoolean("Paid", true))
        e.putBoolean("NonBillable", data.getBoolean("NonBillable", true))
        e.commit()
    }

    fun load(context: Context, prefName:String) {
        val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // A preferences file without dates gives time 0 for both, so start and end come back
        // equal.
        data.putSerializable("StartDate", DateTime.fromTimeMs(sp.getLong("StartDate", 0L)))
        data.putSerializable("EndDate", DateTime.fromTimeMs(sp.getLong("EndDate", 0L)))
        // Unset values come back as -1 or null and are written explicitly; generateWhere treats
        // them the same as absent keys.
        data.putLong("ClientID", sp.getLong("ClientID", -1))
        data.putLong("ProjectID", sp.getLong("ProjectID", -1))
        data.putString("Category", sp.getString("Category", null))
        data.putInt("ExpenseTypeID", sp.getInt("ExpenseTypeID", -1))
        data.putLong("ContactID", sp.getLong("ContactID", -1))
        data.putString("Currency", sp.getString("Currency", null))
        data.putString("Custom1", sp.getString("Custom1", null))
        data.putString("Custom2", sp.getString("Custom2", null))
        data.putBoolean("Unpaid", sp.getBoolean("Unpaid", true))
        data.putBoolean("Billed", sp.getBoolean("Billed", true))
        data.putBoolean("Paid", sp.getBoolean("Paid", true))
        data.putBoolean("NonBillable", sp.getBoolean("NonBillable", true))
    }

    fun saveInstance(): Bundle {
        // Returns a copy, so later setter calls do not change what the caller stored;
        // restoreInstance copies the same way, so the caller's Bundle stays separate.
        return data.clone() as Bundle
    }

    fun restoreInstance(savedData: Bundle) {
        data = savedData.clone() as Bundle
    }
}
