/*
 * Handles the login reply, a Wrapper holding a list of Authentification. On success the list goes
 * into the LiveData, and the first entry's token and type, plus the identifiant passed in, are
 * saved to shared preferences under token, accountType and accountName. HTTP errors, a null
 * payload and transport failures are logged and reported through dialogReturn with ERROR_CONNEXION
 * as prefix. Every path then calls the callback with the list or null, stops the refresh indicator
 * and runs dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Authentification
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ApiRequest.Companion.TAG
import com.example.gimini.utility.ApiRequest.Companion.dialogReturn
import retrofit2.Call
import retrofit2.Response

class TokenFromAuthSyndicCallback (
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<ArrayList<Authentification>?>,
    private val identifiant: String,
    private val callback: (ArrayList<Authentification>?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<ArrayList<Authentification>>>(activity) {
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Authentification>>>,
        response: Response<Wrapper<ArrayList<Authentification>>>
    ) {
        val data: ArrayList<Authentification>? = response.body()?.data
        if (response.isSuccessful) {
            if (data == null && fragment != null) {
                dialogReturn.setMessage(ErrorCustomCode.ERROR_CONNEXION.displayName)
                dialogReturn.show(fragment, "returnDialog")
            } else {
                // Without a FragmentManager, a null payload also lands here. getOrNull(0) then
                // yields null, as it does for an empty list, so putString is given null for token
                // and accountType, which removes those keys.
                liveData.value = data
                // Store the session of the first account returned
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                    .putString("token", data?.getOrNull(0)?.token).apply()
                // Each key is written through its own editor and apply(), so the three writes are
                // queued separately rather than as one edit.
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                    .putString("accountType",data?.getOrNull(0)?.type).apply()
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                    .putString("accountName",identifiant).apply()
            }
        } else {
            Log.e(TAG, ErrorCustomCode.ERROR_CONNEXION.displayName+" "+ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName+" : " + response)
            if (fragment != null) {
                dialogReturn.setMessage(ErrorCustomCode.ERROR_CONNEXION.displayName+" "+ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Authentification>>>, t: Throwable) {
        t.printStackTrace()
        Log.e(TAG, "Erreur onFailure =>" + ErrorCustomCode.ERROR_DAO_SERVICE.displayName + " : " + t)
        if (fragment!= null){
            dialogReturn.setMessage(ErrorCustomCode.ERROR_CONNEXION.displayName+" "+ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            dialogReturn.show(fragment, "returnDialog")
        }
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
