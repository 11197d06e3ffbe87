/*
 * Handles the reply to a request returning an IsRegroup payload and stores a successful result as
 * an "isConnected" flag. A non-null payload on a 2xx reply writes true under that key in the
 * preferences held by MySharedPreference. Any other outcome shows a connection error through the
 * shared ApiRequest.dialogReturn when a FragmentManager exists. There is no LiveData here, so the
 * caller learns the result only through callback, which runs before the spinner stops and
 * dismissDialog is called.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.IsRegroup
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import retrofit2.Call
import retrofit2.Response

class IsRegroupCallBack constructor(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (IsRegroup?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?,

    ) : CustomCallBack<Wrapper<IsRegroup>>(activity) {
    override fun onResponse(call: Call<Wrapper<IsRegroup>>, response: Response<Wrapper<IsRegroup>>) {
        val result = response.body()
        val data = result?.data
        if(response.isSuccessful){
            // This null check does not depend on fragment, so a null payload never writes the
            // flag, even when no dialog can be shown.
            if (data == null) {
                if (fragment != null) {
                    ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName
                    ApiRequest.dialogReturn.show(fragment,"returnDialog")
                }
            }else{
                // The preferences are opened with the application context from
                // RetrofitManager.instance, not with the activity passed to this callback.
                val rManager = RetrofitManager.instance
                val mySharedPreference = MySharedPreference(
                    rManager.applicationContext
                )
                val editor = mySharedPreference.preference.edit()
                // apply writes in the background, and this class only ever sets the flag to true.
                editor.putBoolean("isConnected", true).apply()
            }
        } else {
            Log.e(ApiRequest.TAG,ErrorCustomCode.ERROR_CONNEXION.displayName +" "+ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName+" : "+response)
            if (fragment != null) {
                ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName +" "+ ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                ApiRequest.dialogReturn.show(fragment,"returnDialog")
            }
        }
        // The payload reaches the caller on both the success and error paths, and is null whenever
        // no flag was written.
        callback(data)
        refreshLayout?.let {
            it.isRefreshing = false
        }
         dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<IsRegroup>>, t: Throwable) {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>"+ErrorCustomCode.ERROR_DAO_SERVICE.displayName+" : "+t)
        if (fragment != null) {
            // The dialog combines the connection and service error names, while the log line above
            // names only the service error.
            ApiRequest.dialogReturn.message = ErrorCustomCode.ERROR_CONNEXION.displayName +" " + ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            ApiRequest.dialogReturn.show(fragment,"returnDialog")
        }
        callback(null)
        refreshLayout?.let {
            it.isRefreshing = false
        }
        dismissDialog()

    }
}
