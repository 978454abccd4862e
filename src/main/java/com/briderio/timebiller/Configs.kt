/*
 * Wraps the app's default SharedPreferences as typed properties and methods, each reading or
 * writing one fixed key. Every write goes through edit() and apply(). Several values are kept as
 * strings and parsed on each read. Dates are stored as epoch milliseconds, with a sentinel value
 * meaning unset. restorePreferences reads an XML backup and writes each item back into the same
 * preferences.
 */
package com.briderio.timebiller

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.sax.RootElement
import android.sax.TextElementListener
import android.util.Xml
import com.briderio.utility.DateTime
import java.io.FileInputStream
import java.io.IOException
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class Configs(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Resource defaults for the custom field names, read once at construction and used when the
     * Custom keys are absent; the expense fields reuse the first two.
     */
    private val defCustom1 = context.getString(R.string.custom1)
    private val defCustom2 = context.getString(R.string.custom2)
    private val defCustom3 = context.getString(R.string.custom3)

    /**
     * Stored as a string and parsed on every read, so a stored value that is not an integer makes
     * toInt throw NumberFormatException.
     */
    val minTimeInterval: Int
        get() {
            val minute = prefs.getString("MinTimeInterval", "1")
            return minute!!.toInt()
        }

    var isMinTime: Boolean
        get() = prefs.getBoolean("MinTime", true)
        set(value) {
            prefs.edit().apply {
                putBoolean("MinTime", value)
                apply()
            }
        }

    /**
     * Shared writer for the boolean keys that have no dedicated setter body, such as
     * DefaultBillable, StartOnMonday and ShowWeekNumber.
     */
    private fun setBoolean(tag: String, value: Boolean) {
        prefs.edit().apply {
            putBoolean(tag, value)
            apply()
        }
    }

    val isStartOnMonday: Boolean
        get() = prefs.getBoolean("StartOnMonday", false)

    val isShowWeekNumber: Boolean
        get() = prefs.getBoolean("ShowWeekNumber", false)

    var isDefaultBillable: Boolean
        get() = prefs.getBoolean("DefaultBillable", true)
        set(value) {
            setBoolean("DefaultBillable", value)
        }

    var defaultCurrency: String
        get() = prefs.getString("DefaultCurrency", "") ?: ""
        set(value) {
            prefs.edit().apply {
                putString("DefaultCurrency", value)
                apply()
            }
        }

    /**
     * The enum is stored by its int value; when the key is missing, WEEK's value is the default.
     */
    var entryTimeScale: ViewStyle
        get() = ViewStyle.valueOf(prefs.getInt("EntryTimeScale", ViewStyle.WEEK.value))
        set(value) {
            prefs.edit().apply {
                putInt("EntryTimeScale", value.value)
                apply()
            }
        }

    var expenseTimeScale: ViewStyle
        get() = ViewStyle.valueOf(prefs.getInt("ExpenseTimeScale", ViewStyle.WEEK.value))
        set(value) {
            prefs.edit().apply {
                putInt("ExpenseTimeScale", value.value)
                apply()
            }
        }

    var custom1: String
        get() = prefs.getString("Custom1", defCustom1) ?: ""
        set(name) {
            prefs.edit().apply {
                putString("Custom1", name)
                apply()
            }
        }

    var custom2: String
        get() = prefs.getString("Custom2", defCustom2) ?: ""
        set(name) {
            prefs.edit().apply {
                putString("Custom2", name)
                apply()
            }
        }

    var custom3: String
        get() = prefs.getString("Custom3", defCustom3) ?: ""
        set(name) {
            prefs.edit().apply {
                putString("Custom3", name)
                apply()
            }
        }

    var expenseCustom1: String
        get() = prefs.getString("ExpenseCustom1", defCustom1) ?: ""
        set(name) {
            prefs.edit().apply {
                putString("ExpenseCustom1", name)
                apply()
            }
        }

    var expenseCustom2: String
        get() = prefs.getString("ExpenseCustom2", defCustom2) ?: ""
        set(name) {
            prefs.edit().apply {
                putString("ExpenseCustom2", name)
                apply()
            }
        }

    var customPeriodStart: DateTime?
        get() {
            val d = DateTime()
            val t = prefs.getLong("PeriodStart", -1L)
            // -1 means no custom start is set: a missing key reads as -1, and assigning null
            // writes -1, so both give null here.
            if (t == -1L) return null
            d.timeInMillis = t
            return d
        }
        set(value) {
            prefs.edit().apply() {
                putLong("PeriodStart", value?.timeInMillis ?: -1L)
                apply()
            }
        }

    var customPeriodEnd: DateTime?
        get() {
            val d = DateTime()
            val t = prefs.getLong("PeriodEnd", -1L)
            if (t == -1L) return null
            d.timeInMillis = t
            return d
        }
        set(value) {
            prefs.edit().apply {
                putLong("PeriodEnd", value?.timeInMillis ?: -1L)
                apply()
            }
        }

    /**
     * Kept as a string, which lets a string-valued preference control it, but callers read and
     * write it as an Int; for example, 2 is stored as "2".
     */
    var breakTimeOption: Int
        get() {
            val option = prefs.getString("BreakTimeOption", "0")
            return option!!.toInt()
        }
        set(value) {
            prefs.edit().apply {
                putString("BreakTimeOption", value.toString())
                apply()
            }
        }

    val lineBreakStyle: Int
        get() {
            val option = prefs.getString("LineBreakStyle", "0")
            return option!!.toInt()
        }

    val ownerContactKey: String
        get() = prefs.getString("OwnerContact", "") ?: ""

    val timerConfirmExit: Boolean get() = prefs.getBoolean("TimerConfirmExit", true)

    val allPrefs: Map<String, *> get() = prefs.all

    var fullVersion: Boolean
        get() = prefs.getBoolean("FullCheck", false)
        set(v) {
            prefs.edit().apply() {
                putBoolean("FullCheck", v)
                apply()
            }
        }

    fun getDemoStatus(): Boolean = prefs.getBoolean("DemoStatus", true)

    fun setDemoStatus(status: Boolean) {
        prefs.edit().apply {
            putBoolean("DemoStatus", status)
            apply()
        }
    }

    private class XmlData {
        var type: String? = null
        var key: String? = null
        var version = 0
    }

    var currentPeriod: DateTime
        get() {
            val timeStamp = prefs.getLong("CurrentPeriod", 0L)
            // A missing key reads as 0 and yields today, so the current period defaults to today
            // until one is saved; removeCurrentPeriod returns it to that state.
            return if (timeStamp == 0L) {
                DateTime.today()
            }
            else DateTime.fromTimeMs(timeStamp)
        }
        set(date) {
            prefs.edit().apply {
                putLong("CurrentPeriod", date.timeInMillis)
                apply()
            }
        }

    var expensePeriod: DateTime
        get() {
            val timeStamp = prefs.getLong("ExpensePeriod", 0L)
            return if (timeStamp == 0L) {
                DateTime.today()
            }
            else DateTime.fromTimeMs(timeStamp)
        }
        set(date) {
            prefs.edit().apply {
                putLong("ExpensePeriod", date.timeInMillis)
                apply()
            }
        }

    fun setStartOnMonday(value: Boolean) {
        setBoolean("StartOnMonday", value)
    }

    fun setShowWeekNumber(value: Boolean) {
        setBoolean("ShowWeekNumber", value)
    }

    /**
     * Expects a UTF-16 XML document with a Configs root carrying a Version attribute and Item
     * children, each with Type and Name attributes and the value as its text. Parse and IO errors
     * propagate to the caller.
     */
    @Throws(IOException::class, SAXException::class)
    fun restorePreferences(filename: String) {
        val importdata = XmlData()
        val root = RootElement("Configs")
        // Version is parsed with toInt, so a non-numeric Version attribute throws while parsing.
        root.setStartElementListener { attributes: Attributes ->
            importdata.version = attributes.getValue("Version").toInt()
        }
        // SAX order matters: start stores the item's Type and Name in importdata, and end reads
        // them back together with the element text, so the two always refer to the same Item.
        root.getChild("Item").setTextElementListener(object : TextElementListener {

            override fun end(s: String) {
                prefs.edit().apply {
                    // Types are matched by substring in the order Boolean, String, Integer, Long,
                    // and the first match wins; a Boolean is true only when the text is exactly Y.
                    // A type matching none of them still calls apply but writes nothing.
                    if (importdata.type!!.contains("Boolean")) putBoolean(importdata.key, s == "Y")
                    else {
                        if (importdata.type!!.contains("String")) putString(importdata.key, s)
                        else {
                            if (importdata.type!!.contains("Integer")) putInt(importdata.key, s.toInt())
                            else {
                                if (importdata.type!!.contains("Long")) putLong(importdata.key, s.toLong())
                            }
                        }
                    }

                    apply()
                }
            }

            override fun start(attributes: Attributes) {
                importdata.type = attributes.getValue("Type")
                importdata.key = attributes.getValue("Name")

            }
        })


        // The stream is closed by use even when parsing throws; each Item is committed on its own,
        // so items written before a failure stay saved.
        FileInputStream(filename).use { Xml.parse(it, Xml.Encoding.UTF_16, root.contentHandler) }
    }

    fun removeFullCheck() {
        prefs.edit().apply() {
            remove("FullCheck")
            apply()
        }
    }

    fun clearDemoStatus() {
        prefs.edit().apply() {
            remove("DemoStatus")
            apply()
        }
    }

    /**
     * Default values are always stored as strings, including the Long overload, so
     * getDefaultString and getDefaultLong read them back from the same string form.
     */
    fun saveDefaultValue(key: String, value: String) {
        prefs.edit().apply() {
            putString(key, value)
            apply()
        }
    }

    /**
     * For example, 1500L is stored as "1500", and getDefaultLong turns it back into 1500.
     */
    fun saveDefaultValue(key: String, value: Long) {
        prefs.edit().apply() {
            putString(key, value.toString())
            apply()
        }
    }

    fun removeDefaultValue(key: String) {
        prefs.edit().apply() {
            remove(key)
            apply()
        }
    }

    /**
     * Returns null when the key has never been saved.
     */
    fun getDefaultString(key: String?): String? = prefs.getString(key, null)

    /**
     * A missing key yields 0 through the "0" default, while a stored string that is not a number
     * throws NumberFormatException.
     */
    fun getDefaultLong(key: String?): Long = prefs.getString(key, "0")!!.toLong()

    fun removeCurrentPeriod() {
        prefs.edit().apply() {
            remove("CurrentPeriod"); apply()
        }
    }

    fun removeExpensePeriod() {
        prefs.edit().apply() {
            remove("ExpensePeriod"); apply()
        }
    }

}
