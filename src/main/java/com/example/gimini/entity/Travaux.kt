/*
 * Holds seven nullable strings, including two dates, a budget and a percentage kept as text, and
 * is Parcelable in declaration order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Travaux(
    val numero: String?,
    val libelle: String?,
    val dateDebut: String?,
    val dateFin: String?,
    val sommeBudget: String?,
    val pourcentage: String?,
    val date: String?
) : Parcelable {
    /**
     * Reads the seven values in write order. Since all are strings, a misordered read is not
     * caught by type and would, for example, put dateFin into dateDebut.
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
        parcel.writeString(numero)
        parcel.writeString(libelle)
        parcel.writeString(dateDebut)
        parcel.writeString(dateFin)
        parcel.writeString(sommeBudget)
        parcel.writeString(pourcentage)
        parcel.writeString(date)
    }

    /**
     * Returns 0: no file descriptors in the contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Travaux> {
        override fun createFromParcel(parcel: Parcel): Travaux {
            return Travaux(parcel)
        }

        override fun newArray(size: Int): Array<Travaux?> {
            return arrayOfNulls(size)
        }
    }
}
