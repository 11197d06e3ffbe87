/*
 * Holds six nullable strings and is Parcelable, written and read in declaration order from
 * cleSuivi to ext.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class SuiviSignalement(
    val cleSuivi: String?,
    val date: String?,
    val heure: String?,
    val texte: String?,
    val doc: String?,
    val ext: String?
) : Parcelable {
    /**
     * Each readString takes the next value in write order, so the six reads must match the six
     * writes one for one. Nulls come back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cleSuivi)
        parcel.writeString(date)
        parcel.writeString(heure)
        parcel.writeString(texte)
        parcel.writeString(doc)
        parcel.writeString(ext)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the static field.
     */
    companion object CREATOR : Parcelable.Creator<SuiviSignalement> {
        override fun createFromParcel(parcel: Parcel): SuiviSignalement {
            return SuiviSignalement(parcel)
        }

        override fun newArray(size: Int): Array<SuiviSignalement?> {
            return arrayOfNulls(size)
        }
    }
}
