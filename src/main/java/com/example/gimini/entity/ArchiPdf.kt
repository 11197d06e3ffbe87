package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class ArchiPdf(
    val numero: String?,
    val extension: String?,
    val nom: String?,
    val date: String?,
    val dossier: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(numero)
        parcel.writeString(extension)
        parcel.writeString(nom)
        parcel.writeString(date)
        parcel.writeString(dossier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArchiPdf> {
        override fun createFromParcel(parcel: Parcel): ArchiPdf {
            return ArchiPdf(parcel)
        }

        override fun newArray(size: Int): Array<ArchiPdf?> {
            return arrayOfNulls(size)
        }
    }
}
