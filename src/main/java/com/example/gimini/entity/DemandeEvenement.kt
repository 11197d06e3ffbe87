/*
 * Holds ten nullable strings and passes them between Android components as a Parcelable.
 * writeToParcel writes them in declaration order, and the parcel constructor reads them back by
 * position in that same order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class DemandeEvenement(val de : String?, val pour : String?, val objet : String?
                            , val desc : String?, val traite : String?
                            , val priorite : String?, val urgence : String?, val codeCopro : String?
                            , val token : String?, val codeImmeub : String?) : Parcelable  {

    /**
     * Parcel strings carry no names, so each readString fills the next constructor argument; a
     * null written for a field comes back as null.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(de)
        parcel.writeString(pour)
        parcel.writeString(objet)
        parcel.writeString(desc)
        parcel.writeString(traite)
        parcel.writeString(priorite)
        parcel.writeString(urgence)
        parcel.writeString(codeCopro)
        // A new field must be written here and read in the constructor at the same position, or
        // every later field shifts by one.
        parcel.writeString(token)
        parcel.writeString(codeImmeub)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DemandeEvenement> {
        override fun createFromParcel(parcel: Parcel): DemandeEvenement {
            return DemandeEvenement(parcel)
        }

        override fun newArray(size: Int): Array<DemandeEvenement?> {
            return arrayOfNulls(size)
        }
    }
}
