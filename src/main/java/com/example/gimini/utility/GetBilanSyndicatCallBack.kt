/*
 * Loads the syndicate balance list into a MutableLiveData<ArrayList<BilanSyndicat>?> owned by the
 * caller. A successful reply with data sets the LiveData's value, which notifies its observers; a
 * missing data field or a non-2xx status shows an ErrorCustomCode message in the dialogReturn
 * shared through ApiRequest. A network failure does the same with ERROR_DAO_SERVICE. Each outcome
 * then resets the SwipeRefreshLayout and calls dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class GetBilanSyndicatCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<BilanSyndicat>?>, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<BilanSyndicat>>>(activity) {
  override fun onResponse(call: Call<Wrapper<ArrayList<BilanSyndicat>>>, response: Response<Wrapper<ArrayList<BilanSyndicat>>>) {
    // The list comes out of the Wrapper; Retrofit gives no body for a non-2xx status, so it is
    // null then.
    val data = response.body()?.data
    if(response.isSuccessful) {
      // When fragment is null this test fails even for null data, and the else below sets liveData
      // to null.
      if(data == null && fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
        dialogReturn.show(fragment, "returnDialog")
      } else
        liveData.value = data
    } else {
      // This path and onFailure leave liveData unchanged, so a failed refresh keeps showing the
      // last list.
      Log.e(TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
      if(fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    }
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<ArrayList<BilanSyndicat>>>, t: Throwable) {
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    // Runs after the dialog is shown so the spinner stops whatever the error.
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
