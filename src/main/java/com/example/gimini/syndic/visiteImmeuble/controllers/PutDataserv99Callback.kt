/*
 * Runs when one putDataserv99 request answers: a non-null Dataserv counts as a success and
 * advances the loading bar, and in both cases the request's semaphore permit and group slot are
 * released so the next request and the final check can proceed.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import com.example.gimini.entity.Dataserv
import com.example.gimini.utility.DispatchGroup

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.Semaphore

internal class PutDataserv99Callback(
    private val success: Ref.IntRef,
    private val activity: VisiteImmeubleActivity,
    private val requestSemaphore: Semaphore,
    private val dispatch: DispatchGroup
) : (Dataserv?) -> Unit {
    override fun invoke(dataserv: Dataserv?) {
        if (dataserv!=null) {
            success.element += 1
            activity.numberSuccessRequest += (100 / (activity.numberRequestEstimate - activity.erreursPoint.size))
            activity.updateLoadingAnimation(
                activity.numberSuccessRequest,
                "Transmission des textes en cours..."
            )
        }
        requestSemaphore.release()
        dispatch.leave()
    }
}
