package com.briderio.utility

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

object TextFile {

  /**
   * Writes a text string to a file defined by a Uri.
   *
   * @param text
   * The text string to write to the file.
   * @param context
   * The application's context used to access the content resolver.
   * @param fileUri
   * The Uri of the file to create and write to.
   */
  fun writeToFile(text: String, context: Context, fileUri: Uri) {
    // "file" Uris are opened by path directly; any other scheme goes through the content resolver.
    if (fileUri.scheme != null && fileUri.scheme == "file") {
      FileOutputStream(fileUri.path!!).bufferedWriter().use { output ->
        output.write(text)
      }
    } else {
      // If the resolver returns no descriptor, nothing is written and no error is raised. "wt"
      // truncates, so no text of a longer old file is left at the end.
      context.contentResolver.openFileDescriptor(fileUri, "wt")?.use {
        FileOutputStream(it.fileDescriptor).bufferedWriter().use { output ->
          output.write(text)
        }
      }
    }
  }

  /**
   * Writes a list text strings to a file defined by a Uri.
   * Each string in the list will be written as a separate line,
   * delimited by a platform-dependent newline character.
   *
   * @param textLines
   * The lines of text to write to the file.
   * @param context
   * The application's context used to access the content resolver.
   * @param fileUri
   * The Uri of the file to create and write to.
   */
  fun writeToFile(
      textLines: List<String>,
      context: Context,
      fileUri: Uri) {
    if (fileUri.scheme != null && fileUri.scheme == "file") {
      FileOutputStream(fileUri.path!!).bufferedWriter().use { output ->
        writeToFile(textLines, output)
      }
    } else {
      context.contentResolver.openFileDescriptor(fileUri, "wt")?.use {
        FileOutputStream(it.fileDescriptor).bufferedWriter().use { output ->
          writeToFile(textLines, output)
        }
      }
    }
  }

  /**
   * Every line, including the last, is followed by a line separator, so an empty list gives an
   * empty file.
   */
  private fun writeToFile(
      textLines: List<String>,
      out: BufferedWriter) {
    for (line in textLines) {
      out.write(line)
      out.newLine()
    }
  }

  /**
   * Reads the contents of a text file defined by a Uri.
   *
   * Each line of text in the file is returned in a List of strings.
   *
   * @param context
   * The application's context used to access the content resolver.
   * @param fileUri
   * The Uri of the file to read.
   */
  fun readFromFile(context: Context, fileUri: Uri): List<String> {
    // Stays empty when the resolver returns no descriptor or the file has no lines.
    val lines = mutableListOf<String>()
    if (fileUri.scheme != null && fileUri.scheme == "file") {
      FileInputStream(fileUri.path!!).bufferedReader().use {input ->
        readLines(lines, input)
      }
    } else {
      context.contentResolver.openFileDescriptor(fileUri, "r")?.use {
        FileInputStream(it.fileDescriptor).bufferedReader().use { input ->
          readLines(lines, input)
        }
      }
    }

    return lines
  }

  /**
   * readLine strips line terminators and returns null at end of stream, which ends the loop.
   */
  private fun readLines(lines: MutableList<String>, input: BufferedReader) {
    while (true) {
      lines.add(input.readLine() ?: break)
    }
  }

  /**
   * Reads the contents of a text input defined by an InputStream.
   *
   * The contents are returned as a String.
   *
   * @param input
   * The InputStream to read.
   */
  fun readFromFile(input: InputStream): String {
    val sb = StringBuilder()
    // use closes the caller's stream once it has been read.
    input.bufferedReader().use { reader ->
      while (true) {
        // appendLine adds "\n" after every line, including the last, so "a\nb" comes back as
        // "a\nb\n".
        sb.appendLine(reader.readLine() ?: break)
      }
    }

    return sb.toString()
  }

}
