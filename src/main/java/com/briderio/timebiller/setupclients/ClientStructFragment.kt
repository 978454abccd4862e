/*
 * Shows one client's projects, tasks, contacts and rates as the four groups of an expandable list,
 * built from the database through ClientStructure, and lets the user add, edit, delete and import
 * entries. Each change opens a child dialog with this fragment as target and a request code, and
 * the answer comes back in onActivityResult, which updates the database or the in-memory structure
 * and then notifies the adapter. Between a row click and the dialog's answer, the packed list
 * position of that row is kept in currentPosition. Likewise currentGroup keeps the group whose
 * import button was pressed until the file picker returns. The adapter reads clients directly, so
 * clients must be generated in onActivityCreated before the list is drawn or any result arrives.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider

import com.briderio.timebiller.ASKDELREQ
import com.briderio.timebiller.ASKEDITRATEREQ
import com.briderio.timebiller.EDITCONTACTREQ
import com.briderio.timebiller.EDITPRJREQ
import com.briderio.timebiller.EDITRATEREQ
import com.briderio.timebiller.EDITTASKREQ
import com.briderio.timebiller.IMPORTREQ
import com.briderio.timebiller.OPENIMPORTREQ
import com.briderio.timebiller.PRJTASKREQ
import com.briderio.timebiller.STRUCTMENUREQ
import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.R
import com.briderio.timebiller.RateRec
import com.briderio.timebiller.RateType
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.IconMenuDialog
import com.briderio.utility.MessageDialog
import com.briderio.utility.QuestionDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ClientStructFragment : BaseDialogFragment() {

    /**
     * Scoped to the activity, so this fragment shares the same DataViewModel, and its db, with the
     * activity and any other fragment that asks for it there.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(
            DataViewModel::class.java
        )
    }

    /**
     * Read once from the fragment arguments; a missing "ClientID" gives 0, and requireArguments
     * throws if no arguments were set at all.
     */
    val clientID: Long by lazy {
        requireArguments().getLong("ClientID", 0L)
    }
    /**
     * Assigned in onActivityCreated; the adapter and every result branch index into it, so none of
     * them may run before that assignment.
     */
    private lateinit var clients: ClientStructure

    private val adapter: DataListAdapter = DataListAdapter()
    /**
     * Group index whose import button was tapped, held until the OPENIMPORTREQ result passes it on
     * as "Type"; -1 until a button is tapped.
     */
    private var currentGroup: Int = -1
    /**
     * Packed position (group and child in one Long) of the row last clicked or opened through its
     * popup; results that edit an existing item use it to find the row to update.
     */
    private var currentPosition: Long = -1L
    private var dualPane = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the DualPane resource is true this fragment's own toolbar is removed and the add
        // button hidden; otherwise the toolbar shows the app name and its navigation button closes
        // the dialog.
        dualPane = resources.getBoolean(R.bool.DualPane)
        if (dualPane) {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.structFab).hide()
        } else {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
                dismiss()
            }
        }
        // Opens the add menu; its choice returns as STRUCTMENUREQ with "Selection" matching the
        // group number.
        requireView().findViewById<FloatingActionButton>(R.id.structFab)
            .setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("ItemsRes", R.array.structnames)
                bundle.putInt("IconsRes", R.array.structicons)
                IconMenuDialog.showDialog(this, STRUCTMENUREQ, bundle)
            }

        // The structure is generated for this client before the adapter is attached, so the first
        // layout pass already finds the groups and children.
        clients = ClientStructure(requireContext())
        clients.generate(model.db, clientID)
        requireView().findViewById<ExpandableListView>(R.id.structList).setAdapter(adapter)
        requireView().findViewById<ExpandableListView>(R.id.structList)
            .setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                currentPosition =
                    ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)
                // Two-index get on clients returns the ClientItem shown at this group and child.
                val item = clients[groupPosition, childPosition]
                when (groupPosition) {
                    0 -> {  //Project - edit the tasks
                        val dialog = ProjectTaskFragment()
                        val bundle = Bundle()
                        bundle.putLong("ProjectID", item.dbID)
                        bundle.putString("Project", item.name)
                        dialog.arguments = bundle
                        dialog.setTargetFragment(this, PRJTASKREQ)
                        dialog.show(parentFragmentManager, "prjtask")
                    }
                    1 -> {  //Tasks
                        val dialog = TaskEditDialog()
                        val bundle = Bundle()
                        bundle.putLong("ClientID", clientID)
                        bundle.putLong("TaskID", item.dbID)
                        bundle.putString("Task", item.name)
                        dialog.arguments = bundle
                        dialog.setTargetFragment(this, EDITTASKREQ)
                        dialog.show(parentFragmentManager, "edittask")
                    }
                    2 -> {  //Contact
                        val dialog = ContactEditDialog()
                        val bundle = Bundle()
                        bundle.putLong("ClientID", clientID)
                        bundle.putLong("ContactID", item.dbID)
                        bundle.putString("Contact", item.name)
                        dialog.arguments = bundle
                        dialog.setTargetFragment(this, EDITCONTACTREQ)
                        dialog.show(parentFragmentManager, "newbillto")
                    }
                    3 -> {  //Rate
                        // Rate edits go through warnAndEditRate, which first counts the records
                        // that use the rate and may ask before opening the editor.
                        warnAndEditRate(item)
                    }
                }
                // Returning true tells the list the click was handled.
                true
            }
    }

    override fun getLayoutID(): Int {
        return R.layout.clientstruct
    }

    /**
     * Answers are dispatched by request code; each branch acts only on RESULT_OK with non-null
     * data, and any other combination goes to the base implementation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ASKEDITRATEREQ && resultCode == Activity.RESULT_OK && data != null) {
            val pos = data.getLongExtra("CurrentPosition", 0L)
            // An ASKEDITRATEREQ result comes only from the warning in warnAndEditRate, which sends
            // currentPosition in its bundle, so the packed position read back here always points
            // at a rate row in group 3.
            val rate = clients[ExpandableListView.getPackedPositionGroup(pos),
                ExpandableListView.getPackedPositionChild(pos)].rate!!
            editRate(rate)
        } else if (requestCode == ASKDELREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The delete branch takes both the packed position and the group type from the
            // question dialog's answer, not from currentPosition, so they match the row the
            // question was asked about.
            val pos = data.getLongExtra("CurrentPosition", 0L)
            val item = clients[ExpandableListView.getPackedPositionGroup(pos),
                ExpandableListView.getPackedPositionChild(pos)]
            // The database row is deleted before the in-memory item is removed, so if the delete
            // throws, the item stays in the list and only the error is shown.
            try {
                when (data.getIntExtra("Type", -1)) {
                    0 -> { //projects
                        model.db.deleteProject(item.dbID)
                        clients.removeProject(item)
                    }
                    1 -> {  //tasks
                        model.db.deleteTask(item.dbID)
                        clients.removeTask(item)
                    }
                    2 -> { //Contacts
                        model.db.deleteContact(item.dbID)
                        clients.removeContact(item)
                    }
                    3 -> { //Rates
                        model.db.deleteRate(item.dbID)
                        clients.removeRate(item)
                    }
                }
                // After removal the group is expanded again so the user sees the list the item
                // left.
                adapter.notifyDataSetChanged()
                requireView().findViewById<ExpandableListView>(R.id.structList)
                    .expandGroup(ExpandableListView.getPackedPositionGroup(pos))
            } catch (ex: SQLiteConstraintException) {
                val resIDs = intArrayOf(
                    R.string.cantdelprj,
                    R.string.cantdeltask,
                    R.string.cantdelcontact,
                    R.string.cantdelrate
                )
                val msg =
                    getString(resIDs[data.getIntExtra("Type", 0)])
                MessageDialog.showDialog(parentFragmentManager, 0, msg)
            } catch (ex: SQLiteException) {
                // Any other database error is shown as a short toast with the exception's message.
                Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == EDITRATEREQ && resultCode == Activity.RESULT_OK && data != null) {
            // A result without a "Rate" extra ends the handling without any change.
            val rate = data.getParcelableExtra<RateRec>("Rate") ?: return
            if (data.getBooleanExtra("IsNew", false)) {
                //A rate was added
                clients.addRate(rate)
                // Group 3 is expanded so the newly added rate is visible.
                adapter.notifyDataSetChanged()
                requireView().findViewById<ExpandableListView>(R.id.structList)
                    .expandGroup(3)
            } else {
                //A rate was edited
                val item = clients[ExpandableListView.getPackedPositionGroup(currentPosition),
                    ExpandableListView.getPackedPositionChild(currentPosition)]
                // The row text combines name and rate to four decimals in the default locale, e.g.
                // name "Standard" with rate 75.5 gives "Standard (75.5000)".
                item.name = String.format("%s (%.04f)", rate.name, rate.rate)
                adapter.notifyDataSetChanged()
            }
        } else if (requestCode == EDITPRJREQ && resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            // The project editor reports whether it added a new project or changed the one it was
            // given.
            if (data.getBooleanExtra("IsNew", false)) {
                //A project was actually added
                val prj = data.getParcelableExtra<ProjectRec>("Project")!!
                clients.addProject(prj)
                adapter.notifyDataSetChanged()
                requireView().findViewById<ExpandableListView>(R.id.structList)
                    .expandGroup(0)
            } else {
                // If an edit result carries no "Project", the list is left as it was.
                val prj = data.getParcelableExtra<ProjectRec>("Project")
                if (prj != null) {
                    //A project was edited
                    val item = clients[ExpandableListView.getPackedPositionGroup(currentPosition),
                        ExpandableListView.getPackedPositionChild(currentPosition)]
                    // Both the label and the stored ProjectRec are replaced, so a later Modify
                    // from the popup passes the updated record to the editor.
                    item.name = prj.name!!
                    item.project = prj
                    adapter.notifyDataSetChanged()
                }
            }
        } else if (requestCode == EDITTASKREQ && resultCode == Activity.RESULT_OK && data != null) {
            //a task was added or edited
            if (data.getBooleanExtra("IsNew", false)) {
                //A task was actually added
                val id = data.getLongExtra("TaskID", -1)
                val task = data.getStringExtra("Task")!!
                clients.addTask(id, task)
                adapter.notifyDataSetChanged()
                // A task flagged as non-project expands group 1 (tasks); any other new task
                // belongs to a project and expands group 0.
                if (data.getBooleanExtra("IsNonProjectTask", false))
                    requireView().findViewById<ExpandableListView>(R.id.structList)
                        .expandGroup(1)
                else
                    requireView().findViewById<ExpandableListView>(R.id.structList)
                        .expandGroup(0)
            } else {
                //A task was edited
                val item =
                    clients[ExpandableListView.getPackedPositionGroup(currentPosition),
                        ExpandableListView.getPackedPositionChild(currentPosition)]
                // Only the label changes for an edited task; the item keeps its dbID.
                item.name = data.getStringExtra("Task")!!
                adapter.notifyDataSetChanged()
            }
        } else if (requestCode == EDITCONTACTREQ && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("IsNew", false)) {
                //A contact was actually added
                val id = data.getLongExtra("ContactID", -1)
                val contact = data.getStringExtra("Contact")!!
                clients.addContact(id, contact)
                adapter.notifyDataSetChanged()
                requireView().findViewById<ExpandableListView>(R.id.structList)
                    .expandGroup(2)
            } else {
                //A contact was edited
                val item =
                    clients[ExpandableListView.getPackedPositionGroup(currentPosition),
                        ExpandableListView.getPackedPositionChild(currentPosition)]
                item.name = data.getStringExtra("Contact")!!
                adapter.notifyDataSetChanged()
            }
        } else if (requestCode == OPENIMPORTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The picked document's Uri is passed on as a string together with currentGroup as
            // "Type", so the import dialog knows which kind of item the file holds.
            val uri = data.data
            if (uri != null) {
                val dialog = ItemsImportDialog()
                val bundle = Bundle()
                bundle.putString("FileUri", uri.toString())
                bundle.putInt("Type", currentGroup)
                bundle.putLong("ClientID", clientID)
                bundle.putString("Message", getString(R.string.askadditems))
                dialog.arguments = bundle
                dialog.setTargetFragment(this, IMPORTREQ)
                dialog.show(parentFragmentManager, "importtxt")
            }
        } else if (requestCode == IMPORTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // After an import the whole structure is rebuilt from the database for this client
            // rather than patched, and the imported group is then expanded.
            clients.regenerate(model.db, clientID)
            adapter.notifyDataSetChanged()
            requireView().findViewById<ExpandableListView>(R.id.structList)
                .expandGroup(data.getIntExtra("Type", 0))
        } else if (requestCode == STRUCTMENUREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The selection index equals the group number: 0 new project, 1 new task, 2 new
            // contact, 3 new rate; any other value does nothing.
            when (data.getIntExtra("Selection", -1)) {
                0 -> {
                    val dialog = ProjectEditFragment()
                    val bundle = Bundle()
                    bundle.putLong("ClientID", clientID)
                    // An empty ProjectRec starts the editor blank; its answer returns under
                    // EDITPRJREQ with "IsNew" set.
                    bundle.putParcelable("Project", ProjectRec())
                    dialog.arguments = bundle
                    dialog.setTargetFragment(this, EDITPRJREQ)
                    dialog.show(parentFragmentManager, "newprj")
                }
                1 -> {
                    val dialog = TaskEditDialog()
                    val bundle = Bundle()
                    bundle.putLong("ClientID", clientID)
                    dialog.arguments = bundle
                    dialog.setTargetFragment(this, EDITTASKREQ)
                    dialog.show(parentFragmentManager, "newtask")

                }
                2 -> {
                    val dialog = ContactEditDialog()
                    val bundle = Bundle()
                    bundle.putLong("ClientID", clientID)
                    dialog.arguments = bundle
                    dialog.setTargetFragment(this, EDITCONTACTREQ)
                    dialog.show(parentFragmentManager, "newbillto")

                }
                // A null rate makes editRate open the editor without a "Rate" extra.
                3 -> editRate(null)
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Serves the groups and children of clients straight to the ExpandableListView; group ids are
     * group indexes and child ids are item keys, declared stable.
     */
    private inner class DataListAdapter : BaseExpandableListAdapter() {
        override fun getGroup(groupPosition: Int): Any {
            return clients.groups[groupPosition]
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // Row views are recycled, so the click listener is attached only when a view is first
            // inflated; the tag set on each bind tells that listener which group the row now
            // shows.
            val v = convertView ?: layoutInflater.inflate(
                R.layout.structfolderrow, parent, false)
            if (convertView == null) {
                v.findViewById<ImageView>(R.id.importbtn).setOnClickListener {
                    currentGroup = it.tag as Int
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "text/plain"
                    startActivityForResult(intent, OPENIMPORTREQ)
                }
            }
            v.findViewById<View>(R.id.importbtn).apply {
                tag = groupPosition
                // Group 3 (rates) has no import button; the other groups show it.
                visibility = if (groupPosition == 3) View.GONE else View.VISIBLE
            }

            val dv = v.findViewById<TextView>(R.id.text1)
            // The one-index get on clients gives the group's title text.
            dv.text = clients.get(groupPosition)
            return v
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // A group without a children list counts as having zero children.
            return clients.getChildren(groupPosition)?.size ?: 0
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return clients[groupPosition, childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Child ids come from each item's key, which hasStableIds declares stable across data
            // changes.
            return clients[groupPosition, childPosition].key.toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val v = convertView ?: layoutInflater.inflate(
                R.layout.clientstructrow, parent, false)
            // As with group rows, the popup listener is set once per inflated view and reads its
            // row from the button's tag, which is refreshed on every bind.
            if (convertView == null) {
                v.findViewById<ImageView>(R.id.popup).setOnClickListener {
                    // The position is copied into currentPosition so that later edit results can
                    // find this row again.
                    currentPosition = it.tag as Long
                    val curItem =
                        clients[ExpandableListView.getPackedPositionGroup(currentPosition),
                            ExpandableListView.getPackedPositionChild(currentPosition)]
                    PopupMenu(it.context, it).apply {
                        menuInflater.inflate(R.menu.structitem, menu)
                        setOnMenuItemClickListener {
                            when (it.itemId) {
                                // Modify opens the same editors as a row click, except that a
                                // project opens ProjectEditFragment with its stored ProjectRec
                                // instead of its task list.
                                R.id.Modify1 -> {
                                    when (ExpandableListView.getPackedPositionGroup(currentPosition)) {
                                        0 -> {  //Project
                                            val dialog = ProjectEditFragment()
                                            dialog.arguments = Bundle().apply {
                                                putLong("ClientID", clientID)
                                                putParcelable("Project", curItem.project)
                                            }
                                            dialog.setTargetFragment(
                                                this@ClientStructFragment,
                                                EDITPRJREQ
                                            )
                                            dialog.show(parentFragmentManager, "editprj")

                                        }
                                        1 -> {  //Tasks
                                            val dialog = TaskEditDialog()
                                            val bundle = Bundle()
                                            bundle.putLong("ClientID", clientID)
                                            bundle.putLong("TaskID", curItem.dbID)
                                            bundle.putString("Task", curItem.name)
                                            dialog.arguments = bundle
                                            dialog.setTargetFragment(
                                                this@ClientStructFragment,
                                                EDITTASKREQ
                                            )
                                            dialog.show(parentFragmentManager, "edittask")
                                        }
                                        2 -> {  //Contact
                                            val dialog = ContactEditDialog()
                                            val bundle = Bundle()
                                            bundle.putLong("ClientID", clientID)
                                            bundle.putLong("ContactID", curItem.dbID)
                                            bundle.putString("Contact", curItem.name)
                                            dialog.arguments = bundle
                                            dialog.setTargetFragment(
                                                this@ClientStructFragment,
                                                EDITCONTACTREQ
                                            )
                                            dialog.show(parentFragmentManager, "newbillto")
                                        }
                                        3 -> {  //Rate
                                            // As with a click, a rate edit may first ask the user
                                            // whether to go on.
                                            warnAndEditRate(curItem)
                                        }
                                    }
                                    true
                                }
                                R.id.Delete1 -> {
                                    // The group and packed position go into the question bundle
                                    // and come back with request ASKDELREQ, which performs the delete.
                                    val bundle = Bundle()
                                    bundle.putInt(
                                        "Type",
                                        ExpandableListView.getPackedPositionGroup(
                                            currentPosition
                                        )
                                    )
                                    bundle.putLong("CurrentPosition", currentPosition)
                                    bundle.putString(
                                        "Message", getString(
                                            R.string.askdel, curItem.name
                                        )
                                    )
                                    bundle.putString(
                                        "PosBtnText",
                                        getString(R.string.delete)
                                    )
                                    bundle.putString("NegBtnText", getString(android.R.string.cancel))
                                    // Nothing is deleted here; the question dialog only asks, and
                                    // a positive answer returns as ASKDELREQ with this bundle's
                                    // values.
                                    QuestionDialog.showDialog(
                                        this@ClientStructFragment,
                                        ASKDELREQ,
                                        bundle
                                    )
                                    true
                                }
                                else -> false
                            }
                        }
                        show()
                    }
                }
            }
            // Set on every bind, since a recycled view may now show a different row than when its
            // listener was made.
            v.findViewById<View>(R.id.popup).tag =
                ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)
            val item = clients[groupPosition, childPosition]
            val iv = v.findViewById<ImageView>(R.id.imageView01)
            when (groupPosition) {
                0 -> iv.setImageResource(R.drawable.project)
                1 -> iv.setImageResource(R.drawable.task)
                2 -> iv.setImageResource(R.drawable.contact)
                // Rate rows take their icon from rateImages indexed by the rate type's value; the
                // other groups use one fixed icon each.
                3 -> iv.setImageResource(RateType.rateImages[item.rate!!.rateType.value])
            }
            val dv = v.findViewById<TextView>(R.id.text1)
            dv.text = item.name
            return v
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            // Children must be selectable for the child click listener set in onActivityCreated to
            // fire.
            return true
        }

        /**
         * True because group ids are their indexes and child ids come from item keys rather than
         * positions.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupCount(): Int {
            return clients.groups.size
        }
    }

    /**
     * Counts the records that use the rate; with none it opens the editor at once, otherwise it
     * asks first, e.g. a count of 12 is formatted into the editratewarn message.
     */
    private fun warnAndEditRate(item: ClientItem) {
        val numDef = model.db.getNumRecordsForRate(item.rate!!.rateID)
        if (numDef == 0L)
            editRate(item.rate!!)
        else {
            val bundle = Bundle()
            // The question dialog returns this position with its answer, so the rate can be found
            // again under request ASKEDITRATEREQ.
            bundle.putLong("CurrentPosition", currentPosition)
            bundle.putString("Message", getString(R.string.editratewarn, numDef))
            bundle.putString("PosBtnText", getString(R.string.yes))
            bundle.putString("NegBtnText", getString(R.string.no))
            // Only a Yes answer comes back as RESULT_OK under ASKEDITRATEREQ and leads to
            // editRate; No leaves the rate untouched.
            QuestionDialog.showDialog(this, ASKEDITRATEREQ, bundle)
        }
    }

    /**
     * A null rate means a new rate: no "Rate" extra is put, so the editor starts empty and later
     * reports "IsNew".
     */
    private fun editRate(rate: RateRec?) {
        val dialog = RateEditFragment()
        val bundle = Bundle()
        bundle.putLong("ClientID", clientID)
        if (rate != null)
            bundle.putParcelable("Rate", rate)
        // The editor answers with request EDITRATEREQ, whose "IsNew" extra says whether the rate was
        // added or changed.
        dialog.setTargetFragment(this, EDITRATEREQ)
        dialog.arguments = bundle
        dialog.show(parentFragmentManager, "editrate")
    }

    //Reloads the structure and expands the given group
    fun addStructItem(type: Int) {
        // Does the same rebuild as the IMPORTREQ result, but can be called from outside the
        // fragment with the group index to show.
        clients.regenerate(model.db, clientID)
        adapter.notifyDataSetChanged()
        requireView().findViewById<ExpandableListView>(R.id.structList)
            .expandGroup(type)
    }
}
