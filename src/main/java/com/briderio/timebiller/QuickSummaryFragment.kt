/*
 * Shows a quick summary as a list in a dialog and can export it as CSV. Once the activity is
 * created, it sets up the toolbar, shows a progress bar and asks the activity-scoped DataViewModel
 * to build the summary from the fragment arguments. The observed result fills data and attaches a
 * DataAdapter. The export menu item opens a document picker, and onActivityResult passes the
 * chosen URI to an Exporter run through model.runJob, which writes the same rows.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.FileOutputBase
import com.google.android.material.appbar.MaterialToolbar
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class QuickSummaryFragment : BaseDialogFragment() {

    /**
     * Scoped to the hosting activity, so quickSumData comes from the activity's model; lazy delays
     * the lookup until first use, when requireActivity can succeed.
     */
    private val model: DataViewModel by lazy { ViewModelProvider(requireActivity()).get(DataViewModel::class.java) }

    /**
     * Starts empty and is replaced whole by each non-null summary; the adapter and Exporter read
     * this field when called, so they see the latest list.
     */
    private var data = ArrayList<QuickSummaryRow>()

    override fun getLayoutID(): Int {
        return R.layout.activitylist
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.exportcsv)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.exportCsv -> {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "text/csv"
                    intent.putExtra(Intent.EXTRA_TITLE, "QuickSum.csv")
                    // Request code EXPORTCSVREQ must match the check in onActivityResult, or the chosen
                    // file is never written.
                    startActivityForResult(intent, EXPORTCSVREQ)
                    true
                }
                android.R.id.home -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
        requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).show()
        // Generation is requested every time onActivityCreated runs, so a recreated view asks for
        // a new summary.
        model.generateQuickSummary(requireActivity().applicationContext, requireArguments())
        // data is assigned only when a non-null list arrives. Until then the adapter is not attached
        // and the Exporter writes no rows.
        model.quickSumData.observe(viewLifecycleOwner) {
            if (it != null) {
                data = it
                requireView().findViewById<ListView>(R.id.mainList).adapter = DataAdapter()
                requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).hide()
            } else {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).hide()
            }
        }
    }

    inner class Exporter : FileOutputBase() {
        /**
         * The writer encodes as UTF-8, and use closes it, and with it the given stream, even if a
         * write throws.
         */
        override fun writeToFile(output: FileOutputStream) {
            OutputStreamWriter(output, "UTF-8").use {
                for (m in data) {
                    // Rows have two quoted columns when percent is empty, three otherwise, ending in
                    // CRLF, with quotes inside a column doubled. For example, title "Total" and
                    // value "5" give "Total","5".
                    val string = if (m.percent.isEmpty()) {
                        String.format("\"%s\",\"%s\"\r\n", m.title.quoted(), m.value.quoted())
                    } else {
                        String.format("\"%s\",\"%s\",\"%s\"\r\n", m.title.quoted(), m.value.quoted(), m.percent.quoted())
                    }
                    it.write(string)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Another request code, a cancelled picker or a missing intent goes to the superclass
        // unchanged.
        if (requestCode != EXPORTCSVREQ || resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        try {
            model.runJob {
                val exporter = Exporter()
                exporter.writeToFile(requireActivity().applicationContext, data.data!!)
            }
        } catch (e: IOException) {
            // Shows the exception's message in a short toast.
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Binds each summary row to a sumrow view; item IDs are just positions, so they do not follow
     * a row when data is replaced.
     */
    inner class DataAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return data.size
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView when the ListView offers one and inflates sumrow only otherwise;
            // both text fields are set on every call, so a recycled view keeps no old text.
            val v: View = convertView ?: layoutInflater.inflate(R.layout.sumrow, parent, false)
            val entry = data[position]
            v.findViewById<TextView>(R.id.headerView).text = entry.title
            if (entry.percent.isEmpty()) {
                v.findViewById<TextView>(R.id.textView1).text = entry.value
            } else {
                // value "3.5" with percent "40.00%" shows as "3.5 (40.00%)".
                v.findViewById<TextView>(R.id.textView1).text = String.format("%s (%s)", entry.value, entry.percent)
            }

            return v
        }
    }
}
