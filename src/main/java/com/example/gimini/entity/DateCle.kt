/*
 * Wraps a nullable key and its nullable label as a Parcelable, written and read back as two
 * strings in the same order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class DateCle(val cle : String?, val libelle : String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Key goes before label, the order the parcel constructor reads them back.
        parcel.writeString(cle)
        parcel.writeString(libelle)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DateCle> {
        override fun createFromParcel(parcel: Parcel): DateCle {
            return DateCle(parcel)
        }

        override fun newArray(size: Int): Array<DateCle?> {
            return arrayOfNulls(size)
        }
    }
}
