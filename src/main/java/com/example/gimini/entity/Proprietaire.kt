/*
 * Holds one owner's record as eleven nullable strings and lets Android pass it between components
 * by flattening it into a Parcel. The Parcel constructor and writeToParcel must list the fields in
 * the same order, because a Parcel is read back in the sequence it was written. CREATOR is what
 * the platform calls to rebuild instances.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Proprietaire(
    val tag: String?,
    val cle: String?,
    val nom: String?,
    val adresse: String?,
    val codePostal: String?,
    val adresseLot: String?,
    val codePostalLot: String?,
    val domicile: String?,
    val portable: String?,
    val mail: String?,
    val solde: String?
) : Parcelable {
    /**
     * Reads the strings in exactly the order writeToParcel writes them, and a null that was
     * written comes back as null.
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
        parcel.readString()
    ) {
    }

    /**
     * Adding, removing or reordering a property needs the same change in the Parcel constructor,
     * or every later field will be read into the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeString(cle)
        parcel.writeString(nom)
        parcel.writeString(adresse)
        parcel.writeString(codePostal)
        parcel.writeString(adresseLot)
        parcel.writeString(codePostalLot)
        parcel.writeString(domicile)
        parcel.writeString(portable)
        parcel.writeString(mail)
        parcel.writeString(solde)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR so that it compiles to the static CREATOR field that
     * Parcelable lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<Proprietaire> {
        override fun createFromParcel(parcel: Parcel): Proprietaire {
            return Proprietaire(parcel)
        }

        override fun newArray(size: Int): Array<Proprietaire?> {
            return arrayOfNulls(size)
        }
    }
}
