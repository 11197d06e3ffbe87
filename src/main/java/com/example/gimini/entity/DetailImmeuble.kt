/*
 * Holds six nullable strings and passes them between Android components as a Parcelable, with the
 * parcel constructor reading them back in the order writeToParcel writes them.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class DetailImmeuble(val nom : String?, val adresse : String?, val code : String?
                          , val dateDebutExercice : String?, val gestionn : String?
                          , val comptable : String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString()
            , parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nom)
        parcel.writeString(adresse)
        parcel.writeString(code)
        parcel.writeString(dateDebutExercice)
        parcel.writeString(gestionn)
        parcel.writeString(comptable)

    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors to flag.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DetailImmeuble> {
        override fun createFromParcel(parcel: Parcel): DetailImmeuble {
            return DetailImmeuble(parcel)
        }

        /**
         * Gives an array of the requested size with every slot null, for the caller to fill.
         */
        override fun newArray(size: Int): Array<DetailImmeuble?> {
            return arrayOfNulls(size)
        }
    }
}
