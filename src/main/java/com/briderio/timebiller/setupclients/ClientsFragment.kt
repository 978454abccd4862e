/*
 * Lists clients from the database in a dialog fragment and shows the chosen client's structure,
 * either in a side pane when the DualPane resource is true or as a separate dialog. A popup menu
 * on each row, the toolbar and the floating button start child dialogs or a document picker under
 * request codes. Their results come back through onActivityResult, which reloads the list, removes
 * or refreshes the detail pane, or opens further dialogs. The fragment keeps the selected row
 * index in lastSelection, and the id and name of the row whose popup was opened last in currentID
 * and currentName, which the popup actions read. loadData swaps the list cursor, and onDestroyView
 * releases it.
 */
package com.briderio.timebiller.setupclients

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider

import com.briderio.timebiller.ASKDELREQ
import com.briderio.timebiller.CLIENTMENUREQ
import com.briderio.timebiller.CLIENTS
import com.briderio.timebiller.EDITCLIENTREQ
import com.briderio.timebiller.IMPORTREQ
import com.briderio.timebiller.NEWCLIENTREQ
import com.briderio.timebiller.NEWCONTACTREQ
import com.briderio.timebiller.NEWPRJREQ
import com.briderio.timebiller.NEWRATEREQ
import com.briderio.timebiller.NEWTASKREQ
import com.briderio.timebiller.OPENIMPORTREQ
import com.briderio.timebiller.DataViewModel
import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.IconMenuDialog
import com.briderio.utility.MessageDialog
import com.briderio.utility.QuestionDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Hosts the client list and acts as the target fragment for every dialog it starts, so all their
 * results reach its onActivityResult.
 */
