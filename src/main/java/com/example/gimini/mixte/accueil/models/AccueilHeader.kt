/*
 * Header entry for the home list, carrying only a label.
 */
package com.example.gimini.mixte.accueil.models

class AccueilHeader(libelle: String) : AccueilSection(libelle)
