/*
 * Receives a Retrofit response carrying a wrapped list of Utilisateur and reports problems through
 * the shared ApiRequest.dialogReturn when a FragmentManager is given. It then hands the list, or
 * null, to the caller's function. The response and failure paths end with the same three steps:
 * callback, stop the refresh spinner, then dismissDialog from CustomCallBack.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Utilisateur
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack

import retrofit2.Call
import retrofit2.Response

/**
 * callback gets the list. It runs once per request, before the spinner and dialog close.
 */
class ApiRequestListeUtilisateursCallback(act: Activity?, private val fragment: FragmentManager?, private val callback: (ArrayList<Utilisateur>?) -> Unit,
                                          private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Utilisateur>>>(act) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<Utilisateur>>>,
        response: Response<Wrapper<ArrayList<Utilisateur>>>
    ) {
        // On a non-2xx response Retrofit's body() is null, so the list passed on is null too.
        val utilisateurs = response.body()?.data
        if (response.isSuccessful) {
            // A successful response with no data shows the cabinet-list error message; a null
            // fragment suppresses the dialog, but null is still passed on.
            if (utilisateurs == null && fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_GET_LISTE_CABINETS.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")

            }
        } else {
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }

        callback(utilisateurs)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Utilisateur>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        if (fragment != null){
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // Failure always gives the caller null, so callers must treat null as no data.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
