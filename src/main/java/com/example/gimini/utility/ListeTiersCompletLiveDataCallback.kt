/*
 * Handles the Retrofit result of a request for a Wrapper holding a list of Intervenant, publishing
 * it to a MutableLiveData instead of a callback. A 2xx response with data updates liveData, then
 * caches the list under "listeIntervenants" along with the locale string under
 * "offlineModeIntervenants". A 2xx response without data shows the decode error through the shared
 * ApiRequest.dialogReturn when a FragmentManager exists. Non-2xx responses leave liveData
 * unchanged. Each path ends by stopping the refresh spinner and calling dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

/**
 * Publishes the result through liveData rather than a callback. onFailure publishes the cached
 * list, which may be null.
 */
class ListeTiersCompletLiveDataCallback(
    activity: Activity?, private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Intervenant>?>,
    private val refreshLayout: SwipeRefreshLayout?,
    private val intervenants: ArrayList<Intervenant>?
) :
    CustomCallBack<Wrapper<ArrayList<Intervenant>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Intervenant>>>,
        response: Response<Wrapper<ArrayList<Intervenant>>>
    ) {

        // Null for a missing body, missing data or any non-2xx response.
        val listeIntervenants = response.body()?.data
        when {
            response.isSuccessful -> {
                // The FragmentManager check is part of the condition. With a null list and no
                // FragmentManager, control falls to the else branch and publishes null to
                // liveData.
                if (listeIntervenants == null && fragment!=null) {
                    //Si pb d'accès au Json, error de décodage
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    ApiRequest.dialogReturn.show(fragment,"returnDialog")
                }else {
                    //On met à jour le liveData
                    liveData.value = listeIntervenants

                    // Guards the null publication case above, so only a real list reaches the
                    // cache.
                    if (listeIntervenants != null) {
                        //Set data dans le sharedPreference
                        MySharedPreference(RetrofitManager.instance.applicationContext).also{
                            listeIntervenants.let{data->
                                it.setData(data,"listeIntervenants")

                                //Set la préférence sur le mode de la liste
                                it.preference.edit().putString("offlineModeIntervenants",Helper.getCurrentLocaleAsString()).apply()
                            }
                        }
                        // Logged only when a list was actually cached.
                        Log.i(ApiRequest.TAG,"Je set liste intervenants dans SharedPreference => ${listeIntervenants.toList()}")
                    }
                }

            }else -> {
            // liveData is not touched here, so observers keep their previous value after an HTTP
            // error.
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment!=null)ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
            if (fragment!=null)ApiRequest.dialogReturn.show(fragment,"returnDialog")}

        }
        // Runs after liveData is set; setting value requires the main thread.
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }

    /**
     * The cached intervenants list decides whether the dialog appears, and is published to
     * liveData.
     */
    override fun onFailure(call: Call<Wrapper<ArrayList<Intervenant>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

//Lance la dialog de fin
        if (intervenants==null &&  fragment!=null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        liveData.value = intervenants
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }
}
