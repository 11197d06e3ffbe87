/*
 * Handles the reply to a request that returns a wrapped Dataserv. Retrofit calls either onResponse
 * or onFailure, and both end the same way: they pass the unwrapped data, or null, to the caller's
 * callback, stop the optional pull-to-refresh spinner, then call dismissDialog from
 * CustomCallBack. Errors appear in the dialogReturn shared through ApiRequest's companion, and
 * only when a FragmentManager was given.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class CheckSmartphoneCallBack(activity: Activity?, private val fragment: FragmentManager?, private val callback: (Dataserv?) -> Unit, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<Dataserv>>(activity) {
  override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
    // Retrofit leaves body() null for a non-2xx status, so data is null on that path too.
    val data = response.body()?.data
    if(response.isSuccessful) {
      if(data == null && fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    } else {
      Log.e(TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
      if(fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    }
    // Every response path reaches this line, so the caller must accept null: a 404 shows the error
    // dialog and then yields callback(null).
    callback(data)
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<Dataserv>>, t: Throwable) {
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    // A network or conversion failure also reaches the callback, with null, so waiting callers are
    // always answered.
    callback(null)
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
