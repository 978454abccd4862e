/*
 * Shows the tasks of one project, whose ID and name come from the fragment arguments, in a list
 * backed by a database cursor. Adding, editing, deleting and importing tasks each open another
 * dialog with this fragment as target and a request code. onActivityResult sorts the returned
 * results by those codes and, after any change, loadData runs a fresh query and swaps in the new
 * cursor. The adapter is built in onActivityCreated, and onDestroyView, loadData and editTask all
 * depend on it having been set there.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider

import com.briderio.timebiller.ASKDELREQ
import com.briderio.timebiller.EDITTASKREQ
import com.briderio.timebiller.IMPORTREQ
import com.briderio.timebiller.NEWTASKREQ
import com.briderio.timebiller.OPENIMPORTREQ
import com.briderio.timebiller.PRJTASKS
import com.briderio.timebiller.DataViewModel
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.MessageDialog
import com.briderio.utility.QuestionDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.briderio.timebiller.R

class ProjectTaskFragment : BaseDialogFragment() {
    /**
     * Scoped to the activity, so the model and its database are shared with the other screens of
     * that activity; the lazy delegate defers requireActivity until first use.
     */
    private val model by lazy{ ViewModelProvider(requireActivity()).get(DataViewModel::class.java)}
    /**
     * Set in onActivityCreated; every later use assumes that has already run.
     */
    private lateinit var adapter: DataAdapter

    override fun getLayoutID(): Int {
        return R.layout.taskedit
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.importmenu)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.timport) {
                val intent =
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "text/plain" }
                // Limits the picker to openable plain-text documents; the chosen URI comes back
                // under OPENIMPORTREQ.
                startActivityForResult(intent, OPENIMPORTREQ)
                true
            } else
                false
        }
        requireView().findViewById<TextView>(R.id.headerText).text =
            requireArguments().getString("Project")
        requireView().findViewById<ListView>(R.id.taskList).onItemClickListener =
            AdapterView.OnItemClickListener{ _, _, position, _ -> editTask(position)}
        requireView().findViewById<FloatingActionButton>(R.id.taskFab).setOnClickListener {
            val df = TaskEditDialog()
            val bun = Bundle()
            // A missing ProjectID argument is passed on as -1.
            bun.putLong("ProjectID", requireArguments().getLong("ProjectID",-1))
            df.arguments = bun
            df.setTargetFragment(this, NEWTASKREQ)
            df.show(this.parentFragmentManager, "addtask")
        }

        // Column "Task" fills R.id.text1 in each row. Flags of 0 register no content observer, so
        // the list changes only when loadData swaps the cursor. CursorAdapter also needs an _id
        // column in the cursor.
        adapter = DataAdapter(
            requireContext(), R.layout.taskrow, model.db.getProjectTasks(
            requireArguments().getLong("ProjectID",-1)), arrayOf("Task"), intArrayOf(R.id.text1), 0)
        requireView().findViewById<ListView>(R.id.taskList).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // changeCursor closes the old cursor, so the query result is released along with the view.
        adapter.changeCursor(null)
    }


    inner class DataAdapter(context: Context, layout: Int, c: Cursor, from: Array<String>, to: IntArray,
                            flags: Int) : SimpleCursorAdapter(context,layout,c, from, to, flags){

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            // The popup listener is attached only when a row view is first inflated; recycled
            // views keep it, so it cannot capture position and reads the tag instead.
            if (convertView == null){
                view.findViewById<ImageView>(R.id.popup).setOnClickListener { v->
                    // the tag holds the row currently shown by this (possibly recycled) view
                    val pos = v.tag as Int
                    val curs = adapter.getItem(pos) as Cursor?
                    var taskID = -1L
                    var name = ""
                    // When no cursor is returned, taskID stays -1 and name stays empty.
                    if(curs != null) {
                        taskID = curs.getLong(0)
                        // Column 0 is read as the task ID and column 1 as its name, the same
                        // layout that editTask expects.
                        name = curs.getString(1)
                    }
                    val popup = PopupMenu(requireContext(),v)
                    popup.menuInflater.inflate(R.menu.structitem, popup.menu)
                    popup.setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.Delete1 -> {
                                val bun = Bundle()
                                bun.putLong("TaskID",taskID)
                                bun.putString("Message", getString(R.string.askdel, name))
                                bun.putString("PosBtnText", getString(R.string.delete))
                                bun.putString("NegBtnText", getString(android.R.string.cancel))
                                // TaskID travels in the dialog's bundle, and the ASKDELREQ branch
                                // of onActivityResult reads it back from the returned extras.
                                QuestionDialog.showDialog(this@ProjectTaskFragment, ASKDELREQ,bun)
                            }
                            R.id.Modify1 -> {
                                editTask(pos)
                            }
                        }
                        false
                    }
                    popup.show()
                }
            }
            // Set on every call so a reused view points at its current row: a view first shown for
            // row 0 and then reused for row 7 gets tag 7.
            view.findViewById<ImageView>(R.id.popup).tag = position

            return view
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes: NEWTASKREQ is a task added, EDITTASKREQ a task edited, ASKDELREQ is a
        // confirmed delete, OPENIMPORTREQ is a picked file, and IMPORTREQ is a finished import.
        if((requestCode == NEWTASKREQ || requestCode == EDITTASKREQ) && resultCode == Activity.RESULT_OK && data != null){
            // Both the add and the edit result just requery; a result without data is ignored.
            loadData()
        } else if (requestCode == ASKDELREQ && resultCode == Activity.RESULT_OK && data != null){
            // Reads the ID back from the result extras; if it is absent, -1 is passed. A task
            // still used by entries can't be deleted.
            try {
                model.db.deleteTask(data.getLongExtra("TaskID",-1))
                loadData()
            } catch (ex: SQLiteConstraintException) {
                // The constraint failure leaves the list unchanged, so no reload is needed.
                MessageDialog.showDialog(parentFragmentManager, 0, getString(R.string.cantdeltask))
            }
        } else if(requestCode == OPENIMPORTREQ && resultCode == Activity.RESULT_OK && data != null){
            val uri = data.data
            if(uri != null){
                val df = ItemsImportDialog()
                val bun = Bundle()
                bun.putString("FileUri", uri.toString())
                bun.putInt("Type", PRJTASKS)
                bun.putLong("ProjectID", requireArguments().getLong("ProjectID",-1))
                bun.putString("Message", getString(R.string.askadditems))
                df.arguments = bun
                df.setTargetFragment(this, IMPORTREQ)
                df.show(parentFragmentManager, "importtxt")
            }
        } else if(requestCode == IMPORTREQ && resultCode== Activity.RESULT_OK){
            // Unlike the other branches, this one does not require data to be non-null.
            loadData()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Queries again for the same ProjectID; changeCursor closes the previous cursor.
     */
    private fun loadData(){
        adapter.changeCursor(model.db.getProjectTasks(
            requireArguments().getLong("ProjectID",-1)))
    }

    /**
     * pos is a list position; the cast assumes getItem returns a cursor for it. The result returns
     * under EDITTASKREQ and triggers a reload.
     */
    private fun editTask(pos: Int){
        val row = adapter.getItem(pos) as Cursor
        val df = TaskEditDialog()
        val bun = Bundle()
        bun.putLong("ProjectID", requireArguments().getLong("ProjectID",-1))
        bun.putLong("TaskID",row.getLong(0))
        bun.putString("Task",row.getString(1))
        df.arguments = bun
        df.setTargetFragment(this,EDITTASKREQ)
        df.show(parentFragmentManager, "edittask")
    }

}
