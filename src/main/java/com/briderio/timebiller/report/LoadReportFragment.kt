/*
 * Lists saved reports in a dialog and returns the picked report's position in the full saved list.
 * SavedReports is loaded once on start. rptList is the filtered subset the adapter shows, holding
 * either expense reports or all other reports depending on the "Expense" argument, while
 * reports.reports is the full list that gets saved. A row's popup menu records that row in
 * currentPos and then opens a rename or delete dialog. The answers arrive in onActivityResult,
 * where a rename onto a name already in use first asks through a replace question. Every change
 * then rebuilds the filtered list and writes the file, and save errors appear as toasts.
 */
package com.briderio.timebiller.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import com.briderio.timebiller.ASKDELREQ
import com.briderio.timebiller.R
import com.briderio.timebiller.RENAMERPTREQ
import com.briderio.timebiller.REPLACERPTREQ
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.QuestionDialog
import com.briderio.utility.RenameDialog
import com.google.android.material.appbar.MaterialToolbar
import java.io.FileNotFoundException
import java.io.IOException
import org.xml.sax.SAXException

class LoadReportFragment : BaseDialogFragment() {
    /**
     * Set by updateData, or to an empty list when no saved file exists yet.
     */
    private lateinit var rptList : List<IReport>
    private val reports : SavedReports = SavedReports()
    /**
     * Position in rptList, not in reports.reports; stays -1 until a row's popup menu is opened.
     */
    private var currentPos = -1
    private val adapter : DataAdapter = DataAdapter()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).show()
        try {
            reports.load(requireContext())
            updateData()
        }catch(e : FileNotFoundException){
            // A missing file simply means no reports were saved yet; this catch has to stay ahead
            // of IOException, which FileNotFoundException extends.
            rptList = listOf()
        }catch(e : IOException){
            Toast.makeText(context,e.message,Toast.LENGTH_SHORT).show()
            dismiss()
        }catch(e : SAXException){
            Toast.makeText(context,e.message,Toast.LENGTH_SHORT).show()
            dismiss()
        }

        savedInstanceState?.apply {
            // Restored so that a rename or delete answer arriving after the fragment is recreated
            // still targets the row the user chose.
            currentPos = savedInstanceState.getInt("CurrentPos")
        }

        requireView().findViewById<ListView>(R.id.mainList).adapter = adapter
        requireView().findViewById<ListView>(R.id.mainList).setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            // Return the index of the picked report within all saved reports
            val result = Intent()
            // Matching is by name, so if several reports share a name the last index wins; for
            // example, row 0 of an expense-only list may come back as Index 3. If no name matches,
            // no "Index" extra is put at all.
            reports.reports.forEachIndexed { i, r ->
                if (r.name?.compareTo((adapter.getItem(position) as IReport).name!!) == 0) result.putExtra("Index",i)
            }
            resultData = result
            resultCode = Activity.RESULT_OK
            dismiss()
        }
        requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).hide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CurrentPos", currentPos)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when{
            requestCode == ASKDELREQ && resultCode == Activity.RESULT_OK && data != null -> {
                // Delete confirmed: remove from the full list, then rebuild the filtered
                // list before saving.
                val item : IReport = adapter.getItem(currentPos) as IReport
                // The filtered list holds the same objects as reports.reports, so the chosen row's
                // item can be removed from the full list directly.
                reports.reports.remove(item)
                updateData()
                saveReports()
            }
            requestCode == RENAMERPTREQ && resultCode == Activity.RESULT_OK && data != null -> {
                // Ask before taking a name that another report already uses
                for ((i,r) in reports.reports.withIndex()) {
                    // The match is exact and case-sensitive, and a null result is compared as "".
                    // The report being renamed matches itself when its name is unchanged, which
                    // sends it into the replace prompt too.
                    if (r.name?.compareTo(data.getStringExtra("Output")?: "") == 0) {
                        val question2 = QuestionDialog()
                        val args2 = Bundle()
                        args2.putString("Output",data.getStringExtra("Output"))
                        args2.putString("Message",getString(R.string.replacerpt,r.name))
                        args2.putString("PosBtnText",getString(R.string.replace))
                        args2.putString("NegBtnText",getString(android.R.string.cancel))
                        // Position in the full list, read back when the replace answer arrives.
                        args2.putInt("Index",i)
                        question2.arguments = args2
                        question2.setTargetFragment(this@LoadReportFragment, REPLACERPTREQ)
                        question2.show(parentFragmentManager, "askreplace")
                        // Stops here; the rename happens only if the user confirms the replace
                        // prompt, which returns as REPLACERPTREQ.
                        return
                    }
                }

                // No other report uses the new name, so the row picked from the popup is renamed
                // directly.
                val item : IReport = adapter.getItem(currentPos) as IReport
                item.name = data.getStringExtra("Output")
                updateData()
                saveReports()
            }
            requestCode == REPLACERPTREQ && resultCode == Activity.RESULT_OK && data != null -> {
                // currentPos still points into the old rptList, because rptList is not rebuilt
                // until updateData runs below.
                val item : IReport = adapter.getItem(currentPos) as IReport
                // The report that had the name is replaced (unless it is the renamed one itself).
                val replaced = reports.reports[data.getIntExtra("Index", -1)]
                // The identity check covers a report renamed to its own name, so it is kept rather
                // than deleted.
                if (replaced !== item) reports.reports.remove(replaced)
                item.name = data.getStringExtra("Output")
                updateData()
                saveReports()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun updateData() {
        // A missing "Expense" argument counts as false, so the dialog then shows every report type
        // except the two expense types.
        rptList = if (requireArguments().getBoolean("Expense",false)) {
            reports.reports.filter {
                it.reportType == IReport.RPTGENERALEXP || it.reportType == IReport.RPTMILEAGEEXP
            }
        }else{
            reports.reports.filter {
                it.reportType != IReport.RPTGENERALEXP && it.reportType != IReport.RPTMILEAGEEXP
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun getLayoutID(): Int {
        return R.layout.activitylist
    }

    private inner class DataAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return rptList.size
        }

        override fun getItem(position: Int): Any {
            return rptList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Listeners are attached only to newly inflated rows; recycled rows keep theirs and
            // still act on the right item, because they read the row position from the tag.
            val isNew = convertView == null
            val v = convertView?:layoutInflater.inflate(R.layout.loadreportrow, parent, false)

            if (isNew) {
                val view = v.findViewById<ImageView>(R.id.popup)
                view.setOnClickListener {
                    // The tag is rewritten on every bind below, so the position is current even
                    // for a recycled row.
                    currentPos = view.tag as Int
                    val item : IReport = getItem(currentPos) as IReport

                    val popup = PopupMenu(requireContext(),it)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.rptpopup,popup.menu)
                    popup.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.rename -> {
                                val editName = RenameDialog()
                                val args = Bundle()
                                args.putString("Hint",getString(R.string.rptname))
                                args.putString("InitialText",item.name)
                                editName.arguments = args
                                editName.setTargetFragment(this@LoadReportFragment, RENAMERPTREQ)
                                editName.show(parentFragmentManager,"renamerpt")
                                true
                            }
                            R.id.delete -> {
                                val args = Bundle()
                                // The position is passed along with the question, but the delete
                                // branch reads currentPos, not this value.
                                args.putInt("ClientPos", currentPos)
                                args.putString("Message", getString(R.string.askdel, item.name))
                                args.putString("PosBtnText", getString(R.string.delete))
                                args.putString("NegBtnText", getString(android.R.string.cancel))
                                QuestionDialog.showDialog(this@LoadReportFragment, ASKDELREQ, args)
                                true
                            }
                            else -> false
                        }
                    }
                    popup.show()

                }
            }
            val item : IReport = getItem(position) as IReport
            // An unknown report type gives resource 0, which leaves the icon empty instead of
            // showing a stale image from a recycled row.
            val resource = when {
                item.reportType == IReport.RPTINVOICE -> R.drawable.invoicerpt
                item.reportType == IReport.RPTGROUPBY -> R.drawable.grouprpt
                item.reportType == IReport.RPTTABULAR -> R.drawable.tabularrpt
                item.reportType == IReport.RPTMILEAGEEXP -> R.drawable.mileage
                item.reportType == IReport.RPTGENERALEXP -> R.drawable.expense
                else -> 0
            }

            v.findViewById<ImageView>(R.id.imageView01).setImageResource(resource)
            v.findViewById<TextView>(android.R.id.text1).text = item.name
            v.findViewById<ImageView>(R.id.popup).tag = position

            return v
        }
    }

    /**
     * A failed save only shows a toast, so the rename or delete stays in memory but does not reach
     * the saved file.
     */
    private fun saveReports(){
        try {
            reports.save(requireContext())
        }catch(e : IllegalArgumentException){
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }catch(e : IllegalStateException){
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }catch(e : IOException){
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
