/*
 * Runs after all photo uploads: it rebuilds activity.erreursPoint from each photo entry's status,
 * and later progress and count checks subtract that list. It then either starts putDataserv or
 * lists the failed point numbers in the error bottom sheet.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import android.util.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class UploadPhotosCheck(
    private val activity: VisiteImmeubleActivity,
    private val success: Ref.IntRef,
    private val photosCount: Ref.IntRef
) : () -> Unit {

    override fun invoke() {
        // Status "0" records the entry's point number as failed, and any other status counts as a
        // success.
        activity.erreursPoint.clear()
        for (i in 0 until activity.superDictionnaryPhoto.size) {
            if (((activity.superDictionnaryPhoto[i] as HashMap<String, String>)["status"] as String) == "0") {
                activity.erreursPoint.add(activity.superDictionnaryPhoto[i]["numero"] as Int)
            }else{
                success.element += 1
            }
        }
        if(success.element == photosCount.element){
            GlobalScope.launch(Dispatchers.Main) {
                // The call is launched on the main dispatcher so putDataserv runs on the UI
                // thread.
                activity.putDataserv()
            }
            Log.i(activity.TAG,"Ok, autant de putPhotos que de point !")
        }else{//On a une erreur
            var erreurNumber = ""
            for (i in 0 until activity.erreursPoint.size) erreurNumber += activity.erreursPoint[i].toString() + ", "
            // substringBeforeLast drops the trailing separator, so failed points 2 and 5 build "2,
            // 5, " and display "2, 5".
            activity.erreurPointText.text = "Les photos du point numéro "+erreurNumber.substringBeforeLast(",")+" n'ont pas pu être envoyées"
            activity.showBottomSheetErreurVisiteImmeuble()
        }

    }
}
