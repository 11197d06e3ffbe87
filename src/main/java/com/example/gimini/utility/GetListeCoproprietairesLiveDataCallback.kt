/*
 * Handles the Retrofit reply for the Coproprietaire list like GetListeCoproprietairesCallback, but
 * publishes the result to a MutableLiveData instead of a lambda. A successful list is posted, and
 * when cle is empty it is also saved to MySharedPreference with the current locale and copied into
 * Helper.listeCoproprietairesOffline. An empty body or a failed call falls back to the caller's
 * Ref.ObjectRef holder, which may be replaced here with offline data and then becomes the LiveData
 * value. Both methods end by stopping the refresh spinner and calling dismissDialog. An HTTP error
 * leaves the LiveData untouched.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import com.example.gimini.network.RetrofitManager
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Response
import java.util.ArrayList

class GetListeCoproprietairesLiveDataCallback(activity: Activity?,
                                      private val fragment: FragmentManager?,
                                      private val cle: String,
                                      private val coproprietaires: Ref.ObjectRef<ArrayList<Coproprietaire>?>,
                                      private val liveData: MutableLiveData<ArrayList<Coproprietaire>?>,
                                      private val refreshLayout: SwipeRefreshLayout?): CustomCallBack<Wrapper<ArrayList<Coproprietaire>>>(activity)
{
    override fun onResponse(
        call: Call<Wrapper<ArrayList<Coproprietaire>>>,
        response: Response<Wrapper<ArrayList<Coproprietaire>>>
    )
    {
        // Declared as val because the fallback list is written straight to the LiveData instead of
        // replacing data.
        val data = response.body()?.data

        if(response.isSuccessful)
        {
            // The fallback runs only when a FragmentManager exists; with a null fragment, an empty
            // body goes to the else branch and posts null.
            if(data == null && fragment != null)
            {
                // With cle non-empty and a list already held, the holder is replaced by the
                // offline list for cle. With cle empty, the held list is made the offline list. A
                // null holder leads to the decode error dialog and a null LiveData value.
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
                liveData.value = coproprietaires.element
            }
            else
            {
                // The value is posted before any saving, so observers see the list even when cle
                // is not empty and nothing is stored.
                liveData.value = data
                if(cle == "" && data != null)
                {
                    MySharedPreference(RetrofitManager.instance.applicationContext).setData(data, "listeCoproprietaires")

                    MySharedPreference(RetrofitManager.instance.applicationContext).preference
                                                      .edit()
                                                      .putString("offlineModeCoproprietaires",Helper.getCurrentLocaleAsString())
                                                      .apply()

                    Helper.listeCoproprietairesOffline = data
                    Log.i(ApiRequest.TAG,"Je set liste coproprietaires dans SharedPreference => ${data.toList()}")
                }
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
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<ArrayList<Coproprietaire>>>, t: Throwable)
    {
        t.printStackTrace()
        Log.e(ApiRequest.TAG,"Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : ${t}")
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
        // Unlike an HTTP error in onResponse, a failure still posts a value: the holder's content,
        // which is null when no list was held.
        liveData.value = coproprietaires.element
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }
}
