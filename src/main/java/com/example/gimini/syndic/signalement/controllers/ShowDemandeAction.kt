/*
 * Opens DemandeActivity from a signalement, with index 0, 1 or 2 chosen in the demande bottom
 * sheet. The index becomes the starting fragment. Every case prefills the immeuble, its key, the
 * title and the message from the signalement.
 */
package com.example.gimini.syndic.signalement.controllers

import android.content.Intent
import android.os.Parcelable

import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.utility.IntentName

import java.io.Serializable

internal class ShowDemandeAction(
    private val index: Int,
    private val activity: DetailsSignalementActivity
) : (() -> Unit) {
    override fun invoke() {
        when (index) {
            0 -> {
                val intent = Intent(activity, DemandeActivity::class.java)
                // The cast picks the Parcelable overload of putExtra. A null immeuble is passed as
                // a null extra.
                intent.putExtra(IntentName.IMMEUBLE, activity._immeuble as Parcelable?)
                intent.putExtra(IntentName.NUM_IMMEUBLE, activity._immeuble?.cle)
                intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
                intent.putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 0)
                intent.putExtra(IntentName.DEMANDE_TITRE, activity._signalement?.titre)
                intent.putExtra(IntentName.DEMANDE_MESSAGE, activity._signalement?.texte)
                // The Serializable cast selects that overload for the photo list.
                intent.putExtra(IntentName.DEMANDE_PHOTOS, activity._arrayPhotos as Serializable?)
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            // Only this case adds the coproprietaire, and it passes no photos.
            1 -> {
                val intent = Intent(activity, DemandeActivity::class.java)
                intent.putExtra(IntentName.IMMEUBLE, activity._immeuble as Parcelable?)
                intent.putExtra(IntentName.NUM_IMMEUBLE, activity._immeuble?.cle)
                intent.putExtra(IntentName.DEMANDE_COPROPRIETAIRE, activity._coproprietaire as Parcelable?)
                intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
                intent.putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 1)
                intent.putExtra(IntentName.DEMANDE_TITRE, activity._signalement?.titre)
                intent.putExtra(IntentName.DEMANDE_MESSAGE, activity._signalement?.texte)
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            2 -> {
                val intent = Intent(activity, DemandeActivity::class.java)
                intent.putExtra(IntentName.IMMEUBLE, activity._immeuble as Parcelable?)
                intent.putExtra(IntentName.NUM_IMMEUBLE, activity._immeuble?.cle)
                intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
                intent.putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 2)
                intent.putExtra(IntentName.DEMANDE_TITRE, activity._signalement?.titre)
                intent.putExtra(IntentName.DEMANDE_MESSAGE, activity._signalement?.texte)
                intent.putExtra(IntentName.DEMANDE_PHOTOS, activity._arrayPhotos as Serializable?)
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        // The bottom sheet is dismissed for every index. Any index other than 0, 1 or 2 opens
        // nothing.
        activity.bottomSheetDialogDemande.dismiss()
    }
}