class ClientsFragment : BaseDialogFragment() {
    /**
     * Binds the "Name" column of the clients cursor to R.id.text1 in each row and wires the row's
     * popup button.
     */
    inner class DataAdapter(context: Context, layout: Int, c: Cursor, from: Array<String>, to: IntArray, flags: Int) : SimpleCursorAdapter(context, layout, c, from, to, flags) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The click listener is attached only when a row view is newly inflated. Recycled
            // views keep their old listener, so the row position is read from the button tag and
            // not captured here.
            val first = convertView == null
            val view = super.getView(position, convertView, parent)
            if (first) {
                val btn = view.findViewById<ImageButton>(R.id.popup)
                btn.setOnClickListener { v ->
                    val pos = v.tag as Int
                    // getItem moves the adapter's cursor to pos. Column 0 is read as the id and
                    // column 1 as the name, so getClients must return its columns in that order.
                    val curs = getItem(pos) as Cursor?
                    if (curs != null) {
                        // Stored on the fragment so that the popup actions below, and the dialogs
                        // they open, use the row tapped last.
                        curfrag.currentID = curs.getLong(0)
                        curfrag.currentName = curs.getString(1)
                    }
                    val popup = PopupMenu(curfrag.requireContext(), v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.clientpopup, popup.menu)
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                // The confirm text is R.string.askdel formatted with the client
                                // name.
                                val bnd = Bundle()
                                bnd.putLong("ClientID", curfrag.currentID)
                                bnd.putString("Message", curfrag.getString(R.string.askdel, curfrag.currentName))
                                bnd.putString("PosBtnText", curfrag.getString(R.string.delete))
                                bnd.putString("NegBtnText", curfrag.getString(android.R.string.cancel))
                                // Request code ASKDELREQ is handled in onActivityResult, which reads
                                // "ClientID" from the result intent before deleting.
                                QuestionDialog.showDialog(curfrag, ASKDELREQ, bnd)
                            }
                            // Opens the edit dialog prefilled with the id and name. Its
                            // EDITCLIENTREQ result reloads the list and reselects that client.
                            R.id.modify -> {
                                val dialog: ClientEditDialog = ClientEditDialog()
                                val args = Bundle()
                                args.putLong("ClientID", curfrag.currentID)
                                args.putString("Client", curfrag.currentName)
                                dialog.arguments = args
                                dialog.setTargetFragment(curfrag, EDITCLIENTREQ)
                                dialog.show(curfrag.parentFragmentManager, "newclient")
                            }
                        }
                        // The chosen action has already been started. Returning false only tells
                        // PopupMenu that the click was not consumed.
                        false
                    }
                    popup.show()
                }
            }
            // Set on every call, including for recycled views, so the shared listener reads the
            // position the row holds now.
            view.findViewById<View>(R.id.popup).tag = position
            return view
        }

        /**
         * Reference to the outer fragment, used by the listeners above for context, strings, state
         * and as the dialogs' target.
         */
        private var curfrag: ClientsFragment = this@ClientsFragment
    }

    override fun getLayoutID(): Int {
        return R.layout.client
    }

    /**
     * Taken from the activity's ViewModelProvider, so fragments of the same activity share one
     * DataViewModel and its db.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    private lateinit var adapter: DataAdapter
    /**
     * True when the layout has a detail pane (R.id.clientdetails) beside the list.
     */
    private var dualPane = false
    /**
     * -1 until a row's popup has been opened.
     */
    private var currentID: Long = -1
    private var currentName: String = ""
    /**
     * Index of the selected row in the adapter, or -1 when no row is selected.
     */
    private var lastSelection = -1
    /**
     * Sets up the toolbar, floating button and list. The adapter must exist before the saved
     * selection is applied, because that step reads rows from it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dualPane = resources.getBoolean(R.bool.DualPane)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.setupclients)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.importmenu)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.timport -> {
                    // Lets the user pick a plain text file. The chosen URI returns under
                    // OPENIMPORTREQ and is passed to the import dialog.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "text/plain"
                    startActivityForResult(intent, OPENIMPORTREQ)
                    true
                }
                else -> false
            }
        }
        // In dual pane the button offers a menu of things to create, some of which need a selected
        // client. In single pane it goes straight to the new-client dialog.
        requireView().findViewById<FloatingActionButton>(R.id.clientFab).setOnClickListener {
            if (dualPane) {
                val bnd = Bundle()
                bnd.putInt("ItemsRes", R.array.clientnames)
                bnd.putInt("IconsRes", R.array.clienticons)
                IconMenuDialog.showDialog(this, CLIENTMENUREQ, bnd)
            } else {
                val dialog: ClientEditDialog = ClientEditDialog()
                val args = Bundle()
                dialog.arguments = args
                dialog.setTargetFragment(this, NEWCLIENTREQ)
                dialog.show(parentFragmentManager, "newclient")
            }
        }
        val context = requireContext()
        val curs = model.db.getClients()
        val from = arrayOf("Name")
        val to = intArrayOf(R.id.text1)

        adapter = DataAdapter(context, R.layout.clientrow, curs, from, to, 0)
        requireView().findViewById<ListView>(R.id.list).adapter = adapter
        requireView().findViewById<ListView>(R.id.list).divider = null
        // A tap records the row index first, because showStructure uses lastSelection to check the
        // row in dual pane.
        requireView().findViewById<ListView>(R.id.list).setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
            lastSelection = i
            val curs = adapter.getItem(lastSelection) as Cursor
            showStructure(curs.getLong(0))
        }
        // Restores the row index saved in onSaveInstanceState. In single pane it is kept but no
        // structure is reopened.
        if (savedInstanceState != null) lastSelection = savedInstanceState.getInt("Selection", -1)
        if (dualPane) {
            requireView().findViewById<ListView>(R.id.list).choiceMode = AbsListView.CHOICE_MODE_SINGLE
            // With no saved selection, the first row is chosen if the list is not empty. With an
            // empty list, no detail is shown.
            if (lastSelection == -1) if (adapter.count > 0) lastSelection = 0
            if (lastSelection > -1) {
                val curs = adapter.getItem(lastSelection) as Cursor
                showStructure(curs.getLong(0))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("Selection", lastSelection)
    }

    /**
     * changeCursor(null) closes the adapter's current cursor once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adapter.changeCursor(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The selection index follows the order of R.array.clientnames. Index 0 creates a client.
        // Indexes 1 to 4 add an item to the selected client. A missing extra (-1) does nothing.
        // resultCode is not checked here. Indexes 1 to 4 need a selected client.
        if (requestCode == CLIENTMENUREQ && data != null && lastSelection == -1 && data.getIntExtra("Selection", -1) > 0) {
            Toast.makeText(context, R.string.noclient, Toast.LENGTH_SHORT).show()
        } else if (requestCode == CLIENTMENUREQ && data != null) {
            when (data.getIntExtra("Selection", -1)) {
                0 -> {
                    val dialog: ClientEditDialog = ClientEditDialog()
                    val args = Bundle()
                    dialog.arguments = args
                    dialog.setTargetFragment(this, NEWCLIENTREQ)
                    dialog.show(parentFragmentManager, "newclient")
                }
                1 -> {
                    val dialog: ProjectEditFragment = ProjectEditFragment()
                    val args = Bundle()
                    // getItemId returns the "_id" value of that row. For example, lastSelection 2
                    // gives the id of the third client in the cursor.
                    args.putLong("ClientID", adapter.getItemId(lastSelection))
                    args.putParcelable("Project", ProjectRec())
                    dialog.arguments = args
                    dialog.setTargetFragment(this, NEWPRJREQ)
                    dialog.show(parentFragmentManager, "newprj")
                }
                2 -> {
                    val dialog: TaskEditDialog = TaskEditDialog()
                    val args = Bundle()
                    args.putLong("ClientID", adapter.getItemId(lastSelection))
                    dialog.arguments = args
                    dialog.setTargetFragment(this, NEWTASKREQ)
                    dialog.show(parentFragmentManager, "newtask")
                }
                3 -> {
                    val dialog: ContactEditDialog = ContactEditDialog()
                    val args = Bundle()
                    args.putLong("ClientID", adapter.getItemId(lastSelection))
                    dialog.arguments = args
                    dialog.setTargetFragment(this, NEWCONTACTREQ)
                    dialog.show(parentFragmentManager, "newbillto")
                }
                4 -> {
                    val dialog: RateEditFragment = RateEditFragment()
                    val args = Bundle()
                    args.putLong("ClientID", adapter.getItemId(lastSelection))
                    dialog.setTargetFragment(this, NEWRATEREQ)
                    dialog.arguments = args
                    dialog.show(parentFragmentManager, "editrate")
                }
            }
        } else if (requestCode == OPENIMPORTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The URI is passed on as a string together with the CLIENTS type, so the import
            // dialog reads the file and adds clients.
            val uri = data.data
            if (uri != null) {
                val dialog: ItemsImportDialog = ItemsImportDialog()
                val args = Bundle()
                args.putString("FileUri", uri.toString())
                args.putInt("Type", CLIENTS)
                args.putString("Message", getString(R.string.askadditems))
                dialog.arguments = args
                dialog.setTargetFragment(this, IMPORTREQ)
                dialog.show(parentFragmentManager, "importtxt")
            }
        } else if (requestCode == IMPORTREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The detail pane is removed because it may show data that has just changed.
            // loadData(-1) then reloads the list without reselecting any row, so no row index is
            // kept either.
            view?.post {
                val detail = childFragmentManager.findFragmentById(R.id.clientdetails)
                if (detail != null) childFragmentManager.beginTransaction().remove(detail).commit()
                lastSelection = -1
                loadData(-1)
            }
        } else if (requestCode == ASKDELREQ && resultCode == Activity.RESULT_OK && data != null) {
            // If deleteClient throws, the list is not reloaded. A constraint failure shows a
            // message dialog, and any other SQLite error shows a toast. After a delete no client
            // is selected, so the old row index is dropped.
            try {
                // A missing extra gives -1, which is passed to deleteClient unchanged.
                model.db.deleteClient(data.getLongExtra("ClientID", -1))
                // The post runs after onActivityResult returns. If the view is already gone, view
                // is null and nothing is reloaded.
                view?.post {
                    val detail = childFragmentManager.findFragmentById(R.id.clientdetails)
                    if (detail != null) childFragmentManager.beginTransaction().remove(detail).commit()
                    lastSelection = -1
                    loadData(-1)
                }
            } catch (e: SQLiteConstraintException) {
                // A constraint failure is reported as a message that the client can't be deleted.
                MessageDialog.showDialog(parentFragmentManager, 0, getString(R.string.cantdelclient))
            } catch (e: SQLiteException) {
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        } else if ((requestCode == NEWPRJREQ || requestCode == NEWTASKREQ || requestCode == NEWCONTACTREQ || requestCode == NEWRATEREQ)
            && resultCode == Activity.RESULT_OK && data != null
        ) {
            // Only a detail pane hosted in this fragment's child manager is refreshed. In single
            // pane the structure is a dialog in the parent manager, so it is not found here. Codes
            // NEWPRJREQ, NEWTASKREQ, NEWCONTACTREQ and NEWRATEREQ map to item kinds 0 to 3.
            val frag = childFragmentManager.findFragmentById(R.id.clientdetails) as ClientStructFragment?
            if (frag != null) {
                when (requestCode) {
                    NEWPRJREQ -> frag.addStructItem(0)
                    NEWTASKREQ -> frag.addStructItem(1)
                    NEWCONTACTREQ -> frag.addStructItem(2)
                    NEWRATEREQ -> frag.addStructItem(3)
                }
            }
        } else if ((requestCode == EDITCLIENTREQ || requestCode == NEWCLIENTREQ) && resultCode == Activity.RESULT_OK && data != null) {
            // Reloads the list and, in dual pane, reselects the client that was added or edited.
            loadData(data.getLongExtra("ClientID", -1))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Replaces the list cursor with a fresh query. In dual pane, it then searches the rows for
     * clientID. For example, with row ids [4, 7, 9] and clientID 7, lastSelection becomes 1 and
     * that client's structure is shown. When clientID is -1 or not found, lastSelection is left
     * unchanged.
     */
    private fun loadData(clientID: Long) {
        // changeCursor also closes the previous cursor.
        adapter.changeCursor(model.db.getClients())
        if (dualPane && clientID != -1L) {
            for (i in 0 until adapter.count) {
                if (adapter.getItemId(i) == clientID) {
                    lastSelection = i
                    showStructure(clientID)
                    break
                }
            }
        }
    }

    /**
     * In dual pane, checks the selected row and shows the client in the detail pane. In single
     * pane, it opens a new structure dialog on every call.
     */
    private fun showStructure(clientID: Long) {
        if (dualPane) {
            // Needs lastSelection to be set before the call. Both callers set it first.
            requireView().findViewById<ListView>(R.id.list).setItemChecked(lastSelection, true)
            var fragment = childFragmentManager.findFragmentById(R.id.clientdetails) as ClientStructFragment?
            if (fragment?.clientID != clientID) {
                fragment = ClientStructFragment()
                val args = Bundle()
                args.putLong("ClientID", clientID)
                fragment.arguments = args
                // replace swaps out any detail for another client in the child manager.
                childFragmentManager.beginTransaction().replace(R.id.clientdetails, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
            }
        } else {
            val dialog: ClientStructFragment = ClientStructFragment()
            val args = Bundle()
            args.putLong("ClientID", clientID)
            dialog.arguments = args
            dialog.show(parentFragmentManager, "showstruct")
        }
    }
}
