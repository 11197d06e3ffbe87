/*
 * Packs eight nullable string fields into a Parcel and rebuilds them from it, so an instance can
 * travel inside Intents or Bundles. The Parcel constructor and writeToParcel share one fixed field
 * order, and CREATOR connects the two when the platform unmarshals an instance.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class SituationProprietaire(
    val date: String?,
    val designation: String?,
    val debits: String?,
    val credits: String?,
    val document: String?,
    val ext: String?,
    val nature : String?,
    val piece : String?

) : Parcelable {
    /**
     * Each readString call consumes the next value in the order writeToParcel wrote it, so nature
     * and piece must stay last in both places.
     */
    constructor(parcel: Parcel) : this(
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
        parcel.writeString(date)
        parcel.writeString(designation)
        parcel.writeString(debits)
        parcel.writeString(credits)
        parcel.writeString(document)
        parcel.writeString(ext)
        parcel.writeString(nature)
        parcel.writeString(piece)
    }

    /**
     * Returns 0 because only strings are written and no file descriptors are marshalled.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SituationProprietaire> {
        override fun createFromParcel(parcel: Parcel): SituationProprietaire {
            return SituationProprietaire(parcel)
        }

        override fun newArray(size: Int): Array<SituationProprietaire?> {
            // Every entry starts as null, and the caller fills the array.
            return arrayOfNulls(size)
        }
    }
}
