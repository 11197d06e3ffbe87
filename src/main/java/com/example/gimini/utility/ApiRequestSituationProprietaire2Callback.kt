/*
 * Handles the reply to a request for a wrapped list of SituationProprietaire in the same way as
 * the other list callbacks in this package. Errors are shown through the shared
 * ApiRequest.dialogReturn only when a FragmentManager is supplied, and the list or null is then
 * forwarded. Here a successful response without data is reported as a JSON decode error.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.SituationProprietaire
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

/**
 * The situation list is passed to callback. It runs once per request, before the refresh spinner
 * and dialog close.
 */
class ApiRequestSituationProprietaire2Callback(act: Activity?, private val fragment: FragmentManager?, private val callback: (ArrayList<SituationProprietaire>?) -> Unit,
                                               private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<SituationProprietaire>>>(act) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<SituationProprietaire>>>,
        response: Response<Wrapper<ArrayList<SituationProprietaire>>>
    ) {
        // Null either when the body lacks data or when the response is not successful, since
        // Retrofit leaves body() null for error codes.
        val situation = response.body()?.data
        if (response.isSuccessful) {
            if (situation == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        } else {
            // The Response's text form is logged to give the HTTP status for diagnosis.
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null){
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(situation)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<SituationProprietaire>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
        if (fragment != null){
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // Network or conversion failures forward null, just like a successful reply without data.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
        }
}
