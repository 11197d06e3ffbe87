package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Coproprietaire(
    val cle: String?,
    val cleCoproprietaire: String?,
    val nom: String?,
    val nomImmeuble: String?,
    val adresse12: String?,
    val adresse13: String?,
    val bureau: String?,
    val domicile: String?,
    val portable: String?,
    val fax: String?,
    val mail: String?,
    val code: String?,
    val cs: String?,
    val notifIntervention: String?
) : Parcelable {
    /** Ticked in the multi-select pickers; set on the client only, not parcelled. */
    var isSelected: Boolean = false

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
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(cleCoproprietaire)
        parcel.writeString(nom)
        parcel.writeString(nomImmeuble)
        parcel.writeString(adresse12)
        parcel.writeString(adresse13)
        parcel.writeString(bureau)
        parcel.writeString(domicile)
        parcel.writeString(portable)
        parcel.writeString(fax)
        parcel.writeString(mail)
        parcel.writeString(code)
        parcel.writeString(cs)
        parcel.writeString(notifIntervention)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Coproprietaire> {
        override fun createFromParcel(parcel: Parcel): Coproprietaire {
            return Coproprietaire(parcel)
        }

        override fun newArray(size: Int): Array<Coproprietaire?> {
            return arrayOfNulls(size)
        }
    }
}
