/*
 * Turns the reply to a request for one SoldeCopro into a LiveData update or an error dialog. On a
 * 2xx reply onResponse publishes the unwrapped data; otherwise it fills in and shows the shared
 * ApiRequest.dialogReturn. onFailure does the same for calls that got no reply at all. Both paths
 * end by stopping the refresh spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.SoldeCopro
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class SoldeCoproCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<SoldeCopro?>,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<SoldeCopro>>(activity) {

    override fun onResponse(call: Call<Wrapper<SoldeCopro>>, response: Response<Wrapper<SoldeCopro>>) {
        // This is read before the status check; Retrofit leaves body() null for non-2xx responses,
        // so data is null on that path.
        val data = response.body()?.data
        if (response.isSuccessful) {
            // With no FragmentManager, a null payload falls to the else branch, so liveData
            // receives null and no dialog is shown.
            if (data == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            } else {
                liveData.value = data
            }
        } else {
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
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
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
