/*
 * Carries one record of thirteen nullable strings and lets Android pass it between components
 * through a Parcel. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back in that same order, so the two lists must stay aligned.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Intervenant(
    val cle: String?,
    val nom: String?,
    val adresse: String?,
    val codePostal: String?,
    val telPortable: String?,
    val portable: String?,
    val fax: String?,
    val mail: String?,
    val codeComptable: String?,
    val metier: String?,
    val dateDebut: String?,
    val numDoc: String?,
    val ext: String?
) : Parcelable {
    /**
     * Reads the strings by position. A null written by writeString comes back as null, so every
     * field survives the round trip unchanged.
     */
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
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(nom)
        parcel.writeString(adresse)
        parcel.writeString(codePostal)
        parcel.writeString(telPortable)
        parcel.writeString(portable)
        parcel.writeString(fax)
        parcel.writeString(mail)
        parcel.writeString(codeComptable)
        parcel.writeString(metier)
        parcel.writeString(dateDebut)
        parcel.writeString(numDoc)
        parcel.writeString(ext)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<Intervenant> {
        override fun createFromParcel(parcel: Parcel): Intervenant {
            return Intervenant(parcel)
        }

        override fun newArray(size: Int): Array<Intervenant?> {
            return arrayOfNulls(size)
        }
    }
}
