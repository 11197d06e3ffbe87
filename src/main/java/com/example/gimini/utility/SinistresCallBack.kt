/*
 * Handles the Retrofit reply to a request for a wrapped list of Sinistre objects. A successful
 * response publishes the unwrapped data to the caller's LiveData, unless the data is null and a
 * FragmentManager is available, in which case the message of ApiRequest's shared dialog is set
 * before the dialog is shown. An error status or a network failure logs the problem and shows the
 * matching error text. Each path then runs the callback, stops the refresh spinner and calls
 * dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Sinistre
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class SinistresCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<Sinistre>?>,
                        private val callback: (ArrayList<Sinistre>?) -> Unit, private val RefreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<ArrayList<Sinistre>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Sinistre>>?>, response: Response<Wrapper<ArrayList<Sinistre>>?>) {
        // On a non-successful response Retrofit's body() is null, so the callback receives null in
        // that case.
        val sinistresBody: ArrayList<Sinistre>? = response.body()?.data
        if (response.isSuccessful) {
            // Si le serveur a bien répondu sans données, on affiche une erreur, sinon on met à jour le LiveData
            if (sinistresBody == null && fragment != null) {
                // The message has to be assigned before show, because the same dialog instance
                // carries every error text used here.
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            } else {
                // This also runs when the data is null and no FragmentManager was given, which
                // sets the LiveData to null.
                liveData.value = sinistresBody
            }
        } else { // Si le serveur a répondu avec un code d'erreur
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(sinistresBody)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Sinistre>>?>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t) // Si la requête n'a pas pu aboutir (problème de réseau...)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // A network failure leaves the LiveData untouched and reports null to the callback.
        callback(null)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
