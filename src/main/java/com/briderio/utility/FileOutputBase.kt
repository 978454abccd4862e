package com.briderio.utility

import android.content.Context
import android.net.Uri
import java.io.FileOutputStream
import java.io.IOException

/**
 * Subclasses write the content; the public writeToFile picks how the stream is opened from the URI
 * scheme.
 */
abstract class FileOutputBase {
    @Throws(IOException::class)
    protected abstract fun writeToFile(output: FileOutputStream)

    @Throws(IOException::class)
    fun writeToFile(context: Context, fileUri: Uri) {
        // Any scheme other than "file", including a null scheme, goes through the ContentResolver
        // in write mode, truncating a longer old file.
        if (fileUri.scheme?.equals("file") != true) {
            val pfd = context.contentResolver.openFileDescriptor(fileUri, "wt")
            var fileStream: FileOutputStream? = null
            try {
                fileStream = FileOutputStream(pfd!!.fileDescriptor)
                writeToFile(fileStream)
            } finally {
                // The stream is closed before the descriptor it wraps.
                fileStream?.close()
                pfd?.close()
            }
        } else {
            val fileStream = FileOutputStream(fileUri.path!!)
            try {
                writeToFile(fileStream)
            } finally {
                fileStream.close()
            }
        }
    }
}
