package com.example.gimini.network

import android.app.Activity
import android.app.Dialog

import com.example.gimini.R

import retrofit2.Callback

/**
 * Base of every Retrofit callback. When an activity is given, a full-screen loading dialog that
 * cannot be cancelled is shown as soon as the callback is built (the request is enqueued right
 * after); the subclasses close it with dismissDialog once the answer or the failure is handled.
 */
abstract class CustomCallBack<T>(activity: Activity?) : Callback<T> {

    private val dialog: Dialog? =
        if (activity == null || activity.isFinishing) null
        else Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(activity.layoutInflater.inflate(R.layout.fullscreen_progressbar, null))
            setCancelable(false)
            show()
        }

    /**
     * Safe to call when no dialog was shown or when it is already closed.
     */
    fun dismissDialog() {
        if (dialog?.isShowing == true) {
            dialog.dismiss()
        }
    }
}
