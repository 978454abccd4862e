/*
 * Holds a fixed pool of four timers, reports how many are in use and finds a free slot. It also
 * forwards each tick, bundle save and bundle restore to every timer by its index.
 */
package com.briderio.timebiller

import android.os.Bundle

class TaskTimers {
    var timers : Array<TimerData> = Array(MAXTIMERS) { TimerData() }

    companion object {
        const val MAXTIMERS = 4
    }

    var lastTime: Long = 0

    /**
     * Counts every timer that is not UNUSED, so paused and stopped timers count too.
     */
    fun getRunningTimerCount() : Int {
        var count = 0
        timers.forEach { timer -> if (timer.state != TimerState.UNUSED) { count += 1 } }
        return count
    }

    /**
     * Returns the lowest UNUSED slot, or -1 when all four are taken.
     */
    fun getFreeTimer() : Int {
        for (timerIndex in 0 until MAXTIMERS) {
            if ( timers[timerIndex].state == TimerState.UNUSED ) {
                    return timerIndex
            }
        }
        return -1
    }

    fun saveInstance(data: Bundle) {
        data.putLong("LastTime", lastTime)
        for (timerIndex in 0 until MAXTIMERS) {
            timers[timerIndex].saveInstance(data, timerIndex)
        }
    }

    fun restoreInstance(data: Bundle) {
        lastTime = data.getLong("LastTime")
        for (timerIndex in 0 until MAXTIMERS) {
            timers[timerIndex].restoreInstance(data, timerIndex)
        }
    }

    fun updateTimers(seconds:Int) {
        for (timerIndex in 0 until MAXTIMERS) {
            timers[timerIndex].update(seconds)
        }
    }
}
