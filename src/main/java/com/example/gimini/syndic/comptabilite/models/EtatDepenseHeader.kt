/*
 * EtatDepenseHeader is an EtatDepenseSection with no extra members; its constructor takes the same
 * nine values, all non-null, and forwards them in order.
 */
package com.example.gimini.syndic.comptabilite.models

import com.example.gimini.entity.EtatDepense

import java.util.ArrayList

class EtatDepenseHeader(cle: String, cleDesc: String, montant: Float, natureSru: String, natureSruDesc: String, nature: String, natureDesc: String, montantNature: Float, ecritures: ArrayList<EtatDepense>) : EtatDepenseSection(cle, cleDesc, montant, natureSru, natureSruDesc, nature, natureDesc, montantNature, ecritures) {
}
