/*
 * BudgetTravauxHeader subclasses BudgetTravauxSection with no members of its own; its constructor
 * requires all eight values non-null and forwards them unchanged.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Travaux

import java.util.ArrayList

class BudgetTravauxHeader(index: String, libelle: String, pourcentage: String, date: String, echeances: ArrayList<Travaux>, montant: Float, ecritures: ArrayList<BilanDetailCompte>, doc: String) :
    BudgetTravauxSection(index, libelle, pourcentage, date, echeances, montant, ecritures, doc) {
}
