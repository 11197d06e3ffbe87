/*
 * Handles one dataserv response during a state change. On code "1" it appends the suivi to the
 * signalement and increments the shared counter that ChangeEtatSignalementFinishAction checks.
 */
package com.example.gimini.syndic.signalement.controllers

import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.SuiviSignalement

import kotlin.jvm.internal.Ref

internal class ChangeEtatSignalementAddCallback(
    private val signalement: Signalement,
    private val suiviSignalement: SuiviSignalement,
    private val requestSuccess: Ref.IntRef,
    private val activity: DetailsSignalementActivity
) : ((Dataserv?) -> Unit) {
    override fun invoke(dataserv: Dataserv?) {
        if (dataserv?.code == "1") {
            signalement.suivi?.add(suiviSignalement)
            requestSuccess.element += 1
        }

        // This runs on every outcome, a null response included.
        activity.dispatchGroup.leave()
    }
}
