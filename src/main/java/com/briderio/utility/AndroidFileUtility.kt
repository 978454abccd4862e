package com.briderio.utility

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object AndroidFileUtility {

  private val imageExts = "png;jpg;bmp;jpeg;gif"

  /**
   * Both streams are closed on return, including the caller's destFile.
   */
  @Throws(IOException::class)
  fun copyFile(srcFile: InputStream, destFile: FileOutputStream) {
    //copy the source stream into the destination file
    BufferedInputStream(srcFile).use { src ->
      BufferedOutputStream(destFile).use { dst ->
        // Transfer bytes from in to out
        val buf = ByteArray(4096)
        // Starting at 0 makes the loop run at least once. The -1 end-of-stream marker is never
        // written.
        var len = 0
        while (len != -1) {
          len = src.read(buf, 0, buf.size)
          if (len > -1) {
            dst.write(buf, 0, len)
          }
        }
      }
    }
  }

  fun isSDCardMounted(): Boolean {
    var sdAvailable = false
    val extStorageState = Environment.getExternalStorageState()
    if (Environment.MEDIA_MOUNTED == extStorageState) {//check whether SDCard is mounted
      sdAvailable = true
    }
    return sdAvailable
  }
  /**
   * Deletes children depth-first so that the directory is empty before its own delete. Only that
   * final delete decides the result.
   */
  fun deleteDirectory(path: File): Boolean {
    if( path.exists() ) {
      val files = path.listFiles()
      for(i in files.indices) {
        if(files[i].isDirectory()) {
          deleteDirectory(files[i])
        }
        else {
          files[i].delete()
        }
      }
    }
    return path.delete()
  }
  fun getMimeType(url: String): String {
    val ext = MimeTypeMap.getFileExtensionFromUrl(url) ?: return ""
    var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    // Fallback for extensions the platform map lacks. Matching is case-sensitive, and anything
    // unlisted gives "".
    if (type == null) {
      // no MIME type registered for file extension, get it manually
      if (url.endsWith(".apk"))
        type = "application/vnd.android.package-archive"
      else if (url.endsWith(".png"))
        type = "image/png"
      else if (url.endsWith(".jpg"))
        type = "image/jpg"
      else if (url.endsWith(".gif"))
        type = "image/gif"
      else if (url.endsWith(".jpeg"))
        type = "image/jpeg"
      else if (url.endsWith(".bmp"))
        type = "image/bmp"
      else if (url.endsWith(".txt"))
        type = "text/plain"
      else if (url.endsWith(".csv"))
        type = "text/csv"
      else if (url.endsWith(".xml"))
        type = "text/xml"
      else type = ""
    }
    return type
  }
  fun getFileIcon(mgr:PackageManager,url:String):Drawable?{
    val myIntent = Intent(
      Intent.ACTION_VIEW
    )
    myIntent.setDataAndType(Uri.fromFile(File(url)), getMimeType(url))
    val intentList = mgr.queryIntentActivities(
      myIntent,
      PackageManager.MATCH_DEFAULT_ONLY
    )
    // Uses the icon of the last matching activity. Returns null when nothing can view the file.
    return if (intentList.size > 0)
      intentList[intentList.size - 1].loadIcon(mgr)
    else
      null
  }
  fun isImageFile(url: String): Boolean {
    val ext = MimeTypeMap.getFileExtensionFromUrl(url) ?: return false
    // A case-sensitive test for one of the semicolon-separated extensions.
    return imageExts.split(";").contains(ext)
  }

  @Throws(FileNotFoundException::class, IOException::class)
  fun copyDatabaseFile(context:Context?,srcFile: InputStream, outputFile: File) {
    // Opening the database by this name creates the file in the app's database directory first.
    // The handle is closed straight away, and only the copy supplies the content.
    if (!outputFile.exists()) {
      var db: SQLiteDatabase? = null

      if (context != null) {
        db = context.openOrCreateDatabase(outputFile.name, Context.MODE_PRIVATE, null)
      }
      db?.close()
    }
    copyFile(srcFile, FileOutputStream(outputFile))
  }

  fun getFileExtension(filename:String):String{
    val lastIdx=filename.lastIndexOf('.')
    // Requiring lastIdx>0 means a leading dot is not an extension. "a.tar.gz" gives "gz" and
    // ".profile" gives "".
    return if(lastIdx>0) filename.substring(lastIdx+1) else ""
  }
  fun getFilenameWithoutExt(filepath: String):String{
    // "/dir/report.csv" gives "report". With no dot in the name, it runs to the end of the string.
    val firstIdx=filepath.lastIndexOf("/")
    val lastIdx=filepath.lastIndexOf(".").let {
      if(it<=firstIdx)filepath.lastIndex+1
      else it
    }
    return filepath.substring(firstIdx+1,lastIdx)
  }
  fun getValidFilename(name:String):String{
    // Strips ! > < / ? | : * " and backslash, so "a/b:c" becomes "abc".
    return name.replace(Regex("[!></?|:*\"]"),"").replace("\\","")
  }
  fun isInternalStorage(path:String):Boolean{
    val root=Environment.getExternalStorageDirectory().absolutePath
    return path.startsWith(root)
  }

  /**
   * Get a file path from a Uri. This will get the the path for Storage Access
   * Framework Documents, as well as the _data field for the MediaStore and
   * other file-based ContentProviders.
   *
   * @param context The context.
   * @param uri The Uri to query.
   */
  fun getPath(context: Context, uri: Uri): String? {

    // DocumentProvider
    if (DocumentsContract.isDocumentUri(context, uri)) {
      when {
        isExternalStorageDocument(uri) -> {
          val docId = DocumentsContract.getDocumentId(uri)
          // A document id such as "primary:Download/x.pdf" splits into a volume and a relative
          // path. Volumes other than primary fall through and return null.
          val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          val type = split[0]

          if ("primary".equals(type, ignoreCase = true)) {
            return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
          }

        }

        isDownloadsDocument(uri) -> {
          val id = DocumentsContract.getDocumentId(uri)
          // The document id is parsed as a number; a non-numeric id gives null.
          val contentUri = ContentUris.withAppendedId(
            Uri.parse("content://downloads/public_downloads"),
            id.toLongOrNull() ?: return null
          )

          return getDataColumn(context, contentUri, null, null)
        }

        isMediaDocument(uri) -> {
          val docId = DocumentsContract.getDocumentId(uri)
          val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          val type = split[0]
          var contentUri: Uri? = null
          // The id prefix selects the MediaStore table, and split[1] is the row _id.
          when (type) {
            "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
          }
          // Any other prefix has no MediaStore table to look in.
          if (contentUri == null) return null

          val selection = "_id=?"
          val selectionArgs = arrayOf(split[1])

          return getDataColumn(context, contentUri, selection, selectionArgs)
        }
      }

    } else if ("content".equals(uri.scheme, ignoreCase = true)) {
      return getDataColumn(context, uri, null, null)
    } else if ("file".equals(uri.scheme, ignoreCase = true)) {
      return uri.path
    }

    return null
  }

  /**
   * Get the value of the data column for this Uri. This is useful for
   * MediaStore Uris, and other file-based ContentProviders.
   *
   * @param context The context.
   * @param uri The Uri to query.
   * @param selection (Optional) Filter used in the query.
   * @param selectionArgs (Optional) Selection arguments used in the query.
   * @return The value of the _data column, which is typically a file path.
   */
  private fun getDataColumn(
    context: Context,
    uri: Uri?,
    selection: String?,
    selectionArgs: Array<String>?
  ): String? {

    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)

    try {
      // Only the first row is read. The finally block closes the cursor on both the return and the
      // exception paths.
      cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
      if (cursor != null && cursor.moveToFirst()) {
        val index = cursor.getColumnIndexOrThrow(column)
        return cursor.getString(index)
      }
    } finally {
      cursor?.close()
    }
    return null
  }


  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is ExternalStorageProvider.
   */
  private fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.authority
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is DownloadsProvider.
   */
  private fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority
  }

  /**
   * @param uri The Uri to check.
   * @return Whether the Uri authority is MediaProvider.
   */
  private fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.authority
  }
  fun isValidFile(activity:Activity, uri: Uri, checkExt: String): Boolean {
    val scheme = uri.scheme

    // File URIs are checked on their raw text. Other schemes are checked on the provider's display
    // name.
    if (scheme!!.startsWith(ContentResolver.SCHEME_FILE)) {
      val path = uri.toString()
      return path.contains(checkExt)
    }

    activity.contentResolver.query(uri, null, null, null, null, null).use { cursor ->
      if (cursor != null && cursor.moveToFirst()) {
        val filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        return filename.contains(checkExt)
      }
    }

    return false
  }
}
