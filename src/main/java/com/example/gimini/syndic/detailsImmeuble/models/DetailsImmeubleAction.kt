package com.example.gimini.syndic.detailsImmeuble.models

/**
 * Every field is nullable: the adapter skips a null image and shows null text as empty.
 */
data class DetailsImmeubleAction (
    val imageId: Int?,
    val libelle: String?,
    val segue: String?
)
