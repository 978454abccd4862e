/*
 * Runs the app's main screen: on creation it sets demo or full mode by probing for a separate key
 * activity, sends the add button and the search box to whichever MainFragment is in the rootlayout
 * container, and builds the navigation drawer. Full mode comes either from the stored Configs flag
 * or, the first time, from the key string returned to onActivityResult under request code 1032. A
 * back press closes the drawer first and then asks MainFragment whether leaving is allowed. The
 * shared DataViewModel is used here only to close the database when the activity is really
 * finishing.
 */
package com.briderio.timebiller

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import com.briderio.utility.MessageDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem

/**
 * Main activity, holds the navigation drawer
 */
class MainActivity : AppCompatActivity() {

    /**
     * The lazy delegate fetches the ViewModel on first use, which in this class is only onDestroy;
     * it is scoped to this activity, so fragments that ask with the activity get the same
     * instance.
     */
    private val model by lazy {
        ViewModelProviders.of(this).get(DataViewModel::class.java)
    }
    /**
     * Assigned in onCreateOptionsMenu; reading this lateinit property before the menu exists
     * throws.
     */
    lateinit var searchView: androidx.appcompat.widget.SearchView
    /**
     * Assigned only by createDrawer during onCreate; the private setter lets other classes read
     * the drawer but not replace it.
     */
    lateinit var drawer : Drawer
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_bar_main)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // perform full check
        val intent = Intent("android.intent.action.MAIN")
        // The explicit component below names one activity in the separate key package, and
        // resolveActivity must match this action and category against it.
        intent.addCategory("android.intent.category.INFO")
        intent.setComponent(
            ComponentName(
                "com.briderio.timebiller.fullkey",
                "com.briderio.timebiller.fullkey.CheckActivity"
            )
        )

        // A null result means no installed activity matches this intent, which selects the last of
        // the branches below.
        val mInfo = packageManager.resolveActivity(intent, 0)
        val config = Configs(this)
        // There are three cases: key app present and not yet confirmed starts the check; key app
        // present and confirmed sets full mode; key app absent forces demo mode.
        if (mInfo != null) {
            // Until fullVersion is set, which happens only in onActivityResult after a matching
            // key, the check activity is started on every creation of this activity.
            if (config.fullVersion == false) {
                try {
                    // The result comes back to onActivityResult with the same 1032 code; a launch
                    // failure is swallowed, so the demo status stays as it was.
                    startActivityForResult(intent, 1032)
                } catch (e: ActivityNotFoundException) {
                }
            } else {
                // isDemo is a static field that starts as true in each process, so it must be set
                // again on every start, not only persisted.
                MainApplication.isDemo = false
                config.setDemoStatus(MainApplication.isDemo)
            }
        } else {
            // Without the key app the stored full-version check is removed through Configs, and
            // demo mode is set and saved even if full mode was confirmed before.
            config.removeFullCheck()
            MainApplication.isDemo = true
            config.setDemoStatus(MainApplication.isDemo)
        }

        val fab = findViewById<FloatingActionButton>(R.id.fabAdd)
        // The button has no action of its own; it passes the click to the MainFragment in
        // rootlayout and does nothing when the container is empty.
        fab.setOnClickListener { view ->
            val mainFragment =
                supportFragmentManager.findFragmentById(R.id.rootlayout) as MainFragment?
            if (mainFragment != null) {
                mainFragment.onFabClick(view)
            }
        }
        // The drawer has to exist before any back press, because onBackPressed reads it without an
        // isInitialized guard.
        createDrawer(toolbar)
        // On recreation the fragment manager restores the earlier fragment by itself, so
        // MainFragment is added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            // show MainFragment as the first fragment
            supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.rootlayout, MainFragment(), "main")
                .commit()
        }
    }

    /**
     * Builds the drawer from fixed items whose identifiers are R.id values and constants converted
     * to Long. Items built with withSelectable(false) act as commands and do not stay highlighted.
     */
    private fun createDrawer(toolbar: androidx.appcompat.widget.Toolbar) {

        drawer = DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .addDrawerItems(
                PrimaryDrawerItem().withIdentifier(R.id.nav_day.toLong()).withName(R.string.day)
                    .withIcon(R.drawable.ic_day).withIconTintingEnabled(true),
                PrimaryDrawerItem().withIdentifier(R.id.nav_week.toLong()).withName(R.string.week)
                    .withIcon(R.drawable.ic_week).withIconTintingEnabled(true),
                PrimaryDrawerItem().withIdentifier(R.id.nav_month.toLong()).withName(R.string.month)
                    .withIcon(R.drawable.ic_month).withIconTintingEnabled(true),
                PrimaryDrawerItem().withIdentifier(R.id.nav_period.toLong()).withName(R.string.period)
                    .withIcon(R.drawable.ic_customperiod).withIconTintingEnabled(true),
                DividerDrawerItem(),
                PrimaryDrawerItem().withIdentifier(R.id.nav_set_period.toLong())
                    .withName(R.string.setcustomprd).withIcon(R.drawable.ic_setperiod)
                    .withSelectable(false).withIconTintingEnabled(true),
                PrimaryDrawerItem().withIdentifier(R.id.nav_quick_sum.toLong())
                    .withName(R.string.quicksum).withIcon(R.drawable.quicksummary)
                    .withSelectable(false).withIconTintingEnabled(true),
                PrimaryDrawerItem().withIdentifier(R.id.nav_client_sum.toLong())
                    .withName(R.string.clientsum).withIcon(R.drawable.clientsum)
                    .withSelectable(false).withIconTintingEnabled(true),
                SectionDrawerItem().withName(R.string.filter),
                SecondaryDrawerItem().withIdentifier(R.id.nav_set_filter.toLong())
                    .withName(R.string.setfilter).withIcon(R.drawable.ic_filter)
                    .withSelectable(false).withIconTintingEnabled(true),
                SecondaryDrawerItem().withIdentifier(R.id.nav_clear_filter.toLong())
                    .withName(R.string.clearfilter).withIcon(R.drawable.ic_clearfilter)
                    .withSelectable(false).withIconTintingEnabled(true),

                ExpandableDrawerItem().withName(R.string.entryrpts)
                    .withIdentifier(ENTRYRPTMENU.toLong()).withSelectable(false)
                    .withSubItems(
                        SecondaryDrawerItem().withIdentifier(R.id.action_print_invoice.toLong()).withName(
                            R.string.rptinvoice
                        ).withIcon(R.drawable.ic_report).withSelectable(false)
                            .withIconTintingEnabled(true),
                        SecondaryDrawerItem().withIdentifier(R.id.action_print_tabular.toLong()).withName(
                            R.string.rpttabular
                        ).withIcon(R.drawable.ic_report).withSelectable(false)
                            .withIconTintingEnabled(true),
                        SecondaryDrawerItem().withIdentifier(R.id.action_print_groupby.toLong()).withName(
                            R.string.rptgroupby
                        ).withIcon(R.drawable.ic_report).withSelectable(false)
                            .withIconTintingEnabled(true)
                    ),
                ExpandableDrawerItem().withName(R.string.expenserpts)
                    .withIdentifier(EXPENSERPTMENU.toLong()).withSelectable(false)
                    .withSubItems(
                        SecondaryDrawerItem().withIdentifier(R.id.action_print_general.toLong()).withName(
                            R.string.rptgeneral
                        ).withIcon(R.drawable.ic_report).withSelectable(false)
                            .withIconTintingEnabled(true),
                        SecondaryDrawerItem().withIdentifier(R.id.action_print_mileage.toLong()).withName(
                            R.string.rptmileage
                        ).withIcon(R.drawable.ic_report).withSelectable(false)
                            .withIconTintingEnabled(true)
                    ).withEnabled(false),
                SecondaryDrawerItem().withIdentifier(R.id.menu_load_report.toLong()).withName(R.string.loadrpt)
                    .withIcon(R.drawable.loadrpt).withSelectable(false)
                    .withIconTintingEnabled(true)
            ).build()
        // No item has identifier -1, so nothing starts highlighted, even though the day item comes
        // first.
        drawer.setSelection( -1)
    }


    /**
     * Returning true makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mainmenu, menu)
        // The !! fails at once if mainmenu has no search item, since all the setup below depends
        // on its action view.
        val item: MenuItem = menu.findItem(R.id.search)!!
        searchView = item.actionView as androidx.appcompat.widget.SearchView
        val searchManager = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Links the box to this activity's searchable configuration, which supplies the
        // recent-query suggestions saved on submit.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.componentName))
        searchView.queryHint = this.getString(R.string.findhint)
        searchView.setIconifiedByDefault(true)
        searchView.setOnQueryTextListener(object :
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // A null query is refused. Otherwise the query is saved as a recent suggestion, the
            // box collapses and the text goes to MainFragment.onSearch. Returning true tells
            // SearchView the submit was handled.
            override fun onQueryTextSubmit(queryText: String?): Boolean {
                if (queryText == null)
                    return false
                val activity = this@MainActivity
                val suggestions = SearchRecentSuggestions(
                    activity,
                    SuggestionProvider.AUTHORITY, SuggestionProvider.MODE
                )
                suggestions.saveRecentQuery(queryText, null)
                // Listener callbacks already run on the main thread, so runOnUiThread runs this
                // block right away rather than posting it.
                activity.runOnUiThread {
                    item.collapseActionView()
                    val mainFragment =
                        activity.supportFragmentManager.findFragmentById(R.id.rootlayout) as MainFragment?
                    if (mainFragment != null) {
                        mainFragment.onSearch(queryText)
                    }
                }
                return true
            }

            // Returning false means nothing is filtered while the user types; search happens only
            // on submit.
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

        })
        searchView.setOnSuggestionListener(object :
            androidx.appcompat.widget.SearchView.OnSuggestionListener {
            // The box collapses as soon as a suggestion is highlighted; returning false keeps
            // SearchView's default handling.
            override fun onSuggestionSelect(position: Int): Boolean {
                item.collapseActionView()
                return false
            }

            // setQuery with submit set to true sends the chosen suggestion through
            // onQueryTextSubmit above, so it is saved again and passed to MainFragment.
            override fun onSuggestionClick(position: Int): Boolean {
                // get the cursor
                val suggestionCursor = searchView.suggestionsAdapter.cursor
                // move to the selected suggestion
                if (suggestionCursor.moveToPosition(position)) {
                    // get the suggestion from the 3rd column (index 2) and put in the SearchView
                    searchView.setQuery(
                        suggestionCursor.getString(2),
                        true
                    )
                }
                item.collapseActionView()
                return false
            }
        })
        return true
    }


    /**
     * The guard covers a save before onCreate has built the drawer; the drawer adds its own state
     * to the bundle before the superclass writes it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        var outstate = outState
        //add the values which need to be saved from the drawer to the bundle
        if (::drawer.isInitialized)
            outstate = drawer.saveInstanceState(outstate)
        super.onSaveInstanceState(outstate)
    }


    override fun onBackPressed() {
        // An open drawer takes the back press first, so a press with the drawer open never leaves
        // the screen.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer()
        } else {
            val mainFragment =
                supportFragmentManager.findFragmentById(R.id.rootlayout) as MainFragment?
            if (mainFragment != null && !mainFragment.canExit())
                return
            super.onBackPressed()
        }
    }

    private fun performSearch(query: String) {
    }

    /**
     * Closes the db if we are closing the app.  This prepares
     * for a possible restore etc.  The db will reopen
     * if necessary for a screen reload.
     */
    override fun onDestroy() {
        super.onDestroy()
        // isFinishing tells a real exit from a configuration change; on rotation the ViewModel,
        // and so the database, survive and stay open.
        if (isFinishing) {
            model.closeDb()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIn: Intent?) {
        // Only the key check's request is handled here; any other request, or a 1032 result with
        // no data, goes to the superclass, so a cancelled check leaves demo mode unchanged.
        if (requestCode == 1032 && dataIn != null) {
            val refkey = dataIn.getStringExtra("LicenseKey")
            // The returned string must equal REFKEY exactly. Then full mode is set in the static
            // field, the demo status is saved, and fullVersion is set so onCreate skips the check
            // from then on.
            if (refkey != null && refkey.compareTo(MainApplication.REFKEY) == 0) {
                MainApplication.isDemo = false
                val config = Configs(this)
                config.setDemoStatus(MainApplication.isDemo)
                config.fullVersion = true
            } else {
                // bad key, give message to that effect
                val msg = getString(R.string.badkey)
                // A missing or different key shows a dialog that gets the badkey resource both as
                // an id and as the message text.
                MessageDialog.showDialog(
                    supportFragmentManager,
                    R.string.badkey,
                    msg
                )
            }
        } else {
            super.onActivityResult(requestCode, resultCode, dataIn)
        }
    }

}
