/*
 * Handles the reply to a request for a list of Devis, feeding the result both to a LiveData and to
 * a lambda. onResponse updates liveData only on a 2xx reply, and not when the list is null while a
 * FragmentManager is present. It still always calls callback afterwards, and onFailure calls
 * callback with null. Every path ends by stopping the refresh spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Devis
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

class SuiviDevisCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Devis>?>,
    private val callback: (ArrayList<Devis>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Devis>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Devis>>>, response: Response<Wrapper<ArrayList<Devis>>>) {
        val data = response.body()?.data
        if (response.isSuccessful) {
            // Example: a 2xx reply with data null and fragment null skips this branch, so liveData
            // is set to null; with a fragment, liveData keeps its previous value and the dialog
            // shows.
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
        // This runs on every reply, even when liveData was left unchanged.
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Devis>>>, t: Throwable) {
        t.printStackTrace()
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
