package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * diffusion, etat and suivi are var, so a parcel captures only their values at the moment
 * writeToParcel runs.
 */
data class Signalement(
    val CLE: String?,
    val cleSuivi: String?,
    val date: String?,
    val heure: String?,
    val codeCopro: String?,
    val doc: String?,
    val titre: String?,
    var diffusion: String?,
    val texte: String?,
    var etat: String?,
    val nomCoproprietaire: String?,
    val ext: String?,
    var suivi: ArrayList<SuiviSignalement>?,
    val relance: String?

) : Parcelable {
    /**
     * Field order must mirror writeToParcel exactly. suivi is read between ext and relance because
     * it is written there, and a mismatch corrupts every later field.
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
        parcel.createTypedArrayList(SuiviSignalement.CREATOR),
        parcel.readString()
    )
    /**
     * Write the public properties to the provided parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(CLE)
        parcel.writeString(cleSuivi)
        parcel.writeString(date)
        parcel.writeString(heure)
        parcel.writeString(codeCopro)
        parcel.writeString(doc)
        parcel.writeString(titre)
        parcel.writeString(diffusion)
        parcel.writeString(texte)
        parcel.writeString(etat)
        parcel.writeString(nomCoproprietaire)
        parcel.writeString(ext)
        // A null suivi is written as a -1 length and read back as null, so null and an empty list
        // stay distinct. Each element uses SuiviSignalement's own parcel format, which its CREATOR
        // must read back.
        parcel.writeTypedList(suivi)
        parcel.writeString(relance)
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by this Parcelable object instance.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Signalement> {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * [Parcelable.writeToParcel].
         *
         * @param parcel The Parcel to read the object's data from.
         *
         * @return Returns a new instance of the Parcelable class.
         */
        override fun createFromParcel(parcel: Parcel): Signalement {
            return Signalement(parcel)
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         *
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        override fun newArray(size: Int): Array<Signalement?> {
            return arrayOfNulls(size)
        }
    }
}
