/*
 * Handles the Retrofit result of a request for a Wrapper holding a list of Intervenant. A
 * successful response with data is cached in MySharedPreference under "listeIntervenants", with
 * the locale string under "offlineModeIntervenants". Errors are reported through the shared
 * ApiRequest.dialogReturn instance: its message is set first, then it is shown. Every path passes
 * a list (fresh data, null or the cached list) to the callback, then stops the spinner and calls
 * dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Response

/**
 * intervenants is the cached list returned on network failure. Its presence also suppresses the
 * failure dialog.
 */
class ListeTiersCompletCallback(
    activity: Activity?, private val fragment: FragmentManager?,
    private val callback: (ArrayList<Intervenant>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,
    private val intervenants: ArrayList<Intervenant>?
) :
    CustomCallBack<Wrapper<ArrayList<Intervenant>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Intervenant>>>,
        response: Response<Wrapper<ArrayList<Intervenant>>>
    ) {

        // Null whenever the body or its data is null, which includes every non-2xx response.
        val listeIntervenants = response.body()?.data
        when {
            response.isSuccessful -> {
                if (listeIntervenants == null) {
                    //Si pb d'accès au Json, error de décodage
                    if (fragment!=null)ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    // dialogReturn is shared through ApiRequest, so setMessage must come before
                    // show or the dialog keeps whatever message it held last.
                    if (fragment!=null)ApiRequest.dialogReturn.show(fragment,"returnDialog")
                }else{
                    //Set data dans le sharedPreference
                    MySharedPreference(RetrofitManager.instance.applicationContext).also{
                        listeIntervenants.let{data->
                            it.setData(data,"listeIntervenants")

                            //Set la préférence sur le mode de la liste
                            it.preference.edit().putString("offlineModeIntervenants",Helper.getCurrentLocaleAsString()).apply()
                        }
                    }
                    // Logged only after both preference writes were requested. apply() commits
                    // them asynchronously.
                    Log.i(ApiRequest.TAG,"Je set liste intervenants dans SharedPreference => ${listeIntervenants.toList()}")
                }
            }else -> {
            // Error status: logged with the full response and reported through the shared dialog.
            // Nothing is cached.
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment!=null)ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
            if (fragment!=null)ApiRequest.dialogReturn.show(fragment,"returnDialog")}

        }
        // Always invoked, with null for decode and HTTP errors, so callers need their own null
        // handling.
        callback(listeIntervenants)
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }

    /**
     * Called when no HTTP response arrived at all.
     */
    override fun onFailure(call: Call<Wrapper<ArrayList<Intervenant>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        //Lance la dialog de fin
        if (intervenants==null &&  fragment!=null) {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // Hands back the cached list, which may be null.
        callback(intervenants)
        if(refreshLayout!=null)refreshLayout.isRefreshing=false
        dismissDialog()
    }
}
