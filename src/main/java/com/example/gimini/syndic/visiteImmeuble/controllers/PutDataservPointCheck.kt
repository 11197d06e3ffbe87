/*
 * Runs after the per-point putDataserv requests: when the counts match it starts putDataserv99,
 * and otherwise it ends the upload with a red error snackbar and closes the loading dialog.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import android.graphics.Color
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.gimini.R
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ErrorCustomCode

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PutDataservPointCheck(
    private val currentPoint: Ref.IntRef,
    private val success: Ref.IntRef,
    private val activity: VisiteImmeubleActivity
) : () -> Unit {

    override fun invoke() {
        // The flow continues only when the success count equals the shared currentPoint value, and
        // any shortfall takes the error branch.
        if(currentPoint.element==success.element){
            // The call is launched on Dispatchers.Main so putDataserv99 runs on the UI thread,
            // whichever thread calls this check.
            GlobalScope.launch(Dispatchers.Main) {
                activity.putDataserv99()
            }
        }else{
            activity.snackbar.setText(ErrorCustomCode.ERROR_VISITE_IMMEUBLE.displayName)
            activity.snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
            activity.snackbar.setActionTextColor(Color.WHITE)
            activity.snackbar.setAction("Fermer") { activity.snackbar.dismiss() }
            activity.loadingDialog.dismiss()
            activity.snackbar.show()
        }
    }
}
