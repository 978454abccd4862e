/*
 * Shows task timers in a list, advances them once a second from a background timer, and turns each
 * row-button press into a dialog whose answer comes back through onActivityResult. The TaskTimers
 * instance is the shared state. The tick thread adds elapsed whole seconds to it, button handlers
 * pause, resume or reset its timers, and dialog results fill in a selected or free timer. The
 * activity-scoped DataViewModel's runningTimer count goes up when a timer starts and down when one
 * is completed or cancelled. Its timerEntryID lets another screen ask for a new timer copied from
 * an entry.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briderio.utility.QuestionDialog
import java.util.Timer
import kotlin.concurrent.timer

class TimersFragment : Fragment() {
    /**
     * Scoped to the activity, so other fragments of the same activity share this model.
     */
    private val model by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    lateinit var adapter: TimersAdapter
    val timers = TaskTimers()
    // Started with the view in onActivityCreated and cancelled in onDestroyView.
    private var tickTimer: Timer? = null
    /**
     * Indexed by list position when building the cancel prompt, so it covers positions 0 to 3.
     */
    private val timerLabels = intArrayOf(
        R.string.timer1,
        R.string.timer2,
        R.string.timer3,
        R.string.timer4
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.rlist, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restore timers from saved state
        if (savedInstanceState != null) {
            // Restored before the tick timer and the adapter are created, so both work on the
            // saved timers.
            timers.restoreInstance(savedInstanceState)
        }
        requireView().findViewById<RecyclerView>(R.id.mainList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mainList).layoutManager =
            LinearLayoutManager(requireContext())
        // Non-daemon timer with no initial delay and a 1000 ms period, so the first tick runs at
        // once on a background thread.
        tickTimer = timer("TaskTimer", false, 0L, 1000L) {
            val currentTime = SystemClock.elapsedRealtime()
            val updateInterval: Int
            // A zero lastTime means there is no baseline yet, so the first tick sets it and
            // advances the timers by 0 seconds.
            if (timers.lastTime == 0L) {
                timers.lastTime = currentTime
            }
            // Whole seconds since the last tick: 2500 ms gives 2, and the 500 ms left over count
            // toward the next tick.
            updateInterval = ((currentTime - timers.lastTime) / 1000).toInt()
            timers.updateTimers(updateInterval)
            // The multiplication is done in Long to match lastTime's millisecond arithmetic.
            timers.lastTime += updateInterval * 1000L
            // The tick thread can outlive the fragment's attachment, so activity may be null here.
            // Adapter changes are posted to the UI thread.
            val act: FragmentActivity? = activity
            if (act != null) {
                act.runOnUiThread {
                    // The list is only redrawn when at least one timer is in use, so an idle list
                    // is not refreshed every second.
                    for (timer in timers.timers)
                        if (timer.state != TimerState.UNUSED) {
                            adapter.notifyDataSetChanged()
                            break
                        }
                }
            }
        }
        // The first callback handles row button presses, and the second makes a tapped row the
        // single selection.
        adapter = TimersAdapter(timers,
            { button, pos ->
                if (pos == RecyclerView.NO_POSITION) return@TimersAdapter
                when (button) {
                    TimerButton.RECORD -> {
                        // RECORD toggles between running and paused. On an unused timer it opens
                        // the new-timer dialog, which is answered under NEWTIMERREQ.
                        when (timers.timers[pos].state) {
                            TimerState.RUNNING -> timers.timers[pos].pause()
                            TimerState.PAUSED -> timers.timers[pos].resume()
                            TimerState.UNUSED -> {
                                val newTimer = NewTimerDialog()
                                val newBundle = Bundle()
                                newTimer.arguments = newBundle
                                // The target fragment and request code route the dialog's result
                                // back to onActivityResult.
                                newTimer.setTargetFragment(this@TimersFragment, NEWTIMERREQ)
                                newTimer.show(parentFragmentManager, "newtimer")
                            }
                            else -> {
                            }
                        }
                        adapter.notifyDataSetChanged()
                    }
                    TimerButton.EDITNOTE -> {
                        val tmr = timers.timers[pos]
                        val fragment = NoteEditFragment()
                        val newBundle = Bundle()
                        fragment.arguments = newBundle
                        // arguments was assigned just above, so the safe call always reaches
                        // putString.
                        fragment.arguments?.putString("Note", tmr.note)
                        fragment.setTargetFragment(this@TimersFragment, EDITNOTEREQ)
                        fragment.show(parentFragmentManager, "editnote")

                    }
                    TimerButton.EDITTIMER -> {
                        val tmr = timers.timers[pos]
                        val fragment = EditTimeFragment()
                        val newBundle = Bundle()
                        newBundle.putInt("Duration", tmr.duration)
                        newBundle.putInt("BreakTime", tmr.breakTime)
                        fragment.arguments = newBundle
                        fragment.setTargetFragment(this@TimersFragment, EDITTIMERREQ)
                        fragment.show(parentFragmentManager, "edittimer")
                    }
                    TimerButton.COMPLETETIMER -> {
                        val tmr = timers.timers[pos]
                        val fragment = EntryEditFragment()
                        val newBundle = Bundle()
                        // The timer's values are copied into the bundle before reset() clears it,
                        // so the entry editor still receives them.
                        tmr.saveInstance(newBundle)
                        newBundle.putBoolean("FromTimer", true)
                        fragment.arguments = newBundle
                        tmr.reset()
                        adapter.notifyDataSetChanged()
                        // The running count must already hold a value, because !! throws on null.
                        model.runningTimer.value =
                            model.runningTimer.value!! - 1
                        fragment.setTargetFragment(this@TimersFragment, NEWENTRYREQ)
                        fragment.show(parentFragmentManager, "newentry")
                    }
                    TimerButton.CANCELTIMER -> {
                        val newBundle = Bundle()
                        // The position travels through the dialog and comes back in the result
                        // intent, where onActivityResult reads it.
                        newBundle.putInt("Parameter", pos)
                        newBundle.putString(
                            "Message",
                            getString(R.string.askstoptimer, getString(timerLabels[pos]))
                        )
                        newBundle.putString("PosBtnText", getString(R.string.yes))
                        newBundle.putString("NegBtnText", getString(R.string.no))
                        QuestionDialog.showDialog(this, ASKCANCELTIMERREQ, newBundle)
                    }
                }
            },
            { _, pos -> adapter.setSingleSelection(pos) }
        )
        requireView().findViewById<RecyclerView>(R.id.mainList).adapter = adapter
        // Starts with row 0 selected, so results that use getSingleSelection have a row to target.
        adapter.setSingleSelection(0)
        model.timerEntryID.observe(viewLifecycleOwner) { entID ->
            if (entID != null) {
                // The request is acted on only when getFreeTimer finds a slot (-1 means none). The
                // value is cleared after use so the dialog is not opened again for the same entry.
                if (timers.getFreeTimer() != -1) {
                    val newBundle = Bundle()
                    newBundle.putLong("CopyFromID", entID)
                    val newTimer = NewTimerDialog()
                    newTimer.arguments = newBundle
                    newTimer.setTargetFragment(this@TimersFragment, NEWTIMERREQ)
                    newTimer.show(parentFragmentManager, "newtimer")
                    model.timerEntryID.value = null
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The tick refers to the adapter, so it stops with the view. The next onActivityCreated
        // starts a new tick.
        tickTimer?.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved here so that onActivityCreated can restore the timers after recreation.
        timers.saveInstance(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ASKCANCELTIMERREQ && resultCode == Activity.RESULT_OK && data != null) {
            // If "Parameter" is missing, the timer at position 0 is reset.
            timers.timers[data.getIntExtra("Parameter", 0)].reset()
            adapter.notifyDataSetChanged()
            model.runningTimer.value =
                model.runningTimer.value!! - 1
        } else if (requestCode == NEWTIMERREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The selected row is preferred. If it is already in use, the first free slot is taken
            // instead. For example, if row 2 is selected and running and timer 0 is free, timer 0
            // is filled.
            var tmr = timers.timers[adapter.getSingleSelection()]
            if (tmr.state != TimerState.UNUSED) {
                tmr = timers.timers[timers.getFreeTimer()]
            }
            tmr.setFromIntent(data)
            // A missing or zero StartTime starts the timer now. Any other value is passed to
            // start() as its start time.
            if (data.getLongExtra("StartTime", 0) == 0L) {
                tmr.start()
            } else {
                tmr.start(data.getLongExtra("StartTime", 0))
            }
            model.runningTimer.value =
                model.runningTimer.value!! + 1
        } else if (requestCode == NEWENTRYREQ && resultCode == Activity.RESULT_OK) {
            // A saved entry sets reloadNeeded so that observers of the model refresh.
            model.reloadNeeded.value = true
        } else if (requestCode == EDITNOTEREQ && resultCode == Activity.RESULT_OK && data != null) {
            // The edit is applied to whichever row getSingleSelection returns when the result
            // arrives.
            val tmr = timers.timers[adapter.getSingleSelection()]
            tmr.note = data.getStringExtra("Note")
        } else if (requestCode == EDITTIMERREQ && resultCode == Activity.RESULT_OK && data != null) {
            val tmr = timers.timers[adapter.getSingleSelection()]
            tmr.duration = data.getIntExtra("Duration", 0)
            tmr.breakTime = data.getIntExtra("BreakTime", 0)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the drawer indicator while this screen is shown. Invalidating the menu makes
        // onPrepareOptionsMenu run again.
        val act = activity as MainActivity?
        act?.drawer?.actionBarDrawerToggle?.isDrawerIndicatorEnabled = false
        activity?.invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // When DualPane is false, the search item is hidden.
        if (!resources.getBoolean(R.bool.DualPane)) {
            menu.findItem(R.id.search)?.isVisible = false
        }
    }
}
