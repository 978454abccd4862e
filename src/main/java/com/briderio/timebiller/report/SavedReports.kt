/*
 * Writes the report list to the private file Reports.xml and reads it back into report objects.
 * save() emits one Report element per report, with its name, type and the report's own option
 * attributes, followed by a Fields list of field IDs with Y/N shown flags. load() registers SAX
 * listeners on the expected element path and then parses the file. The listeners share an XmlData
 * holder: a Report start builds the report, each Field end adds a field to it, and the Report end
 * appends it to reports.
 */
package com.briderio.timebiller.report

import android.content.Context
import android.sax.ElementListener
import android.sax.RootElement
import android.sax.TextElementListener
import android.util.Xml
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * Saves and loads reports
 */

class SavedReports {
    /**
     * load() appends to this list without clearing it first, so loading twice leaves each saved
     * report in it twice.
     */
    var reports: ArrayList<IReport> = ArrayList()

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    fun save(context: Context) {
        val s = Xml.newSerializer()

        // MODE_PRIVATE replaces any earlier Reports.xml, so the file always holds exactly the
        // current list.
        context.openFileOutput("Reports.xml", Context.MODE_PRIVATE).use { fos ->
            s.setOutput(fos, "UTF-8")
            s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
            s.startDocument("UTF-8", true)
            s.startTag("", "Reports")
            s.attribute("", "Version", RPTVERSION.toString())

            for (r in reports) {
                s.startTag("", "Report")
                s.attribute("", "Name", r.name)
                s.attribute("", "Type", r.reportType.toString())

                // Options are written as attributes of the Report element, so this call must come
                // before the Fields child starts; the serializer rejects attributes after child
                // content.
                r.saveOptions(s)

                s.startTag("", "Fields")

                for (f in r.fields) {
                    s.startTag("", "Field")
                    s.attribute("", "Shown", if (f.shown) "Y" else "N")
                    // Each field is stored only by its ID, and load rebuilds it with
                    // createByFieldID.
                    s.text(f.fieldID.toString())
                    s.endTag("", "Field")
                }

                s.endTag("", "Fields")
                s.endTag("", "Report")
            }

            s.endTag("", "Reports")
            s.flush()
        }
    }

    @Throws(FileNotFoundException::class, IOException::class, SAXException::class)
    fun load(context: Context) {
        // Carries state between callbacks that fire at different times: the report currently being
        // built, its type, and the Shown flag of the current Field until that Field's text ends.
        val importData = XmlData()

        val root = RootElement("Reports")
        root.setStartElementListener { attributes ->
            importData.version = Integer.parseInt(attributes.getValue("Version"))
        }

        val report = root.getChild("Report")
        report.setElementListener(object : ElementListener {
            override fun end() {
                // Runs after all of this report's Field ends, so the report is added with its full
                // field list.
                reports.add(importData.report!!)
            }

            override fun start(attributes: Attributes) {
                // Type must match one of the five report constants; the if chain has no else.
                importData.type = Integer.parseInt(attributes.getValue("Type"))
                if (importData.type == IReport.RPTINVOICE) {
                    importData.report = RptInvoice(context)
                } else if (importData.type == IReport.RPTTABULAR) {
                    importData.report = RptTabular(context)
                } else if (importData.type == IReport.RPTGROUPBY) {
                    importData.report = RptGroupBy(context)
                } else if (importData.type == IReport.RPTMILEAGEEXP) {
                    importData.report = RptMileage(context)
                } else if (importData.type == IReport.RPTGENERALEXP) {
                    importData.report = RptExpense(context)
                }

                // The constructor's default fields are cleared so only the fields saved in the
                // file are loaded.
                importData.report!!.fields.clear()
                importData.report!!.name = attributes.getValue("Name")

                if (importData.report != null) {
                    importData.report!!.loadOptions(attributes)
                }
            }
        })

        val field = report.getChild("Fields").getChild("Field")
        field.setTextElementListener(object : TextElementListener {
            override fun end(body: String) {
                val fieldID = Integer.parseInt(body)
                // The third argument is true only for general and mileage expense reports.
                val f = ReportField.createByFieldID(
                    context, fieldID,
                    importData.type == IReport.RPTGENERALEXP || importData.type == IReport.RPTMILEAGEEXP
                )
                f.shown = importData.lastShown
                importData.report!!.fields.add(f)
            }

            override fun start(attributes: Attributes) {
                // Only an exact "Y" counts as shown; any other value loads the field hidden.
                importData.lastShown = attributes.getValue("Shown").compareTo("Y") == 0
            }
        })

        // Parsing fires the listeners registered above; a missing file throws
        // FileNotFoundException before any report is added.
        FileInputStream(File(context.getFilesDir(), "Reports.xml")).use { fis ->
            Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler())
        }
    }

    internal inner class XmlData {
        var version: Int = 0
        var type: Int = 0

        var report: IReport? = null
        var lastShown: Boolean = false
    }

    companion object {
        /**
         * Written as the Version attribute of the root element, which load() reads into
         * XmlData.version.
         */
        val RPTVERSION: Int = 350
    }
}
