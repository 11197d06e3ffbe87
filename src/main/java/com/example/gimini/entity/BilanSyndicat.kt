package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class BilanSyndicat(
    val compte: String?,
    val nom: String?,
    val somme: String
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(compte)
        parcel.writeString(nom)
        parcel.writeString(somme)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BilanSyndicat> {
        override fun createFromParcel(parcel: Parcel): BilanSyndicat {
            return BilanSyndicat(parcel)
        }

        override fun newArray(size: Int): Array<BilanSyndicat?> {
            return arrayOfNulls(size)
        }
    }
}
