/*
 * Shows a per-client summary as a list of title/value rows and can export those rows to a
 * user-chosen CSV file. When the activity is created, the fragment shows a progress bar and
 * observes the shared DataViewModel's clientSumData. It then asks the model to generate the
 * summary from the fragment arguments. When a non-null list arrives, it is stored in data and the
 * list adapter is installed, so the adapter never reads data before it is set. Export runs in two
 * steps: the toolbar menu launches a create-document request, and the returned Uri is handed to
 * Exporter through model.runJob.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.graphics.Color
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
import com.briderio.utility.getThemeColour
import com.google.android.material.appbar.MaterialToolbar
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class ClientSummaryViewFragment : BaseDialogFragment() {
    private var dualPane = false
    /**
     * Assigned only inside the clientSumData observer; reading it earlier throws, which is why
     * DataAdapter is created only after the assignment.
     */
    private lateinit var data: ArrayList<ClientSummaryRow>

    /**
     * Row views are recycled through convertView, so the text colour is set on every bind;
     * otherwise a recycled red row would stay red.
     */
    private inner class DataAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val convert =
                convertView ?: layoutInflater.inflate(R.layout.sumrow, parent, false)
            val context = convert.context
            // Resolves the theme's colorOnBackground once per bind, for use on rows that are not
            // flagged red.
            val textColourInt = context.getThemeColour(R.attr.colorOnBackground)

            data[position].also { item ->
                convert.findViewById<TextView>(R.id.headerView).text = item.title
                val valueView = convert.findViewById<TextView>(R.id.textView1)
                if (item.redColour) {
                    valueView.setTextColor(Color.RED)
                } else {
                    valueView.setTextColor(textColourInt)
                }
                valueView.text = item.data
            }
            return convert
        }

        override fun getItem(position: Int): Any = data[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = data.size

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In dual-pane layouts the toolbar is hidden, so the close and CSV-export menu actions are
        // only reachable in single-pane mode.
        dualPane = resources.getBoolean(R.bool.DualPane)
        if (dualPane) {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).visibility = View.GONE
        } else {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.exportcsv)
            requireView().findViewById<MaterialToolbar>(R.id.toolbar)
                .setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        android.R.id.home -> {
                            dismiss()
                            true
                        }
                        R.id.exportCsv -> {
                            // ACTION_CREATE_DOCUMENT lets the user pick where the file goes; the
                            // chosen Uri comes back in onActivityResult under EXPORTCSVREQ.
                            val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                            createIntent.addCategory(Intent.CATEGORY_OPENABLE)
                            createIntent.type = "text/csv"
                            createIntent.putExtra(Intent.EXTRA_TITLE, "ClientSum.csv")
                            startActivityForResult(createIntent, EXPORTCSVREQ)
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
        }
        // Stays visible until a non-null summary list arrives; null emissions are ignored and
        // leave the bar showing.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).show()
        model.clientSumData.observe(viewLifecycleOwner) { data ->
            if (data != null) {
                this.data = data
                requireView().findViewById<ContentLoadingProgressBar>(R.id.prgbar).hide()
                requireView().findViewById<ListView>(R.id.mainList).adapter = DataAdapter()
            }
        }
        // Uses the application context so the summary work does not hold on to the activity.
        model.generateClientSummary(requireActivity().applicationContext, requireArguments())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful export request that carries an Intent is handled here; every other
        // result goes to the superclass.
        if ((requestCode == EXPORTCSVREQ) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            try {
                model.runJob {
                    Exporter().writeToFile(requireActivity().applicationContext, data.data!!)
                }
            } catch (e: IOException) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Writes one CSV line per summary row, reading the fragment's current data list.
     */
    inner class Exporter : FileOutputBase() {
        @Throws(IOException::class)
        override fun writeToFile(output: FileOutputStream) {
            OutputStreamWriter(output, "UTF-8").use {
                // Destructuring takes the first two components of each row, title and value, and
                // skips the third.
                for ((title, value, _) in data) {
                    // Both fields are wrapped in double quotes and each line ends in CRLF; for
                    // example title Client A and value 12.50 produce "Client A","12.50" followed
                    // by \r\n.
                    val thisLine = String.format("\"%s\",\"%s\"\r\n", title, value)
                    it.write(thisLine)
                }
            }
        }
    }

    override fun getLayoutID(): Int = R.layout.listnopadding

    /**
     * Scoped to the activity, so this fragment shares one DataViewModel instance with anything
     * else in the same activity.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
}
