package com.briderio.utility

import android.content.Context
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * <h1>Database Access</h1>
 *
 * Base Database Access class
 * Extended to create instance of specific Database Access
 */

abstract class BaseDataAccess {

    /** protected properties */

    protected var db: SQLiteDatabase? = null

    /** protected abstract properties */

    protected abstract val mDbFilename: String          // name of database file
    protected abstract val mResID: Int                  // resource ID for prepackaged database (0 if undefined)
    protected abstract val mCurrentVersion: Int         // current database version number

    /** abstract methods */

    abstract fun onCreate(context: Context)
    abstract fun onUpgrade(version: Int, context: Context)

    /** private properties */

    private var mDbFile: File? = null

    /**
     * Opens an existing database
     *
     * If not found, the database is created (copied from the prepackaged resource when one is defined).
     * An existing database with an older version is upgraded.
     */

    @Throws(IOException::class)
    fun openOrCreate(context: Context) {
        // Repeated calls do nothing while a connection is open. close() resets db so the next call
        // opens again.
        if (db != null) return

        mDbFile = context.getDatabasePath(mDbFilename)
        // Existence is checked before opening because openOrCreateDatabase creates the file, which
        // would make every database look existing.
        var dbExists = mDbFile!!.exists()
        db = context.openOrCreateDatabase(mDbFile!!.absolutePath, SQLiteDatabase.OPEN_READWRITE, null)
        // SQLite leaves foreign key enforcement off for each new connection, so it is switched on
        // at every open, including the reopen after a copy.
        db?.execSQL("PRAGMA foreign_keys=ON;")

        if (!dbExists) {
            if (mResID == 0) {
                db?.beginTransaction()
                try {
                    onCreate(context)
                    // If onCreate throws, the rollback leaves version 0, and because the file now
                    // exists the next open calls onUpgrade with version 0.
                    db?.version = mCurrentVersion
                    db?.setTransactionSuccessful()
                } finally {
                    db?.endTransaction()
                }
            }
            else {
                // The connection is closed before the copy replaces the file, then reopened on the
                // copied database. Its version is not compared with mCurrentVersion on this open.
                db?.close()

                var resourceStream = context.resources.openRawResource(mResID)
                AndroidFileUtility.copyDatabaseFile(context, resourceStream, mDbFile!!)
                db = context.openOrCreateDatabase(mDbFile!!.absolutePath, SQLiteDatabase.OPEN_READWRITE, null)
                db?.execSQL("PRAGMA foreign_keys=ON;")
            }
        }
        else {
            // A version that was never set reads as 0 and counts as older.
            var version = db?.version ?: 0

            if (version < mCurrentVersion) {
                db?.beginTransaction()
                try {
                    // onUpgrade gets the stored version so it can apply each step from there. The
                    // steps and the version bump commit together or not at all.
                    onUpgrade(version, context)
                    db?.version = mCurrentVersion
                    db?.setTransactionSuccessful()
                } finally {
                    db?.endTransaction()
                }
            }
        }
    }

    /**
     * Closes the database (invalidating the "db" object in the process)
     */

    fun close() {
        db?.close()
        db = null
    }

    /**
     * Does the database file exist on the device's storage?
     *
     * @return True if the database file exists, otherwise false
     */

    fun isExists() : Boolean {
        // False until openOrCreate has run, because mDbFile is set only there.
        return mDbFile?.exists() ?: false
    }

    /**
     * Property to provide the path to the database file on the device's storage
     *
     * @return File's path in local storage (nullable type)
     */

    val dbPath : String?
        get() = mDbFile?.absolutePath

    /**
     * Property to provide the name of the database
     *
     * @return Filename of the database
     */

    val dbName : String
        get() = mDbFilename

    /**
     * Copy the prepackaged database from raw resources to the database file location as the new database
     *
     * @param context The calling Activity.
     */

    @Throws(FileNotFoundException::class, Resources.NotFoundException::class, IOException::class)
    fun createEmptyDatabase(context: Context) {
        var resourceStream = context.resources.openRawResource(mResID)
        // mDbFile is set only by openOrCreate, so calling this first throws NullPointerException.
        AndroidFileUtility.copyDatabaseFile(context, resourceStream, mDbFile!!)
    }

    fun beginTransaction() {
        db?.beginTransaction()
    }

    /**
     * This only marks the transaction successful. endTransaction does the commit, or the rollback
     * if this was not called.
     */
    fun commit() {
        db?.setTransactionSuccessful()
    }

    /**
     * Every beginTransaction must be paired with this, typically in a finally block.
     */
    fun endTransaction() {
        db?.endTransaction()
    }

    /**
     * Stored as whole seconds with the milliseconds dropped, e.g. 90,500 ms becomes 90.
     */
    fun toDbDate(date: DateTime) : Long {
        return date.timeInMillis / 1000
    }
}
