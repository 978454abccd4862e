/*
 * Holds a set of entry filter settings in a Bundle and turns them into a parameterized SQL where
 * clause, with the matching values collected in args. The settings can be stored in
 * SharedPreferences and read back, or copied to and from an instance Bundle. Absent settings apply
 * no filter: -1 for IDs, null for strings and true for status flags. Start and end dates must be
 * set, loaded or restored before generateWhere or save is called, because both cast them straight
 * to DateTime.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Bundle
import com.briderio.utility.DateTime

/*
 * Used to generate a SQL where clause from a list of filter items
 */
class EntryFilter() {
	/**
	 * Filter settings by key; a key that is not present means that filter is off.
	 */
	private var data: Bundle = Bundle()
	/**
	 * Values for the ? placeholders, in the order the clauses were appended. generateWhere
	 * rebuilds this list, so it matches only the most recent clause.
	 */
	var args: ArrayList<String> = ArrayList()

	/**
	 * Keeps a reference to the caller's Bundle rather than a copy, so later changes made through
	 * either reference are seen by both.
	 */
	constructor(dataIn: Bundle) : this() {
		data = dataIn
	}

	fun setStartDate(date: DateTime) {
		data.putSerializable("StartDate", date)
	}

	fun setEndDate(date: DateTime) {
		data.putSerializable("EndDate", date)
	}

	/**
	 * Defaults to true, so a missing flag means entries with that status are included.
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

	/**
	 * Each condition is written with a trailing " AND", and the last four characters are removed
	 * at the end. With only dates set, the result is " Entries.EntryDate BETWEEN ? AND ?" and args
	 * holds the start and end dates.
	 */
	fun generateWhere(): String {
		val sb = StringBuilder()
		val startDate: DateTime
		val endDate: DateTime
		args.clear()
		//Select entries where entry date is within range
		sb.append(" Entries.EntryDate BETWEEN ? AND ? AND")
		// Fails if no start date is present, because null cannot be cast to DateTime.
		startDate = data.getSerializable("StartDate") as DateTime
		args.add(DataAccess.formatDatabaseDate(startDate))
		endDate = data.getSerializable("EndDate") as DateTime
		args.add(DataAccess.formatDatabaseDate(endDate))
		//Client filter
		if (data.getLong("ClientID", -1) != -1L) {
			sb.append(" Entries.ClientID = ? AND")
			args.add(data.getLong("ClientID").toString())
		}
		//Project filter
		if (data.getLong("ProjectID", -1) != -1L) {
			sb.append(" Entries.ProjectID = ? AND")
			args.add(data.getLong("ProjectID").toString())
		}

		//Phase filter
		if (data.getString("Phase") != null) {
			sb.append(" Entries.Phase = ? AND")
			args.add(data.getString("Phase", ""))
		}

		//Task filter
		if (data.getLong("TaskID", -1) != -1L) {
			sb.append(" Entries.TaskID = ? AND")
			args.add(data.getLong("TaskID").toString())
		}

		//Contact filter
		if (data.getLong("ContactID", -1) != -1L) {
			sb.append(" Entries.ContactID = ? AND")
			args.add(data.getLong("ContactID").toString())
		}

		//Currency filter
		if (data.getString("Currency") != null) {
			sb.append(" Entries.Currency = ? AND")
			args.add(data.getString("Currency", ""))
		}

		//RateType filter
		if (data.getInt("RateTypeID", -1) != -1) {
			// This condition uses the Rates table, so the query that uses this clause must include
			// Rates.
			sb.append(" Rates.RateTypeID = ? AND")
			args.add(data.getInt("RateTypeID").toString())
		}

		//Custom Fields
		if (data.getString("Custom1") != null) {
			sb.append(" Entries.Custom1 = ? AND")
			args.add(data.getString("Custom1", ""))
		}
		if (data.getString("Custom2") != null) {
			sb.append(" Entries.Custom2 = ? AND")
			args.add(data.getString("Custom2", ""))
		}
		if (data.getString("Custom3") != null) {
			sb.append(" Entries.Custom3 = ? AND")
			args.add(data.getString("Custom3", ""))
		}

		//Status, add filter if any of the items is turned off
		if (!data.getBoolean("Unpaid", true)) {
			// A status that is turned off adds an exclusion. With Unpaid and Paid off, the
			// conditions are StatusID != ? twice, and the args are "1" then "3".
			sb.append(" Entries.StatusID != ? AND")
			args.add("1")
		}
		if (!data.getBoolean("Billed", true)) {
			sb.append(" Entries.StatusID != ? AND")
			args.add("2")
		}
		if (!data.getBoolean("Paid", true)) {
			sb.append(" Entries.StatusID != ? AND")
			args.add("3")
		}
		if (!data.getBoolean("NonBillable", true)) {
			sb.append(" Entries.StatusID != ? AND")
			args.add("0")
		}

		//If the length is 0, just return empty, if there's data, strip off the last " AND"
		return if (sb.isEmpty()) "" else sb.delete(sb.length - 4, sb.length).toString()
	}

