/*
 * Receives the Retrofit result of a request for a list of BilanDetailCompte, publishes the
 * unwrapped list to the given LiveData and hands it to a caller-supplied lambda. onResponse and
 * onFailure end the same way: the lambda is invoked, the swipe-refresh spinner is stopped and the
 * inherited dismissDialog is called. Errors go to the shared ApiRequest.dialogReturn, which is
 * shown only when a FragmentManager was passed in.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class CompteCoproprietaireCallback(activity: Activity?, private val fragment: FragmentManager?,private val liveData: MutableLiveData<ArrayList<BilanDetailCompte>?>,private val callback: (ArrayList<BilanDetailCompte>?) -> Unit, private val refreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<ArrayList<BilanDetailCompte>>>(activity) {


    override fun onResponse(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, response: Response<Wrapper<ArrayList<BilanDetailCompte>>>) {
        // Read before the success check: for a non-2xx response body() is null, so infos is null
        // and the lambda below receives null.
        val infos = response.body()?.data
        if (response.isSuccessful) {
            // Without a fragment to show the error, a missing result is still published
            if (infos != null || fragment == null) {
                liveData.value = infos
            } else {
                // Reached on a 2xx response whose wrapper or data is null; the LiveData keeps its
                // previous value.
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
        // Runs on every response path, so a 404 and an empty 200 both reach the caller as null.
        callback.invoke(infos)
        refreshLayout?.isRefreshing = false
        dismissDialog()

    }

    override fun onFailure(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
        if (fragment != null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback.invoke(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()


    }
}
