package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class EtatDepense(
    val cle: String?,
    val cleDesc: String?,
    val nature: String?,
    val natureDesc: String?,
    val natureSru: String?,
    val natureSruDesc: String?,
    val montant: String?,
    val libelle: String?,
    val date: String?,
    val doc: String?,
    val ext: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(cleDesc)
        parcel.writeString(nature)
        parcel.writeString(natureDesc)
        parcel.writeString(natureSru)
        parcel.writeString(natureSruDesc)
        parcel.writeString(montant)
        parcel.writeString(libelle)
        parcel.writeString(date)
        parcel.writeString(doc)
        parcel.writeString(ext)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EtatDepense> {
        override fun createFromParcel(parcel: Parcel): EtatDepense {
            return EtatDepense(parcel)
        }

        override fun newArray(size: Int): Array<EtatDepense?> {
            return arrayOfNulls(size)
        }
    }
}
