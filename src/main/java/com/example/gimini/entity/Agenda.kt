/*
 * Holds one agenda entry as eighteen nullable strings and makes it Parcelable so it can be passed
 * in Intents or Bundles. writeToParcel writes every field in declaration order, and the Parcel
 * constructor reads them back in that same order. A Parcel stores values by position, not by name.
 * Adding, removing or reordering a field means changing both lists the same way, or values land in
 * the wrong properties.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Agenda(
        val cle: String?,
        val titre: String?,
        val dateCreat: String?,
        val dateActiv: String?,
        val dateEven: String?,
        val tacheConcerne: String?,
        val traite: String?,
        val dateTraite: String?,
        val commentaire: String?,
        val code: String?,
        val auteur: String?,
        val rdvHeure: String?,
        val rdvDuree: String?,
        val utilisateur: String?,
        val typeTache: String?,
        val libelleTache: String?,
        val dateJsepas: String?,
        val important: String?
) : Parcelable {
    /**
     * Reads eighteen strings by position; readString gives back null wherever null was written, so
     * the nullable fields round-trip.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(),
            parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cle)
        parcel.writeString(titre)
        parcel.writeString(dateCreat)
        parcel.writeString(dateActiv)
        parcel.writeString(dateEven)
        parcel.writeString(tacheConcerne)
        parcel.writeString(traite)
        parcel.writeString(dateTraite)
        parcel.writeString(commentaire)
        parcel.writeString(code)
        parcel.writeString(auteur)
        parcel.writeString(rdvHeure)
        parcel.writeString(rdvDuree)
        parcel.writeString(utilisateur)
        parcel.writeString(typeTache)
        parcel.writeString(libelleTache)
        parcel.writeString(dateJsepas)
        parcel.writeString(important)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR, because Android looks up this static field by name to
     * rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Agenda> {

        override fun createFromParcel(source: Parcel): Agenda {
            return Agenda(source)
        }

        /**
         * Returns an array of nulls of the requested size, for the framework to fill.
         */
        override fun newArray(size: Int): Array<Agenda?> {
            return arrayOfNulls(size)
        }
    }
}
