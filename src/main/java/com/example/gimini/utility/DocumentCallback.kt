/*
 * Receives the Retrofit result of a document request and keeps only the url field of the returned
 * DocumentLien, which is published as a String in the given LiveData. Error handling matches the
 * other callbacks: messages go through the shared ApiRequest.dialogReturn when a FragmentManager
 * exists, and every path stops the swipe-refresh spinner and calls the inherited dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.DocumentLien
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class DocumentCallback(activity: Activity?, private val fragment: FragmentManager?,private val liveData: MutableLiveData<String?>, private val refreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<DocumentLien>>(activity) {


    override fun onResponse(call: Call<Wrapper<DocumentLien>>, response: Response<Wrapper<DocumentLien>>) {
        // The ?. chain collapses a null body, null data or null url into one null, so a
        // DocumentLien without a url counts as missing.
        val infos = response.body()?.data?.url
        if (response.isSuccessful) {
            // Without a fragment to show the error, a missing result is still published
            if (infos != null || fragment == null) {
                liveData.value = infos
            } else {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        } else {
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        refreshLayout?.isRefreshing = false
        dismissDialog()

    }

    override fun onFailure(call: Call<Wrapper<DocumentLien>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
        if (fragment != null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }

        // Nothing is written to the LiveData on failure, so observers keep any earlier url.
        refreshLayout?.isRefreshing = false
        dismissDialog()


    }
}
