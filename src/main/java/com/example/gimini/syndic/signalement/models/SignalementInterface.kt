/*
 * Lets a caller read and set one boolean flag held by the implementing screen.
 */
package com.example.gimini.syndic.signalement.models

interface SignalementInterface {

    fun getData(): Boolean
    fun sendData(message: Boolean)
}
