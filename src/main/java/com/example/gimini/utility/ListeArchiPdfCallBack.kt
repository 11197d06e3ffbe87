/*
 * Handles the Retrofit reply for a list of ArchiPdf entries. It logs the raw body, publishes the
 * list to liveData and passes it to callback. Errors are reported through the shared
 * ApiRequest.dialogReturn only if a FragmentManager was supplied. Each path calls callback, then
 * stops the refresh spinner, then calls dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class ListeArchiPdfCallBack constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<ArchiPdf>?>,
    private val callback: (ArrayList<ArchiPdf>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,

    ) : CustomCallBack<Wrapper<ArrayList<ArchiPdf>>>(activity) {
    override fun onResponse(call: Call<Wrapper<ArrayList<ArchiPdf>>>, response: Response<Wrapper<ArrayList<ArchiPdf>>>) {
        val result = response.body()
        // This logs the body at info level before any check; a null body logs as the text "null",
        // because toString is defined on nullable receivers.
        Log.i(ApiRequest.TAG,result.toString())
        val data = result?.data
        if(response.isSuccessful){
            // If fragment is null, a null list skips the dialog and the else branch sets liveData
            // to null.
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
        // This runs whether or not the reply succeeded; it receives null for a non-2xx reply
        // because Retrofit gives no body then.
        callback(data)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<ArchiPdf>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>"+ErrorCustomCode.ERROR_DAO_SERVICE.displayName+" : "+t)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment,"returnDialog")
        }
        // On a transport or parsing failure, callback gets null and liveData is left unchanged.
        callback(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
