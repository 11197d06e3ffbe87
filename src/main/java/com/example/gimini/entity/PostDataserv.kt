/*
 * Holds five nullable strings with data-class equality and copy, and is not Parcelable.
 */
package com.example.gimini.entity

data class PostDataserv(
    val fichier: String?,
    val champ: String?,
    val option: String?,
    val cle: String?,
    val enr: String?
)
