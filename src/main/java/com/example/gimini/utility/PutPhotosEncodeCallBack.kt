/*
 * Processes the reply to a Retrofit call returning a wrapped Dataserv. It follows the same flow as
 * PutPhotosCallBack: the data goes to a MutableLiveData and to a lambda, and errors are prefixed
 * with ERROR_PUT_PHOTOS in ApiRequest.dialogReturn. The spinner and the inherited dismissDialog
 * are handled last on every path.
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

class PutPhotosEncodeCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<Dataserv?>,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {

    override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
        // Null both when a 2xx body lacks data and on any non-2xx status, since Retrofit leaves
        // body() null for error responses.
        var dataservs: Dataserv? = response.body()?.data
        when {
            response.isSuccessful -> {
                // La requete s'est bien passee .On retourne l'objet contenu dans la reponse
                if (dataservs == null && fragment != null) {
                    // Reached only when data is null and a FragmentManager exists. Otherwise the
                    // else branch assigns dataservs, possibly null, to liveData.
                    ApiRequest.dialogReturn.setMessage(
                        ErrorCustomCode.ERROR_PUT_PHOTOS.displayName + "  " + ErrorCustomCode.ERROR_JSON_DECODE.displayName
                    )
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
                // Reading errorBody().string() consumes the body stream, so this is the single
                // place the server's error text can be read from this response.
                Log.e(
                    ApiRequest.TAG,
                    "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : ${response.code()} ${response.message()} ${response.errorBody()?.string()}"
                )
                if (fragment != null)
                {
                    // The dialog text is the ERROR_PUT_PHOTOS display name, two spaces, then the
                    // ERROR_JSON_DECODE_SUCCESSFUL display name.
                    ApiRequest.dialogReturn.setMessage(
                        ErrorCustomCode.ERROR_PUT_PHOTOS.displayName + "  " + ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                    )
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        // Every error branch passes null, so callers cannot tell a decode problem from an HTTP
        // error by the argument alone.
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
            ApiRequest.dialogReturn.setMessage(
                ErrorCustomCode.ERROR_PUT_PHOTOS.displayName + "  " + ErrorCustomCode.ERROR_DAO_SERVICE.displayName
            )
            ApiRequest.dialogReturn.show(fragment, "returnDialog")
        }
        // A failure leaves liveData unchanged and the lambda receives null.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

}
