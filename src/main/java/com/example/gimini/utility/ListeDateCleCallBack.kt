/*
 * Handles the reply to a request for a list of DateCle items wrapped in a Wrapper, and hands the
 * unwrapped list, or null, to the caller's lambda. onResponse and onFailure end the same way: the
 * lambda is called, the optional SwipeRefreshLayout spinner is stopped, and then the base class's
 * dismissDialog runs. Errors appear on the shared ApiRequest.dialogReturn, and only when a
 * FragmentManager was supplied.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.DateCle
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class ListeDateCleCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (datesCles: ArrayList<DateCle>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) :
    CustomCallBack<Wrapper<ArrayList<DateCle>>>(activity) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<DateCle>>>,
        response: Response<Wrapper<ArrayList<DateCle>>>
    ) {
        // This is read before the success check. For an error reply Retrofit's body() is null, so
        // the callback still receives null.
        val arrayList: ArrayList<DateCle>? =
            response.body()?.data
        if (response.isSuccessful) {
            // A successful reply with no data is reported with the ERROR_GET_LISTE_CABINETS
            // message, and the null still goes to the callback below.
            if (arrayList == null) {
                if (fragment != null) {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_GET_LISTE_CABINETS.displayName)
                    ApiRequest.dialogReturn.show(
                        fragment,
                        "returnDialog"
                    )
                }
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
        // This runs on every path of onResponse, so the caller always gets a result, either a list
        // or null.
        callback.invoke(arrayList)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<DateCle>>>, t: Throwable) {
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
        // When the call fails outright, with no HTTP reply, the caller gets null, the same value
        // as a reply without data.
        callback.invoke(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
