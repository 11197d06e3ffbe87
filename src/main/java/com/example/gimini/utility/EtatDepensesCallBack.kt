/*
 * Handles the Retrofit reply for a list of EtatDepense. The list goes both to a LiveData and to a
 * lambda supplied by the caller. Errors appear through the shared ApiRequest.dialogReturn only
 * when a FragmentManager was given. Every path runs callback first, then clears the refresh
 * spinner, then calls dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.EtatDepense
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class EtatDepensesCallBack  constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<EtatDepense>?>,
    private val callback: (ArrayList<EtatDepense>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,
) : CustomCallBack<Wrapper<ArrayList<EtatDepense>>>(activity) {
    override fun onResponse(call: Call<Wrapper<ArrayList<EtatDepense>>>, response: Response<Wrapper<ArrayList<EtatDepense>>>) {
        val result = response.body()
        // The body is read before the success check; for a non-2xx reply Retrofit returns a null
        // body, so both data and the callback argument are null.
        val data = result?.data
        if(response.isSuccessful){
            if (data == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment,"returnDialog")
            }else{
                // This branch is also reached when data is null and fragment is null, so liveData
                // is set to null without any dialog.
                liveData.value = data
            }
        } else {
            Log.e(ApiRequest.TAG,ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName+" : "+response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment,"returnDialog")
            }
        }
        // This runs on every response, successful or not, so the lambda must accept null.
        callback(data)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<EtatDepense>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>"+ErrorCustomCode.ERROR_DAO_SERVICE.displayName+" : "+t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment,"returnDialog")

        }
        // A network or conversion failure also passes null, so callers see the same signal as for
        // an unsuccessful response.
        callback(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
