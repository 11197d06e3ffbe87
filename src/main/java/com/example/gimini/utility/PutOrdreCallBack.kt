/*
 * Handles the reply to a Retrofit call whose body wraps one Dataserv. It passes the unwrapped
 * object, or null, to the caller's lambda and reports problems through ApiRequest.dialogReturn.
 * onResponse and onFailure end the same way: they run the lambda, stop the optional swipe-refresh
 * spinner and call the inherited dismissDialog. The caller must therefore treat null as the result
 * of every error path.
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

/**
 * fragment and refreshLayout are optional. With no FragmentManager no dialog is shown, and a 2xx
 * reply without data then reaches the lambda as null with nothing logged.
 */
class PutOrdreCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {

    override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
        // Retrofit leaves body() null for a non-2xx status, so on the else branch dataservs is
        // null. A 2xx reply whose JSON has no data also gives null here.
        var dataservs: Dataserv? = response.body()?.data
        when {
            response.isSuccessful -> {
                // La requete s'est bien passee .On retourne l'objet contenu dans la reponse
                if (dataservs == null) {
                    if (fragment != null)
                    {
                        // The message is set before show so the dialog opens with the decode error
                        // text, under the tag returnDialog.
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
        // Runs after both branches. For example, a 500 reply and a 200 reply without data both
        // reach the lambda as null.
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
        // A network or conversion failure gives the lambda null, which matches the error branches
        // of onResponse.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

}
