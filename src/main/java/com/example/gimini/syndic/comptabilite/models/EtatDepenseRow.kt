/*
 * EtatDepenseRow adds no members to EtatDepenseSection; it requires all nine constructor values
 * non-null and passes them through in the same order.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.EtatDepense

import java.util.ArrayList

class EtatDepenseRow(cle: String, cleDesc: String, montant: Float, natureSru: String, natureSruDesc: String, nature: String, natureDesc: String, montantNature: Float, ecritures: ArrayList<EtatDepense>) : EtatDepenseSection(cle, cleDesc, montant, natureSru, natureSruDesc, nature, natureDesc, montantNature, ecritures) {
}