	fun save(context: Context, prefName: String) {
		val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
		val editor = prefs.edit()
		val startDate: DateTime
		val endDate: DateTime
		//Save filter values
		startDate = data.getSerializable("StartDate") as DateTime
		// Dates are stored as epoch milliseconds, and load rebuilds them with DateTime.fromTimeMs.
		editor.putLong("StartDate", startDate.timeInMillis)
		endDate = data.getSerializable("EndDate") as DateTime
		editor.putLong("EndDate", endDate.timeInMillis)
		// Absent keys are saved with the same defaults generateWhere and load use: -1 for IDs and
		// true for status flags, so they apply no filter.
		editor.putLong("ClientID", data.getLong("ClientID", -1))
		editor.putLong("ProjectID", data.getLong("ProjectID", -1))
		// A null string removes the key from SharedPreferences, so load reads it back as null and
		// no filter applies.
		editor.putString("Phase", data.getString("Phase"))
		editor.putLong("TaskID", data.getLong("TaskID", -1))
		editor.putLong("ContactID", data.getLong("ContactID", -1))
		editor.putString("Currency", data.getString("Currency"))
		editor.putInt("RateTypeID", data.getInt("RateTypeID", -1))
		editor.putString("Custom1", data.getString("Custom1"))
		editor.putString("Custom2", data.getString("Custom2"))
		editor.putString("Custom3", data.getString("Custom3"))
		//save statuses
		editor.putBoolean("Unpaid", data.getBoolean("Unpaid", true))
		editor.putBoolean("Billed", data.getBoolean("Billed", true))
		editor.putBoolean("Paid", data.getBoolean("Paid", true))
		editor.putBoolean("NonBillable", data.getBoolean("NonBillable", true))
		// apply writes the values to disk in the background and does not report failures.
		editor.apply() //Saves values for the next usage
	}

	fun load(context: Context, prefName: String) {
		val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
		//Load filter values
		val startDate = DateTime.fromTimeMs(prefs.getLong("StartDate", 0))
		data.putSerializable("StartDate", startDate)
		val endDate = DateTime.fromTimeMs(prefs.getLong("EndDate", 0))
		data.putSerializable("EndDate", endDate)
		// Every key is overwritten with the stored value or the no-filter default, replacing
		// anything set earlier.
		data.putLong("ClientID", prefs.getLong("ClientID", -1))
		data.putLong("ProjectID", prefs.getLong("ProjectID", -1))
		data.putString("Phase", prefs.getString("Phase", null))
		data.putLong("TaskID", prefs.getLong("TaskID", -1))
		data.putLong("ContactID", prefs.getLong("ContactID", -1))
		data.putString("Currency", prefs.getString("Currency", null))
		data.putInt("RateTypeID", prefs.getInt("RateTypeID", -1))
		data.putString("Custom1", prefs.getString("Custom1", null))
		data.putString("Custom2", prefs.getString("Custom2", null))
		data.putString("Custom3", prefs.getString("Custom3", null))
		//load statuses
		data.putBoolean("Unpaid", prefs.getBoolean("Unpaid", true))
		data.putBoolean("Billed", prefs.getBoolean("Billed", true))
		data.putBoolean("Paid", prefs.getBoolean("Paid", true))
		data.putBoolean("NonBillable", prefs.getBoolean("NonBillable", true))
	}

	fun saveInstance(): Bundle {
		// Returns a copy of the Bundle, so later changes to the copy or to the filter do not
		// affect the other; the stored DateTime objects are still shared.
		return data.clone() as Bundle
	}

	//Get the previously saved instance
	fun restoreInstance(savedData: Bundle) {
		// Copies the Bundle so the caller's Bundle and this filter do not share changes.
		data = savedData.clone() as Bundle
	}

}
