/*
 * Handles the Retrofit reply for a wrapped list of Signalement objects, with an offline fallback
 * chosen by cle. The caller passes a Ref.ObjectRef holder, so a list written to
 * signalements.element here stays visible to the caller after the call returns. A non-null server
 * list fetched with an empty cle is cached in MySharedPreference. A missing list or a failed call
 * falls back to Helper.getListeSignalementsOffline(cle) only when cle is non-empty and the holder
 * already has a list. Every path ends with the callback, then stops the refresh spinner and
 * dismisses the progress dialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Response

class SignalementsCompletCallBack(activity: Activity?, private val fragment: FragmentManager?, private val cle: String, private val signalements: Ref.ObjectRef<ArrayList<Signalement>?>,
                                  private val callback: (ArrayList<Signalement>?) -> Unit, private val RefreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Signalement>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Signalement>>?>, response: Response<Wrapper<ArrayList<Signalement>>?>) {
        var signalementsBody: ArrayList<Signalement>? = response.body()?.data
        if (response.isSuccessful) {
            // Si le serveur a bien répondu sans données, on reprend la liste hors ligne si possible, sinon on affiche une erreur
            // Si le serveur a bien répondu avec des données et sans clé, on enregistre la liste dans les SharedPreference
            if (signalementsBody == null) {
                // Example: with cle "X" and a list already in the holder, the offline list for "X"
                // replaces it; with an empty cle and a list in the holder, neither branch runs and
                // the existing list is kept.
                if (cle != "" && signalements.element != null) {
                    signalements.element = Helper.getListeSignalementsOffline(cle)
                } else if (signalements.element == null && fragment != null) {
                    ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
                // The callback then receives whatever the holder contains, which can still be
                // null.
                signalementsBody = signalements.element
            } else if (cle == "" && signalementsBody != null) {
                // Only lists fetched with an empty cle are stored, along with the locale string
                // under "offlineModeSignalements"; a non-null list with a non-empty cle goes to
                // the callback without being saved.
                MySharedPreference(RetrofitManager.instance.applicationContext).setData(signalementsBody, "listeSignalements")
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putString("offlineModeSignalements", Helper.getCurrentLocaleAsString()).apply()
                Log.i(ApiRequest.TAG, "Je set liste coproprietaires dans SharedPreference => " + signalementsBody.toList())
            }
        } else { // Si le serveur a répondu avec un code d'erreur
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(signalementsBody)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Signalement>>?>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t) // Si la requête n'a pas pu aboutir (problème de réseau...)
        // This follows the same rule as onResponse. With an empty cle the error dialog shows even
        // when the holder has a list, and that unchanged list still reaches the callback.
        if (signalements.element != null && cle != "") {
            signalements.element = Helper.getListeSignalementsOffline(cle)
        } else if (fragment != null) {
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(signalements.element)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
