/*
 * Holds two nullable strings per row; ParametrageAdapter displays only libelle.
 */
package com.example.gimini.mixte.parametrage.models

class ParametrageRow(val libelle: String?, val segue: String?) {

}
