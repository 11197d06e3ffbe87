/*
 * Pairs each action with a fixed segue string, read through the segue property. All eleven strings
 * differ, so each string maps back to exactly one constant.
 */
package com.example.gimini.syndic.detailsImmeuble.models

enum class DetailsImmeubleActionEnum(val segue: String) {
    DOCUMENT ("showDossiersFromDetailsImmeuble"),
    COMPTABILITE ("showComptabiliteFromDetailsImmeuble"),
    EVENEMENT ("showEvenementFromDetailsImmeuble"),
    SINISTRE ("showSinistreFromDetailsImmeuble"),
    CONTRAT ("showContratFromDetailsImmeuble"),
    LOT ("showLotFromDetailsImmeuble"),
    COPROPRIETAIRE ("showCoproprietaireFromDetailsImmeuble"),
    CONSEIL_SYNDICAL ("showConseilSyndicalFromDetailsImmeuble"),
    CREER_APPEL ("showCreerAppelFromDetailsImmeuble"),
    DEMANDE_INTERVENTION ("showDemandeInterventionFromDetailsImmeuble"),
    BLOC_NOTE ("showBlocNoteFromDetailsImmeuble")
}
