/*
 * Holds one project's IDs, name, time and cost estimates and non-project flag, and carries them
 * across an Android Parcel. The Parcel constructor must read fields in the same order
 * writeToParcel writes them, and CREATOR rebuilds instances from that stream.
 */
package com.briderio.timebiller

import android.os.Parcel
import android.os.Parcelable

class ProjectRec : Parcelable {

    /**
     * Both IDs default to -1 when built with the empty constructor.
     */
    var projectID: Long = -1
    var clientID: Long = -1
    var name: String? = null
    var timeEstimate = 0
    var costEstimate = 0.0
    var nonProject = false

    constructor() {}

    constructor(parcel: Parcel) {
        projectID = parcel.readLong()
        clientID = parcel.readLong()
        name = parcel.readString()
        timeEstimate = parcel.readInt()
        costEstimate = parcel.readDouble()
        // The flag travels as an int: 1 reads as true, and any other value reads as false.
        nonProject = 1 == parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(projectID)
        out.writeLong(clientID)
        out.writeString(name)
        out.writeInt(timeEstimate)
        out.writeDouble(costEstimate)
        out.writeInt(if (nonProject) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProjectRec> {
        override fun createFromParcel(parcel: Parcel): ProjectRec {
            return ProjectRec(parcel)
        }

        override fun newArray(size: Int): Array<ProjectRec?> {
            return arrayOfNulls(size)
        }
    }
}
