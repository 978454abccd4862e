/*
 * Keeps one DataAccess handle, opened when the view model is built, and runs the app's longer jobs
 * (backup and restore, archives, summaries, reports and CSV export) on the IO dispatcher inside
 * viewModelScope. Each job hands back to the main dispatcher when it finishes and sets a
 * MutableLiveData field that the UI observes, usually a flag set to true or the target uri as a
 * string. Jobs that need the database are passed this@DataViewModel. The copy methods and
 * anyClientExists instead run on the caller's thread. Nothing here should touch db after closeDb.
 */
package com.briderio.timebiller

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briderio.utility.DateTime
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xml.sax.SAXException

class DataViewModel(application: Application) : AndroidViewModel(application) {

    internal val cursorData = MutableLiveData<Cursor>()
    val runningTimer = MutableLiveData<Int>()
    val reloadNeeded = MutableLiveData<Boolean>()
    val timerEntryID = MutableLiveData<Long>()
    val backupNotify = MutableLiveData<Boolean>()
    val archiveNotify = MutableLiveData<Boolean>()
    val reportNotify = MutableLiveData<String>()
    val exportNotify = MutableLiveData<String>()
    val quickSumData = MutableLiveData<ArrayList<QuickSummaryRow>>()
    val clientSumData = MutableLiveData<ArrayList<ClientSummaryRow>>()
    val copyTimerNotify = MutableLiveData<Boolean>()
    /**
     * The single database handle for the app, opened in init and shared by every method here and
     * by the background tasks that receive this view model.
     */
    val db = DataAccess()
    val fabNotify = MutableLiveData<Int>()
    val refreshTimeNotify = MutableLiveData<Boolean>()
    val refreshExpenseNotify = MutableLiveData<Boolean>()
    val clearSummaryNotify = MutableLiveData<Boolean>()
    val endTimeContextNotify = MutableLiveData<Boolean>()
    val endExpenseContextNotify = MutableLiveData<Boolean>()

    /**
     * Gives the flags and counters a defined first value, so observers see false or 0 rather than
     * nothing. Fields not set here (cursorData, timerEntryID, reportNotify, exportNotify and the
     * two summary lists) send nothing to observers until a job first sets them.
     */
    init {
        val applicationContext = application.applicationContext
        // The application context is used because this view model can outlive any one activity.
        db.openOrCreate(applicationContext)
        reloadNeeded.value = false

        runningTimer.value = 0
        backupNotify.value = false
        archiveNotify.value = false
        copyTimerNotify.value = false
        fabNotify.value = 0
        refreshTimeNotify.value = false
        refreshExpenseNotify.value = false
        clearSummaryNotify.value = false
        endTimeContextNotify.value = false
        endExpenseContextNotify.value = false
    }

    /**
     * Exposed read-only so only this module can post or clear the search cursor.
     */
    fun getDataCursor(): LiveData<Cursor> {
        return cursorData
    }

    fun closeDb() {
        db.close()
    }

