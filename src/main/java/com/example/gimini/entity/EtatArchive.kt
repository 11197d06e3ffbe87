package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class EtatArchive(
    val cle: String?,
    val libelle: String?,
    val date: String?,
    val type: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(libelle)
        parcel.writeString(date)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EtatArchive> {
        override fun createFromParcel(parcel: Parcel): EtatArchive {
            return EtatArchive(parcel)
        }

        override fun newArray(size: Int): Array<EtatArchive?> {
            return arrayOfNulls(size)
        }
    }
}
