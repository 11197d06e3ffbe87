/*
 * Holds a cle with its montant and a nature with its montantNature, plus a list of EtatDepense
 * entries, all set once in the init block; EtatDepenseHeader and EtatDepenseRow extend it without
 * members.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.EtatDepense

import java.util.ArrayList

open class EtatDepenseSection(cle: String?, cleDesc: String?, montant: Float?, natureSru: String?, natureSruDesc: String?, nature: String?, natureDesc: String?, montantNature: Float?, ecritures: ArrayList<EtatDepense>) {

    var cle: String? =null
    var cleDesc: String? = null
    var montant: Float? =null
    var natureSru: String? = null
    var natureSruDesc: String? = null
    var nature: String? =null
    var natureDesc: String? =null
    var montantNature: Float? =null
    /**
     * Only ecritures is non-null, and the list passed in is stored itself rather than copied.
     */
    var ecritures: ArrayList<EtatDepense> = arrayListOf()

    init {
        this.cle= cle
        this.cleDesc=cleDesc
        this.montant=montant
        this.natureSru= natureSru
        this.natureSruDesc=natureSruDesc
        this.nature=nature
        this.natureDesc=natureDesc
        this.montantNature=montantNature
        this.ecritures=ecritures
    }

}
