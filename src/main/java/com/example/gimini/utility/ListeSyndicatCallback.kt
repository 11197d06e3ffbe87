/*
 * Handles the Retrofit result of a request for a Wrapper holding a list of Immeuble. On a
 * successful response with data, it stores the list in MySharedPreference under "listeImmeubles"
 * and writes the current locale string under "offlineModeImmeubles". Every outcome hands a list to
 * the callback, stops the refresh spinner and calls dismissDialog. Error dialogs appear only when
 * a FragmentManager was supplied.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import retrofit2.Call
import retrofit2.Response

/**
 * immeublesSharedPreference is the cached list handed back on network failure. When it is
 * non-null, the failure dialog is suppressed.
 */
class ListeSyndicatCallback(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (ArrayList<Immeuble>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,
    private val immeublesSharedPreference: ArrayList<Immeuble>?
) :
    CustomCallBack<Wrapper<ArrayList<Immeuble>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Immeuble>>?>,
        response: Response<Wrapper<ArrayList<Immeuble>>?>
    ) {
        // Read before branching, so a null body or a null data field gives null. Retrofit returns
        // a null body for non-2xx responses, so those also give null.
        val listeImmeubles = response.body()?.data
        when {
            response.isSuccessful -> {
                // A 2xx response without data shows the decode error. Nothing is stored, and the
                // callback still receives null.
                if (listeImmeubles == null) {
                    //Si pb d'accès au Json, error de décodage
                    if (fragment!=null)AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE.displayName).show(fragment,"returnDialog")
                }else {

                    //Set data dans le sharedPreference
                    MySharedPreference(RetrofitManager.instance.applicationContext).also{
                        listeImmeubles.let{data->
                            it.setData(data,"listeImmeubles")

                            //Set la préférence sur le mode de la liste
                            it.preference.edit().putString("offlineModeImmeubles" ,Helper.getCurrentLocaleAsString()).apply()
                        }
                    }
                    Log.i(ApiRequest.TAG,"Je set liste immeuble dans SharedPreference => ${listeImmeubles.toList()}")
                }


            }else -> {
            // Non-2xx status: the raw response is logged and the cache is left unchanged.
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment!=null)   AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName).show(fragment,"returnDialog")}

        }
        // Runs on every onResponse path, so callers must accept null for both decode errors and
        // HTTP errors.
        callback(listeImmeubles)

        // The spinner is stopped after the callback, so any UI update happens first.
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }


    /**
     * Reached when the request never produced a response, for example an I/O error, so no fresh
     * data exists here.
     */
    override fun onFailure(call: Call<Wrapper<ArrayList<Immeuble>>?>, t: Throwable) {

        t.printStackTrace()
        Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        //Lance la dialog de fin
        if (immeublesSharedPreference==null && fragment!=null)AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_DAO_SERVICE.displayName).show(fragment,"returnDialog")

        // Falls back to the cached list, or null when there is none.
        callback(immeublesSharedPreference)
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }

}
