/*
 * DataBackup packs the app database file, an XML dump of all preferences and, if present,
 * Reports.xml into a zip at the given Uri, and unpacks such a zip back into place. Both directions
 * close the DataAccess before its file is read or replaced and reopen it in a finally block, so
 * the database is open again even when copying fails. Each preference is written with its class
 * name, and the root carries BACKUPVERSION.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.briderio.utility.AndroidFileUtility
import com.briderio.utility.ZipFileEx
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipException
import org.xml.sax.SAXException

object DataBackup {
    // xml version of the configurations (from which values are associated with correct type)
    const val BACKUPVERSION = 350



    /** create data backup; the database is closed while it is copied and reopened afterwards */
    @Throws(
        IllegalArgumentException::class,
        IllegalStateException::class,
        FileNotFoundException::class,
        IOException::class
    )
    fun create(context: Context, fileUri: Uri, db: DataAccess) {
        val zx = ZipFileEx(fileUri)
        db.close()// close data file
        try {
            // dbPath must be non-null here, otherwise a NullPointerException ends the backup and
            // the finally block reopens the database.
            zx.addFile(db.dbPath!!)
            val allPrefs = Configs(context).allPrefs
            val serializer = Xml.newSerializer()
            val fos = context.openFileOutput("Configurations.xml", Context.MODE_PRIVATE)
            // configurations are written with UTF-16 encoding
            fos.use {
                serializer.setOutput(it, "UTF-16")
                serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true
                )
                serializer.startDocument("UTF-16", true)
                serializer.startTag("", "Configs")
                serializer.attribute("", "Version", BACKUPVERSION.toString())
                for ((key, value) in allPrefs) {
                    serializer.startTag("", "Item")
                    serializer.attribute("", "Name", key)
                    // A null preference value throws here. The type is the boxed class name, so an
                    // Int preference is written as java.lang.Integer.
                    serializer.attribute("", "Type", value!!.javaClass.canonicalName)
                    // Booleans become Y or N, so true is stored as Y. Every other value uses
                    // toString, so 42 becomes "42".
                    if (value.javaClass == Boolean::class.javaObjectType) serializer.text(
                        if (value as Boolean) "Y" else "N"
                    )
                    else serializer.text(value.toString())
                    serializer.endTag("", "Item")
                }
                serializer.endTag("", "Configs")
                // Flushing before use closes the stream makes sure the serializer's buffered
                // output reaches the file.
                serializer.flush()
            }
            // openFileOutput wrote into filesDir, so this File points at the XML just produced.
            val configs = File(context.filesDir, "Configurations.xml")
            zx.addFile(configs.absolutePath)
            val rpt = File(context.filesDir, "Reports.xml")
            if (rpt.exists()) {
                zx.addFile(rpt.absolutePath)
            }
            zx.create(context)
            // The temporary XML is removed only after the zip is built. An exception above skips
            // this line.
            configs.delete()
        } finally {
            db.openOrCreate(context)
        }
    }

    /** restore data from backup; the database is closed while it is replaced and reopened afterwards */
    @Throws(ZipException::class, IOException::class, SAXException::class, SecurityException::class)
    fun restore(context: Context, fileUri: Uri, db: DataAccess) {
        val restoredir = context.getDir("restore", Context.MODE_PRIVATE)
        val restorepath = restoredir.absolutePath
        val backupzip = ZipFileEx(fileUri, restorepath)
        // Entries are matched by substring, so one extracted path can match more than one of the
        // checks below.
        for (fname in backupzip.unzipAll(context)) {
            if (fname.contains(db.dbName)) {
                db.close()
                try {
                    AndroidFileUtility.copyDatabaseFile(
                        context,
                        FileInputStream(fname),
                        File(db.dbPath!!)
                    )
                } finally {
                    db.openOrCreate(context)
                    // The extracted copy is deleted whether or not the copy succeeded.
                    File(fname).delete()
                }
            }
            if (fname.contains("Configurations.xml")) {
                try {
                    Configs(context).restorePreferences(fname)
                } finally {
                    File(fname).delete()
                }
            }
            if (fname.contains("Reports.xml")) {
                try {
                    // Any existing Reports.xml in filesDir is overwritten by the backed-up one.
                    AndroidFileUtility.copyFile(
                        FileInputStream(fname),
                        FileOutputStream(File(context.filesDir, "Reports.xml"))
                    )
                } finally {
                    File(fname).delete()
                }
            }
        }
        restoredir.delete()
    }



}
