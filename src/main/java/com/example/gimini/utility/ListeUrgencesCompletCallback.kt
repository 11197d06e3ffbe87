/*
 * Handles the reply to a request for the full list of Evenement emergencies, with an offline
 * fallback. The caller shares evenements, a Ref.ObjectRef holding the list it already has. When
 * the server gives no data or the call fails, and that holder is non-null and cle is non-empty,
 * the holder is refilled from Helper.getListeUrgencesCompletOffline(cle). When cle is empty and
 * fresh data arrives, the list is cached in shared preferences. The result reaches callback only
 * after the spinner is stopped and the loading dialog dismissed.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Response

class ListeUrgencesCompletCallback(act: Activity?, private val fragment: FragmentManager?,
                                              private val evenements: Ref.ObjectRef<ArrayList<Evenement>?>,
                                              private val cle: String, private val refreshLayout: SwipeRefreshLayout?,
                                              private val callback: (ArrayList<Evenement>?) -> Unit
) : CustomCallBack<Wrapper<ArrayList<Evenement>>>(act) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<Evenement>>>,
        response: Response<Wrapper<ArrayList<Evenement>>>
    ) {
        var evenements2 = response.body()?.data
        if (response.isSuccessful) {
            if (evenements2 == null) {
                // With a held list and a non-empty cle, the offline copy for cle replaces it; with
                // no held list, the decode error is shown instead.
                if (evenements.element != null && cle != "") {
                    evenements.element = Helper.getListeUrgencesCompletOffline(cle)
                } else if (evenements.element == null && fragment != null) {
                    ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                    // The isAdded guard avoids calling show() again on the shared dialog while it
                    // is already displayed.
                    if (!ApiRequest.dialogReturn.isAdded){
                        ApiRequest.dialogReturn.show(fragment, "returnDialog")
                    }
                }
                evenements2 = evenements.element
            }
            else {
                // Only an empty cle caches the list, together with the current locale string under
                // offlineModeEvenements.
                if (cle == "" && evenements2 != null) {
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(evenements2, "listeEvenements")
                    MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putString("offlineModeEvenements", Helper.getCurrentLocaleAsString()).apply()
                    Log.i(ApiRequest.TAG, "Je set liste événements dans SharedPreference => ${evenements2.toList()}")
                }
            }

        } else {
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null){
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                if (!ApiRequest.dialogReturn.isAdded){
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        refreshLayout?.isRefreshing = false
        dismissDialog()

        // On a non-2xx response evenements2 stays null and the holder is not consulted.
        callback(evenements2)
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Evenement>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        if (evenements.element != null && cle != "") {
            evenements.element = Helper.getListeUrgencesCompletOffline(cle)
        } else if (evenements.element == null) {
            if (fragment != null){
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
                if (!ApiRequest.dialogReturn.isAdded){
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        refreshLayout?.isRefreshing = false
        dismissDialog()

        // The holder's value is passed even if unchanged, so a caller with an existing list and an
        // empty cle gets that list back with no dialog.
        callback(evenements.element)
    }
}
