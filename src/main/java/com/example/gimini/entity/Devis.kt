package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Devis(
    val numero: String?,
    val dateDevis: String?,
    val montant: String?,
    val numeroDoc: String?,
    val extDoc: String?,
    val nomDoc: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(numero)
        parcel.writeString(dateDevis)
        parcel.writeString(montant)
        parcel.writeString(numeroDoc)
        parcel.writeString(extDoc)
        parcel.writeString(nomDoc)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Devis> {
        override fun createFromParcel(parcel: Parcel): Devis {
            return Devis(parcel)
        }

        override fun newArray(size: Int): Array<Devis?> {
            return arrayOfNulls(size)
        }
    }
}
