/*
 * Handles the reply with a list of Locataire items and falls back to locally stored lists when the
 * server returns nothing. The Ref.ObjectRef is a box shared with the caller. The caller may fill
 * it in advance, onResponse may refill it from Helper.getListeLocatairesOffline, and onFailure
 * passes on whatever it holds. When cle is empty and data arrives, the list is saved in
 * MySharedPreference, and the current locale string is stored under "offlineModeLocataires". Every
 * path calls the lambda, stops the refresh spinner and then calls dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Response

class ListeLocatairesCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val cle: String,
    private val locatairesSharedPreference: Ref.ObjectRef<ArrayList<Locataire>?>,
    private val callback: (locataires: ArrayList<Locataire>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) :
    CustomCallBack<Wrapper<ArrayList<Locataire>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Locataire>>>,
        response: Response<Wrapper<ArrayList<Locataire>>>
    ) {
        var listeLocataires: ArrayList<Locataire>? =
            response.body()?.data
        if (response.isSuccessful) {
            // The fallback runs with or without a fragment manager; only the error dialog needs one.
            if (listeLocataires == null) {
                // No data from the server: fall back to the list stored for offline use
                if (cle != "") {
                    // A non-empty cle replaces the box content with the offline list for that key.
                    // No dialog is shown, even if that lookup yields null.
                    locatairesSharedPreference.element = Helper.getListeLocatairesOffline(cle)
                } else if (locatairesSharedPreference.element == null && fragment != null) {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    ApiRequest.dialogReturn.show(
                        fragment,
                        "returnDialog"
                    )
                }
                // Whatever the box holds now, possibly still null, becomes the result passed to
                // the callback.
                listeLocataires = locatairesSharedPreference.element
            } else {
                // Saving happens only when cle is empty. Replies fetched with a non-empty cle are
                // passed on without being stored.
                if (cle == "" && listeLocataires != null) {
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(
                        listeLocataires,
                        "listeLocataires"
                    )
                    // This is a separate edit after setData that records
                    // Helper.getCurrentLocaleAsString() next to the saved list.
                    MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                        .putString(
                            "offlineModeLocataires",
                            Helper.getCurrentLocaleAsString()
                        ).apply()
                    Log.i(
                        ApiRequest.TAG,
                        "Je set liste locataire dans SharedPreference => " + listeLocataires.toList()
                            .toString()
                    )
                }
            }
        } else {
            Log.e(
                ApiRequest.TAG,
                ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response
            )
            if (fragment != null) {
                // Here and in onFailure a new ReturnDialogFragment is built with the message,
                // instead of reusing ApiRequest.dialogReturn.
                AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName).show(
                    fragment,
                    "returnDialog"
                )
            }
        }
        // For an HTTP error this is the body's data, which Retrofit leaves null, and the box is
        // not consulted.
        callback.invoke(listeLocataires)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Locataire>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        // If the box already holds a list, the failure shows no dialog and that list is handed on
        // as the result.
        if (locatairesSharedPreference.element == null && fragment != null) {
            AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_DAO_SERVICE.displayName).show(
                fragment,
                "returnDialog"
            )
        }
        callback.invoke(locatairesSharedPreference.element)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()
    }
}
