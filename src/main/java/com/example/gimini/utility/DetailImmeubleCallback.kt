/*
 * Handles the Retrofit result of a request for one DetailImmeuble: the unwrapped object goes to
 * the given LiveData and to a caller-supplied lambda. A null wrapper or null data is treated as a
 * decoding problem when a FragmentManager can show the shared ApiRequest.dialogReturn, and as a
 * value to publish otherwise. onResponse and onFailure share the same ending: lambda call, spinner
 * stop, dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.DetailImmeuble
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

class DetailImmeubleCallback(activity: Activity?, private val fragment: FragmentManager?,private val liveData: MutableLiveData<DetailImmeuble?>, private val callback: (DetailImmeuble?) -> Unit,private val refreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<DetailImmeuble>>(activity) {


    override fun onResponse(call: Call<Wrapper<DetailImmeuble>>, response: Response<Wrapper<DetailImmeuble>>) {
        val infos = response.body()?.data
        if (response.isSuccessful) {
            // Without a fragment to show the error, a missing result is still published
            if (infos != null || fragment == null) {
                // When fragment is null this may write null, which observers receive as an update
                // like any other.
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
        // Called after the LiveData write, so active observers have already been notified when the
        // lambda runs.
        callback.invoke(infos)
        refreshLayout?.isRefreshing = false
        dismissDialog()

    }

    override fun onFailure(call: Call<Wrapper<DetailImmeuble>>, t: Throwable) {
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
