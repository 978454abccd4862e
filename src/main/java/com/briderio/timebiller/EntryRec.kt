/*
 * Holds one time entry: its date, client, project and task IDs, status, work and break minutes,
 * rate, custom fields and paid and modified dates, with -1 IDs meaning not yet saved. A new entry
 * takes its default status and currency from Configs, and the Parcel constructor rebuilds one in
 * exactly the order writeToParcel writes it, with a flag byte before the optional rate and paid
 * date. The start time lives in entryDate's seconds: setStartTime writes second 1, and
 * clearStartTime and setDate pass only year, month and day. The amount comes from the rate: a
 * fixed rate is the amount, otherwise the rate is hourly over the work minutes.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.briderio.utility.DateTime

import kotlin.math.ceil

class EntryRec : Parcelable, Cloneable {

    var entryID = -1L
    var entryDate: DateTime
    var clientID = -1L
    var projectID = -1L
    var phase: String?
    var taskID = -1L
    var status = StatusType.NONBILLABLE
    /**
     * Private so that writes go through setDuration, which rounds, or setRawDuration, which does
     * not.
     */
    private var durationMin: Int = 0
    var breakMin: Int = 0
    var currency: String?
    var contactID = -1L
    var rate: RateRec?
    var custom1: String?
    var custom2: String?
    var custom3: String?
    var paidDate: DateTime?
    var note: String?
    var modifiedDate: DateTime
        /**
         * Assigned only in the constructors here.
         */
        private set

    val isNew: Boolean
        get() = entryID == -1L

    /**
     * Any nonzero second counts here, while EntryHolder tests for exactly 1.
     */
    val isStartTimeSet: Boolean
        get() = entryDate.second != 0

    /**
     * A new DateTime is built on each call, so changing the result leaves entryDate alone.
     */
    val endTime: DateTime
        get() {
            val def = DateTime()
            def.timeInMillis = entryDate.timeInMillis
            def.addMinutes(durationMin)
            def.addMinutes(breakMin)
            return def
        }

    /**
     * A fixed rate ignores duration; an hourly rate of 40 over 90 minutes gives 60.0; a null rate
     * gives 0.0. Break minutes are never billed.
     */
    val amount: Double
        get() = rate?.let {
            if (it.rateType == RateType.FIXED)
                it.rate
            else
                durationMin * it.rate / 60.0
        } ?: 0.0

    val duration: Int
        get() = durationMin

    constructor(context: Context) {
        phase = null
        currency = null
        rate = null
        custom1 = null
        custom2 = null
        custom3 = null
        paidDate = null
        note = null
        // Configs supplies the default billable status and currency for new entries.
        val c = Configs(context)
        entryDate = DateTime.today()
        status = if (c.isDefaultBillable)
            StatusType.BILLABLE
        else
            StatusType.NONBILLABLE
        currency = c.defaultCurrency
        modifiedDate = DateTime.now()
    }

    constructor(p: Parcel) {
        phase = null
        currency = null
        rate = null
        custom1 = null
        custom2 = null
        custom3 = null
        paidDate = null
        note = null
        entryID = p.readLong()
        entryDate = DateTime.fromTimeMs(p.readLong())
        clientID = p.readLong()
        projectID = p.readLong()
        phase = p.readString()
        taskID = p.readLong()
        status = StatusType.valueOf(p.readInt())
        durationMin = p.readInt()
        breakMin = p.readInt()
        currency = p.readString()
        contactID = p.readLong()
        // This flag byte matches the one writeToParcel writes; the rate is read only when it is
        // nonzero.
        val isRate = p.readByte().toInt() != 0
        if (isRate)
            rate = p.readParcelable(RateRec::class.java.classLoader)
        custom1 = p.readString()
        custom2 = p.readString()
        custom3 = p.readString()
        val isPaid = p.readByte().toInt() != 0
        if (isPaid)
            paidDate = DateTime.fromTimeMs(p.readLong())
        note = p.readString()
        modifiedDate = DateTime.fromTimeMs(p.readLong())
    }

    /**
     * Keeps the date and takes hour and minute from time; second 1 is the start-time marker.
     */
    fun setStartTime(time: DateTime) {
        entryDate.set(
            entryDate.year,
            entryDate.month,
            entryDate.day,
            time.hour,
            time.minute,
            1
        )
    }

    fun clearStartTime() {
        entryDate.set(entryDate.year, entryDate.month, entryDate.day)
    }

    /**
     * Only the year, month and day of date are passed to entryDate.
     */
    fun setDate(date: DateTime) {
        entryDate.set(date.year, date.month, date.day)
    }

    fun setDuration(duration: Int, context: Context) {
        // round duration up to a multiple of the minimum time interval if necessary
        val c = Configs(context)
        // With a 15-minute interval, 50 minutes has remainder 5, so ceil(3.33) = 4 and 4 × 15 =
        // 60; exact multiples pass through unchanged.
        durationMin = if (c.isMinTime && duration % c.minTimeInterval > 0)
            ceil(duration / c.minTimeInterval.toDouble()).toInt() * c.minTimeInterval
        else
            duration
    }

    /**
     * Stores the value without rounding.
     */
    fun setRawDuration(duration: Int) {
        durationMin = duration
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // super.clone copies field references, so the copy shares entryDate, rate and the other
        // DateTime objects with the original.
        return super.clone()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(entryID)
        dest.writeLong(entryDate.timeInMillis)
        dest.writeLong(clientID)
        dest.writeLong(projectID)
        dest.writeString(phase)
        dest.writeLong(taskID)
        dest.writeInt(status.value)
        dest.writeInt(durationMin)
        dest.writeInt(breakMin)
        dest.writeString(currency)
        dest.writeLong(contactID)
        // A presence byte goes before the nullable rate and paid date so the reader knows whether
        // a value follows.
        dest.writeByte((if (rate == null) 0 else 1).toByte())
        if (rate != null)
            dest.writeParcelable(rate, 0)
        dest.writeString(custom1)
        dest.writeString(custom2)
        dest.writeString(custom3)
        dest.writeByte((if (paidDate == null) 0 else 1).toByte())
        paidDate?.let {
            dest.writeLong(paidDate!!.timeInMillis)
        }
        dest.writeString(note)
        dest.writeLong(modifiedDate.timeInMillis)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the Parcelable factory through the static CREATOR field, which this named
     * companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<EntryRec> {

        override fun createFromParcel(parcel: Parcel): EntryRec {
            return EntryRec(parcel)
        }

        override fun newArray(size: Int): Array<EntryRec?> {
            return arrayOfNulls(size)
        }
    }

}
