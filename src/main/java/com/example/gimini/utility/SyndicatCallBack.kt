package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import retrofit2.Call
import retrofit2.Response

/**
 * Building list callback with no result lambda: results reach callers only through the LiveData,
 * which is typed nullable because it can receive null.
 */
class SyndicatCallBack(activity: Activity?, private val fragment: FragmentManager?, private val liveData: MutableLiveData<ArrayList<Immeuble>?>, private val RefreshLayout: SwipeRefreshLayout?, private val immeublesSharedPreference: ArrayList<Immeuble>?): CustomCallBack<Wrapper<ArrayList<Immeuble>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Immeuble>>?>, response: Response<Wrapper<ArrayList<Immeuble>>?>) {
        val immeublesBody: ArrayList<Immeuble>? = response.body()?.data
        if (response.isSuccessful) {
            // Si le serveur a bien répondu sans données, on affiche une erreur, sinon on met à jour le LiveData et on enregistre la liste dans les SharedPreference
            if (immeublesBody == null && fragment != null) {
                AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE.displayName).show(fragment, "returnDialog")
            } else {
                // Set before the null check, so a null body without a FragmentManager still sets
                // the LiveData to null; only a non-null list is cached.
                liveData.value = immeublesBody
                if (immeublesBody != null) {
                    // Stored under "listeImmeubles", with Helper.getCurrentLocaleAsString() under
                    // "offlineModeImmeubles".
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(immeublesBody, "listeImmeubles")
                    MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putString("offlineModeImmeubles",
                            Helper.getCurrentLocaleAsString()).apply()
                    Log.i(ApiRequest.TAG, "Je set liste immeuble dans SharedPreference => " + immeublesBody.toList())
                }
            }
        } else { // Si le serveur a répondu avec un code d'erreur
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName).show(fragment, "returnDialog")
            }
        }
        // Error statuses leave the LiveData and the stored list unchanged.
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Immeuble>>?>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)  // Si la requête n'a pas pu aboutir (problème de réseau...)
        // The cached list, when there is one, replaces the dialog and is published instead.
        if (immeublesSharedPreference == null && fragment != null) {
            AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_DAO_SERVICE.displayName).show(fragment, "returnDialog")
        }
        liveData.value = immeublesSharedPreference
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
