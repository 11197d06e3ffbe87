/*
 * Maps each error constant to a French message in displayName. The callbacks log that text and set
 * it on the shared return dialog.
 */
package com.example.gimini.utility

/**
 * Messages shown to the user (dialogs, snackbars, toasts) when a request or a local step fails.
 */
enum class ErrorCustomCode(val displayName: String) {
    /**
     * In the callbacks shown, used when the HTTP response is not successful.
     */
    ERROR_JSON_DECODE_SUCCESSFUL("Le serveur a renvoyé une erreur. Veuillez réessayer plus tard."),
    /**
     * Used from onFailure, when the request fails without an answer.
     */
    ERROR_DAO_SERVICE("Impossible de joindre le serveur. Vérifiez votre connexion internet."),
    ERROR_PREFERENCE_TOKEN_NULL("Votre session a expiré. Veuillez vous reconnecter."),
    /**
     * Used when a successful answer has null data and no earlier list exists to fall back on.
     */
    ERROR_JSON_DECODE("Les données reçues du serveur sont illisibles."),
    ERROR_CONNEXION("La connexion a échoué."),
    ERROR_PUT_DATASERV("L'enregistrement des données a échoué."),
    ERROR_PUT_PHOTOS("L'envoi des photos a échoué."),
    ERROR_PUT_ORDRE("La demande de prise en compte sur le logiciel Gimini a échoué."),
    ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT("La préparation du signalement a échoué."),
    ERROR_SAVE_PHOTO_GALERY_A10_MIN("La photo n'a pas pu être enregistrée dans la galerie du téléphone."),
    ERROR_PUT_INTERVENTION("La demande d'intervention n'a pas été envoyée."),
    ERROR_PUT_EVENEMENT("La demande d'appel n'a pas été envoyée."),
    ERROR_PUT_DEVIS("La demande de devis n'a pas été envoyée."),
    ERROR_GET_LISTE_CABINETS("La liste n'a pas pu être récupérée."),
    ERROR_VISITE_IMMEUBLE_PHOTOS("L'envoi des photos de la visite a échoué."),
    ERROR_VISITE_IMMEUBLE("L'envoi de la visite a échoué."),
    ERROR_LISTE_LOCATAIRES_FROM_DETAILS_PROPRIETAIRE("La liste des locataires de ce propriétaire n'a pas pu être récupérée."),
    /**
     * Only displayName is shown to the user. Renaming a constant changes name() and valueOf
     * lookups but not the text.
     */
    ERROR_HELPER_GET_PROPRIETAIRE("Le propriétaire de ce locataire n'a pas été trouvé.")
}
