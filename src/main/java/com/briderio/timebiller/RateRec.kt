/*
 * Holds one billing rate for a client (its type, name, numeric rate and default and custom flags)
 * and carries it across an Android Parcel. The Parcel constructor must read in the order
 * writeToParcel writes: the type travels as its int value and each flag as 1 or 0.
 */
package com.briderio.timebiller

import android.os.Parcel
import android.os.Parcelable

class RateRec : Parcelable {

    var rateID: Long = -1
    var clientID: Long = -1
    var rateType = RateType.NORMAL
    var name: String? = null
    var rate: Double = 0.0
    var defaultRate = false
    var custom: Boolean = false

    /**
     * Prints the rate with four decimals; name "Standard" with rate 45.5 gives "Standard
     * (45.5000)", and a null name prints as "null".
     */
    override fun toString(): String {
        return String.format("%s (%.04f)", name, rate)
    }

    constructor() {}

    constructor(parcel: Parcel) {
        rateID = parcel.readLong()
        clientID = parcel.readLong()
        name = parcel.readString()
        rate = parcel.readDouble()
        // An unknown int comes back as NORMAL through RateType.valueOf and does not throw.
        rateType = RateType.valueOf(parcel.readInt())
        defaultRate = 1 == parcel.readInt()
        custom = 1 == parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(rateID)
        out.writeLong(clientID)
        out.writeString(name)
        out.writeDouble(rate)
        out.writeInt(rateType.value)
        out.writeInt(if (defaultRate) 1 else 0)
        out.writeInt(if (custom) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RateRec> {
        override fun createFromParcel(parcel: Parcel): RateRec {
            return RateRec(parcel)
        }

        override fun newArray(size: Int): Array<RateRec?> {
            return arrayOfNulls(size)
        }
    }

}
