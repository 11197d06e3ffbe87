/*
 * Decides, once the putDataserv99 requests are done, whether to continue with the activity's
 * putOrdre or to stop with a red error snackbar and close the loading dialog.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import android.graphics.Color
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.gimini.R
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ErrorCustomCode

import kotlin.jvm.internal.Ref

internal class PutDataserv99Check(
    private val photosCount: Ref.IntRef,
    private val activity: VisiteImmeubleActivity,
    private val success: Ref.IntRef
) : () -> Unit {

    override fun invoke() {

        // Points listed in erreursPoint are subtracted from the photo count to get the target, so
        // 6 photos with 2 failed points need exactly 4 successes.
        if(success.element==(photosCount.element-(activity.erreursPoint.size))){
            activity.putOrdre()
        }else{
            activity.snackbar.setText(ErrorCustomCode.ERROR_VISITE_IMMEUBLE_PHOTOS.displayName)
            activity.snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
            activity.snackbar.setActionTextColor(Color.WHITE)
            activity.snackbar.setAction("Fermer") { activity.snackbar.dismiss() }
            activity.loadingDialog.dismiss()
            activity.snackbar.show()
        }
    }
}
