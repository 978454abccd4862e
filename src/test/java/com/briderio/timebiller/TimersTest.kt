package com.briderio.timebiller

import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.briderio.utility.DateTime
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The timers page (page 2): start, pause/resume, note, time edit, complete into an entry, cancel,
 * the running-timer badge and the question on exit. Timers tick on a 1 s background thread that
 * counts SystemClock.elapsedRealtime(), so the tests move the host clock and wait for the next tick.
 */
@RunWith(RobolectricTestRunner::class)
class TimersTest {
    private lateinit var app: AppDriver
    private var clientID = -1L
    private var projectID = -1L
    private var taskID = -1L

    @Before
    fun setUp() {
        app = AppDriver()
        // client, task and bill-to contact belong to the setup area
        clientID = app.model.db.addClient("Acme")
        projectID = app.model.db.addNonProjectProject(clientID, "Non project")
        taskID = app.model.db.addTask(clientID, "Design")
        app.model.db.addContact(clientID, "Bob")
        app.tab(R.id.timers)
    }

    private val page: TimersFragment get() = app.page(2)
    private fun timer(pos: Int) = page.timers.timers[pos]
    private val list: RecyclerView get() = page.requireView().findViewById(R.id.mainList)
    private fun row(pos: Int): View = app.row(list, pos)
    private fun shownTime(pos: Int): TextView = row(pos).findViewById(R.id.timerValue)
    private val badge get() = app.activity.findViewById<BottomNavigationView>(R.id.navView).getBadge(R.id.timers)

    private fun press(pos: Int, button: Int) {
        row(pos).findViewById<View>(button).performClick()
        app.idle()
    }

    /** Taps a row, which selects it and shows its buttons. */
    private fun select(pos: Int) {
        row(pos).performClick()
        app.idle()
    }

    /** Record button on the row, then NewTimerDialog: client, project, task, phase and an optional start hour. */
    private fun startTimer(pos: Int, startHour: Int = -1) {
        press(pos, R.id.startBtn)
        val dlg = app.shown<NewTimerDialog>("newtimer")
        val v = dlg.requireView()
        for (box in intArrayOf(R.id.clientBox, R.id.projectBox, R.id.taskBox)) {
            v.findViewById<Spinner>(box).setSelection(0)
            app.idle()
        }
        v.findViewById<EditText>(R.id.phaseBox).setText("Draft")
        if (startHour >= 0) {
            v.findViewById<CheckBox>(R.id.startCheck).isChecked = true
            v.findViewById<TimePicker>(R.id.startBox).hour = startHour
            v.findViewById<TimePicker>(R.id.startBox).minute = 0
        }
        app.toolbar(dlg, R.id.ok)
    }

