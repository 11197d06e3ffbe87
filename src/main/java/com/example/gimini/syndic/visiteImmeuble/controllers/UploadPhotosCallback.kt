/*
 * Processes one photo upload reply for point index i: a non-empty ordre sets that entry's status
 * to "1" and advances progress, and anything else appends errPhotos to the shared error string;
 * the permit and group slot are released on both branches.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import android.util.Log

import com.example.gimini.entity.Dataserv
import com.example.gimini.utility.DispatchGroup

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.Semaphore

internal class UploadPhotosCallback(
    private val activity: VisiteImmeubleActivity,
    private val i: Int,
    private val errPhotos: Ref.ObjectRef<String>,
    private val requestSemaphore: Semaphore,
    private val dispatch: DispatchGroup
) : (Dataserv?) -> Unit {

    override fun invoke(dataserv: Dataserv?) {
        // i is zero-based, so index 2 is shown to the user as point N°3.
        if (dataserv?.ordre != null && dataserv.ordre != "") {
            activity.numberSuccessRequest += (100 / (activity.numberRequestEstimate - activity.erreursPoint.size))
            (activity.superDictionnaryPhoto[i] as HashMap<String, String>)["status"] = "1"

            activity.updateLoadingAnimation(
                activity.numberSuccessRequest,
                "Envoi des photos du point N°" + (i + 1) + "..."
            )
        } else {
            // When there is no reply at all, the elvis operator appends an empty string.
            errPhotos.element += dataserv?.errPhotos ?: ""
        }
        Log.e(activity.TAG, "J'ai envoyé point numéro " + (i + 1) + " et je libère le sémaphore")
        requestSemaphore.release()
        dispatch.leave()
    }
}
