/*
 * Holds three nullable strings and is Parcelable, writing cle, description and tag in that order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class SuiviSinistre(
    val cle: String?,
    val description: String?,
    val tag: String?
) : Parcelable {
    /**
     * Reads cle, description and tag in the same order writeToParcel writes them. A different
     * order would mix up the three values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(description)
        parcel.writeString(tag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SuiviSinistre> {
        override fun createFromParcel(parcel: Parcel): SuiviSinistre {
            return SuiviSinistre(parcel)
        }

        override fun newArray(size: Int): Array<SuiviSinistre?> {
            return arrayOfNulls(size)
        }
    }
}
