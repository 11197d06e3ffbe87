/*
 * Processes the Retrofit reply for a list of EtatDepense, following the same flow as
 * EtatDepensesCallBack. The list is published to liveData and passed to callback. Any error is
 * shown through the shared ApiRequest.dialogReturn dialog when a FragmentManager is present.
 * Whatever the outcome, callback runs first, then the swipe refresh stops and dismissDialog is
 * called.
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

class EtatDepensesTravauxCallBack constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<EtatDepense>?>,
    private val callback: (ArrayList<EtatDepense>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,

    ) : CustomCallBack<Wrapper<ArrayList<EtatDepense>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<EtatDepense>>>,
        response: Response<Wrapper<ArrayList<EtatDepense>>>,
    ) {
        val result = response.body()
        // This is null when the body or its data field is null, which covers every unsuccessful
        // response because Retrofit leaves the body null then.
        val data = result?.data
        if(response.isSuccessful){
            // Showing the dialog needs a FragmentManager; without one, a null list goes to the
            // else branch and sets liveData to null.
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
        // After an error dialog this receives null, so the lambda must handle a missing list.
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
        // Passing null here matches the unsuccessful-response path, so the caller can treat both
        // failures alike.
        callback(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()

    }
}
