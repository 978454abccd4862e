/*
 * Writes a report for a cursor to a destination Uri by opening a FileOutputStream for it and
 * handing the stream to the subclass's abstract generate overload. Subclasses get cloning through
 * Object.clone and implement only the stream-based writer.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream
import java.io.IOException

// Base class for time entry reports (handles Cursor from entries).
abstract class RptEntryBase : IReport, Cloneable {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    override fun generate(context: Context, fileUri: Uri, c: Cursor) {
        // Handle both file:// and content:// Uris.
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            val oStream = FileOutputStream(fileUri.path!!)
            generate(context, oStream, c)
        } else {
            // Use ContentProvider
            var pFileDesc: ParcelFileDescriptor? = null
            var oStream: FileOutputStream? = null

            try {
                // Mode wt opens for writing and truncates, so an existing document is replaced
                // rather than appended to.
                pFileDesc = context.contentResolver.openFileDescriptor(fileUri, "wt")
                oStream = FileOutputStream(pFileDesc!!.fileDescriptor)
                generate(context, oStream, c)
            } finally {
                if (oStream != null)
                    oStream.close()
                if (pFileDesc != null)
                    pFileDesc.close()
            }
        }
    }

    // Subclass must override this.
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    protected abstract fun generate(context: Context, oStream: FileOutputStream, c: Cursor)
}
