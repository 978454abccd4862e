/*
 * Keeps one timer's state and its billing details, with work and break seconds advanced by update
 * calls from the owning pool. State changes only through start, stop, pause, resume and reset, and
 * reset returns every field to its default. The same fields are copied to and from bundles and
 * intent extras. Bundle keys are either index-suffixed, so several timers share one bundle, or
 * unsuffixed like the intent keys.
 */
package com.briderio.timebiller

import android.content.Intent
import android.os.Bundle

import com.briderio.utility.DateTime

class TimerData {
    /**
     * Wall-clock start in milliseconds from DateTime.now(); zero after reset.
     */
    var startTime: Long = 0
        private set
    var state: TimerState = TimerState.UNUSED
        private set
    /**
     * Worked seconds, grown by update while RUNNING and by start(Long) for time already elapsed.
     */
    var duration : Int = 0
    /**
     * Seconds spent PAUSED, grown by update.
     */
    var breakTime: Int = 0
    /**
     * These ids are -1 after reset and when an intent lacks them.
     */
    var clientID : Long = -1
    var projectID : Long = -1
    var phase : String? = null
    var taskID : Long = -1
    var copyFromEntryID : Long = -1
    var note : String? = null
    var clientName : String? = null
    var projectName : String? = null

    fun start() {
        startTime = DateTime.now().timeInMillis
        state = TimerState.RUNNING
    }

    /**
     * Adds the whole seconds between start and now onto the existing duration and drops the
     * remainder, so a start 90,700 ms ago adds 90.
     */
    fun start(start: Long) {
        startTime = start
        duration += ((DateTime.now().timeInMillis - start)/1000).toInt()
        state = TimerState.RUNNING
    }

    /**
     * Only the state changes; start time, counters and ids are kept.
     */
    fun stop() {
        state = TimerState.STOPPED
    }

    fun pause() {
        state = TimerState.PAUSED
    }

    fun resume() {
        state = TimerState.RUNNING
    }

    fun reset() {
        startTime = 0
        state = TimerState.UNUSED
        duration = 0
        breakTime = 0
        clientID = -1
        projectID = -1
        phase = null
        taskID = -1
        copyFromEntryID = -1
        note = null
        clientName = null
        projectName = null
    }

    /**
     * Called once per tick by TaskTimers.updateTimers, and a STOPPED or UNUSED timer gains
     * nothing. With seconds 5, a RUNNING timer's duration goes from 60 to 65.
     */
    fun update(seconds: Int) {
        if ( state == TimerState.RUNNING ) {
            duration += seconds
        } else if ( state == TimerState.PAUSED ) {
            breakTime += seconds
        }
    }

    /**
     * Suffixing each key with the index keeps timers 0 to 3 from overwriting one another in a
     * shared bundle.
     */
    fun saveInstance(data: Bundle, index: Int) {
        data.putLong("StartTime$index", startTime)
        data.putInt("State$index", state.value)
        data.putInt("Duration$index", duration)
        data.putInt("BreakTime$index", breakTime)
        data.putLong("ClientID$index", clientID)
        data.putLong("ProjectID$index", projectID)
        data.putString("Phase$index", phase)
        data.putLong("TaskID$index", taskID)
        data.putLong("CopyFromID$index", copyFromEntryID)
        data.putString("Note$index", note)
        data.putString("ClientName$index", clientName)
        data.putString("ProjectName$index", projectName)
    }

    /**
     * Reads the keys written by the indexed saveInstance. An absent key reads as 0 or null from
     * the bundle, so ids become 0 rather than -1, and an unknown state code becomes UNUSED.
     */
    fun restoreInstance(data: Bundle, index: Int) {
        startTime = data.getLong("StartTime$index")
        state = TimerState.valueOf(data.getInt("State$index"))
        duration = data.getInt("Duration$index")
        breakTime = data.getInt("BreakTime$index")
        clientID = data.getLong("ClientID$index")
        projectID = data.getLong("ProjectID$index")
        phase = data.getString("Phase$index")
        taskID = data.getLong("TaskID$index")
        copyFromEntryID = data.getLong("CopyFromID$index")
        note = data.getString("Note$index")
        clientName = data.getString("ClientName$index")
        projectName = data.getString("ProjectName$index")
    }

    /**
     * Writes the same values under unsuffixed keys, the names also used for intent extras.
     */
    fun saveInstance(data: Bundle) {
        data.putLong("StartTime", startTime)
        data.putInt("State", state.value)
        data.putInt("Duration", duration)
        data.putInt("BreakTime", breakTime)
        data.putLong("ClientID", clientID)
        data.putLong("ProjectID", projectID)
        data.putString("Phase", phase)
        data.putLong("TaskID", taskID)
        data.putLong("CopyFromID", copyFromEntryID)
        data.putString("Note", note)
        data.putString("ClientName", clientName)
        data.putString("ProjectName", projectName)
    }

    fun saveToIntent(data: Intent) {
        data.putExtra("StartTime", startTime)
        data.putExtra("State", state.value)
        data.putExtra("Duration", duration)
        data.putExtra("BreakTime", breakTime)
        data.putExtra("ClientID", clientID)
        data.putExtra("ProjectID", projectID)
        data.putExtra("Phase", phase)
        data.putExtra("TaskID", taskID)
        data.putExtra("CopyFromID", copyFromEntryID)
        data.putExtra("Note", note)
        data.putExtra("ClientName", clientName)
        data.putExtra("ProjectName", projectName)
    }

    /**
     * Defaults mirror reset: absent extras give 0 times, UNUSED state and -1 ids, and absent
     * strings come back null.
     */
    fun setFromIntent(data: Intent) {
        startTime = data.getLongExtra("StartTime", 0)
        state = TimerState.valueOf(data.getIntExtra("State", 0))
        duration = data.getIntExtra("Duration", 0)
        breakTime = data.getIntExtra("BreakTime", 0)
        clientID = data.getLongExtra("ClientID", -1)
        projectID = data.getLongExtra("ProjectID", -1)
        phase = data.getStringExtra("Phase")
        taskID = data.getLongExtra("TaskID", -1)
        copyFromEntryID = data.getLongExtra("CopyFromID", -1)
        note = data.getStringExtra("Note")
        clientName = data.getStringExtra("ClientName")
        projectName = data.getStringExtra("ProjectName")
    }
}
