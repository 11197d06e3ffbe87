/*
 * Carries eighteen nullable string fields through an Android Parcel so a Locataire can be passed
 * between components. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back with readString in that same order, so each value lands in its
 * matching property. A null field is written as null and read back as null. CREATOR links the two
 * when the system rebuilds objects from a Parcel.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Locataire(
    val tag: String?,
    val cle: String?,
    val nom: String?,
    val type: String?,
    val adresse: String?,
    val codePostal: String?,
    val entree: String?,
    val sortie: String?,
    val bail: String?,
    val loyer: String?,
    val charges: String?,
    val solde: String?,
    val domicile: String?,
    val portable: String?,
    val mail: String?,
    val nomProp: String?,
    val adresseLot: String?,
    val codePostalLot: String?
): Parcelable {
    // Constructeur secondaire pour créer un Locataire à partir d'un Parcel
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The write order must match the read order of the Parcel constructor exactly; adding,
     * removing or reordering a field on only one side shifts every later value into the wrong
     * property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeString(cle)
        parcel.writeString(nom)
        parcel.writeString(type)
        parcel.writeString(adresse)
        parcel.writeString(codePostal)
        parcel.writeString(entree)
        parcel.writeString(sortie)
        parcel.writeString(bail)
        parcel.writeString(loyer)
        parcel.writeString(charges)
        parcel.writeString(solde)
        parcel.writeString(domicile)
        parcel.writeString(portable)
        parcel.writeString(mail)
        parcel.writeString(nomProp)
        parcel.writeString(adresseLot)
        parcel.writeString(codePostalLot)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Locataire> {
        override fun createFromParcel(parcel: Parcel): Locataire {
            return Locataire(parcel)
        }

        /**
         * Returns size empty slots, so newArray(3) gives [null, null, null].
         */
        override fun newArray(size: Int): Array<Locataire?> {
            return arrayOfNulls(size)
        }
    }
}
