/*
 * Handles the Retrofit reply for a list of Intervenant objects. A successful non-null list is
 * published to a MutableLiveData, and the unwrapped data is also passed to a lambda. Errors are
 * shown through the shared ApiRequest.dialogReturn only when a FragmentManager was supplied. Each
 * outcome ends by invoking the callback, clearing the refresh spinner and calling dismissDialog,
 * in that order.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import kotlin.Unit
import retrofit2.Call
import retrofit2.Response
import java.util.ArrayList

class GetListeContratsAvecTiersCallback(activity: Activity?,
                                      private val fragment: FragmentManager?,
                                      private val liveData: MutableLiveData<ArrayList<Intervenant>?>,
                                      private val callback: (liste: ArrayList<Intervenant>?) -> Unit,
                                      private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Intervenant>>>(activity)
{
    override fun onResponse(call: Call<Wrapper<ArrayList<Intervenant>>>, response: Response<Wrapper<ArrayList<Intervenant>>>)
    {
        val data = response.body()?.data

        if(response.isSuccessful)
        {
            // A null body with a null fragment falls to the else branch, so the LiveData is then
            // set to null instead of a dialog being shown.
            if(data == null && fragment != null)
            {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
            else
            {
                // MutableLiveData.value may only be assigned on the main thread, so this callback
                // relies on being invoked there.
                liveData.value = data
            }
        }
        else
        {
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : ${response}")
            if(fragment != null)
            {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Intervenant>>>, t: Throwable)
    {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : ${t}")
        if(fragment != null)
        {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // The LiveData is left untouched on failure; only the lambda learns of it, by receiving
        // null.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
