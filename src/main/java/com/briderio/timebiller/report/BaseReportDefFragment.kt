/*
 * Base dialog for editing a report definition: the order and visibility of its fields, plus
 * options that subclasses add. onActivityCreated loads the saved-report list, builds the report
 * with initializeReport, restores it, and binds its fields to a drag-sortable list of check boxes.
 * The OK item copies view values into the report through updateReportObj and returns the report's
 * Bundle as the dialog result. The save item asks for a name and adds a copy to the saved list,
 * first asking before replacing a report of the same name. The saved list is written back on every
 * dismissal.
 */
package com.briderio.timebiller.report

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.Toast

import com.briderio.timebiller.R
import com.briderio.timebiller.SAVERPT1REQ
import com.briderio.timebiller.SAVERPTREQ
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.QuestionDialog
import com.briderio.utility.RenameDialog
import com.google.android.material.appbar.MaterialToolbar
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView

import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList

import org.xml.sax.SAXException

abstract class BaseReportDefFragment() : BaseDialogFragment() {

    /**
     * Loaded in onActivityCreated, changed by onActivityResult and written out in onDismiss.
     */
    protected var reports: SavedReports = SavedReports()
    /**
     * Set in onActivityCreated before the subclass's own onActivityCreated code runs, so
     * subclasses may read it after calling super.
     */
    protected lateinit var report: IReport
    protected lateinit var fieldList: DragSortListView
    protected lateinit var adapter: DataAdapter

    protected lateinit var listControl: DragSortController

