/*
 * Builds a zip archive from queued file paths and extracts a zip archive into a directory. The
 * archive is reached either by a plain file path or, for any other URI, through the content
 * resolver. Callers queue paths with addFile and then call create, which hands the chosen stream
 * to saveZipFile. unzipAll copies a non-file archive into a temp file, extracts entries under
 * outputDir (set only by the two-argument constructor), and deletes the copy afterwards.
 */
package com.briderio.utility

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Packs files into a zip archive and extracts a zip archive into an output directory.
 */
class ZipFileEx(fileUri: Uri) {
    private var  zipFileUri:     Uri
    private var  outputDir:      File? = null
    /**
     * Paths queued for create, kept in insertion order with duplicates allowed.
     */
    private var  _files:         MutableList<String>

    companion object {
        private const val BUFFER = 4096
    }

    constructor(fileUri: Uri, outDir: String) : this(fileUri) {
        outputDir     = File(outDir)
    }

    init {
        zipFileUri = fileUri
        _files     = arrayListOf()
    }

    fun addFile(filename : String) {
        _files.add(filename)
    }

    @Throws(IOException::class)
    fun create(context: Context) {
        // Any URI whose scheme is not "file", including one with no scheme, goes through the
        // content resolver; truncating stops a shorter archive from leaving old trailing bytes.
        if (zipFileUri.scheme == null || zipFileUri.scheme != "file") {
            val pfd = context.contentResolver.openFileDescriptor(zipFileUri, "wt")!! // Write, truncating
            val out = FileOutputStream(pfd.fileDescriptor)
            try {
                saveZipFile(out)
            }
            finally {
                out.close()
                pfd.close()
            }
        } else {
            // This stream is closed inside saveZipFile, because closing the ZipOutputStream also
            // closes the streams it wraps.
            val out = FileOutputStream(zipFileUri.path!!)
            saveZipFile(out)
        }
    }

    @Throws(IOException::class)
    private fun saveZipFile(out: FileOutputStream) {
        // Leaving use finishes the archive by writing its central directory, then closes the
        // buffered and file streams.
        ZipOutputStream(BufferedOutputStream(out)).use { outputStream ->
            val data = ByteArray(BUFFER)

            for (fname in _files) {
                FileInputStream(fname).buffered(BUFFER).use  { inputStream ->

                    //Retrieves just the filename portion
                    val shortName = fname.substring(fname.lastIndexOf("/") + 1)

                    // Entries are named only by the text after the last "/", so "/a/b/log.txt"
                    // becomes "log.txt"; two paths sharing that name make putNextEntry throw a
                    // ZipException.
                    outputStream.putNextEntry(ZipEntry(shortName))
                    while (true) {
                        // read can return fewer than BUFFER bytes, so only nRead bytes are
                        // written; -1 marks the end.
                        val nRead = inputStream.read(data, 0, BUFFER)
                        if (nRead == -1) {
                            break
                        }
                        outputStream.write(data, 0, nRead)
                    }
                }
            }
        }
    }

    @Throws(IOException::class, SecurityException::class)
    fun unzipAll(context: Context): ArrayList<String> {
        val fnames: ArrayList<String> = arrayListOf()
        var ze : ZipEntry?
        var localFile = false
        val localZipFile : File
        if (zipFileUri.scheme == null || zipFileUri.scheme != "file") {
            val pfd = context.contentResolver.openFileDescriptor(zipFileUri, "r")

            // ZipFile needs a real file, so a content URI is first copied into cacheDir.
            localZipFile = File.createTempFile("backup", null, context.cacheDir)
            pfd.use { parcelFileDescriptor ->
                val inputStream = FileInputStream(parcelFileDescriptor!!.fileDescriptor)
                AndroidFileUtility.copyFile(inputStream, FileOutputStream(localZipFile))
            }
            // Marks the copy for deletion in the finally block.
            localFile = true
        }
        else {
            localZipFile = File(zipFileUri.path!!)
        }

        try {
            val zfile = ZipFile(localZipFile)
            val entries = zfile.entries()
            // Process each entry
            while (entries.hasMoreElements()) {
                // grab a zip file entry
                ze = entries.nextElement()
                if (ze.isDirectory) {
                    // Directory entries only ensure that the directory exists.
                    createDirectory(File(outputDir, ze.name))
                } else {
                    val f = File(outputDir, ze.name)

                    // === create canonical path names
                    val canonicalPath = f.canonicalPath
                    val canonicalizedOutDir = outputDir!!.canonicalPath
                    // The added separator rejects siblings that share the prefix: with outputDir
                    // "/d/out", the path "/d/outX/f" fails, and so does "../x".
                    if (!canonicalPath.startsWith(canonicalizedOutDir + File.separator)) {
                        throw SecurityException("Unsafe path") }

                    // Returns the absolute paths of the extracted files, in archive order.
                    fnames.add(f.absolutePath)
                    val parent = f.parentFile
                    if (parent != null) {
                        if (!parent.exists())
                            createDirectory(parent)
                    }
                    AndroidFileUtility.copyFile(zfile.getInputStream(ze), FileOutputStream(f))
                }
            }
        } finally {
            if (localFile) {
                localZipFile.delete()
            }
        }
        return fnames
    }

    /**
     * An existing directory is accepted as is; if mkdirs fails, extraction stops with a
     * RuntimeException.
     */
    private fun createDirectory(dir: File) {
        if (dir.exists()) {
            return
        }
        if (!dir.mkdirs()) {
            throw RuntimeException("Cannot create directory: " + dir.absolutePath)
        }
    }
}
