/*
 * Lists the home screen destinations, each paired with the segue string that section entries
 * carry; AccueilAdapter compares an entry's segue to SIGNALEMENTS.segue to decide which row shows
 * the count badge.
 */
package com.example.gimini.mixte.accueil.models

enum class AccueilSectionEnum(val segue: String) {
    IMMEUBLES("showImmeublesFromAccueil"),
    COPROPRIETAIRES("showCoproprietairesFromAccueil"),
    INTERVENANTS("showIntervenantsFromAccueil"),
    EVENEMENTS("showEvenementsFromAccueil"),
    SIGNALEMENTS("showSignalementsFromAccueil"),
    AGENDA("showAgendaFromAccueil"),
    DEMANDE_INTERVENTION("showDemandeInterventionFromAccueil"),
    DEMANDE_EVENEMENT("showDemandeEvenementFromAccueil"),
    DEMANDE_DEVIS("showDemandeDevisFromAccueil"),
    VISITE_IMMEUBLE("showVisiteImmeubleFromAccueil"),
    PROPRIETAIRES("showProprietairesFromAccueil"),
    LOCATAIRES("showLocatairesFromAccueil")
}
