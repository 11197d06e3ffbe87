/*
 * Handles the Retrofit reply to a request for a wrapped list of Lot objects. onResponse unwraps
 * the data field and either publishes it to the given LiveData or shows an error through the
 * dialog held by ApiRequest; onFailure logs the throwable and shows a network error. Both paths
 * then hand the list, or null, to the caller's callback, stop the SwipeRefreshLayout spinner and
 * call dismissDialog from CustomCallBack, in that order.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Lot
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class LotsSyndicatCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<Lot>?>, private val callback: (ArrayList<Lot>?) -> Unit, private val RefreshLayout: SwipeRefreshLayout?) : CustomCallBack<Wrapper<ArrayList<Lot>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Lot>>>, response: Response<Wrapper<ArrayList<Lot>>>) {
        // Retrofit's body() is null for an unsuccessful response, so on an error status this is
        // null and the callback below receives null.
        val lotsBody: ArrayList<Lot>? = response.body()?.data
        if (response.isSuccessful) {
            // Si le serveur a bien répondu sans données, on affiche une erreur, sinon on met à jour le LiveData
            if (lotsBody == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            } else {
                // This branch also runs when the data is null but no FragmentManager was passed,
                // which publishes null to the LiveData's observers.
                liveData.value = lotsBody
            }
        } else { // Si le serveur a répondu avec un code d'erreur
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(lotsBody)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Lot>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t) // Si la requête n'a pas pu aboutir (problème de réseau...)
        if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // A failed call gives the callback null and leaves the LiveData unchanged.
        callback(null)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
