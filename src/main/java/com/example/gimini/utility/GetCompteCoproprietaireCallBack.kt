/*
 * Requests an owner's account detail lines and stores them as ArrayList<BilanDetailCompte> in a
 * caller-owned MutableLiveData. On a response, a 2xx with data updates the LiveData. A 2xx without
 * data shows ERROR_JSON_DECODE, and a non-2xx logs and shows ERROR_JSON_DECODE_SUCCESSFUL. A
 * failure from Retrofit logs the Throwable and shows ERROR_DAO_SERVICE. All four outcomes end by
 * resetting the optional SwipeRefreshLayout and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class GetCompteCoproprietaireCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<BilanDetailCompte>?>, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<BilanDetailCompte>>>(activity) {
  override fun onResponse(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, response: Response<Wrapper<ArrayList<BilanDetailCompte>>>) {
    // Stays null for non-2xx statuses because Retrofit puts their content in errorBody, not body.
    val data = response.body()?.data
    if(response.isSuccessful) {
      // Both conditions must hold for the dialog. With data null and fragment null, the else runs
      // and stores null.
      if(data == null && fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
        dialogReturn.show(fragment, "returnDialog")
      } else
        liveData.value = data
    } else {
      // The error dialog uses the same dialogReturn instance as the other callbacks, so setMessage
      // here replaces the message shown by the last one.
      Log.e(TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
      if(fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    }
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<ArrayList<BilanDetailCompte>>>, t: Throwable) {
    // The stack trace goes to standard error, and Log.e records the error message as well.
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    // The LiveData is left as it was, so the screen keeps its last accounts after a network error.
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
