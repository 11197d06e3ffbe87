package com.example.gimini.mixte.accueil.models

/**
 * Any field may be null; a null imageId clears the image.
 */
class AccueilRow(imageId: Int?, libelle: String?, segue: String?) :
    AccueilSection(imageId, libelle, segue)
