package com.example.gimini.syndic.detailsImmeuble.models

/**
 * Every field is nullable: the adapter clears the image for a null imageId and shows null text as empty.
 */
data class DetailsImmeubleAction (
    val imageId: Int?,
    val libelle: String?,
    val segue: String?
)
