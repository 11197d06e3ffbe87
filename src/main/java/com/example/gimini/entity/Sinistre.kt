/*
 * Holds twenty-five nullable strings and makes them Parcelable. The Parcel constructor and
 * writeToParcel both walk the fields in declaration order, so the record comes back from a Parcel
 * exactly as it went in.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Sinistre(
    val CLE: String?,
    val dateSin: String?,
    val dateDeclaSin: String?,
    val degats: String?,
    val commentaires: String?,
    val typeAssu: String?,
    val typeMulti: String?,
    val idAssu: String?,
    val nomAssu: String?,
    val descAssu: String?,
    val numContratAssu: String?,
    val typeLese: String?,
    val codeLese: String?,
    val nomLese: String?,
    val telLese: String?,
    val portLese: String?,
    val locatLese: String?,
    val localLese: String?,
    val typeOrigine: String?,
    val codeOrigin: String?,
    val nomOrigin: String?,
    val telOrigin: String?,
    val portOrigin: String?,
    val locatOrigin: String?,
    val localOrigin: String?
) : Parcelable {
    /**
     * Reads by position, with no names or markers in the Parcel: the first read becomes CLE and
     * the twenty-fifth becomes localOrigin. If one write were dropped, every later field would
     * receive the value written for the field after it.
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
     * Writes in the same order the constructor reads. Keep the two lists of twenty-five in step
     * when adding, removing or moving a field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(CLE)
        parcel.writeString(dateSin)
        parcel.writeString(dateDeclaSin)
        parcel.writeString(degats)
        parcel.writeString(commentaires)
        parcel.writeString(typeAssu)
        parcel.writeString(typeMulti)
        parcel.writeString(idAssu)
        parcel.writeString(nomAssu)
        parcel.writeString(descAssu)
        parcel.writeString(numContratAssu)
        parcel.writeString(typeLese)
        parcel.writeString(codeLese)
        parcel.writeString(nomLese)
        parcel.writeString(telLese)
        parcel.writeString(portLese)
        parcel.writeString(locatLese)
        parcel.writeString(localLese)
        parcel.writeString(typeOrigine)
        parcel.writeString(codeOrigin)
        parcel.writeString(nomOrigin)
        parcel.writeString(telOrigin)
        parcel.writeString(portOrigin)
        parcel.writeString(locatOrigin)
        parcel.writeString(localOrigin)
    }

    /**
     * 0 tells the framework the contents carry no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion's name makes it the static CREATOR field that Android needs. createFromParcel
     * just forwards to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Sinistre> {
        override fun createFromParcel(parcel: Parcel): Sinistre {
            return Sinistre(parcel)
        }

        override fun newArray(size: Int): Array<Sinistre?> {
            return arrayOfNulls(size)
        }
    }
}
