/*
 * Decides the next step of a state change from the success counter filled by the two callbacks. A
 * count of exactly 2 sends the ordre with the new etat. Any other count shows an error and ends
 * the progress dialog.
 */
package com.example.gimini.syndic.signalement.controllers

import android.graphics.Color
import android.widget.RelativeLayout

import com.example.gimini.R
import com.example.gimini.entity.Signalement
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper

import kotlin.jvm.internal.Ref

internal class ChangeEtatSignalementFinishAction(
    private val requestSuccess: Ref.IntRef,
    private val activity: DetailsSignalementActivity,
    private val signalement: Signalement,
    private val etat: String
) : (() -> Unit) {
    override fun invoke() {
        // Both dataserv requests must have succeeded before the ordre is sent
        if (requestSuccess.element == 2) {
            // The first argument is the signalement given here, while diffusion is read from the
            // activity's own _signalement.
            activity.putOrdre(
                signalement,
                activity._signalement?.diffusion,
                etat
            )
        } else {
            val layout =
                activity.findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
            Helper.showSnackbar(
                layout,
                ErrorCustomCode.ERROR_PUT_DATASERV.displayName,
                Color.RED,
                null
            ).show()
            activity.dialog.dismiss()
        }

        // The diffusion bottom sheet closes on both paths.
        activity.bottomSheetDialogDiffusion.dismiss()
    }
}
