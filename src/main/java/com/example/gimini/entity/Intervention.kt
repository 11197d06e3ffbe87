/*
 * Holds five nullable strings and is Parcelable. It writes them in declaration order and reads
 * them back in that order through the Parcel constructor.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Intervention(
    val dateInterv: String?,
    val observation: String?,
    val numeroDoc: String?,
    val extDoc: String?,
    val nomPdf: String?
) : Parcelable {
    /**
     * Must read exactly as many strings, in the same order, as writeToParcel writes. Swapping two
     * lines would silently swap the two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dateInterv)
        parcel.writeString(observation)
        parcel.writeString(numeroDoc)
        parcel.writeString(extDoc)
        parcel.writeString(nomPdf)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Intervention> {
        override fun createFromParcel(parcel: Parcel): Intervention {
            return Intervention(parcel)
        }

        override fun newArray(size: Int): Array<Intervention?> {
            return arrayOfNulls(size)
        }
    }
}
