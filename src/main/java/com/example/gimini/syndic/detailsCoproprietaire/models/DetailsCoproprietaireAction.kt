package com.example.gimini.syndic.detailsCoproprietaire.models

/**
 * Every field may be null. The adapter shows null texts as empty strings and clears the image for a null imageId.
 */
data class DetailsCoproprietaireAction(
    val imageId         : Int?,
    val libelle         : String?,
    val description     : String?,
    val segue           : String?
)
