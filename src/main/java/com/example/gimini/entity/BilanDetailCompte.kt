package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class BilanDetailCompte(
    val date: String?,
    val libelle: String?,
    val montant: String,
    val doc: String?,
    val ext: String?,
    val aNouveau: String?,
    var numEtat: String?,
    var typeEtat: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(libelle)
        parcel.writeString(montant)
        parcel.writeString(doc)
        parcel.writeString(ext)
        parcel.writeString(aNouveau)
        parcel.writeString(numEtat)
        parcel.writeString(typeEtat)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BilanDetailCompte> {
        override fun createFromParcel(parcel: Parcel): BilanDetailCompte {
            return BilanDetailCompte(parcel)
        }

        override fun newArray(size: Int): Array<BilanDetailCompte?> {
            return arrayOfNulls(size)
        }
    }
}
