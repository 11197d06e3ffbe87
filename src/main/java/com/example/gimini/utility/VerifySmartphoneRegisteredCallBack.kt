/*
 * Handles the reply to a Retrofit call returning a wrapped Dataserv and gives the unwrapped value,
 * or null, to the caller's lambda. Errors are logged and, when a FragmentManager is given, shown
 * in ApiRequest.dialogReturn. Each of the two callbacks then stops the optional refresh spinner
 * and calls the inherited dismissDialog, so the lambda must treat null as any failure.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Wrapper
import com.example.gimini.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response

class VerifySmartphoneRegisteredCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {

    override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
        // Null on any non-2xx status, because Retrofit leaves body() null there, and on a 2xx
        // reply without data.
        var dataservs: Dataserv? = response.body()?.data
        when {
            response.isSuccessful -> {
                // La requete s'est bien passee .On retourne l'objet contenu dans la reponse
                if (dataservs == null) {
                    // With no FragmentManager, a 2xx reply without data produces no dialog and no
                    // log; it only reaches the lambda as null.
                    if (fragment != null)
                    {
                        ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                        ApiRequest.dialogReturn.show(fragment, "returnDialog")
                    }
                }
            }
            else -> {
                // S il y a une erreur :
                Log.e(
                    ApiRequest.TAG,
                    "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : $response"
                )
                if (fragment != null)
                {
                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName)
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        // Runs after both branches, so the lambda receives null for a 2xx reply without data and
        // for an HTTP error alike.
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
        // A network or conversion failure also yields null, then the spinner and the dialog are
        // cleared as in onResponse.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

}
