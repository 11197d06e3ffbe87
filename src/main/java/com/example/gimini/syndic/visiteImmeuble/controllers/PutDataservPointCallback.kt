/*
 * Handles one per-point putDataserv reply the same way: a non-null reply raises the shared success
 * counter and the progress value, and the permit and group slot are freed whatever the result.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import com.example.gimini.entity.Dataserv
import com.example.gimini.utility.DispatchGroup

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.Semaphore

internal class PutDataservPointCallback(
    private val success: Ref.IntRef,
    private val activity: VisiteImmeubleActivity,
    private val currentPoint: Ref.IntRef,
    private val requestSemaphore: Semaphore,
    private val dispatch: DispatchGroup
) : (Dataserv?) -> Unit {

    override fun invoke(dataserv: Dataserv?) {
        if(dataserv!=null) {
            success.element += 1
            // This is integer division, so with 8 estimated requests and 1 failed point each
            // success adds 100 / 7 = 14.
            activity.numberSuccessRequest += 100 / (activity.numberRequestEstimate - (activity.erreursPoint.size))
            activity.updateLoadingAnimation(
                activity.numberSuccessRequest,
                "Envoi des textes du point N°" + currentPoint.element + "..."
            )
        }
        requestSemaphore.release()
        dispatch.leave()
    }
}
