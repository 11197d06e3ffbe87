package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Immeuble(
    val cle: String?,
    val nom: String?,
    val adresse: String?,
    val codePostal: String?,
    val gestionn: String?,
    val comptable: String?,
    val assistant: String?,
    val debutEx: String?,
    val dernierAG: String?,
    val renouvellement: String?,
    val duree: String?,
    val mandat: String?,
    val nbrLots: String?,
    val codeAcces: String?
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(nom)
        parcel.writeString(adresse)
        parcel.writeString(codePostal)
        parcel.writeString(gestionn)
        parcel.writeString(comptable)
        parcel.writeString(assistant)
        parcel.writeString(debutEx)
        parcel.writeString(dernierAG)
        parcel.writeString(renouvellement)
        parcel.writeString(duree)
        parcel.writeString(mandat)
        parcel.writeString(nbrLots)
        parcel.writeString(codeAcces)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Immeuble> {
        override fun createFromParcel(parcel: Parcel): Immeuble {
            return Immeuble(parcel)
        }

        override fun newArray(size: Int): Array<Immeuble?> {
            return arrayOfNulls(size)
        }
    }
}
