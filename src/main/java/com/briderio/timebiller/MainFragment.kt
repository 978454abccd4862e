/*
 * Hosts the app's three main pages (entries, expenses, timers) in a ViewPager2 that is driven only
 * by a bottom navigation bar, and handles the options menu commands for backup, archive, clients,
 * clearing data and options. All shared state lives in the activity-scoped DataViewModel. The
 * fragment sends signals to the pages by setting its LiveData notify fields, and it watches
 * runningTimer, exportNotify and copyTimerNotify to update its own UI. Dialogs and document
 * pickers report back through onActivityResult, which dispatches on the request code. Saving an
 * archive takes two steps: the CreateArchiveFragment arguments are kept in saveArgs until the
 * document picker returns. Each backup, restore or archive operation registers a one-shot observer
 * on backupNotify or archiveNotify just before it starts. That observer removes itself and resets
 * the flag to false once it sees true.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.briderio.timebiller.options.OptionsActivity
import com.briderio.timebiller.setupclients.ClientsFragment
import com.briderio.utility.AndroidFileUtility
import com.briderio.utility.DateTime
import com.briderio.utility.QuestionDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import org.xml.sax.SAXException

/**
 * Fragment that owns the page pager and bottom navigation, and that receives menu, search and
 * add-button actions for the whole main screen.
 */
class MainFragment : Fragment() {
    /**
     * Both view getters look the view up again on every access through requireView, so they only
     * work while the fragment's view exists.
     */
    private val mainpager get() = requireView().findViewById<ViewPager2>(R.id.mainpager)
    private val navView get() = requireView().findViewById<BottomNavigationView>(R.id.navView)