    /**
     * Lets this much time pass after the last second the timers counted; the timer thread counts it
     * on its next tick. The host clock also moves a little while screens are drawn, so the time is
     * measured from the timers' own last count.
     */
    private fun pass(seconds: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(page.timers.lastTime + seconds * 1000 - SystemClock.elapsedRealtime()))
        app.idle()
    }

    private fun setNote(pos: Int, text: String) {
        select(pos)
        press(pos, R.id.editNote)
        val dlg = app.shown<NoteEditFragment>("editnote")
        dlg.requireView().findViewById<EditText>(R.id.noteEdit).setText(text)
        app.toolbar(dlg, R.id.ok)
    }

    private fun entries() = app.model.db.getEntries(app.activity, "1=1")

    @Test
    fun startTimer() {
        startTimer(0)
        assertEquals(TimerState.RUNNING, timer(0).state)
        assertEquals(clientID, timer(0).clientID)
        assertEquals(taskID, timer(0).taskID)
        assertEquals("Draft", timer(0).phase)
        pass(65)
        app.waitFor("tick") { shownTime(0).text.toString() == "00:01:05" }
        assertEquals(65, timer(0).duration)
        assertEquals("Acme", row(0).findViewById<TextView>(R.id.client).text.toString())
    }

    @Test
    fun runningTimerBadge() {
        assertNull(badge)
        startTimer(0)
        assertEquals(1, badge!!.number)
        // the first row is selected and in use, so the second timer takes the next free slot
        startTimer(1)
        assertEquals(TimerState.RUNNING, timer(1).state)
        assertEquals(2, badge!!.number)
        // timers keep counting while another page shows
        app.tab(R.id.entry)
        assertEquals(2, badge!!.number)
        pass(30)
        app.waitFor("tick") { timer(1).duration >= 30 }
        app.tab(R.id.timers)
        assertEquals(timer(1).duration, timer(0).duration)
    }

    @Test
    fun ticksKeepTheMillisecondsTheyDoNotCountYet() {
        startTimer(0)
        val started = timer(0).duration
        repeat(4) {
            val before = timer(0).duration
            ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
            app.waitFor("tick") { timer(0).duration > before }
        }
        // six seconds have passed, not four: each tick keeps the half second it does not count
        assertTrue("${timer(0).duration - started}", timer(0).duration - started >= 5)
    }

    @Test
    fun aTimersPageThatGoesAwayLeavesNoTimerThreadOrObserverBehind() {
        fun tickers() = Thread.getAllStackTraces().keys.count { it.name == "TaskTimer" && it.isAlive }
        fun showTimers(activity: MainActivity) {
            val main = activity.supportFragmentManager.findFragmentById(R.id.rootlayout) as MainFragment
            main.requireView().findViewById<ViewPager2>(R.id.mainpager).setCurrentItem(2, false)
            app.waitFor("timers page") { main.childFragmentManager.findFragmentByTag("f2")?.view != null }
        }
        val ticking = tickers()
        // the pages are built anew while the activity stays, as the activity puts up its main screen
        app.activity.supportFragmentManager.beginTransaction().replace(R.id.rootlayout, MainFragment(), "main").commitNow()
        showTimers(app.activity)
        app.waitFor("one timer thread") { tickers() == ticking }
        val entry = EntryRec(app.activity)
        entry.clientID = clientID
        entry.projectID = projectID
        entry.taskID = taskID
        entry.status = StatusType.NONBILLABLE
        app.model.timerEntryID.value = app.model.db.addEntry(entry)
        app.idle()
        app.shown<NewTimerDialog>("newtimer")
        // the activity recreated, as on rotation
        showTimers(app.recreate())
        app.waitFor("one timer thread") { tickers() == ticking }
    }

    @Test
    fun pauseAndResumeCountsBreak() {
        startTimer(0)
        pass(10)
        app.waitFor("tick") { timer(0).duration == 10 }
        press(0, R.id.startBtn)
        assertEquals(TimerState.PAUSED, timer(0).state)
        pass(30)
        app.waitFor("break") { timer(0).breakTime == 30 }
        assertEquals(10, timer(0).duration)
        // BreakTimeOption 0: a paused timer still shows its running time
        assertEquals("00:00:10", shownTime(0).text.toString())
        // BreakTimeOption 1: it shows the break time in dark red
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("BreakTimeOption", "1").commit()
        app.waitFor("refresh") { shownTime(0).text.toString() == "00:00:30" }
        assertEquals(Color.rgb(139, 0, 0), shownTime(0).currentTextColor)
        press(0, R.id.startBtn)
        assertEquals(TimerState.RUNNING, timer(0).state)
        pass(5)
        app.waitFor("tick") { shownTime(0).text.toString() == "00:00:15" }
        assertEquals(30, timer(0).breakTime)
    }

    @Test
    fun editNote() {
        startTimer(0)
        setNote(0, "Call notes")
        assertEquals("Call notes", timer(0).note)
    }

    @Test
    fun editTime() {
        startTimer(0)
        pass(7)
        app.waitFor("tick") { timer(0).duration == 7 }
        select(0)
        press(0, R.id.modifyTimer)
        val dlg = app.shown<EditTimeFragment>("edittimer")
        val durationBox = dlg.requireView().findViewById<TimePicker>(R.id.durationBox)
        val breakBox = dlg.requireView().findViewById<TimePicker>(R.id.breakBox)
        assertEquals(0, durationBox.hour)
        assertEquals(0, durationBox.minute)
        durationBox.hour = 1
        durationBox.minute = 30
        breakBox.minute = 15
        app.toolbar(dlg, R.id.ok)
        // hours and minutes are replaced, the seconds of the running time kept
        assertEquals(5407, timer(0).duration)
        assertEquals(900, timer(0).breakTime)
        app.waitFor("refresh") { shownTime(0).text.toString() == "01:30:07" }
    }

    @Test
    fun completeTimerAddsEntry() {
        startTimer(0)
        setNote(0, "Call notes")
        pass(2 * 3600 + 5 * 60 + 20)
        app.waitFor("tick") { timer(0).duration == 7520 }
        press(0, R.id.complete)
        // the slot is freed before the editor opens
        assertEquals(TimerState.UNUSED, timer(0).state)
        assertNull(badge)
        val editor = app.shown<EntryEditFragment>("newentry")
        app.toolbar(editor, R.id.ok)
        assertNull(app.find<EntryEditFragment>("newentry"))
        val entries = entries()
        assertEquals(1, entries.size)
        assertEquals(125, entries[0].duration)
        assertEquals(taskID, entries[0].taskID)
        assertEquals("Draft", entries[0].phase)
        assertEquals("Call notes", entries[0].note)
        // the entries page reloads and lists the new entry
        app.tab(R.id.entry)
        val entryList = app.page<EntriesFragment>(0).requireView().findViewById<RecyclerView>(R.id.mainlist)
        app.waitFor("entry listed") { app.rows(entryList) == 1 }
    }

    @Test
    fun startTimeCountsFromItAndBecomesEntryStart() {
        val now = DateTime.now()
        val before = now.timeInMillis
        startTimer(0, now.hour)
        val start = DateTime.today()
        start.setTime(now.hour, 0, 0)
        assertEquals(start.timeInMillis, timer(0).startTime)
        // the time since the start is counted at once
        assertTrue(timer(0).duration >= ((before - start.timeInMillis) / 1000).toInt())
        assertTrue(timer(0).duration <= ((System.currentTimeMillis() - start.timeInMillis) / 1000).toInt())
        select(0)
        press(0, R.id.complete)
        app.toolbar(app.shown<EntryEditFragment>("newentry"), R.id.ok)
        val entry = entries().single()
        assertTrue(entry.isStartTimeSet)
        assertEquals(now.hour, entry.entryDate.hour)
        assertEquals(0, entry.entryDate.minute)
        assertEquals(now.day, entry.entryDate.day)
    }

    @Test
    fun cancelTimer() {
        startTimer(0)
        select(0)
        press(0, R.id.cancel)
        val msg = app.dialog as AlertDialog
        assertEquals("Stop Timer 1?", msg.findViewById<TextView>(android.R.id.message)!!.text.toString())
        app.button(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(TimerState.RUNNING, timer(0).state)
        press(0, R.id.cancel)
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(TimerState.UNUSED, timer(0).state)
        assertEquals(0, app.model.runningTimer.value)
        assertNull(badge)
        assertTrue(entries().isEmpty())
    }

    @Test
    fun startTimerFromEntry() {
        // what the entries page does for "start timer" on an entry
        val entry = EntryRec(app.activity)
        entry.clientID = clientID
        entry.projectID = projectID
        entry.taskID = taskID
        entry.phase = "Review"
        entry.status = StatusType.NONBILLABLE
        val id = app.model.db.addEntry(entry)
        app.tab(R.id.entry)
        app.model.timerEntryID.value = id
        app.model.copyTimerNotify.value = true
        app.idle()
        assertEquals(R.id.timers, app.activity.findViewById<BottomNavigationView>(R.id.navView).selectedItemId)
        val dlg = app.shown<NewTimerDialog>("newtimer")
        assertEquals("Review", dlg.requireView().findViewById<EditText>(R.id.phaseBox).text.toString())
        app.toolbar(dlg, R.id.ok)
        assertEquals(TimerState.RUNNING, timer(0).state)
        assertEquals(id, timer(0).copyFromEntryID)
        assertEquals(taskID, timer(0).taskID)
        assertNull(app.model.timerEntryID.value)
    }

    @Test
    fun exitWithRunningTimerAsks() {
        startTimer(0)
        app.activity.onBackPressed()
        app.idle()
        assertFalse(app.activity.isFinishing)
        val msg = app.dialog as AlertDialog
        assertEquals(app.activity.getString(R.string.asktimerexit), msg.findViewById<TextView>(android.R.id.message)!!.text.toString())
        app.button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun exitWithoutQuestion() {
        // no timer running: Back leaves at once
        app.activity.onBackPressed()
        app.idle()
        assertNull(app.find<androidx.fragment.app.Fragment>("askexit"))
        assertTrue(app.activity.isFinishing)
        // TimerConfirmExit off: Back leaves although a timer runs
        val second = AppDriver()
        PreferenceManager.getDefaultSharedPreferences(second.activity).edit().putBoolean("TimerConfirmExit", false).commit()
        app = second
        app.tab(R.id.timers)
        startTimer(0)
        app.activity.onBackPressed()
        app.idle()
        assertNull(app.find<androidx.fragment.app.Fragment>("askexit"))
        assertTrue(app.activity.isFinishing)
    }
}
