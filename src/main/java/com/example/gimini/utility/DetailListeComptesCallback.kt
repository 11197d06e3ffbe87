/*
 * Receives the Retrofit result of a request for a list of BilanSyndicat and exposes it only
 * through the given LiveData. On a 2xx response with data, or without a FragmentManager, the list
 * (possibly null) is published; otherwise the shared ApiRequest.dialogReturn shows a decoding or
 * service message. Every path then stops the optional swipe-refresh spinner and calls the
 * inherited dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class DetailListeComptesCallback(activity: Activity?, private val fragment: FragmentManager?,private val liveData: MutableLiveData<ArrayList<BilanSyndicat>?>, private val refreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<ArrayList<BilanSyndicat>>>(activity) {


    override fun onResponse(call: Call<Wrapper<ArrayList<BilanSyndicat>>>, response: Response<Wrapper<ArrayList<BilanSyndicat>>>) {
        // A 204 or 205 reply has a null body in Retrofit, so with a FragmentManager it reaches the
        // dialog branch as if no data came back.
        val infos = response.body()?.data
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

    override fun onFailure(call: Call<Wrapper<ArrayList<BilanSyndicat>>>, t: Throwable) {
        t.printStackTrace()
        // t is appended through its toString, so the log shows the exception class and message but
        // not the stack trace, which printStackTrace above writes separately.
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
        if (fragment != null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }

        refreshLayout?.isRefreshing = false
        dismissDialog()


    }
}
