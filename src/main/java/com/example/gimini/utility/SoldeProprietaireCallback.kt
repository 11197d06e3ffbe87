/*
 * Handles the reply to a SoldeCopro request by passing the unwrapped result to a caller-supplied
 * lambda instead of LiveData. onResponse and onFailure each call callback exactly once, with the
 * data or with null. Any error dialog on the shared ApiRequest.dialogReturn is prepared first.
 * Both paths then stop the refresh spinner and call dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.SoldeCopro
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class SoldeProprietaireCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (SoldeCopro?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<SoldeCopro>>(activity) {

    override fun onResponse(call: Call<Wrapper<SoldeCopro>>, response: Response<Wrapper<SoldeCopro>>) {
        val data = response.body()?.data
        if (response.isSuccessful) {
            if (data == null) {
                if (fragment != null) {
                    ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        } else {
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        // This runs on every reply, so the lambda must accept null: a 2xx reply with no data, or a
        // non-2xx reply whose body Retrofit leaves null, both pass null here.
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<SoldeCopro>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // Null here means the request produced no reply, and the caller sees the same value as for
        // an empty reply.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
