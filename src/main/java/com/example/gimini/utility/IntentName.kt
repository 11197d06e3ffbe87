/*
 * Defines a flat set of string constants inside a companion object, so callers read them as
 * IntentName.NAME without making an instance. Each constant is a plain `val`, not a `const val`,
 * so it is a property read at runtime rather than a compile-time constant and cannot be used where
 * Kotlin requires constants, such as annotation arguments. Every value in the object is a distinct
 * case-sensitive string, so no two constants stand for the same key. The class keeps no state and
 * has no members of its own.
 */
package com.example.gimini.utility

/**
 * The class can still be instantiated, but an instance offers nothing; every member lives on the
 * companion.
 */
class IntentName {
    companion object{
        /**
         * Its value is the class name, which keeps it apart from all the camelCase key values
         * below.
         */
        val TAG = "IntentName"
        val LISTE_IMMEUBLE = "listeImmeuble"
        val NUM_IMMEUBLE = "numImmeuble"
        val IS_FROM_IMMEUBLE = "isFromImmeuble"
        val LISTE_COPROPRIETAIRE = "listeCoproprietaire"
        val IS_FROM_COPROPRIETAIRE = "isFromCoproprietaire"
        val IS_FROM_SIGNALEMENT = "isFromSignalement"

        val LISTE_DOCUMENTS = "listeDocuments"
        val LISTE_DOCUMENTS_FROM_DOSSIER = "listeDocumentsFromDossier"

        val DETAILS_IMMEUBLE = "detailsImmeuble"

        val DOCUMENT_URL = "documentUrl"
        val DOCUMENT = "document"

        val ETAT_ARCHIVE_URL = "etatArchiveUrl"
        val ETAT_ARCHIVE = "etatArchive"

        val DETAILS_INTERVENANT = "detailsIntervenant"

        val DETAILS_COPROPRIETAIRE = "detailsCoproprietaire"
        val EMAIL_COPROPRIETAIRE = "emailCoproprietaire"
        val LISTE_DATE_CLE = "listeDateCle"

        val AGENDA_FROM_AGENDA = "agendaFromAgenda"
        val AGENDA_DATE_SELECT = "agendaDateSelect"

        val TYPE_SIGNALEMENT_FROM_SIGNALEMENTS = "typeSignalementFromSignalements"
        /**
         * This value alone starts with a capital letter, so any code that writes the key as a
         * literal instead of using this constant must match that case exactly.
         */
        val AUCUNE_LIMITE_SIGNALEMENT_FROM_SIGNALEMENTS = "AucuneLimiteSignalementFromSignalements"
        val SIGNALEMENT_FROM_SIGNALEMENTS = "signalementFromSignalements"
        val SIGNALEMENT_FROM_DETAILS_SIGNALEMENT = "signalementFromDetailsSignalement"
        val ADD_SUIVI_SIGNALEMENT = "addSuiviSignalement"

        val IS_LISTE_CS = "isListeCS"

        val BILAN_SYNDICAT = "bilanSyndicat"

        /**
         * The three names in this group and the two in the next group differ by only a word or
         * two, for example NUM_DETAILS_COMPTE here and NUM_COMPTE_DETAILS_COMPTE below, yet their
         * values are different. Reading with the wrong one finds nothing stored under it.
         */
        val BILAN_SYNDICAT_NUM_COMPTE = "bilanSyndicatNumCompte"
        val BILAN_SYNDICAT_LISTE_COMPTES = "bilanSyndicatListeComptes"
        val BILAN_SYNDICAT_NUM_DETAILS_COMPTE = "bilanSyndicatNumDetailsCompte"

        val BILAN_SYNDICAT_DETAILS_COMPTE = "bilanSyndicatDetailsCompte"
        val BILAN_SYNDICAT_NUM_COMPTE_DETAILS_COMPTE = "bilanSyndicatNumCompteDetailsCompte"

        val ETAT_DEPENSES = "etatDepenses"
        val ETAT_DEPENSE_DATE_DEBUT_EXERCICE = "etatDepenseDateDebutExercice"
        val ETAT_DEPENSE_DETAIL_ECRITURES = "etatDepenseDetailEcritures"
        val ETAT_DEPENSE_DETAIL_NUM_NATURE = "etatDepenseDetailNumNature"
        val ETAT_DEPENSE_DETAIL_DESC_NATURE = "etatDepenseDetailDescNature"
        val ETAT_DEPENSE_TRAVAUX = "etatDepenseTravaux"

        val BUDGET_TRAVAUX_DETAIL_COMPTE_TRAVAUX = "budgetTravauxDetailCompteTravaux"
        val BUDGET_TRAVAUX_LISTE_ECHEANCES = "budgetTravauxListeEcheances"
        val BUDGET_TRAVAUX_SOMME_BUDGET = "budgetTravauxSommeBudget"
        val BUDGET_TRAVAUX_CLE_TRAVAIL = "budgetTravauxCleTravail"

        val EVENEMENT_SUIVI_INTERVENTION = "evenementSuiviIntervention"
        val EVENEMENT_SUIVI_DEVIS = "evenementSuiviDevis"
        val EVENEMENT_SUIVI_URGENCE = "evenementSuiviUrgence"

        val LISTE_ETAT_ARCHIVES = "listeEtatArchives"
        val LISTE_ETAT_ARCHIVES_FROM_DOSSIER = "listeEtatArchivesFromDossier"

        val LISTE_LOTS = "listeLots"
        val DETAILS_LOT = "detailsLot"

        val LISTE_CONTRATS = "listeContrats"

        val LISTE_SINISTRES = "listeSinistres"

        val DETAILS_SINISTRE = "detailsSinistre"

        val NUM_SINISTRE = "numSinistre"

        val LISTE_SUIVI_SINISTRE = "listeSuiviSinistre"

        val IMMEUBLE = "immeuble"

        val DEMANDE_TITRE = "demandeTitre"
        val DEMANDE_MESSAGE = "demandeMessage"
        val DEMANDE_COPROPRIETAIRE = "demandeCoproprietaire"
        val DEMANDE_PHOTOS = "demandePhotos"
        /**
         * These keys all share the "demande" prefix, except COME_FROM_VISITE_IMMEUBLE, whose value
         * begins with "comeFrom".
         */
        val DEMANDE_CURRENT_FRAGMENT_INDEX = "demandeCurrentFragmentIndex"
        val DEMANDE_CHECK_TYPE = "demandeCheckType"
        val COME_FROM_VISITE_IMMEUBLE = "comeFromVisiteImmeuble"
        val DEMANDE_SELECTED_ROW = "demandeSelectedRow"
        val DEMANDE_SELECTED_INTERVENANTS = "demandeSelectedIntervenants"
        val DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE = "demandeChoisirEditSharedPreference"
        val DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE = "demandeChoisirVisiteImmeubleSharedPreference"

        val DETAILS_PROPRIETAIRE  = "detailsProprietaire"

        val LISTE_PROPRIETAIRE = "listeProprietaire"
        val IS_FROM_LOCATAIRE = "isFromLocataire"
        val IS_FROM_PROPRIETAIRE = "isFromProprietaire"
        val IS_REGROUP = "isRegroup"
        val CLE_PROPRIETAIRE = "cleProprietaire"

        val DETAILS_LOCATAIRE = "detailsLocataire"
        val LISTE_LOCATAIRES = "listeLocataires"

        val SITUATION_PROPRIETAIRE = "situationProprietaire"

        val LISTE_CABINETS = "listeCabinets"

        val LISTE_UTILISATEURS = "listeUtilisateurs"

        val IS_FROM_PARAMETRAGE = "isFromParametrage"

        val PHOTO_BITMAP = "photoBitmap"


        /**
         * These two values use a lower-case or snake_case form rather than camelCase. Code that
         * matches keys against them must use these exact strings, "android_activity" and "cle".
         */
        val NOTIFICATION_ANDROID_ACTIVITY = "android_activity"
        val NOTIFICATION_CLE = "cle"


    }
}
