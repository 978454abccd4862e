/*
 * Contract that each report kind implements: a type code, a name, an ordered list of fields and
 * output written from a cursor to a URI. State moves two ways, through XML attributes and a
 * serializer for the saved-report list, and through a Bundle for dialog state and results.
 * Comparable orders the saved-report list when it is sorted.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import java.io.IOException

import org.xml.sax.Attributes
import org.xmlpull.v1.XmlSerializer

interface IReport : Comparable<IReport> {
    /**
     * One of the codes in the companion object.
     */
    val reportType: Int

    var name: String?

    val fields: ArrayList<ReportField>

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    fun generate(context: Context, fileUri: Uri, c: Cursor)
    fun loadOptions(attrs: Attributes)
    fun onSaveInstance(data: Bundle)
    fun onRestoreInstance(context: Context, data: Bundle)
    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    fun saveOptions(writer: XmlSerializer)

    /**
     * Type codes returned by reportType.
     */
    companion object {
        val RPTINVOICE: Int = 0
        val RPTGROUPBY: Int = 1
        val RPTTABULAR: Int = 2
        val RPTMILEAGEEXP: Int = 3
        val RPTGENERALEXP: Int = 4
    }
}