    /**
     * Scoped to the activity, so this fragment, its child pages and the activity share one
     * DataViewModel instance. It is lazy because requireActivity throws before the fragment is
     * attached.
     */
    private val model : DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }

    /**
     * The page count comes from the constructor. Positions 0, 1 and 2 map to entries, expenses and
     * timers, and any other position falls back to a new EntriesFragment. Passing this fragment to
     * FragmentStateAdapter makes the page fragments children of it and ties them to its lifecycle.
     */
    inner class PagerAdapter(private val numNavBtns : Int) :
            FragmentStateAdapter(this) {

        override fun getItemCount() : Int = numNavBtns

        override fun createFragment(position : Int): Fragment {
            return when(position) {
                0 -> EntriesFragment()
                1 -> ExpensesFragment()
                2 -> TimersFragment()
                else -> EntriesFragment()
            }
        }

    }

    /**
     * Assigned in onActivityCreated; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pageAdapter : PagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.maincontent, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onOptionsItemSelected below would never receive menu clicks.
        setHasOptionsMenu(true)
    }

    /**
     * The wiring is done here because it needs both the inflated view (the pager and navigation)
     * and the attached activity (the add button and drawer).
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Swiping is turned off so that only the bottom navigation changes pages, which keeps the
        // selected icon and the visible page matched.
        mainpager.isUserInputEnabled = false

        // Three pages, one for each bottom navigation item handled in the listener below.
        pageAdapter = PagerAdapter(3)
        mainpager.adapter = pageAdapter

        mainpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Called for each page selection. It sets the activity's add button and the navigation
            // drawer's report items for that page, then asks for the summary lines to be cleared.
            override fun onPageSelected(position: Int) {

                when(position){
                    0 -> {
                        // The activity can be null if the fragment is detached, so the add button
                        // lookup is guarded.
                        val activity = getActivity()
                        if (activity != null) {
                            val fab = activity.findViewById<FloatingActionButton>(R.id.fabAdd)
                            if (fab != null)
                                fab.show()
                        }

                        // expand the entries drawer item on nav drawer
                        val mainact = getActivity() as MainActivity?
                        if (mainact != null) {
                            // The drawer may not be built yet, so every drawer step is skipped
                            // when it is null.
                            val drawer = mainact.drawer
                            if (drawer != null) {
                                // On the entries page, the expense report item is collapsed and
                                // disabled if it is open, and the entry report item is expanded
                                // and enabled if it is closed. This way only the report menu for
                                // the visible page is open and usable.
                                var item = drawer.getDrawerItem(EXPENSERPTMENU.toLong()) as ExpandableDrawerItem?
                                if (item != null)
                                    if (item.isExpanded()) {
                                        drawer.getExpandableExtension().collapse(12, false
                                        )
                                        item.withEnabled(false)
                                    }

                                item = drawer.getDrawerItem(ENTRYRPTMENU.toLong()) as ExpandableDrawerItem?
                                if (item != null)
                                    if (!item.isExpanded) {
                                        drawer.getExpandableExtension().expand(11, false
                                        )
                                        item.withEnabled(true)
                                    }
                            }
                        }

                    }

                    1 -> {
                        val activity = getActivity()
                        if (activity != null) {
                            val fab = activity.findViewById<FloatingActionButton>(R.id.fabAdd)
                            if (fab != null)
                                fab.show()
                        }

                        // expand the expenses drawer item on nav drawer
                        val mainact = getActivity() as MainActivity?
                        if (mainact != null) {
                            val drawer = mainact.drawer
                            if (drawer != null) {
                                // Mirror of the entries case: the entry report item is collapsed
                                // and disabled, and the expense report item is expanded and
                                // enabled.
                                var item = drawer.getDrawerItem(ENTRYRPTMENU.toLong()) as ExpandableDrawerItem?
                                if (item != null)
                                    if (item.isExpanded()) {
                                        drawer.getExpandableExtension().collapse(11, false
                                        )
                                        item.withEnabled(false)
                                    }

                                item = drawer.getDrawerItem(EXPENSERPTMENU.toLong()) as ExpandableDrawerItem?
                                if (item != null)
                                    if (!item.isExpanded) {
                                        drawer.getExpandableExtension().expand(12, false
                                        )
                                        item.withEnabled(true)
                                    }
                            }
                        }
                    }

                    // The timers page leaves the drawer items as they were and only hides the add
                    // button.
                    2 -> {
                        val activity = getActivity()
                        if (activity != null) {
                            val fab = activity.findViewById<FloatingActionButton>(R.id.fabAdd)
                            if (fab != null)
                                fab.hide()
                        }
                    }
                }

                model.clearSummaryNotify.setValue(true)  // clear the summary lines
            }
        })

        // Each tap first moves the pager, then ends any contextual action mode on the entry and
        // expense lists so that a selection does not stay active on a hidden page. Returning true
        // lets the bar show the tapped item as selected.
        navView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.entry -> mainpager.setCurrentItem(0)

                R.id.expense -> mainpager.setCurrentItem(1)

                R.id.timers -> mainpager.setCurrentItem(2)
            }
            model.endTimeContextNotify.setValue(true) // turn off contextual action mode for entries
            model.endExpenseContextNotify.setValue(true)  // turn off contextual action mode for expenses
            true
        }

        // Selecting the entry item goes through the listener above, so startup behaves like a tap
        // on the entries icon.
        navView.setSelectedItemId(R.id.entry)

        // The badge shows the number of running timers. A count of zero or less removes the badge
        // instead of showing 0.
        model.runningTimer.observe(viewLifecycleOwner) { running ->
            if (running > 0) {
                navView.getOrCreateBadge(R.id.timers).setNumber(running)
            } else {
                navView.removeBadge(R.id.timers)
            }
        }

        // exportNotify carries the exported file's name. Only a non-null value opens the dialog.
        model.exportNotify.observe(viewLifecycleOwner, Observer { filename ->
            if (filename != null) {
                val msg = QuestionDialog()

                val bundle = Bundle()
                bundle.putString("Message", getString(R.string.exportcsvmsg))
                bundle.putString("PosBtnText", getString(R.string.ok))
                // The negative button is labelled email. It returns RESULT_CANCELED, so a plain
                // cancel and the email choice share the same code and are told apart only by the
                // "Uri" extra.
                bundle.putString("NegBtnText", getString(R.string.email))
                bundle.putString("Uri", filename)
                msg.arguments = bundle

                // The email button comes back as RESULT_CANCELED with the "Uri" extra, which the
                // EXPORTMSGREQ branch turns into a share intent.
                msg.setTargetFragment(this, EXPORTMSGREQ)
                msg.show(parentFragmentManager, "exportmsg")

                // Resetting to null means a later export with the same filename still counts as a
                // change, and the dialog is not shown again when the observer re-attaches.
                model.exportNotify.setValue(null)  // allow self to happen again
            }
        })

        // This goes through the bottom navigation rather than the pager, so the listener also ends
        // the contextual action modes.
        model.copyTimerNotify.observe(viewLifecycleOwner, Observer { changePage ->
            if (changePage) {
                navView.setSelectedItemId(R.id.timers)  // use the bottom nav control to maintain consistency
                model.copyTimerNotify.setValue(false)
            }
        })

    }

    /**
     * Returns true when the app may exit now. It requires runningTimer to hold a value when the
     * exit confirmation option is on, because the value is read with !!. With timers running, it
     * shows the confirmation dialog and returns false.
     */
    fun canExit() : Boolean {
        val config = Configs(requireContext())
        if (config.timerConfirmExit) {
            if (model.runningTimer.value!! > 0) {
                val msg = QuestionDialog()

                val bundle = Bundle()
                bundle.putString("Message", getString(R.string.asktimerexit))
                bundle.putString("PosBtnText", getString(R.string.exit))
                bundle.putString("NegBtnText", getString(android.R.string.cancel))
                msg.arguments = bundle

                msg.setTargetFragment(this, EXITREQ)
                msg.show(parentFragmentManager, "askexit")

                // Returning false only defers exit. The activity is finished later, when request
                // EXITREQ comes back with RESULT_OK.
                return false  // cancel exit until the timer confirm box returns
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.LoadBackup -> { // open file dialog with filter
                val fileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                fileIntent.type = "*/*"

                startActivityForResult(fileIntent, OPENBACKUPREQ)
            }

            R.id.SaveBackup -> {
                val fileIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                fileIntent.type = "*/*"

                // A Locale.US yyyyMMdd format gives ASCII digits whatever the device locale, so
                // the suggested name always has the form tbBackupYYYYMMDD.atdx.
                val dateformat = SimpleDateFormat("yyyyMMdd", Locale.US)
                val timestamp = dateformat.format(DateTime.today().time)
                val fileName = "tbBackup%s.atdx".format(timestamp)
                fileIntent.putExtra(Intent.EXTRA_TITLE, fileName)

                startActivityForResult(fileIntent, SAVEBACKUPREQ)
            }

            R.id.LoadArchive -> { // open file dialog with filter
                val fileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                fileIntent.type = "*/*"

                startActivityForResult(fileIntent, OPENARCHIVEREQ)
            }

            // The default archive range is the current month. startgm is moved to day 1, and
            // enddate is that day plus one month minus one day, which is the month's last day. For
            // example, the first of a 30-day month becomes the first of the next month, then the
            // 30th.
            R.id.SaveArchive -> {
                val dlg = CreateArchiveFragment()

                val bundle = Bundle()
                val startgm = DateTime.today()
                startgm.set(startgm.year, startgm.month, 1)
                val enddate = DateTime.fromTimeMs(startgm.timeInMillis)
                enddate.addMonths(1)
                enddate.addDays(-1)

                bundle.putSerializable("StartDate", startgm)
                bundle.putSerializable("EndDate", enddate)
                dlg.arguments = bundle

                dlg.setTargetFragment(this, SAVEARCHIVEREQ)
                dlg.show(parentFragmentManager, "savearchive")
            }

            // Opens the client setup dialog with this fragment as its result target.
            R.id.clients -> {
                val setupclients = ClientsFragment()
                setupclients.setTargetFragment(this, SETUPCLIENTSREQ)
                setupclients.show(parentFragmentManager, "setupclients")
            }

            R.id.DropList -> {
                val dropaddresses = DropListFragment()
                dropaddresses.show(parentFragmentManager, "droplist")
            }

            // Only asks the question here. The database is wiped only when CLEARDATAREQ comes back
            // with RESULT_OK.
            R.id.cleardata -> {
                val bundle = Bundle()
                bundle.putString("Message", getString(R.string.askdeldata))
                bundle.putString("PosBtnText", getString(R.string.delete))
                bundle.putString("NegBtnText", getString(android.R.string.cancel))

                QuestionDialog.showDialog(this, CLEARDATAREQ, bundle)
            }

            R.id.About -> {
                val intent = Intent(requireContext(), AboutActivity::class.java)
                startActivity(intent)
            }

            // OPTIONSREQ is handled for any result code, so the lists are reloaded even when
            // options are left with back.
            R.id.options -> {
                val intent = Intent(requireContext(), OptionsActivity::class.java)
                // handle activity result to reload options
                startActivityForResult(intent, OPTIONSREQ)
            }

            else -> {
                // Unhandled items go to the default handling; every handled item falls through to
                // return true to consume the click.
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    // ************************** ActivityResult handling *********************************
    private var saveArgs: Bundle? = null
    /**
     * Dispatches on the request code. Most branches also need RESULT_OK and a non-null intent.
     * OPTIONSREQ and FINDREQ refresh the lists for any result code, and EXPORTMSGREQ acts on
     * RESULT_CANCELED. Any unmatched request goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data:Intent?) {

        if (requestCode == OPENBACKUPREQ && resultCode == Activity.RESULT_OK && data != null){
            // process restore backup file chosed by user

            if (AndroidFileUtility.isValidFile(requireActivity(), data.data!!, ".atdx")) {
                // The observer is registered before restoreBackup so that a completion signal is
                // not missed. On true it refreshes both lists, removes itself and resets the flag,
                // so the next operation starts with a clean observer.
                model.backupNotify.observe(requireActivity(), { done ->
                    if (done) {
                        model.refreshTimeNotify.setValue(true)  // force refresh on the viewmodel's entries list
                        model.refreshExpenseNotify.setValue(true)  // force immediate refresh of the expense list
                        val snackbar = Snackbar.make(requireView(), R.string.restoredone, Snackbar.LENGTH_LONG)
                        snackbar.show()

                        // reset done flag
                        model.backupNotify.removeObservers(requireActivity())
                        model.backupNotify.setValue(false)
                    }
                })

                try {
                    // The restore reports IOException, SAXException and SecurityException as a
                    // short toast. Any other exception is rethrown. data.data!! throws if the
                    // picker returned no URI.
                    model.restoreBackup(requireContext(), data.data!!)

                } catch (e: Exception) {
                    if (e is IOException || e is SAXException ||
                        e is SecurityException)
                        Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                    else
                        throw e
                }
            }
            else {
                // The file failed the ".atdx" check, so no restore is attempted and no observer is
                // registered.
                val snackbar = Snackbar.make(requireView(), R.string.invalidbackupfile, Snackbar.LENGTH_LONG)
                snackbar.show()
            }

        }

        else if (requestCode == SAVEBACKUPREQ && resultCode == Activity.RESULT_OK && data != null){
            // process creating backup file chosen by user

            // A failed restore leaves its observer behind. It is dropped, so it does not take this
            // backup's result for a restore.
            model.backupNotify.removeObservers(requireActivity())
            // A backup only shows a confirmation. The lists are not refreshed, because creating a
            // backup does not change the database.
            model.backupNotify.observe(requireActivity(), { done ->
                if (done) {
                    val snackbar = Snackbar.make(requireView(), R.string.backupdone, Snackbar.LENGTH_LONG)
                    snackbar.show()
                    model.backupNotify.removeObservers(requireActivity())
                    model.backupNotify.setValue(false)
                }
            })

            try {
                // Here IOException, IllegalArgumentException and IllegalStateException are shown
                // as a toast, and anything else is rethrown.
                model.createBackup(requireContext(), data.data!!)

            } catch (e: Exception) {
                if (e is IOException || e is IllegalArgumentException ||
                    e is IllegalStateException)
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                else
                    throw e
            }

        }


        else if (requestCode == OPENARCHIVEREQ && resultCode == Activity.RESULT_OK && data != null){
            // process load archive file chosen by user
            if (AndroidFileUtility.isValidFile(requireActivity(), data.data!!, ".tbax")) {
                // Same one-shot observer pattern as the restore. Loading an archive changes the
                // database, so both lists are refreshed.
                model.archiveNotify.observe(
                    requireActivity(),
                    { done ->
                        if (done) {
                            model.refreshTimeNotify.setValue(true)  // force refresh on the viewmodel's entries list
                            model.refreshExpenseNotify.setValue(true)  // because we changed data in the database, we need to view the changes (otherwise, not refreshed until the view is re-created)

                            // reset done flag
                            model.archiveNotify.removeObservers(requireActivity())
                            model.archiveNotify.setValue(false)
                        }
                    }
                )
                // The application context is passed, so the load does not hold a reference to this
                // activity.
                model.loadArchive(requireActivity().applicationContext, data.data!!)
            }
            else {
                val sb = Snackbar.make(requireView(), R.string.invalidarchive, Snackbar.LENGTH_LONG)
                sb.show()
            }
        }

        else if (requestCode == CLEARDATAREQ && resultCode == Activity.RESULT_OK) {
            // clear the database and refresh views

            model.db.close()
            // The order matters: the database is closed before it is replaced with an empty one,
            // and reopened before the refresh signals below so that the lists read the new, empty
            // database.
            model.db.createEmptyDatabase(requireContext())
            model.db.openOrCreate(requireContext())

            // also delete the saved reports file
            val xmlreports = File(requireContext().filesDir, "Reports.xml")
            // delete returns false if the file does not exist, and the result is ignored, so
            // clearing works without saved reports.
            xmlreports.delete()

            model.refreshTimeNotify.setValue(true)  // force refresh on the viewmodel's entries list
            model.refreshExpenseNotify.setValue(true)  // because we changed data in the database, we need to view the changes (otherwise, not refreshed until the view is re-created)
        }

        else if (requestCode == OPTIONSREQ) {
            // refresh the lists after returning from the options
            model.refreshTimeNotify.setValue(true)
            model.refreshExpenseNotify.setValue(true)
        }

        else if (requestCode == EXITREQ && resultCode == Activity.RESULT_OK) {
            // exit is confirmed - finish main activity from here
            requireActivity().finish()
        }

        else if (requestCode == EXPORTMSGREQ && resultCode == Activity.RESULT_CANCELED && data != null) {
            // Builds a share intent that attaches the exported file, using the URI string the
            // dialog returned in its "Uri" extra, and lets the user pick an app through a chooser.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, "")
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data.getStringExtra("Uri")!!))
            startActivity(Intent.createChooser(intent, getString(R.string.sendemail)))
        }

        else if (requestCode == SAVEARCHIVEREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The chosen range and DelAfter flag are copied into a field because the document
            // picker's result carries only the new file's URI. They last only as long as this
            // fragment instance.
            saveArgs = Bundle(data.extras)  // keep the archive args until the document is created

            val fileIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            fileIntent.type = "*/*"

            // add default archive filename
            val dateformat = SimpleDateFormat("yyyyMMdd", Locale.US)
            val timestamp = dateformat.format(DateTime.today().time)
            val fileName = "tbArchive%s.tbax".format(timestamp)
            fileIntent.putExtra(Intent.EXTRA_TITLE, fileName)

            // Second step of saving an archive; its result is handled in the SAVEARCHIVESAVEREQ
            // branch below.
            startActivityForResult(fileIntent, SAVEARCHIVESAVEREQ)
        }

        else if (requestCode == SAVEARCHIVESAVEREQ && resultCode == Activity.RESULT_OK && data != null) {
            // Same one-shot observer as the archive load. Saving can delete archived data
            // (DelAfter), so both lists are refreshed when it finishes.
            model.archiveNotify.observe(
                    requireActivity(),
                    { done ->
                        if (done) {
                            model.refreshTimeNotify.setValue(true)  // force refresh on the viewmodel's entries list
                            model.refreshExpenseNotify.setValue(true)  // because we changed data in the database, we need to view the changes (otherwise, not refreshed until the view is re-created)

                            // reset done flag
                            model.archiveNotify.removeObservers(requireActivity())
                            model.archiveNotify.setValue(false)
                        }
                    }
            )

            // extract passed arguments
            if (saveArgs != null) {
                // Reads StartDate, EndDate and DelAfter from the arguments stored in the first
                // step. Without stored arguments, no archive is written.
                model.saveArchive(
                    requireActivity().applicationContext,
                    data.data!!,
                    saveArgs!!.getSerializable("StartDate") as DateTime,
                    saveArgs!!.getSerializable("EndDate") as DateTime,
                    saveArgs!!.getBoolean("DelAfter")
                )
            }
        }

        else if (requestCode == FINDREQ) {
            // refresh the lists after the find dialog
            model.refreshTimeNotify.setValue(true)
            // FINDREQ is handled for any result code, because the find dialog may have changed
            // entries or expenses.
            model.refreshExpenseNotify.setValue(true)
        }


        else
            super.onActivityResult(requestCode, resultCode, data)

    }


    /**
     * Maps the pager position 0–2 to 1–3, so observers of fabNotify can tell which page the tap
     * belongs to. For example, a tap on the timers page (position 2) sends 3.
     */
    fun onFabClick(view: View) {

        // respond based on the active fragment
        model.fabNotify.setValue(mainpager.currentItem +1)  // +1  returns 1-3 representing index's of the nav icons


    }

    /**
     * Passes the query to FindFragment as "FindText". Its result comes back as FINDREQ, which
     * refreshes both lists.
     */
    fun onSearch(query: String) {
        // launch the find fragment
        val find = FindFragment()

        val bundle = Bundle()
        bundle.putString("FindText", query)
        find.arguments = bundle

        find.setTargetFragment(this, FINDREQ)
        find.show(parentFragmentManager, "find")
    }

}
