package com.example.gimini.utility

/**une classe recensant des noms d'Activity
 */
class ClassNameNotification {

    companion object {
        /**
         * A plain string, so renaming the SignalementsActivity class will not update it.
         */
        const val SIGNALEMENTS_ACTIVITY = "SignalementsActivity"
    }
}
