/*
 * Base entry of the home list: an optional image, a label and a segue.
 */
package com.example.gimini.mixte.accueil.models

open class AccueilSection(var imageId: Int?, var libelle: String?, var segue: String?) {
    constructor(libelle: String): this(null, libelle, null)
}
