/*
 * Like ChangeEtatSignalementAddCallback, but it only counts a code "1" response. The leave call on
 * dispatchGroup runs whatever the response.
 */
package com.example.gimini.syndic.signalement.controllers

import com.example.gimini.entity.Dataserv

import kotlin.jvm.internal.Ref

internal class ChangeEtatSignalementCountCallback(
    private val requestSuccess: Ref.IntRef,
    private val activity: DetailsSignalementActivity
) : ((Dataserv?) -> Unit) {
    override fun invoke(dataserv: Dataserv?) {
        if (dataserv?.code == "1") {
            requestSuccess.element += 1
        }

        activity.dispatchGroup.leave()
    }
}
