/*
 * Handles the Retrofit reply to a call returning a Wrapper of Dataserv. On success the unwrapped
 * data is stored in the given LiveData. Failures are logged and, when a FragmentManager is given,
 * shown in the shared dialogReturn with ERROR_PUT_INTERVENTION as prefix. Both onResponse and
 * onFailure end the same way: the callback gets the data or null, the swipe refresh indicator is
 * stopped, and dismissDialog from CustomCallBack runs.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class PutInterventionCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<Dataserv?>,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<Dataserv>>,
        response: Response<Wrapper<Dataserv>>
    ) {
        val data: Dataserv? = response.body()?.data
        if (response.isSuccessful) {
            if (data == null && fragment != null) {
                dialogReturn.setMessage(ErrorCustomCode.ERROR_PUT_INTERVENTION.displayName +"  "+ ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                dialogReturn.show(fragment, "returnDialog")
            } else {
                liveData.value = data
            }
        } else {
            // The whole Response object is logged here, while the user only sees the two joined
            // error texts.
            Log.e(TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                dialogReturn.setMessage(ErrorCustomCode.ERROR_PUT_INTERVENTION.displayName +"  "+ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(data)
        refreshLayout?.isRefreshing = false
        // Clearing the refresh indicator and calling dismissDialog come after the callback in both
        // handlers. The callback therefore runs before either of them.
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<Dataserv>>, t: Throwable) {
        t.printStackTrace()
        Log.e(TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        if (fragment!= null){
            dialogReturn.setMessage(ErrorCustomCode.ERROR_PUT_INTERVENTION.displayName +"  "+ ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
