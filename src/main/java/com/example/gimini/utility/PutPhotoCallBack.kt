/*
 * Handles the reply to a Retrofit call returning a wrapped Dataserv. It publishes the unwrapped
 * object to a MutableLiveData for observers and also hands it to a lambda. Errors are logged, and
 * they are shown in ApiRequest.dialogReturn when a FragmentManager is given. Every path, success
 * or failure, then calls the lambda, stops the optional refresh spinner and calls the inherited
 * dismissDialog.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class PutPhotoCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<Dataserv?>,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {

    override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
        var dataservs: Dataserv? = response.body()?.data
        when {
            // On a 2xx status there are three cases. Data present: liveData gets it. Data null
            // with a FragmentManager: the dialog is shown and liveData is left unchanged. Data
            // null without one: the else branch sets liveData to null. Assigning value rather than
            // using postValue requires this code to run on the main thread.
            response.isSuccessful -> {
                // La requete s'est bien passee .On retourne l'objet contenu dans la reponse
                if (dataservs == null && fragment != null) {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                } else {
                    //on ecoute  les modifications
                    liveData.value = dataservs
                }
            }
            else -> {
                // S il y a une erreur :
                Log.e(
                    ApiRequest.TAG,
                    "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response"
                )
                // A non-2xx reply leaves liveData unchanged, so observers keep the previous value
                // while the lambda receives null.
                if (fragment != null)
                {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        callback(dataservs)

        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

    override fun onFailure(call: Call<Wrapper<Dataserv>>, t: Throwable) {
        t.printStackTrace()
        Log.e(
            ApiRequest.TAG,
            "Erreur onFailure =>${ErrorCustomCode.ERROR_DAO_SERVICE.displayName} : $t"
        );
        if (fragment != null)
        {
            ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_DAO_SERVICE.displayName)
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // A failure also leaves liveData as it was; only the lambda learns of it, and it receives
        // null.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

}
