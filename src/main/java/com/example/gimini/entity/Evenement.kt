package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Evenement(
    val cle: String?,
    val cleEvenement: String?,
    val numImmeuble: String?,
    val nomImmeuble: String?,
    val typeEvenement: String?,
    val dateEvenement: String?,
    val gestionnaire: String?,
    val description: String?,
    val cleTiers: String?,
    val nomDE: String?,
    val commentaire: String?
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
        parcel.writeString(cleEvenement)
        parcel.writeString(numImmeuble)
        parcel.writeString(nomImmeuble)
        parcel.writeString(typeEvenement)
        parcel.writeString(dateEvenement)
        parcel.writeString(gestionnaire)
        parcel.writeString(description)
        parcel.writeString(cleTiers)
        parcel.writeString(nomDE)
        parcel.writeString(commentaire)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Evenement> {
        override fun createFromParcel(parcel: Parcel): Evenement {
            return Evenement(parcel)
        }

        override fun newArray(size: Int): Array<Evenement?> {
            return arrayOfNulls(size)
        }
    }
}