    //restores and backups
    fun restoreBackup(context: Context, uri: Uri) {
        // If the task throws, the coroutine ends before the flag is set, so observers are not told
        // the work finished. I/O, parse and permission failures, e.g. a file that is no zip,
        // become a toast here, where the background work ends; anything else is rethrown.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { restoreBackupTask(context, uri) }
                backupNotify.value = true
            } catch (e: Exception) {
                if (e is IOException || e is SAXException || e is SecurityException)
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                else throw e
            }
        }
    }

    /**
     * backupNotify is set only after the backup task returns, and it is the same flag
     * restoreBackup sets, so observers cannot tell which one finished.
     */
    fun createBackup(context: Context, uri: Uri) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { createBackupTask(context, uri, this@DataViewModel) }
            backupNotify.value = true
        }
    }

    /**
     * The Job is returned so the caller can cancel or wait for a search load, for example before
     * starting the next one.
     */
    fun loadSearchListData(args: Bundle): Job {
        return viewModelScope.launch { loadSearchListDataTask(args) }
    }

    fun clearSearchData() {
        // Observers of getDataCursor get null here and must treat it as "no results", not as a
        // cursor.
        cursorData.value = null
    }

    /**
     * Runs on the caller's thread. It reads the source entry by EntryID, applies the requested
     * Duration, then inserts copies on new dates according to CopyType, and does nothing for any
     * other CopyType value.
     */
    fun copyEntries(context: Context, args: Bundle) {
        val entry = db.getEntry(context, args.getLong("EntryID"))
        // A missing source entry ends the copy with no insert and no message.
        if (entry == null)
            return
        entry.setDuration(args.getInt("Duration"), context)
        when (args.getInt("CopyType")) {
            0 -> {
                //single day
                val endDate = args.getSerializable("EndDate") as DateTime
                entry.setDate(endDate)
                db.addEntry(entry)
            }
            1 -> {
                //through the end of the week
                try {
                    db.beginTransaction()
                    // Worked case with a Monday week start. If IncludeWeekends is true, stopDay is
                    // Monday, so an entry on Wednesday is copied to Thursday through Sunday. If it
                    // is false, stopDay is Saturday and only Thursday and Friday get copies. An
                    // entry on Friday with weekends excluded gets no copies.
                    val firstDay = if (Configs(context).isStartOnMonday) Calendar.MONDAY else Calendar.SUNDAY
                    val stopDay = if (args.getBoolean("IncludeWeekends")) firstDay else Calendar.SATURDAY
                    val curDate = entry.entryDate
                    // addDays changes curDate in place, since the loop depends on it and its
                    // result is not used. The first copy therefore lands on the day after the
                    // source entry.
                    curDate.addDays(1)
                    while (curDate.getDayOfWeek() != stopDay) {
                        entry.setDate(curDate)
                        db.addEntry(entry)
                        curDate.addDays(1)
                    }
                    // commit is reached only after every insert returns, and endTransaction in the
                    // finally block runs even when an insert throws.
                    db.commit()

                } finally {
                    db.endTransaction()
                }
            }
            2 -> {
                //until end date
                try {
                    db.beginTransaction()
                    val endDate = args.getSerializable("EndDate") as DateTime
                    // The copies keep the entry's time of day, so EndDate runs to its last second.
                    endDate.setTime(23, 59, 59)
                    val curDate = entry.entryDate
                    curDate.addDays(1)
                    // The end date is inclusive. For example, an entry on Thursday with EndDate
                    // the next Tuesday and weekends excluded is copied to Friday, Monday and
                    // Tuesday. An EndDate on or before the entry's own date gives no copies.
                    while (curDate.compareTo(endDate) <= 0) {
                        if (args.getBoolean("IncludeWeekends") || (curDate.getDayOfWeek() != Calendar.SATURDAY && curDate.getDayOfWeek() != Calendar.SUNDAY)) {
                            entry.setDate(curDate)
                            db.addEntry(entry)
                        }
                        curDate.addDays(1)
                    }
                    db.commit()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Follows the same three CopyType paths as copyEntries, for expenses, but leaves the duration
     * unchanged.
     */
    fun copyExpenses(context: Context, args: Bundle) {
        val expense = db.getExpense(context, args.getLong("EntryID"))
        if (expense == null)
            return
        when (args.getInt("CopyType")) {
            0 -> {
                //single day
                val endDate = args.getSerializable("EndDate") as DateTime
                expense.setDate(endDate)
                db.addExpense(expense)
            }
            1 -> {
                //through the end of the week
                try {
                    db.beginTransaction()
                    val firstDay = if (Configs(context).isStartOnMonday) Calendar.MONDAY else Calendar.SUNDAY
                    val stopDay = if (args.getBoolean("IncludeWeekends")) firstDay else Calendar.SATURDAY
                    val curDate = expense.entryDate
                    curDate.addDays(1)
                    while (curDate.getDayOfWeek() != stopDay) {
                        expense.setDate(curDate)
                        db.addExpense(expense)
                        curDate.addDays(1)
                    }
                    db.commit()

                } finally {
                    db.endTransaction()
                }
            }
            2 -> {
                //until end date
                try {
                    db.beginTransaction()
                    // Here EndDate keeps the time of day it arrives with, so whether the last day
                    // gets a copy depends on comparing the full date-times.
                    val endDate = args.getSerializable("EndDate") as DateTime
                    val curDate = expense.entryDate
                    curDate.addDays(1)
                    while (curDate.compareTo(endDate) <= 0) {
                        if (args.getBoolean("IncludeWeekends") || (curDate.getDayOfWeek() != Calendar.SATURDAY && curDate.getDayOfWeek() != Calendar.SUNDAY)) {
                            expense.setDate(curDate)
                            db.addExpense(expense)
                        }
                        curDate.addDays(1)
                    }
                    db.commit()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    //archives and data views
    fun loadArchive(context: Context, uri: Uri) {
        viewModelScope.launch {
            // A failed load saves nothing; its error is shown as a toast.
            withContext(Dispatchers.IO) { loadArchiveTask(context, uri) }
                ?.let { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
            // This flag is set whether the load worked or failed, so observers refresh in both
            // cases.
            archiveNotify.value = true
        }
    }

    /**
     * archiveNotify is set only after Archive.save returns. The start, end and delAfter values
     * pass to it unchanged.
     */
    fun saveArchive(context: Context, uri: Uri, start: DateTime, end: DateTime, delAfter: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { Archive.save(context, db, uri, start, end, delAfter) }
            archiveNotify.value = true
        }
    }

    fun generateQuickSummary(context: Context, args: Bundle) {
        viewModelScope.launch {
            try {
                // Any failure but cancellation shows a toast and posts an empty list, so observers
                // waiting on the summary still get a value.
                val data = withContext(Dispatchers.IO) { generateQuickSummaryResult(context, args, this@DataViewModel) }
                quickSumData.value = data
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                quickSumData.value = arrayListOf()
            }
        }
    }

    fun generateClientSummary(context: Context, args: Bundle) {
        viewModelScope.launch {
            val clientData = withContext(Dispatchers.IO) { generateClientSummaryResult(context, this@DataViewModel, args) }
            // The result is set on the main dispatcher, after the IO work has returned.
            clientSumData.value = clientData
        }
    }

    /**
     * Runs any block the caller supplies on the IO dispatcher, then sets archiveNotify. Anything
     * observing archive completion therefore also reacts when one of these jobs finishes.
     */
    fun runJob(block: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { block() }
            archiveNotify.value = true
        }
    }

    //reports
    fun generateInvoice(context: Context, args: Bundle, uri: Uri) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { runInvoiceReport(context, args, uri) }
                // Observers get the output uri as a string, so they can open or share the report
                // that was just written.
                reportNotify.value = uri.toString()
            } catch (e: Exception) {
                // Only these three exception types turn into a toast, and any other type is
                // rethrown. CancellationException extends IllegalStateException, so a cancelled
                // report also takes the toast branch.
                if (e is IllegalArgumentException || e is IOException || e is IllegalStateException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    fun generateGroupByReport(context: Context, args: Bundle, uri: Uri) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { runGroupByReport(context, args, uri) }
                reportNotify.value = uri.toString()
            } catch (e: Exception) {
                if (e is IllegalArgumentException || e is IOException || e is IllegalStateException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    fun generateTabularReport(context: Context, args: Bundle, uri: Uri) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { runTabularReport(context, args, uri) }
                reportNotify.value = uri.toString()
            } catch (e: Exception) {
                if (e is IllegalArgumentException || e is IOException || e is IllegalStateException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    fun generateExpenseReport(context: Context, args: Bundle, uri: Uri) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { generateExpenseReportTask(context, args, uri, this@DataViewModel) }
                reportNotify.value = uri.toString()
            } catch (e: Exception) {
                if (e is IllegalArgumentException || e is IOException || e is IllegalStateException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    fun generateMileageReport(context: Context, args: Bundle, uri: Uri) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { runMileageReport(context, args, uri) }
                reportNotify.value = uri.toString()
            } catch (e: Exception) {
                if (e is IllegalArgumentException || e is IOException || e is IllegalStateException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    //CSV work
    fun exportCsv(context: Context, args: Bundle, uri: Uri, type: Int = EXPORTENTRYCSV) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { exportCsvTask(type, this@DataViewModel, args, context, uri) }
                exportNotify.value = uri.toString()
            } catch (e: Exception) {
                if (e is IOException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
                else throw e
            }
        }
    }

    /**
     * This is a direct database query on the caller's thread, not a background job.
     */
    fun anyClientExists(): Boolean {
        return db.anyClientExists()
    }

}
