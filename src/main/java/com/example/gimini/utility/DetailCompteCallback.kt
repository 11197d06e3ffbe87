/*
 * Handles the Retrofit result of a request for a list of BilanDetailCompte by writing the
 * unwrapped list into the given LiveData, the only channel through which the result leaves this
 * class. Both onResponse and onFailure show their error message through the shared
 * ApiRequest.dialogReturn when a FragmentManager is present, then stop the swipe-refresh spinner
 * and call the inherited dismissDialog.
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

class DetailCompteCallback(activity: Activity?, private val fragment: FragmentManager?,private val liveData: MutableLiveData<ArrayList<BilanDetailCompte>?>, private val refreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<ArrayList<BilanDetailCompte>>>(activity) {


    override fun onResponse(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, response: Response<Wrapper<ArrayList<BilanDetailCompte>>>) {
        val infos = response.body()?.data
        if (response.isSuccessful) {
            // Without a fragment to show the error, a missing result is still published
            if (infos != null || fragment == null) {
                // LiveData.value is set directly, which is allowed only on the main thread;
                // Retrofit on Android delivers callbacks there by default.
                liveData.value = infos
            } else {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        } else {
            // A non-2xx status lands here; the LiveData is not touched, so observers see no
            // change.
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        refreshLayout?.isRefreshing = false
        dismissDialog()

    }

    override fun onFailure(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
        // On a network or conversion failure the LiveData is likewise left unchanged.
        if (fragment != null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }

        refreshLayout?.isRefreshing = false
        dismissDialog()


    }
}
