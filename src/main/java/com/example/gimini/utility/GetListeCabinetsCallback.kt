/*
 * Handles the Retrofit reply for the list of Cabinet objects. It unwraps Wrapper.data and, when a
 * FragmentManager is available, reports an empty success body or an HTTP error through the shared
 * ApiRequest.dialogReturn. It then always hands the result to the caller's lambda. Both onResponse
 * and onFailure end in the same order: invoke the callback, stop the swipe-refresh spinner, then
 * call dismissDialog from CustomCallBack.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Cabinet
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import kotlin.Unit
import retrofit2.Call
import retrofit2.Response
import java.util.ArrayList

class GetListeCabinetsCallback(activity: Activity?,
                               private val fragment: FragmentManager?,
                               private val callback: (listeCabinet: ArrayList<Cabinet>?) -> Unit,
                               private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Cabinet>>>(activity)
{
    override fun onResponse(call: Call<Wrapper<ArrayList<Cabinet>>>, response: Response<Wrapper<ArrayList<Cabinet>>>)
    {
        // Read before the status check; Retrofit's body() is null for a non-2xx reply, so data is
        // null there and the callback still receives null.
        val data = response.body()?.data

        if(response.isSuccessful)
        {
            if(data == null)
            {
                if(fragment != null)
                {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_GET_LISTE_CABINETS.displayName)
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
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
        // Reached on every path, so the caller gets null both for an empty body and for an HTTP
        // error and must handle both.
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Cabinet>>>, t: Throwable)
    {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : ${t}")
        if(fragment != null)
        {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
