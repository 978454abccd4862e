/*
 * Shows the saved items of one drop-down list at a time and deletes them, one item or a whole
 * list. The spinner position indexes the types array, and every query and delete reads the current
 * type that way, so the names array built in onActivityCreated must keep the same order as types.
 * Each change writes to model.db first, then loadList swaps a fresh cursor into the one shared
 * SimpleCursorAdapter.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.QuestionDialog
import com.google.android.material.appbar.MaterialToolbar

/**
 * Maintains the drop-down lists kept in ListData. The spinner picks a list; a row's button deletes
 * one item and the toolbar's menu deletes the whole list after asking.
 */
class DropListFragment : BaseDialogFragment() {
    private val model by lazy { ViewModelProvider(requireActivity()).get(DataViewModel::class.java) }
    private lateinit var adapter: SimpleCursorAdapter

    /** Spinner positions, in the order of the names built below. */
    private val types = arrayOf(ListType.PHASE, ListType.CURRENCY, ListType.CUSTOM1, ListType.CUSTOM2,
        ListType.CUSTOM3, ListType.CATEGORY, ListType.DESCRIPTION)

    override fun getLayoutID(): Int {
        return R.layout.droplist
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.droplist)
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.inflateMenu(R.menu.droplist)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.deleteall -> {
                    val args = Bundle()
                    // The spinner's displayed name, not the ListType, is passed as the argument of
                    // the askdel string.
                    args.putString("Message", getString(R.string.askdel, typeBox().selectedItem.toString()))
                    args.putString("PosBtnText", getString(R.string.delete))
                    args.putString("NegBtnText", getString(android.R.string.cancel))
                    // The answer returns to onActivityResult under ASKDELREQ, and only RESULT_OK
                    // deletes.
                    QuestionDialog.showDialog(this, ASKDELREQ, args)
                    true
                }
                else -> false
            }
        }

        val c = Configs(requireContext())
        // The three custom list names come from Configs, while the other names come from string
        // resources.
        val names = arrayOf(getString(R.string.phase), getString(R.string.currency), c.custom1, c.custom2,
            c.custom3, getString(R.string.category), getString(R.string.desc))
        val typeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeBox().adapter = typeAdapter
        typeBox().onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadList()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The first cursor is for the spinner's position at this point. Later selections replace
        // it through loadList.
        adapter = object : SimpleCursorAdapter(requireContext(), R.layout.droplistrow,
            model.db.getListData(types[typeBox().selectedItemPosition]), arrayOf("ListText"), intArrayOf(R.id.text1), 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                // Rows are recycled, so the id and the click listener are bound again on every
                // getView. The button then deletes the item that this row shows.
                val id = getItemId(position)
                v.findViewById<ImageButton>(R.id.delete).setOnClickListener {
                    model.db.deleteListText(id)
                    loadList()
                }
                return v
            }
        }
        requireView().findViewById<ListView>(R.id.itemList).adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ASKDELREQ && resultCode == Activity.RESULT_OK) {
            // deleteListTextByType takes the type's value, while getListData takes the ListType
            // itself.
            model.db.deleteListTextByType(types[typeBox().selectedItemPosition].value)
            loadList()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // changeCursor closes the old cursor, so passing null releases the open cursor along with
        // the view.
        adapter.changeCursor(null)
    }

    /**
     * The spinner is looked up on every call, so this needs the fragment's view to exist.
     */
    private fun typeBox(): Spinner = requireView().findViewById(R.id.listTypeBox)

    private fun loadList() {
        // The previous cursor is closed here, and the rows redraw for the type now selected.
        adapter.changeCursor(model.db.getListData(types[typeBox().selectedItemPosition]))
    }
}
