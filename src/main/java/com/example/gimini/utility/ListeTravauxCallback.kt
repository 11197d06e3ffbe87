/*
 * Handles the Retrofit result of a request for a Wrapper holding a list of Travaux, reporting it
 * both to a MutableLiveData and to a callback. A 2xx response updates liveData. A 2xx response
 * without data instead shows the decode dialog when a FragmentManager is present. Nothing is
 * cached and no fallback list exists, so failures always deliver null to the callback. Each path
 * ends by stopping the spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Travaux
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

class ListeTravauxCallback(activity: Activity?,private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<Travaux>?>, private val callback: (ArrayList<Travaux>?) -> Unit,private val refreshLayout: SwipeRefreshLayout?) :
    CustomCallBack<Wrapper<ArrayList<Travaux>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Travaux>>?>,
        response: Response<Wrapper<ArrayList<Travaux>>?>
    ) {

        // Null for a missing body, missing data or a non-2xx response.
        val listeTravaux = response.body()?.data
        when {
            response.isSuccessful -> {
                // With no FragmentManager, a null list falls through to the else branch and is
                // published to liveData.
                if (listeTravaux == null && fragment!=null) {
                    //Si pb d'accès au Json, error de décodage
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    ApiRequest.dialogReturn.show(fragment,"returnDialog")
                }else {
                    //On met à jour le liveData
                    liveData.value = listeTravaux
                }

            }else -> {
            // HTTP error: liveData keeps its old value, while the callback below still receives
            // null.
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment!=null)ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
            if (fragment!=null)ApiRequest.dialogReturn.show(fragment,"returnDialog")}

        }

        // The callback runs on every response path, even when liveData was not updated.
        callback(listeTravaux)
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Travaux>>?>, t: Throwable) {
        t.printStackTrace()

        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

//Lance la dialog de fin
        if (fragment!=null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }

        // liveData is not changed on failure; only the callback learns of it.
        callback(null)
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }
}
