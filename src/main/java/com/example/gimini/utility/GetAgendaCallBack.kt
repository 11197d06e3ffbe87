/*
 * Turns the reply of an agenda request into an ArrayList of Agenda for a caller-supplied lambda.
 * On a response, the list is read from the Wrapper's data; a 2xx without data or any non-2xx
 * status raises the shared dialogReturn with an ErrorCustomCode message. On failure the callback
 * gets null. Both paths then clear the SwipeRefreshLayout spinner and call dismissDialog, in that
 * order, after the callback has run.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Agenda
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class GetAgendaCallBack(activity: Activity?, private val fragment: FragmentManager?, private val callback: (ArrayList<Agenda>?) -> Unit, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Agenda>>>(activity) {
  override fun onResponse(call: Call<Wrapper<ArrayList<Agenda>>>, response: Response<Wrapper<ArrayList<Agenda>>>) {
    // Null both when the JSON has no data and when the status is not 2xx, since Retrofit gives no
    // body then.
    val data = response.body()?.data
    if(response.isSuccessful) {
      // Without a FragmentManager the error is silent here, yet the callback still runs below with
      // null.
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
    // An empty list from the server is passed on as is; only an absent data field becomes null.
    callback(data)
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<ArrayList<Agenda>>>, t: Throwable) {
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    // The failure is only logged and shown; the caller sees it as a null list.
    callback(null)
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
