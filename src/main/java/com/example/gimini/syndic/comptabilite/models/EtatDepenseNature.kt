/*
 * Holds natureSru, nature, their Desc strings and a montant together with a list of EtatDepense
 * entries; the init block overwrites every default with the constructor value.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.EtatDepense

import java.util.ArrayList

class EtatDepenseNature(natureSru: String?, natureSruDesc: String?, nature: String?, natureDesc: String?, montant: Float?, ecritures: ArrayList<EtatDepense>) {

    var natureSru: String? =null
    var natureSruDesc: String? = null
    var nature: String? =null
    var natureDesc: String? =null
    var montant: Float? =null
    /**
     * Unlike the other fields, this one is non-null; the caller's list is kept itself, not copied.
     */
    var ecritures: ArrayList<EtatDepense> = arrayListOf()

    init {
        this.natureSru= natureSru
        this.natureSruDesc=natureSruDesc
        this.nature=nature
        this.natureDesc=natureDesc
        this.montant=montant
        this.ecritures=ecritures
    }

}
