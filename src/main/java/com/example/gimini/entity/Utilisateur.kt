/*
 * Holds seven nullable strings for a user and a client-side selection flag. Only the seven strings
 * go into a Parcel, in declaration order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Utilisateur(
    val cle: String?,
    val nom: String?,
    val nomComplet: String?,
    val prenom: String?,
    val mail: String?,
    val portable: String?,
    val fonction: String?
) : Parcelable {
    /** Ticked in the multi-select user picker; set on the client only, not parcelled. */
    var isSelected: Boolean = false

    /**
     * isSelected is declared in the class body, so an instance rebuilt here starts at false. The
     * flag is also left out of equals, hashCode and copy, so two users that differ only in that
     * flag compare equal.
     */
    constructor(parcel: Parcel) : this(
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
        parcel.writeString(nomComplet)
        parcel.writeString(prenom)
        parcel.writeString(mail)
        parcel.writeString(portable)
        parcel.writeString(fonction)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Utilisateur> {
        override fun createFromParcel(parcel: Parcel): Utilisateur {
            return Utilisateur(parcel)
        }

        override fun newArray(size: Int): Array<Utilisateur?> {
            return arrayOfNulls(size)
        }
    }
}
