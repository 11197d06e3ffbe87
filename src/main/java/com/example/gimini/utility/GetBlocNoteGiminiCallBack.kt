/*
 * Retrieves a single BlocNote and hands it to observers through a MutableLiveData the caller
 * supplies. A 2xx reply with data updates the LiveData. A 2xx reply without data, a non-2xx
 * status, or a transport failure each log or show an ErrorCustomCode message in the shared
 * dialogReturn, when a FragmentManager exists. Whichever Retrofit method fires, it finishes by
 * clearing the refresh spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class GetBlocNoteGiminiCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<BlocNote?>, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<BlocNote>>(activity) {
  override fun onResponse(call: Call<Wrapper<BlocNote>>, response: Response<Wrapper<BlocNote>>) {
    // Null if the body is absent, as on non-2xx statuses, or if the Wrapper holds no data.
    val data = response.body()?.data
    if(response.isSuccessful) {
      // The dialog is shown with the tag "returnDialog" on the given FragmentManager; without one
      // the error goes unseen.
      if(data == null && fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
        dialogReturn.show(fragment, "returnDialog")
      } else
        liveData.value = data
    } else {
      // The whole Response is logged, including its status code, to trace the failed request.
      Log.e(TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
      if(fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    }
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<BlocNote>>, t: Throwable) {
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    // The ERROR_DAO_SERVICE message separates transport failures from the decode errors used in
    // onResponse.
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
