/*
 * Holds one observable string in LiveData; setItem replaces it, and since item is exposed as
 * MutableLiveData, callers can also set it directly.
 */
package com.example.gimini.syndic.signalement.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SignalementViewModel : ViewModel() {

    private val _item = MutableLiveData<String>()
    val item: MutableLiveData<String>
        get() = _item

    fun setItem(item: String) {
        this.item.value = item
    }

}
