/*
 * Handles the reply to a request for a list of SuiviSinistre, publishing it through liveData and a
 * callback lambda. onResponse picks one of three outcomes: publish the list, show
 * ApiRequest.dialogReturn for a 2xx reply with no data, or log and show an error for a non-2xx
 * reply. onFailure shows the service error instead. callback is invoked once on every path, then
 * the spinner stops and dismissDialog runs.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

class SuiviSinistreCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<SuiviSinistre>?>,
    private val callback: (ArrayList<SuiviSinistre>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<SuiviSinistre>>>(activity) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<SuiviSinistre>>>,
        response: Response<Wrapper<ArrayList<SuiviSinistre>>>
    ) {
        val data = response.body()?.data
        if (response.isSuccessful) {
            if (data == null && fragment != null) {
                // message is written on the shared dialog before show, so the text shown is
                // whatever any callback set last.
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
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<SuiviSinistre>>>, t: Throwable) {
        t.printStackTrace()
        // The throwable is printed and logged here, whereas for non-2xx replies the Response
        // itself is logged.
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
