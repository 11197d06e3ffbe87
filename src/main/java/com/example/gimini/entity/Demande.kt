package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable request; every string field may be null.
 */
data class Demande(val token : String?, val codeImmeub : String?, val origine : String?
                   , val nomInter : String?, val instructions : String?
                   , val sms : String?, val cleGestionnaire : String?, val cles : String?
                   , val photos : ArrayList<HashMap<String,String>>?, val cleIntervenant : ArrayList<String>?) : Parcelable {

    // Each photo and the intervenant keys are read back after the count written before them;
    // a null list comes back empty
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString(), parcel.readString()
            , ArrayList(List(parcel.readInt()) { HashMap(List(parcel.readInt()) { parcel.readString().orEmpty() to parcel.readString().orEmpty() }.toMap()) })
            , ArrayList(List(parcel.readInt()) { parcel.readString().orEmpty() }))

    /**
     * The eight strings, then the photos and the intervenant keys, each list after its size, go
     * out in the order the parcel constructor reads them, so a new field must take the same
     * position in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(codeImmeub)
        parcel.writeString(origine)
        parcel.writeString(nomInter)
        parcel.writeString(instructions)
        parcel.writeString(sms)
        parcel.writeString(cleGestionnaire)
        parcel.writeString(cles)

        parcel.writeInt(photos?.size ?: 0)
        if (this.photos!=null && (this.photos?.size ?: 0) > 0) {
            for (image in photos!!) {
                parcel.writeInt(image.size)
                for (cle in image.keys) {
                    parcel.writeString(cle)
                    parcel.writeString(image[cle])
                }
            }
        }

        parcel.writeInt(cleIntervenant?.size ?: 0)
        if (this.cleIntervenant != null)
            for (cle in cleIntervenant!!) parcel.writeString(cle)

    }

    /**
     * Zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Demande> {
        override fun createFromParcel(parcel: Parcel): Demande {
            return Demande(parcel)
        }

        override fun newArray(size: Int): Array<Demande?> {
            return arrayOfNulls(size)
        }
    }
}
