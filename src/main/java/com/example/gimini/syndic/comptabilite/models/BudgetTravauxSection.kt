/*
 * Holds the eight values of one BudgetTravaux line, copied from the constructor in the init block;
 * BudgetTravauxHeader and BudgetTravauxRow extend it without members and differ only by type.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Travaux

import java.util.ArrayList

open class BudgetTravauxSection(index: String?, libelle: String?, pourcentage: String?, date: String?, echeances: ArrayList<Travaux>?, montant: Float?, ecritures: ArrayList<BilanDetailCompte>?, doc: String?) {
    var index: String? =null
    var libelle: String? =null
    var pourcentage: String? =null
    var date: String? =null
    /**
     * Property initializers run before the init block, so these empty lists are replaced by
     * whatever was passed, null included.
     */
    var echeances: ArrayList<Travaux>? = arrayListOf()
    val montant: Float?
    var ecritures: ArrayList<BilanDetailCompte>? = arrayListOf()
    var doc: String? =null

    init {
        this.index= index
        this.libelle=libelle
        this.pourcentage=pourcentage
        this.date=date
        this.echeances=echeances
        this.montant=montant
        this.ecritures=ecritures
        this.doc=doc
    }

}
