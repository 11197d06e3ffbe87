/*
 * Pairs each kind of owner action with a fixed segue string, which is the constant's only
 * property.
 */
package com.example.gimini.syndic.detailsCoproprietaire.models

enum class DetailsCoproprietaireActionEnum(val segue: String) {

    DOCUMENT("showDossiersFromDetailsCoproprietaire"),
    COMPTABILITE("showComptabiliteFromDetailsCoproprietaire"),
    ETAT_ARCHIVE("showEtatArchiveFromDetailsCoproprietaire"),
    LOT("showLotFromDetailsCoproprietaire"),
    LOCATAIRES("showLocatairesFromDetailsProprietaire"),
    BLOC_NOTE("showBlocNoteFromDetailsProprietaire")
}
