package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class Cabinet(
    val login: String?,
    val type: String?,
    val adresseCab: String?,
    val token: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(login)
        parcel.writeString(type)
        parcel.writeString(adresseCab)
        parcel.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cabinet> {
        override fun createFromParcel(parcel: Parcel): Cabinet {
            return Cabinet(parcel)
        }

        override fun newArray(size: Int): Array<Cabinet?> {
            return arrayOfNulls(size)
        }
    }
}