    /**
     * Called after the report is built and restored; it must return the drag-sort list from the
     * inflated layout.
     */
    abstract fun initializeFieldList(): DragSortListView
    /**
     * Called once in onActivityCreated and again by savedCopy on every save, so it must build a
     * new object each time.
     */
    abstract fun initializeReport(): IReport
    /**
     * Copies values from the subclass's views into report; it runs before the report is returned
     * or saved.
     */
    abstract fun updateReportObj()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.rptmenu)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                android.R.id.home -> {
                    dismiss()
                    true
                }

                R.id.ok -> {
                    saveData()
                    true
                }

                R.id.saveRpt -> {
                    val df = RenameDialog()
                    val b = Bundle()
                    b.putString("Hint", getString(R.string.rptname))
                    b.putString("InitialText", report.name)
                    df.arguments = b
                    df.setTargetFragment(this, SAVERPTREQ)
                    df.show(parentFragmentManager, "saverpt")
                    true
                }

                else -> false
            }
        }

        // A missing file leaves the list empty without a message; other read or parse errors show
        // a toast and editing goes on.
        try {
            reports.load(requireContext())
        } catch (_: FileNotFoundException) {}
        catch (e: IOException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        catch (e: SAXException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }

        report = initializeReport()

        // On first creation, the arguments restore an existing report only when "New" is false; a
        // missing "New" counts as new, so the report keeps initializeReport's defaults. After
        // recreation the saved state is used instead.
        if (savedInstanceState ==  null) {
            if (!requireArguments().getBoolean("New", true)) {
                report.onRestoreInstance(requireContext(), requireArguments())
            }
        }
        else {
            report.onRestoreInstance(requireContext(), savedInstanceState)
        }

        fieldList = initializeFieldList()

        // The adapter reorders and toggles the entries of the list it is given here.
        adapter = DataAdapter(R.layout.rptfieldrow, report.fields)

        listControl = DragSortController(fieldList)
        listControl.setBackgroundColor(Color.TRANSPARENT)
        listControl.setDragHandleId(R.id.dragHandle)
        listControl.setRemoveEnabled(false)
        listControl.isSortEnabled = true
        // ON_DOWN starts the drag as soon as the drag handle is touched.
        listControl.dragInitMode = DragSortController.ON_DOWN
        fieldList.setFloatViewManager(listControl)
        fieldList.setDragEnabled(true)
        fieldList.setOnTouchListener(listControl)
        // The adapter is not notified of the move, so the rows are redrawn by hand.
        fieldList.setDropListener { from, to ->

            adapter.onDrop(from, to)
            fieldList.invalidateViews()
        }

        fieldList.setRemoveListener { which ->
            adapter.onRemove(which)
            fieldList.invalidateViews()
        }

        fieldList.setAdapter(adapter)
    }

    /**
     * Shows one check box row per field; the check box text is the field's display name and its
     * state is the field's shown flag.
     */
    protected inner class DataAdapter constructor(val layout: Int, val data: ArrayList<ReportField>) :
        BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val newView = convertView == null
            if (convertView == null) convertView = layoutInflater.inflate(layout, parent, false)
            // The listener is set only once per inflated row; because rows are recycled, it reads
            // the field from the tag instead of capturing a position.
            if (newView) {
                // Toggle the field's visibility when its check box is clicked
                convertView!!.findViewById<CheckBox>(R.id.fieldCheck).setOnClickListener { v ->
                    if (v.tag != null) {
                        val fld = v.tag as ReportField
                        fld.shown = !fld.shown
                    }
                }
            }
            val fld: ReportField = data[position]
            val box = convertView!!.findViewById<CheckBox>(R.id.fieldCheck)
            box.text = fld.displayName
            box.isChecked = fld.shown
            // The tag is reset on every bind so that a recycled row toggles its current field.
            box.tag = fld
            return convertView
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return data.size
        }

        fun onRemove(which: Int) {
            // An index outside the list is ignored.
            if (which >= 0 && which < data.size) {
                data.removeAt(which)
            }
        }

        /**
         * Removes first, then inserts at the target index: for [A, B, C, D] with from 0 and to 2,
         * the list becomes [B, C, D] and then [B, C, A, D].
         */
        fun onDrop(from: Int, to: Int) {
            val item: ReportField = data[from]
            data.removeAt(from)
            data.add(to, item)
        }
    }

    /**
     * Runs for every dismissal, whether by OK, the navigation icon or the home item. Save errors
     * show a toast, and the dismissal still goes ahead.
     */
    override fun onDismiss(dialog: DialogInterface) {
        try {
            reports.save(requireContext())
        }
        catch (e: IllegalArgumentException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        catch (e: IllegalStateException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        catch (e: IOException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Text still held in views is not copied here; subclasses set that text only when
        // savedInstanceState is null and leave it to the views after recreation.
        report.onSaveInstance(outState)
    }


    private fun saveData() {
        updateReportObj()
        val result = Intent()
        val b = Bundle()
        // The caller gets the same Bundle format that onRestoreInstance reads.
        report.onSaveInstance(b)
        result.replaceExtras(b)
        resultData = result
        resultCode = Activity.RESULT_OK
        dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SAVERPTREQ is the name dialog's result; SAVERPT1REQ is the confirmation to replace an
        // existing report.
        if (requestCode == SAVERPTREQ && resultCode == Activity.RESULT_OK && data != null) {
            updateReportObj()
            // The name is set before the duplicate check, so it stays on the report even if the
            // replacement is later cancelled.
            report.name = data.getStringExtra("Output")
            // Counts the position of the matching entry, which goes to the question dialog as
            // "Index" and comes back in its result.
            var i = 0
            // Ask before replacing a saved report that has the same name
            for (r in reports.reports) {
                // The match is exact and case-sensitive; a missing output is compared as an empty
                // string.
                if (r.name != null
                    && r.name!!.compareTo(data.getStringExtra("Output") ?: "") == 0
                ) {
                    val qd = QuestionDialog()
                    val b = Bundle()
                    b.putString("Message", getString(R.string.replacerpt, r.name))
                    b.putString("PosBtnText", getString(R.string.replace))
                    b.putString("NegBtnText", getString(android.R.string.cancel))
                    b.putInt("Index", i)
                    qd.arguments = b
                    qd.setTargetFragment(this, SAVERPT1REQ)
                    qd.show(parentFragmentManager, "askreplace")
                    return
                }
                i++
            }
            // No entry has this name, so a copy is appended and the list is re-sorted with
            // IReport's compareTo.
            reports.reports.add(savedCopy())
            reports.reports.sort()
        }
        else if (requestCode == SAVERPT1REQ && resultCode == Activity.RESULT_OK && data != null) {
            // Uses the position recorded when the question was asked, so the saved list must not
            // change in between.
            reports.reports.removeAt(data.getIntExtra("Index", -1))
            reports.reports.add(savedCopy())
            reports.reports.sort()
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A copy of the report as it is now, so later edits and saves under another name in this dialog
     * leave the saved entry as it was.
     */
    private fun savedCopy(): IReport {
        val b = Bundle()
        report.onSaveInstance(b)
        return initializeReport().apply { onRestoreInstance(requireContext(), b) }
    }
}
