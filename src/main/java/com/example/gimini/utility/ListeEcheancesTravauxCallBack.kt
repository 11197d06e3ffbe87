/*
 * Handles the reply with a list of Travaux items and delivers it two ways: into a MutableLiveData
 * and through a lambda. Successful replies and HTTP error replies both reach the lambda with the
 * decoded data or null, and a failed call passes null. Each path stops the refresh spinner if one
 * was given, then calls dismissDialog. Error messages appear on the shared ApiRequest.dialogReturn
 * when a FragmentManager is present.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Travaux
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class ListeEcheancesTravauxCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Travaux>?>,
    private val callback: (travaux: ArrayList<Travaux>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) :
    CustomCallBack<Wrapper<ArrayList<Travaux>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Travaux>>>,
        response: Response<Wrapper<ArrayList<Travaux>>>
    ) {
        // This is taken before isSuccessful is checked. Retrofit gives a null body for an error
        // reply, so that null still reaches the callback.
        val rens: ArrayList<Travaux>? =
            response.body()?.data
        if (response.isSuccessful) {
            // Without a FragmentManager a null list falls through to the else branch and sets the
            // LiveData to null instead of showing a dialog.
            if (rens == null && fragment != null) {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(
                    fragment,
                    "returnDialog"
                )
            } else {
                liveData.value = rens
            }
        } else {
            // On an HTTP error the LiveData keeps its old value, and only the lambda hears about
            // the error.
            Log.e(
                ApiRequest.TAG,
                ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response
            )
            if (fragment != null) {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                ApiRequest.dialogReturn.show(
                    fragment,
                    "returnDialog"
                )
            }
        }
        // The lambda runs after the LiveData has been set, so it sees the new value there.
        callback.invoke(rens)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Travaux>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(
            ApiRequest.TAG,
            "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t
        )
        if (fragment != null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(
                fragment,
                "returnDialog"
            )
        }
        // onFailure never writes to the LiveData, only to the lambda.
        callback.invoke(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
