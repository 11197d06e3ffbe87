/*
 * Handles the Retrofit reply for a list of EtatArchive. It stores the list in liveData and also
 * forwards it to callback. On a null payload, an unsuccessful status or a failed call, it shows a
 * message through the shared ApiRequest.dialogReturn when a FragmentManager is available. Both
 * methods finish by calling callback, clearing the refresh indicator and calling dismissDialog, in
 * that order.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.EtatArchive
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class ListeArchivesCallBack  constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<EtatArchive>?>,
    private val callback: (ArrayList<EtatArchive>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,
) : CustomCallBack<Wrapper<ArrayList<EtatArchive>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<EtatArchive>>>,
        response: Response<Wrapper<ArrayList<EtatArchive>>>,
    ) {
        val result = response.body()
        // Retrofit's body is null for a non-2xx reply, so data is null whenever the else branch
        // below runs.
        val data = result?.data
        if(response.isSuccessful){
            // The dialog requires fragment; with fragment null, a null list falls through and
            // overwrites liveData with null.
            if (data == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment,"returnDialog")
            }else{
                liveData.value = data
            }
        } else {
            Log.e(ApiRequest.TAG,ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName+" : "+response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment,"returnDialog")
            }
        }
        // Invoked after either branch, so the lambda gets null whenever an error dialog was shown.
        callback(data)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<EtatArchive>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>"+ErrorCustomCode.ERROR_DAO_SERVICE.displayName+" : "+t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment,"returnDialog")

        }
        // Failures pass null to callback but leave liveData unchanged.
        callback(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
