/*
 * Holds two nullable strings, somme and anouveau, with data-class equality and no parcelling.
 */
package com.example.gimini.entity

data class SoldeCopro(
    val somme: String?,
    val anouveau: String?
)
