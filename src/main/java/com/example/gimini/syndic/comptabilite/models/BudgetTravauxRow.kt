/*
 * BudgetTravauxRow adds nothing to BudgetTravauxSection; its constructor takes the same eight
 * values, all non-null, and passes them straight to the base class.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Travaux

import java.util.ArrayList

class BudgetTravauxRow(index: String, libelle: String, pourcentage: String, date: String, echeances: ArrayList<Travaux>, montant: Float, ecritures: ArrayList<BilanDetailCompte>, doc: String) :
    BudgetTravauxSection(index, libelle, pourcentage, date, echeances, montant, ecritures, doc) {
}
