/*
 * Handles the reply with a list of Lot items. It writes the list to a MutableLiveData on success
 * and passes the decoded data, or null, to a lambda on every path. HTTP errors and call failures
 * show a message on the shared ApiRequest.dialogReturn when a FragmentManager exists, and they
 * leave the LiveData unchanged. Each path ends by stopping the refresh spinner, if one was given,
 * and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Lot
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class ListeLotsParCoproCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Lot>?>,
    private val callback: (lots: ArrayList<Lot>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) :
    CustomCallBack<Wrapper<ArrayList<Lot>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Lot>>>,
        response: Response<Wrapper<ArrayList<Lot>>>
    ) {
        val lots: ArrayList<Lot>? =
            response.body()?.data
        if (response.isSuccessful) {
            // With no FragmentManager a null list is not reported. It goes to the else branch and
            // sets the LiveData to null.
            if (lots == null && fragment != null) {
                // setMessage comes before show on this shared instance, so the dialog shows the
                // text set here.
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(
                    fragment, "returnDialog"
                )
            } else {
                liveData.value = lots
            }
        } else {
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
        // The lambda runs after the LiveData has been set, so it can read the new value there.
        callback.invoke(lots)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Lot>>>, t: Throwable) {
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
        // The caller gets null here, the same value as a successful reply without data.
        callback.invoke(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
