/*
 * Handles the Retrofit reply for the Coproprietaire list and keeps an offline copy in step with
 * it. When cle is empty and the server returns a list, that list is stored in MySharedPreference
 * together with the current locale, and in Helper.listeCoproprietairesOffline. When the body is
 * empty or the call fails, the code falls back to the caller's Ref.ObjectRef holder, which it may
 * replace with offline data. The resulting list always goes to the lambda before the spinner stops
 * and dismissDialog runs.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import kotlin.Unit
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Response
import java.util.ArrayList

class GetListeCoproprietairesCallback(activity: Activity?,
                                      private val fragment: FragmentManager?,
                                      private val cle: String,
                                      private val coproprietaires: Ref.ObjectRef<ArrayList<Coproprietaire>?>,
                                      private val callback: (listeCoproprietaires: ArrayList<Coproprietaire>?) -> Unit,
                                      private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Coproprietaire>>>(activity)
{
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Coproprietaire>>>,
        response: Response<Wrapper<ArrayList<Coproprietaire>>>
    )
    {
        // Declared as var because an empty success body is replaced below by the holder's content.
        var data = response.body()?.data

        if(response.isSuccessful)
        {
            if(data == null && fragment != null)
            {
                // With a non-empty cle and a list already held, the holder is replaced by
                // Helper.getListeCoproprietairesOffline(cle). With an empty cle, the held list
                // becomes the offline list. The decode error is shown only when the holder is
                // null.
                if(cle != "" && coproprietaires.element != null)
                {
                    coproprietaires.element = Helper.getListeCoproprietairesOffline(cle)
                }
                else if(cle == "" && coproprietaires.element != null)
                {
                    Helper.listeCoproprietairesOffline = coproprietaires.element!!
                }
                else if(coproprietaires.element == null)
                {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
                // The callback therefore receives the fallback list, or null when the holder was
                // null.
                data = coproprietaires.element
            }
            else if(cle == "" && data != null)
            {
                // Only a list fetched with an empty cle is persisted, under the key
                // listeCoproprietaires, with the locale string saved next to it.
                MySharedPreference(RetrofitManager.instance.applicationContext).setData(data, "listeCoproprietaires")

                MySharedPreference(RetrofitManager.instance.applicationContext).preference
                                                  .edit()
                                                  .putString("offlineModeCoproprietaires",Helper.getCurrentLocaleAsString())
                                                  .apply()

                Helper.listeCoproprietairesOffline = data
                Log.i(ApiRequest.TAG,"Je set liste coproprietaires dans SharedPreference => ${data.toList()}")
            }
        }
        else
        {
            Log.e(ApiRequest.TAG,"${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : ${response}")
            if(fragment != null)
            {
                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                ApiRequest.dialogReturn.show(fragment, "returnDialog")
            }
        }
        callback(data)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Coproprietaire>>>, t: Throwable)
    {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : ${t}")
        // Uses the same fallback as for an empty success body, but here the dialog appears only
        // when the holder is null, and the callback gets the holder's content.
        if(coproprietaires.element != null && cle != "")
        {
            coproprietaires.element = Helper.getListeCoproprietairesOffline(cle)
        }
        else if(coproprietaires.element != null && cle == "")
        {
            Helper.listeCoproprietairesOffline = coproprietaires.element!!
        }
        else if(fragment != null)
        {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        callback(coproprietaires.element)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
