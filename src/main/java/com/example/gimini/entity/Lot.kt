/*
 * Holds eleven nullable strings, exposed both as fields and through explicit getters, and sends
 * them across a Parcel in declaration order.
 */
package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Fields are @JvmField so the screens can read them both as properties (lot.typeLot) and
 * through the getters below (lot.getTypeLot()).
 */
data class Lot(
    @JvmField val CLE: String?,
    @JvmField val typeLot: String?,
    @JvmField val nomCopro: String?,
    @JvmField val numCopro: String?,
    @JvmField val dateAcquis: String?,
    @JvmField val P: String?,
    @JvmField val batiment: String?,
    @JvmField val escalier: String?,
    @JvmField val etage: String?,
    @JvmField val tantieme: String?,
    @JvmField val porte: String?
) : Parcelable {
    fun getCLE() = CLE
    fun getTypeLot() = typeLot
    fun getNomCopro() = nomCopro
    fun getNumCopro() = numCopro
    fun getDateAcquis() = dateAcquis
    fun getP() = P
    fun getBatiment() = batiment
    fun getEscalier() = escalier
    fun getEtage() = etage
    fun getTantieme() = tantieme
    fun getPorte() = porte

    /**
     * Reads the eleven strings in the order writeToParcel writes them, from CLE to porte. Adding a
     * field means inserting one read and one write at the same position.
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
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(CLE)
        parcel.writeString(typeLot)
        parcel.writeString(nomCopro)
        parcel.writeString(numCopro)
        parcel.writeString(dateAcquis)
        parcel.writeString(P)
        parcel.writeString(batiment)
        parcel.writeString(escalier)
        parcel.writeString(etage)
        parcel.writeString(tantieme)
        parcel.writeString(porte)
    }

    /**
     * Returns 0, meaning the parcelled data contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Lot> {
        override fun createFromParcel(parcel: Parcel): Lot {
            return Lot(parcel)
        }

        /**
         * Returns size empty slots; with size 0 the array is empty.
         */
        override fun newArray(size: Int): Array<Lot?> {
            return arrayOfNulls(size)
        }
    }
}
