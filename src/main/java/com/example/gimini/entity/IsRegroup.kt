/*
 * Wraps one nullable string so it can be passed through an Android Parcel; the Parcel constructor
 * reads back the single string that writeToParcel writes, and CREATOR uses that constructor to
 * rebuild instances.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class IsRegroup(
    val isRegroup: String?
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(isRegroup)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IsRegroup> {
        override fun createFromParcel(parcel: Parcel): IsRegroup {
            return IsRegroup(parcel)
        }

        /**
         * Returns size empty slots for the system to fill, so newArray(2) gives [null, null].
         */
        override fun newArray(size: Int): Array<IsRegroup?> {
            return arrayOfNulls(size)
        }
    }
}
