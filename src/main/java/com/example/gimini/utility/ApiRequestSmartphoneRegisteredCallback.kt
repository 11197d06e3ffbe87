/*
 * Processes the reply to a device-registration check that returns wrapped Authentification data. A
 * successful response with data stores isConnected = true in the app's shared preferences. Error
 * replies and failures show a connection error in the shared dialog when a FragmentManager is
 * given. The authentication data or null reaches callback before the spinner stops and the loading
 * dialog is dismissed.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Authentification
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import retrofit2.Call
import retrofit2.Response

/**
 * Handles the device registration check. The authentication data is passed to callback, and a
 * success sets the connected flag.
 */
class ApiRequestSmartphoneRegisteredCallback(act: Activity?, private val fragment: FragmentManager?, private val callback: (Authentification?) -> Unit,
                                             private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Authentification>>(act) {

    override fun onResponse(
        call: Call<Wrapper<Authentification>>,
        response: Response<Wrapper<Authentification>>
    ) {
        val user = response.body()?.data
        if (response.isSuccessful) {
            if (user == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            } else {
                // The preference is written through the RetrofitManager's application context, so
                // it does not depend on the Activity passed in.
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putBoolean("isConnected", true).apply()
            }
        } else {
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_CONNEXION.displayName} ${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null) {
                // The dialog joins the connection and decode messages with a space, matching the
                // log line above.
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName + " " + ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(user)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<Authentification>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        if (fragment != null){
            // Failure shows the connection message plus the service error, while the log above
            // records only the service error.
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName + " " + ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
