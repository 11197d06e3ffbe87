package com.example.gimini.utility

/**regroupe la liste des types de demande autorise lors de la creation d une demande
 */
enum class ChoisirDemandeTypeEnum{
    /**
     * Constant order sets ordinal(); reordering changes any value derived from it.
     */
    IMMEUBLE,
    INTERVENANT,
    COPROPRIETAIRE,
    COPROPRIETAIRES,
    FUTILISATEUR,
    TUTILISATEUR,
    AGENDAUTILISATEUR,
    PROPRIETAIRE,
    LOCATAIRE
}
