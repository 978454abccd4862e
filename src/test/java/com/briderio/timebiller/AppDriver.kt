package com.briderio.timebiller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Drives the app in tests the way a user does: MainActivity is started from the manifest's launcher
 * intent, and the helpers below press its tabs, drawer items, menus and dialog buttons and wait
 * for the work the app runs in the background.
 */
class AppDriver {
    val activity: MainActivity
    val model: DataViewModel

    init {
        // Lifecycle's view model factory keeps the first test's application in a static field, and
        // with it that test's database; forget it so each test's app opens its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        model = ViewModelProvider(activity).get(DataViewModel::class.java)
        idle()
    }

    /** Runs everything queued on the main thread. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main thread until the condition holds; work on Dispatchers.IO posts back to it. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        idle()
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
            idle()
        }
    }

    val mainFragment: MainFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.rootlayout) as MainFragment

    /** Selects a bottom navigation tab (R.id.entry, R.id.expense, R.id.timers). */
    fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = id
        idle()
    }

    /** The pager's page: 0 entries, 1 expenses, 2 timers. */
    fun <T : Fragment> page(position: Int): T {
        @Suppress("UNCHECKED_CAST")
        return mainFragment.childFragmentManager.findFragmentByTag("f$position") as T
    }

    /** Clicks the drawer item with this identifier, as a tap on it does. */
    fun drawer(identifier: Int) {
        val drawer = activity.drawer
        val position = drawer.getPosition(identifier.toLong())
        check(position >= 0) { "drawer item not shown" }
        val item = drawer.getDrawerItem(identifier.toLong())!!
        check(item.isEnabled) { "drawer item disabled" }
        drawer.onDrawerItemClickListener.onItemClick(null, position, item)
        idle()
    }

    /** Clicks an item of the options menu. */
    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    /** Clicks the FAB. */
    fun fab() {
        activity.findViewById<View>(R.id.fabAdd).performClick()
        idle()
    }

    /** The fragment shown under this tag in any fragment manager of the activity. */
    fun <T : Fragment> find(tag: String): T? = find(activity.supportFragmentManager, tag)

    /** The fragment under this tag in this fragment manager or any below it. */
    fun <T : Fragment> find(fm: FragmentManager, tag: String): T? {
        @Suppress("UNCHECKED_CAST")
        (fm.findFragmentByTag(tag) as T?)?.let { return it }
        for (f in fm.fragments) {
            if (f.isAdded) find<T>(f.childFragmentManager, tag)?.let { return it }
        }
        return null
    }

    /** Recreates the activity, as a rotation does, and returns the new one. */
    fun recreate(old: MainActivity = activity): MainActivity {
        old.recreate()
        idle()
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity
    }

    fun <T : Fragment> shown(tag: String): T = find<T>(tag) ?: throw AssertionError("$tag not shown")

    /** Clicks an item of a dialog fragment's toolbar menu (R.id.ok, R.id.setdef ...). */
    fun toolbar(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The dialog shown last (message, question, list and name dialogs). */
    val dialog: Dialog
        get() = ShadowDialog.getLatestDialog()

    /** Presses a button of the latest alert dialog (AlertDialog.BUTTON_POSITIVE ...). */
    fun button(which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Picks a row of the latest list dialog. */
    fun pick(position: Int) {
        val list: ListView = (dialog as AlertDialog).listView
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    /** Answers the document picker the app opened last with this file. */
    fun document(file: File) {
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("no document picker opened")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Number of rows a page's list shows. */
    fun rows(list: RecyclerView): Int = list.adapter?.itemCount ?: 0

    /** Clicks the view that opens a popup menu (androidx PopupMenu), then the item with this id in it. */
    fun popup(anchor: View, id: Int) {
        anchor.performClick()
        idle()
        val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        if (window == null || !window.isShowing) throw AssertionError("no popup menu shown")
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) }
        }
        val list = listIn(window.contentView) ?: throw AssertionError("popup shows no list")
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == id }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        idle()
    }

    /** The view of a ListView row as shown (or as the adapter makes it when the list is not laid out). */
    fun row(list: ListView, position: Int): View =
        list.getChildAt(position - list.firstVisiblePosition) ?: list.adapter.getView(position, null, list)

    /** Sets the date picker dialog shown last (DatePickerDialog, month 0-based) to this date and presses its OK button. */
    fun pickDate(year: Int, month: Int, day: Int) {
        val picker = dialog as android.app.DatePickerDialog
        check(picker.isShowing) { "no date picker shown" }
        picker.updateDate(year, month, day)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The row view a RecyclerView shows at this adapter position (the list is laid out first). */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)?.itemView
            ?: throw AssertionError("row $position not shown")
    }
}
