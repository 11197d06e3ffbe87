/*
 * Handles the reply to a request for a list of Intervention, delivering the list through both
 * liveData and callback. A 2xx reply with data sets liveData, and a null list shows the shared
 * ApiRequest.dialogReturn when a FragmentManager exists. A non-2xx reply logs and shows an error.
 * callback then gets the data, or null from onFailure, before the refresh spinner stops and
 * dismissDialog is called.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Intervention
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

class SuiviInterventionCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Intervention>?>,
    private val callback: (ArrayList<Intervention>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Intervention>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Intervention>>>, response: Response<Wrapper<ArrayList<Intervention>>>) {
        // This is taken before isSuccessful; for a non-2xx reply Retrofit's body() is null, so
        // callback receives null on that path.
        val data = response.body()?.data
        if (response.isSuccessful) {
            if (data == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            } else {
                // Assigning through value needs the main thread, since LiveData's setValue asserts
                // it.
                liveData.value = data
            }
        } else {
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Intervention>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        // The safe call does nothing when no SwipeRefreshLayout was passed.
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
