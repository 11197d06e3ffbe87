/*
 * Handles the reply that carries a list of Document items. On success the list goes into the given
 * MutableLiveData and is stored in MySharedPreference under "listeDocuments". There is no callback
 * lambda, so observers of the LiveData receive the result. Every path stops the optional refresh
 * spinner and then calls dismissDialog. Errors go to the shared ApiRequest.dialogReturn when a
 * FragmentManager exists.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Document
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import retrofit2.Call
import retrofit2.Response

class ListeDocumentsSansDroitsCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Document>?>,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Document>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Document>>>,
        response: Response<Wrapper<ArrayList<Document>>>
    ) {
        val listAll =
            response.body()?.data
        if (response.isSuccessful) {
            // The dialog needs both a null list and a FragmentManager. With a null list and no
            // FragmentManager, the else branch runs, posts null to the LiveData and stores
            // nothing.
            if (listAll == null && fragment != null) {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                ApiRequest.dialogReturn.show(
                    fragment,
                    "returnDialog"
                )
            } else {
                // Assigning value rather than calling postValue requires this callback to run on
                // the main thread.
                liveData.value = listAll
                listAll?.let {

                    // The list is saved only when it is non-null, so a null reply leaves any
                    // earlier saved copy in place.
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(
                        it, "listeDocuments"
                    )
                }
            }
        } else {
            // On an HTTP error the LiveData is not touched, so observers keep their previous list.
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
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    /**
     * A failed call also leaves the LiveData unchanged and reports the failure only through the
     * dialog and the log.
     */
    override fun onFailure(call: Call<Wrapper<ArrayList<Document>>>, t: Throwable) {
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
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
