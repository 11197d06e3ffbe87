/*
 * Handles the Retrofit reply to a request whose wrapped payload carries a document link. It pushes
 * that link's url into a LiveData string, or reports the problem through the shared
 * ApiRequest.dialogReturn dialog. onResponse and onFailure end the same way: they turn off the
 * optional pull-to-refresh spinner and then call the inherited dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.DocumentLien
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class EtatArchiveCallBack constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<String?>,
    private val refreshLayout: SwipeRefreshLayout?,

) : CustomCallBack<Wrapper<DocumentLien>>(activity) {
    override fun onResponse(call: Call<Wrapper<DocumentLien>>, response: Response<Wrapper<DocumentLien>>) {
        val result = response.body()
        // This is read before the success check, and Retrofit gives a null body for an
        // unsuccessful reply, so data is null on that path too.
        val data = result?.data?.url
        if(response.isSuccessful){
            // The error dialog needs a FragmentManager; if fragment is null, a null url falls to
            // the else branch and sets liveData to null with no dialog.
            if (data == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                // dialogReturn is one shared dialog, so its message must be set before show is
                // called under the tag "returnDialog".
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

        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<DocumentLien>>, t: Throwable) {
        t.printStackTrace()
        // A network or conversion error lands here instead of onResponse, so liveData keeps its
        // previous value.
        Log.e(ApiRequest.TAG,"Erreur onFailure =>"+ErrorCustomCode.ERROR_DAO_SERVICE.displayName+" : "+t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment,"returnDialog")
        }
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()

    }
}
