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

    // Photos and intervenant keys are not read back; they start empty
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString()
            , parcel.readString(), parcel.readString(), parcel.readString()
            , ArrayList(), ArrayList())

    /**
     * The eight strings go out in the order the parcel constructor reads them, so a new string
     * field must take the same position in both places.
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

        if (this.photos!=null && (this.photos?.size ?: 0) > 0) {
            for (image in photos!!)
                for (cle in image.keys) {
                    parcel.writeString(cle)
                    parcel.writeString(image[cle])
                }
        }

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
