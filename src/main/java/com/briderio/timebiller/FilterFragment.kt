/*
 * Shows a dialog of filter controls and hands the chosen filter back as an Intent. The integer
 * "Type" argument decides which rows are shown, relabelled or locked, and which extras are
 * returned. onActivityCreated fills each control from the fragment arguments on first creation, or
 * from the saved positions on recreation. The client spinner's listener rebuilds the project and
 * contact lists, and for types 1, 2, 5, 7 and 9 the project spinner's listener rebuilds the task
 * list, so those selections are applied inside the listeners while initialUpdate or restoreUpdate
 * is still set. Date buttons return through onActivityResult, and the OK item runs saveData, which
 * overlays the current choices on the arguments and stores the result before dismissing.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.DatePickerFragment
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.google.android.material.appbar.MaterialToolbar

class FilterFragment : BaseDialogFragment()
{
	/**
	 * Scoped to the host activity, so this is the activity's DataViewModel instance; its db
	 * supplies every list loaded from data here, and it is first created during onActivityCreated.
	 */
	private val model: DataViewModel by lazy {
		ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
	}

	/**
	 * Localized label for the "all" rows; it is assigned at the start of setup and passed to every
	 * list query, including those in the listeners, so it must be set before any spinner adapter
	 * is built.
	 */
	private lateinit var all: String
	/**
	 * Set only when the fragment is first created, so argument values are applied. The saved
	 * positions in restoreData are used on recreation instead. Both are dropped once the client
	 * listener sees another client picked.
	 */
	private var initialUpdate = false
	private var restoreUpdate = false
	/**
	 * The saved-state bundle, kept so the listeners can read saved positions after
	 * onActivityCreated returns; it is non-null whenever restoreUpdate is true, and every non-null
	 * assertion on it sits behind a restoreUpdate check.
	 */
	private var restoreData: Bundle? = null
	/**
	 * Read from the "Type" argument with a default of 0; setup and saveData branch on values 1 to
	 * 11, and a value outside that range matches none of the when branches.
	 */
	private var filterType = 0
	/**
	 * Both range ends start at today but are replaced in onActivityCreated from the arguments or
	 * the saved state before anything reads them.
	 */
	private var startDate = DateTime.today()
	private var endDate = DateTime.today()
	/**
	 * Starts at today and is returned only for types 2 and 4, the only types that show the paid
	 * date button. It is kept across recreation like the range.
	 */
	private var paidDate = DateTime.today()

	/**
	 * Layout resource id handed to BaseDialogFragment.
	 */
	override fun getLayoutID(): Int
	{
		return R.layout.entryfilter
	}

	/**
	 * Setup runs in a fixed order: toolbar, dates, row labels and visibility by type, checkbox
	 * defaults by type, date buttons, spinners, then the argument checkbox values. Those come last
	 * so they replace the per-type checked states, while the disabled states set for types 1 to 4
	 * stay.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)

		this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
		// The navigation icon dismisses without touching the result, unlike OK, which goes through
		// saveData.
		this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { this.dismiss() }
		this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
		// Returns true only for the two handled ids, so any other item is reported as not
		// consumed.
		this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { item: MenuItem ->
			var result = false
			when (item.itemId)
			{
			android.R.id.home ->
			{
				this.dismiss()
				result = true
			}
			R.id.ok -> { this.saveData(); result = true }
			}

			result
		}

		all = getString(R.string.all)
		val projectListItems = ArrayList<FilterListItem>()
		// Sentinel row with id -1, which saveData treats as "no choice". This one list backs the
		// project, task and contact spinners until the listeners swap in query results.
		projectListItems.add(FilterListItem(-1, all))
		// Read on both paths because the arguments persist across recreation, while the dates come
		// from whichever source fits the case.
		filterType = requireArguments().getInt("Type", 0)
		if (savedInstanceState == null)
		{
			initialUpdate = true
			// The non-null casts need both dates in the arguments, or they throw. PaidDate is not
			// read from the arguments, so on first creation it stays at today.
			startDate = requireArguments().getSerializable("StartDate") as DateTime
			endDate = requireArguments().getSerializable("EndDate") as DateTime
		}
		else
		{
			// From here on, saved positions are applied below and in the listeners instead of
			// argument values.
			restoreData = savedInstanceState
			restoreUpdate = true
			startDate = savedInstanceState.getSerializable("StartDate") as DateTime
			endDate = savedInstanceState.getSerializable("EndDate") as DateTime
			paidDate = savedInstanceState.getSerializable("PaidDate") as DateTime
		}

		// Types 3, 4, 6 and 8 relabel the two list rows as category and type; type 10 keeps only
		// the category row; type 11 hides both rows.
		when (filterType)
		{
		3, 4, 6, 8 ->
		{
			this.requireView().findViewById<TextView>(R.id.phasePrefix).setText(R.string.category)
			this.requireView().findViewById<TextView>(R.id.taskPrefix).setText(R.string.type)
		}
		10 ->
		{
			this.requireView().findViewById<TextView>(R.id.phasePrefix).setText(R.string.category)
			this.requireView().findViewById<TextView>(R.id.taskPrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.taskBox).setVisibility(View.GONE)
		}
		11 ->
		{
			this.requireView().findViewById<TextView>(R.id.phasePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.phaseBox).setVisibility(View.GONE)
			this.requireView().findViewById<TextView>(R.id.taskPrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.taskBox).setVisibility(View.GONE)
		}
		}

		// Applies on top of the switch above, for the same types plus 10 and 11: the rate type and
		// third custom rows are hidden, and saveData writes no Custom3 for these types.
		if (filterType == 3 || filterType == 4 || filterType == 6 || filterType == 8 || filterType == 10 || filterType == 11)
		{
			this.requireView().findViewById<TextView>(R.id.taskPrefix).setText(R.string.type)
			this.requireView().findViewById<TextView>(R.id.rateTypePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.rateTypeBox).setVisibility(View.GONE)
			this.requireView().findViewById<TextView>(R.id.custom3).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.custom3Box).setVisibility(View.GONE)
		}

		// Types 7 and 8 hide the range controls, but saveData still returns startDate and endDate
		// as they were loaded.
		if (filterType == 7 || filterType == 8)
		{
			this.requireView().findViewById<TextView>(R.id.startDatePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.startBtn).setVisibility(View.GONE)
			this.requireView().findViewById<TextView>(R.id.endDatePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.endBtn).setVisibility(View.GONE)
		}

		// Default checkbox states by type. Types 1 and 3 force only Unpaid on and lock all four
		// boxes. Types 2 and 4 show the paid date, check Unpaid and Billed, and lock Paid and
		// NonBillable. Types 5, 6 and 8 to 11 check all four and leave them editable. Type 7 keeps
		// the layout defaults.
		when (filterType)
		{
		1, 3 ->
		{
			this.requireView().findViewById<TextView>(R.id.paidDatePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.paidDateBtn).setVisibility(View.GONE)
			this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).setEnabled(false)
			this.requireView().findViewById<CheckBox>(R.id.billedCheck).setEnabled(false)
			this.requireView().findViewById<CheckBox>(R.id.paidCheck).setEnabled(false)
			this.requireView().findViewById<CheckBox>(R.id.nonBillCheck).setEnabled(false)
		}
		2, 4 ->
		{
			this.requireView().findViewById<TextView>(R.id.paidDatePrefix).setVisibility(View.VISIBLE)
			this.requireView().findViewById<View>(R.id.paidDateBtn).setVisibility(View.VISIBLE)
			this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.billedCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.paidCheck).setEnabled(false)
			this.requireView().findViewById<CheckBox>(R.id.nonBillCheck).setEnabled(false)
		}
		5, 6, 8, 9, 10, 11 ->
		{
			this.requireView().findViewById<TextView>(R.id.paidDatePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.paidDateBtn).setVisibility(View.GONE)
			this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.billedCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.paidCheck).setChecked(true)
			this.requireView().findViewById<CheckBox>(R.id.nonBillCheck).setChecked(true)
		}
		7 ->
		{
			this.requireView().findViewById<TextView>(R.id.paidDatePrefix).setVisibility(View.GONE)
			this.requireView().findViewById<View>(R.id.paidDateBtn).setVisibility(View.GONE)
		}
		}

		// The button id is passed as the request code, and onActivityResult matches on those same
		// ids to decide which date to replace.
		this.requireView().findViewById<View>(R.id.startBtn).setOnClickListener { DatePickerFragment.showDialog(this, R.id.startBtn, startDate) }
		setDisplayDate(R.id.startBtn, startDate)

		this.requireView().findViewById<View>(R.id.endBtn).setOnClickListener { DatePickerFragment.showDialog(this, R.id.endBtn, endDate) }
		setDisplayDate(R.id.endBtn, endDate)

		this.requireView().findViewById<View>(R.id.paidDateBtn).setOnClickListener { DatePickerFragment.showDialog(this, R.id.paidDateBtn, paidDate) }
		// The paid date button is wired for every type, though it is visible only for types 2 and
		// 4.
		setDisplayDate(R.id.paidDateBtn, paidDate)

		// The listener is attached after the adapter and also receives the selection set below; it
		// is what fills the project and contact lists for the chosen client.
		var clientAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getClientsForFilter(all))
		clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		this.requireView().findViewById<Spinner>(R.id.clientBox).adapter = clientAdapter
		this.requireView().findViewById<Spinner>(R.id.clientBox).onItemSelectedListener = clientComboListener
		// The argument's client id is looked up among the loaded rows; -1 means no client was
		// given, and the spinner keeps its default position.
		if (initialUpdate && requireArguments().getLong("ClientID", -1) != -1L)
			this.requireView().findViewById<Spinner>(R.id.clientBox).setSelection(getPositionByID(clientAdapter, requireArguments().getLong("ClientID", -1)))
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.clientBox).setSelection(restoreData!!.getInt("ClientPos"))


		// Holds only the shared "all" row until clientComboListener replaces this adapter with the
		// client's projects.
		var projectAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, projectListItems)
		projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		this.requireView().findViewById<Spinner>(R.id.projectBox).adapter = projectAdapter

		// The phase row holds phases for types 1, 2, 5, 7 and 9 and categories for types 3, 4, 6,
		// 8 and 10. Type 11 gets no adapter because the row is hidden. Both branches save and
		// restore under the same PhasePos key.
		when (filterType)
		{
		1, 2, 5, 7, 9 ->
		{
			var phaseAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getListDataForFilter(ListType.PHASE.value, all))
			phaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			this.requireView().findViewById<Spinner>(R.id.phaseBox).adapter = phaseAdapter
			if (initialUpdate && requireArguments().getString("Phase") != null)
				this.requireView().findViewById<Spinner>(R.id.phaseBox).setSelection(getPositionByString(phaseAdapter, requireArguments().getString("Phase") ?: ""))
			if (restoreUpdate)
				this.requireView().findViewById<Spinner>(R.id.phaseBox).setSelection(restoreData!!.getInt("PhasePos"))
		}
		3, 4, 6, 8, 10 ->
		{
			var categoryAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getListDataForFilter(ListType.CATEGORY.value, all))
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			this.requireView().findViewById<Spinner>(R.id.phaseBox).adapter = categoryAdapter
			if (initialUpdate && requireArguments().getString("Category") != null)
				this.requireView().findViewById<Spinner>(R.id.phaseBox).setSelection(getPositionByString(categoryAdapter, requireArguments().getString("Category") ?: ""))
			if (restoreUpdate)
				this.requireView().findViewById<Spinner>(R.id.phaseBox).setSelection(restoreData!!.getInt("PhasePos"))
		}
		}

		when (filterType)
		{
		1, 2, 5, 7, 9 ->
		{
			// Shares the one-entry list that holds only the "all" item until the project listener
			// replaces this adapter.
			var taskAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, projectListItems)
			taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			this.requireView().findViewById<Spinner>(R.id.taskBox).adapter = taskAdapter
			// The project spinner's selections fill the task list for the selected project, which
			// is why the task's argument selection lives in that listener.
			this.requireView().findViewById<Spinner>(R.id.projectBox).onItemSelectedListener = projectComboListener
		}
		// Position 0 of the expense type array maps to -1, the value the argument check treats as
		// unset. For example, ExpenseTypeID 2 selects position 3, and saveData returns 3 - 1 = 2.
		3, 4, 6, 8 ->
		{
			var expenseTypeAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.filterexpensetypes, android.R.layout.simple_spinner_item)
			expenseTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			this.requireView().findViewById<Spinner>(R.id.taskBox).adapter = expenseTypeAdapter
			if (initialUpdate && requireArguments().getInt("ExpenseTypeID", -1) != -1)
				this.requireView().findViewById<Spinner>(R.id.taskBox).setSelection(requireArguments().getInt("ExpenseTypeID", -1) + 1)
			if (restoreUpdate)
				this.requireView().findViewById<Spinner>(R.id.taskBox).setSelection(restoreData!!.getInt("TaskPos"))
		}
		}

		// Also shows only the shared "all" row until clientComboListener loads the client's
		// contacts.
		var contactAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, projectListItems)
		contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		this.requireView().findViewById<Spinner>(R.id.contactBox).adapter = contactAdapter


		// Currency and the three custom lists use the one-line dropdown layout for both the closed
		// and the open spinner, so no dropdown resource is set. Their arguments hold a name, which
		// getPositionByString matches.
		var currencyAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, model.db.getListDataForFilter(ListType.CURRENCY.value, all))
		this.requireView().findViewById<Spinner>(R.id.currencyBox).adapter = currencyAdapter
		if (initialUpdate && requireArguments().getString("Currency") != null)
			this.requireView().findViewById<Spinner>(R.id.currencyBox).setSelection(getPositionByString(currencyAdapter, requireArguments().getString("Currency") ?: ""))
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.currencyBox).setSelection(restoreData!!.getInt("CurrencyPos"))

		// Same offset as the expense types: RateTypeID n selects position n + 1, and saveData
		// returns position - 1, so position 0 yields -1.
		var rateTypeAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.filterratetypes, android.R.layout.simple_spinner_item)
		rateTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		this.requireView().findViewById<Spinner>(R.id.rateTypeBox).adapter = rateTypeAdapter
		if (initialUpdate && requireArguments().getInt("RateTypeID", -1) != -1)
			this.requireView().findViewById<Spinner>(R.id.rateTypeBox).setSelection(requireArguments().getInt("RateTypeID", -1) + 1)
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.rateTypeBox).setSelection(restoreData!!.getInt("RateTypePos"))

		// Configs supplies the labels shown beside the three custom lists.
		val config = Configs(requireContext())

		this.requireView().findViewById<TextView>(R.id.custom1).setText(config.custom1)
		this.requireView().findViewById<TextView>(R.id.custom2).setText(config.custom2)
		this.requireView().findViewById<TextView>(R.id.custom3).setText(config.custom3)
		var custom1Adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, model.db.getListDataForFilter(ListType.CUSTOM1.value, all))
		this.requireView().findViewById<Spinner>(R.id.custom1Box).adapter = custom1Adapter
		if (initialUpdate && requireArguments().getString("Custom1") != null)
			this.requireView().findViewById<Spinner>(R.id.custom1Box).setSelection(getPositionByString(custom1Adapter, requireArguments().getString("Custom1") ?: ""))
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.custom1Box).setSelection(restoreData!!.getInt("Custom1Pos"))

		var custom2Adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, model.db.getListDataForFilter(ListType.CUSTOM2.value, all))
		this.requireView().findViewById<Spinner>(R.id.custom2Box).adapter = custom2Adapter
		if (initialUpdate && requireArguments().getString("Custom2") != null)
			this.requireView().findViewById<Spinner>(R.id.custom2Box).setSelection(getPositionByString(custom2Adapter, requireArguments().getString("Custom2") ?: ""))
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.custom2Box).setSelection(restoreData!!.getInt("Custom2Pos"))

		var custom3Adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, model.db.getListDataForFilter(ListType.CUSTOM3.value, all))
		this.requireView().findViewById<Spinner>(R.id.custom3Box).adapter = custom3Adapter
		if (initialUpdate && requireArguments().getString("Custom3") != null)
			this.requireView().findViewById<Spinner>(R.id.custom3Box).setSelection(getPositionByString(custom3Adapter, requireArguments().getString("Custom3") ?: ""))
		if (restoreUpdate)
			this.requireView().findViewById<Spinner>(R.id.custom3Box).setSelection(restoreData!!.getInt("Custom3Pos"))

		// A missing flag defaults to true. On recreation this method does not set the checkboxes
		// from the bundle.
		if (initialUpdate)
		{
			this.requireView().findViewById<CheckBox>(R.id.nonBillCheck).setChecked(requireArguments().getBoolean("NonBillable", true))
			this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).setChecked(requireArguments().getBoolean("Unpaid", true))
			this.requireView().findViewById<CheckBox>(R.id.billedCheck).setChecked(requireArguments().getBoolean("Billed", true))
			this.requireView().findViewById<CheckBox>(R.id.paidCheck).setChecked(requireArguments().getBoolean("Paid", true))
		}
	}

	/**
	 * Saves the three dates and every spinner's position, hidden spinners included, under the keys
	 * that onActivityCreated and both listeners read back. Positions rather than ids are stored,
	 * so restoring depends on the lists loading in the same order after recreation.
	 */
	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)
		outState.putSerializable("StartDate", startDate)
		outState.putSerializable("EndDate", endDate)
		outState.putSerializable("PaidDate", paidDate)
		outState.putInt("ClientPos", this.requireView().findViewById<Spinner>(R.id.clientBox).selectedItemPosition)
		outState.putInt("ProjectPos", this.requireView().findViewById<Spinner>(R.id.projectBox).selectedItemPosition)
		outState.putInt("PhasePos", this.requireView().findViewById<Spinner>(R.id.phaseBox).selectedItemPosition)
		outState.putInt("TaskPos", this.requireView().findViewById<Spinner>(R.id.taskBox).selectedItemPosition)
		outState.putInt("ContactPos", this.requireView().findViewById<Spinner>(R.id.contactBox).selectedItemPosition)
		outState.putInt("CurrencyPos", this.requireView().findViewById<Spinner>(R.id.currencyBox).selectedItemPosition)
		outState.putInt("RateTypePos", this.requireView().findViewById<Spinner>(R.id.rateTypeBox).selectedItemPosition)
		outState.putInt("Custom1Pos", this.requireView().findViewById<Spinner>(R.id.custom1Box).selectedItemPosition)
		outState.putInt("Custom2Pos", this.requireView().findViewById<Spinner>(R.id.custom2Box).selectedItemPosition)
		outState.putInt("Custom3Pos", this.requireView().findViewById<Spinner>(R.id.custom3Box).selectedItemPosition)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	{
		// Each branch needs RESULT_OK and a non-null intent whose SelectedDate extra is a
		// DateTime; any other code, or a cancelled picker, goes to the base class and leaves the
		// dates unchanged.
		if (requestCode == R.id.startBtn && resultCode == Activity.RESULT_OK && data != null)
		{
			startDate = data.getSerializableExtra("SelectedDate") as DateTime
			setDisplayDate(requestCode, startDate)
		}
		else if (requestCode == R.id.endBtn && resultCode == Activity.RESULT_OK && data != null)
		{
			endDate = data.getSerializableExtra("SelectedDate") as DateTime
			setDisplayDate(requestCode, endDate)
		}
		else if (requestCode == R.id.paidDateBtn && resultCode == Activity.RESULT_OK && data != null)
		{
			paidDate = data.getSerializableExtra("SelectedDate") as DateTime
			setDisplayDate(requestCode, paidDate)
		}
		else
			super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * Builds the result on top of the argument extras, so any key this method does not write keeps
	 * its argument value. That covers Type, PaidDate outside types 2 and 4, and any type-specific
	 * key the current type's branches skip, such as TaskID for types 3, 4, 6 and 8 or Custom3
	 * outside types 1, 2, 5, 7 and 9.
	 */
	private fun saveData()
	{
		val data = Intent()
		data.replaceExtras(requireArguments())

		data.putExtra("StartDate", startDate)
		data.putExtra("EndDate", endDate)
		if (filterType == 2 || filterType == 4)
			data.putExtra("PaidDate", paidDate)

		// The "all" rows carry id -1, so the id-based extras (client, project, task, contact)
		// return -1 for no choice, matching the -1 default read in onActivityCreated.
		var listItem = this.requireView().findViewById<Spinner>(R.id.clientBox).selectedItem as FilterListItem
		data.putExtra("ClientID", listItem.id)

		listItem = this.requireView().findViewById<Spinner>(R.id.projectBox).selectedItem as FilterListItem
		data.putExtra("ProjectID", listItem.id)

		// For type 11 the row is hidden and listItem still holds the project, but no branch below
		// matches 11, so nothing is written from it.
		if (this.requireView().findViewById<Spinner>(R.id.phaseBox).visibility != View.GONE)
			listItem = this.requireView().findViewById<Spinner>(R.id.phaseBox).selectedItem as FilterListItem
		when (filterType)
		{
		// Name-based extras return null instead of the "all" label, so a caller never receives the
		// localized text as a filter value.
		1, 2, 5, 7, 9 -> data.putExtra("Phase", if (listItem.id == -1L) null else listItem.name)
		3, 4, 6, 8, 10 -> data.putExtra("Category", if (listItem.id == -1L) null else listItem.name)
		}

		when (filterType)
		{
		1, 2, 5, 7, 9 ->
		{
			// For these types the task spinner holds FilterListItem rows from the project
			// listener; for the expense types it holds array strings, so only the position is used
			// there.
			listItem = this.requireView().findViewById<Spinner>(R.id.taskBox).selectedItem as FilterListItem
			data.putExtra("TaskID", listItem.id)
		}
		3, 4, 6, 8 ->
			data.putExtra("ExpenseTypeID", this.requireView().findViewById<Spinner>(R.id.taskBox).selectedItemPosition - 1)
		}

		listItem = this.requireView().findViewById<Spinner>(R.id.contactBox).selectedItem as FilterListItem
		data.putExtra("ContactID", listItem.id)

		listItem = this.requireView().findViewById<Spinner>(R.id.currencyBox).selectedItem as FilterListItem
		data.putExtra("Currency", if (listItem.id != -1L) listItem.name else null)

		data.putExtra("RateTypeID", this.requireView().findViewById<Spinner>(R.id.rateTypeBox).selectedItemPosition - 1)

		listItem = this.requireView().findViewById<Spinner>(R.id.custom1Box).selectedItem as FilterListItem
		data.putExtra("Custom1", if (listItem.id != -1L) listItem.name else null)

		listItem = this.requireView().findViewById<Spinner>(R.id.custom2Box).selectedItem as FilterListItem
		data.putExtra("Custom2", if (listItem.id != -1L) listItem.name else null)

		if (filterType == 1 || filterType == 2 || filterType == 5 || filterType == 7 || filterType == 9)
		{
			listItem = this.requireView().findViewById<Spinner>(R.id.custom3Box).selectedItem as FilterListItem
			data.putExtra("Custom3", if (listItem.id != -1L) listItem.name else null)
		}

		data.putExtra("Unpaid", this.requireView().findViewById<CheckBox>(R.id.unpaidCheck).isChecked())
		data.putExtra("Billed", this.requireView().findViewById<CheckBox>(R.id.billedCheck).isChecked())
		data.putExtra("Paid", this.requireView().findViewById<CheckBox>(R.id.paidCheck).isChecked())
		data.putExtra("NonBillable", this.requireView().findViewById<CheckBox>(R.id.nonBillCheck).isChecked())

		// Both result fields come from BaseDialogFragment and are set before dismiss so that they
		// are already filled when the dialog closes.
		resultData = data
		resultCode = Activity.RESULT_OK
		dismiss()
	}

	/**
	 * Linear scan returning the first row whose id matches, or -1 when none does; for example, id
	 * 42 sitting at row 3 gives 3.
	 */
	private fun getPositionByID(adapter: ArrayAdapter<FilterListItem>, id: Long): Int
	{
		for (x in 0 until adapter.count)
		{
			val item = adapter.getItem(x)
			if (item?.id == id)
				return x
		}
		return -1
	}

	/**
	 * Same scan by exact, case-sensitive name, used for the lists whose arguments carry a name
	 * instead of an id.
	 */
	private fun getPositionByString(adapter: ArrayAdapter<FilterListItem>, string: String): Int
	{
		for (x in 0 until adapter.count)
		{
			val item = adapter.getItem(x)
			if (item?.name == string)
				return x
		}
		return -1
	}

	/**
	 * Needs the view to exist and the id to name a Button; the label uses DateUtility's full date
	 * format.
	 */
	private fun setDisplayDate(id: Int, date: DateTime)
	{
		val btn = view!!.findViewById<View>(id) as Button
		btn.text = DateUtility.formatFullDate(requireContext(), date.time)
	}

	/**
	 * Each time the client selection is reported, this reloads the project and contact lists for
	 * the chosen client's id, then reapplies argument or saved selections while their flag is
	 * still set.
	 */
	private val clientComboListener = object : AdapterView.OnItemSelectedListener
	{
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
		{
			// The client spinner holds only FilterListItem rows, and parent is that spinner.
			val listItem = parent!!.getItemAtPosition(position) as FilterListItem
			val projectAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getProjectsForFilter(listItem.id, all))
			projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			requireView().findViewById<Spinner>(R.id.projectBox).adapter = projectAdapter
			// Argument and saved selections belong to the client they came with. Once another
			// client is picked they are dropped, so its lists start on their "all" rows.
			if (initialUpdate && listItem.id != requireArguments().getLong("ClientID", -1) || restoreUpdate && position != restoreData!!.getInt("ClientPos"))
			{
				// && binds tighter than ||, so the flags clear when either the argument client or
				// the saved position no longer matches. For example, when opened with ClientID 5,
				// the first report of client 5 keeps the flags, and a later pick of client 7
				// clears them.
				initialUpdate = false
				restoreUpdate = false
				restoreData = null
			}
			// Until then the flags stay set, so argument or saved selections are applied again
			// each time this listener runs.
			if (initialUpdate && requireArguments().getLong("ProjectID", -1) != -1L)
				requireView().findViewById<Spinner>(R.id.projectBox).setSelection(getPositionByID(projectAdapter, requireArguments().getLong("ProjectID", -1)))
			if (restoreUpdate)
				requireView().findViewById<Spinner>(R.id.projectBox).setSelection(restoreData!!.getInt("ProjectPos"))
			// Contacts follow the same pattern as projects, loaded for the same client id and
			// restored under ContactPos.
			val contactAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getContactsForFilter(listItem.id, all))
			contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			requireView().findViewById<Spinner>(R.id.contactBox).adapter = contactAdapter
			if (initialUpdate && requireArguments().getLong("ContactID", -1) != -1L)
				requireView().findViewById<Spinner>(R.id.contactBox).setSelection(getPositionByID(contactAdapter, requireArguments().getLong("ContactID", -1)))
			if (restoreUpdate)
				requireView().findViewById<Spinner>(R.id.contactBox).setSelection(restoreData!!.getInt("ContactPos"))
		}

		override fun onNothingSelected(parent: AdapterView<*>?)
		{
		}
	}

	/**
	 * Rebuilds the task list for the newly selected project, since it depends on it.
	 */
	private val projectComboListener = object : AdapterView.OnItemSelectedListener
	{
		// Attached only for types 1, 2, 5, 7 and 9, so for any other type a project choice leaves
		// the task row unchanged.
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
		{
			// The "all" project passes id -1 to the task query, which leaves only the "all" entry.
			val listItem = parent!!.getItemAtPosition(position) as FilterListItem
			// Rebuilt on every project report, so a task chosen before the project changes is
			// lost.
			val taskAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, model.db.getTasksForFilter(listItem.id, all))
			taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			requireView().findViewById<Spinner>(R.id.taskBox).adapter = taskAdapter
			// Likewise the task is selected only while the project it came with is shown.
			if (initialUpdate && requireArguments().getLong("TaskID", -1) != -1L && listItem.id == requireArguments().getLong("ProjectID", -1))
				requireView().findViewById<Spinner>(R.id.taskBox).setSelection(getPositionByID(taskAdapter, requireArguments().getLong("TaskID", -1)))
			// The saved task position is applied only while the project at the saved ProjectPos is
			// shown, because positions from another project's list would point at different tasks.
			if (restoreUpdate && position == restoreData!!.getInt("ProjectPos"))
				requireView().findViewById<Spinner>(R.id.taskBox).setSelection(restoreData!!.getInt("TaskPos"))
		}

		override fun onNothingSelected(parent: AdapterView<*>?)
		{
		}
	}
}
