/*
 * Holds one expense record, either a general amount or a mileage entry, and flattens it into a
 * Parcel so it can pass between Android components. The context constructors fill defaults from
 * Configs. The private Parcel constructor, reached only through CREATOR, rebuilds a record from
 * what writeToParcel wrote. Fields are written and read in exactly the same order, so adding a
 * field means changing both methods together.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.briderio.utility.DateTime

class ExpenseRec : Parcelable {
    companion object {
        /**
         * Values for type; GENERAL is what both context constructors start with.
         */
        val GENERAL = 0
        val MILEAGE = 1

        @JvmField
        val CREATOR: Parcelable.Creator<ExpenseRec> = object : Parcelable.Creator<ExpenseRec> {
            override fun createFromParcel(parcel: Parcel): ExpenseRec {
                return ExpenseRec(parcel)
            }

            override fun newArray(size: Int): Array<ExpenseRec?> {
                return arrayOfNulls(size)
            }
        }
    }

    var expenseID: Long
    var type: Int
    var amount: Double = 0.0
    var clientID: Long
    var projectID: Long
    var contactID: Long
    var entryDate:DateTime
    /**
     * The setter is private; every constructor assigns this, and writeToParcel relies on it being
     * non-null.
     */
    var modifiedDate:DateTime?
        private set
    var status: StatusType
    var description: String? = null
    var startOdo: Int = 0
    var distance: Int = 0
    // alias for amount
    var rate: Double
        get() = amount
        set(value) {
            amount = value
        }
    var receipt = false
    var currency: String?
    var category: String? = null
    var custom1: String? = null
    var custom2: String? = null
    var paidDate: DateTime? = null
    var note: String? = null

    /**
     * Starts with -1 ids, today's date, the configured default currency and a status taken from
     * the configured billable default.
     */
    constructor(context: Context) {
        expenseID = -1
        type = GENERAL
        clientID = -1
        projectID = -1
        status = StatusType.NONBILLABLE
        contactID = -1
        val config = Configs(context)
        entryDate = DateTime.today()
        status = if (config.isDefaultBillable)
            StatusType.BILLABLE
        else
            StatusType.NONBILLABLE
        currency = config.defaultCurrency
        modifiedDate = DateTime.now()
    }

    /**
     * Applies all the normal defaults first, then overrides only the type, for example with
     * MILEAGE.
     */
    constructor(context: Context, expenseType: Int) : this(context) {
        type = expenseType
    }

    /**
     * True only while expenseID still holds -1; a record rebuilt from a parcel keeps whatever id
     * was written.
     */
    val isNew: Boolean
        get() = expenseID == -1L

    /**
     * Copies only year, month and day into the existing entryDate object instead of assigning date
     * itself.
     */
    fun setDate(date: DateTime) {
        entryDate.set(date.year, date.month, date.day)
    }

    private constructor(parcel: Parcel) {
        expenseID = -1
        type = GENERAL
        clientID = -1
        projectID = -1
        status = StatusType.NONBILLABLE
        contactID = -1
        // Reads must follow writeToParcel's order exactly; one mismatch shifts every later field.
        expenseID = parcel.readLong()
        entryDate = DateTime.fromTimeMs(parcel.readLong())
        type = parcel.readInt()
        description = parcel.readString()
        clientID = parcel.readLong()
        projectID = parcel.readLong()
        // Status crosses the parcel as its Int value and is mapped back with StatusType.valueOf.
        status = StatusType.valueOf(parcel.readInt())
        startOdo = parcel.readInt()
        distance = parcel.readInt()
        amount = parcel.readDouble()
        currency = parcel.readString()
        contactID = parcel.readLong()
        receipt = parcel.readByte().toInt() != 0
        category = parcel.readString()
        custom1 = parcel.readString()
        custom2 = parcel.readString()
        // A flag byte says whether a paidDate long follows; with 0, paidDate stays null and the
        // next read is the note.
        if (parcel.readByte().toInt() != 0) {
            paidDate = DateTime.fromTimeMs(parcel.readLong())
        }
        note = parcel.readString()
        modifiedDate = DateTime.fromTimeMs(parcel.readLong())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(expenseID)
        dest.writeLong(entryDate.timeInMillis)
        dest.writeInt(type)
        dest.writeString(description)
        dest.writeLong(clientID)
        dest.writeLong(projectID)
        dest.writeInt(status.value)
        dest.writeInt(startOdo)
        dest.writeInt(distance)
        dest.writeDouble(amount)
        dest.writeString(currency)
        dest.writeLong(contactID)
        dest.writeByte((if (receipt) 1 else 0).toByte())
        dest.writeString(category)
        dest.writeString(custom1)
        dest.writeString(custom2)
        // Writes 1 followed by the millis when paidDate is set, else only 0, matching the reader's
        // check.
        dest.writeByte((if (paidDate == null) 0 else 1).toByte())
        if (paidDate != null) {
            dest.writeLong(paidDate!!.timeInMillis)
        }
        dest.writeString(note)
        dest.writeLong(modifiedDate!!.timeInMillis)
    }
}
