/*
 * Fetches the URL of an archived PDF and publishes it into a caller-owned MutableLiveData instead
 * of calling a lambda. Observers of that LiveData get the url from the Wrapper's DocumentLien when
 * a 2xx reply carries one. HTTP errors and network failures only log and show the shared
 * dialogReturn, leaving the LiveData's previous value in place. Every path ends by stopping the
 * optional refresh spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.DocumentLien
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class GetArchiPdfCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<String?>, private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<DocumentLien>>(activity) {
  override fun onResponse(call: Call<Wrapper<DocumentLien>>, response: Response<Wrapper<DocumentLien>>) {
    // Any null link in body, data or url makes this null.
    val url = response.body()?.data?.url
    if(response.isSuccessful) {
      // The else also runs when url is null but no FragmentManager was given, so observers then
      // receive null: url null and fragment null sets liveData.value = null.
      if(url == null && fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
        dialogReturn.show(fragment, "returnDialog")
      } else
        liveData.value = url
    } else {
      // A non-2xx status does not touch liveData, so observers keep whatever URL they had.
      Log.e(TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
      if(fragment != null) {
        dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
        dialogReturn.show(fragment, "returnDialog")
      }
    }
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }

  override fun onFailure(call: Call<Wrapper<DocumentLien>>, t: Throwable) {
    t.printStackTrace()
    Log.e(TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")
    if(fragment != null) {
      dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
      dialogReturn.show(fragment, "returnDialog")
    }
    // The spinner stops even though no value was posted, so the screen shows no loading state
    // after a failure.
    refreshLayout?.isRefreshing = false
    dismissDialog()
  }
}
