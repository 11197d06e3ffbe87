package com.example.gimini.entity

import android.os.Parcel
import android.os.Parcelable

data class BlocNote(
    val blocnote: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(blocnote)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BlocNote> {
        override fun createFromParcel(parcel: Parcel): BlocNote {
            return BlocNote(parcel)
        }

        override fun newArray(size: Int): Array<BlocNote?> {
            return arrayOfNulls(size)
        }
    }
}
