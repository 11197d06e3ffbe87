package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import retrofit2.Call
import retrofit2.Response

/**
 * Owner list callback that caches successful results in shared preferences and, on network
 * failure, falls back to the list passed in as proprietairesSharedPreference.
 */
class ProprietairesCallBack(activity: Activity?, private val fragment: FragmentManager?, private val callback: (ArrayList<Proprietaire>?) -> Unit, private val RefreshLayout: SwipeRefreshLayout?, private val proprietairesSharedPreference: ArrayList<Proprietaire>?) : CustomCallBack<Wrapper<ArrayList<Proprietaire>>>(activity) {

    override fun onResponse(call: Call<Wrapper<ArrayList<Proprietaire>>?>, response: Response<Wrapper<ArrayList<Proprietaire>>?>) {
        val proprietairesBody: ArrayList<Proprietaire>? = response.body()?.data
        if (response.isSuccessful) {
            // Si le serveur a bien répondu sans données, on affiche une erreur, sinon on enregistre la liste dans les SharedPreference
            if (proprietairesBody == null && fragment != null) {
                AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE.displayName).show(fragment, "returnDialog")
            } else if (proprietairesBody != null) {
                // Only a non-null list is stored, with Helper.getCurrentLocaleAsString() saved under
                // "offlineModeProprietaires" beside it; a null body without a FragmentManager does
                // nothing.
                MySharedPreference(RetrofitManager.instance.applicationContext).setData(proprietairesBody, "listeProprietaires")
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit().putString("offlineModeProprietaires",
                        Helper.getCurrentLocaleAsString()).apply()
                Log.i(ApiRequest.TAG, "Je set liste proprietaires dans SharedPreference => " + proprietairesBody.toList())
            }
        } else { // Si le serveur a répondu avec un code d'erreur
            Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName + " : " + response)
            if (fragment != null) {
                AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName).show(fragment, "returnDialog")
            }
        }
        // Error statuses and missing data pass null here; the cached list is used only in
        // onFailure.
        callback(proprietairesBody)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Proprietaire>>?>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG, ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)  // Si la requête n'a pas pu aboutir (problème de réseau...)
        // With a cached list the failure shows no dialog and the caller gets that list instead.
        if (proprietairesSharedPreference == null && fragment != null) {
            AlertDialogCustom.ReturnDialogFragment(ErrorCustomCode.ERROR_DAO_SERVICE.displayName).show(fragment, "returnDialog")
        }
        callback(proprietairesSharedPreference)
        RefreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
