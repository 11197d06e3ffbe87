/*
 * Mirrors the callback-based variant but publishes the emergency list through a MutableLiveData
 * instead of a function. The same shared Ref.ObjectRef holder and cle decide the offline fallback
 * via Helper.getListeUrgencesCompletOffline. An empty cle with fresh data caches that data in
 * shared preferences. Setting liveData.value rather than calling postValue means these methods
 * must run on the main thread.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Response

class ListeUrgencesCompletLiveDataCallback(act: Activity?, private val fragment: FragmentManager?,
                                              private val evenements: Ref.ObjectRef<ArrayList<Evenement>?>,
                                              private val cle: String, private val liveData: MutableLiveData<ArrayList<Evenement>?>,
                                              private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Evenement>>>(act) {

    override fun onResponse(
        call: Call<Wrapper<ArrayList<Evenement>>>,
        response: Response<Wrapper<ArrayList<Evenement>>>
    ) {
        // Kept as val because an empty reply is published straight from the holder rather than
        // copied into this variable.
        val evenements2 = response.body()?.data
        if (response.isSuccessful) {
            if (evenements2 == null) {
                if (evenements.element != null && cle != "") {
                    evenements.element = Helper.getListeUrgencesCompletOffline(cle)
                } else if (evenements.element == null && fragment != null) {
                    ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE.displayName
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
                // A successful empty reply publishes the holder's value, which may be null when no
                // earlier list existed.
                liveData.value = evenements.element
            }
            else {

                // Observers see fresh data before the cache write runs.
                liveData.value = evenements2

                if (cle == "" && evenements2 != null) {
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(evenements2, "listeEvenements")
                    MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putString("offlineModeEvenements", Helper.getCurrentLocaleAsString()).apply()
                    Log.i(ApiRequest.TAG, "Je set liste événements dans SharedPreference => ${evenements2.toList()}")
                }
            }

        } else {
            // A non-2xx response leaves liveData unchanged, so observers keep their previous
            // value; only the dialog and spinner react.
            Log.e(ApiRequest.TAG, "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response")
            if (fragment != null){
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Evenement>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t")

        // Same fallback rule as onResponse: an existing list with a non-empty cle is replaced by
        // the offline copy, while an empty cle keeps the existing list without a dialog.
        if (evenements.element != null && cle != "") {
            evenements.element = Helper.getListeUrgencesCompletOffline(cle)
        } else if (evenements.element == null) {
            if (fragment != null){
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_DAO_SERVICE.displayName
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        refreshLayout?.isRefreshing = false
        // Unlike onResponse, the failure path always publishes, pushing the holder's value even
        // when it is unchanged.
        liveData.value = evenements.element
        dismissDialog()
    }
}
