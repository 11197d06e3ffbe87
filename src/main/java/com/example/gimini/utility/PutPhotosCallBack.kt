/*
 * Handles the reply to a Retrofit call returning a wrapped Dataserv. It forwards the unwrapped
 * object to a MutableLiveData and to a caller lambda. Each dialog message starts with
 * ERROR_PUT_PHOTOS, followed by two spaces and the specific cause: JSON decode, HTTP error or
 * service failure. All three outcomes end by calling the lambda, clearing the refresh spinner and
 * calling the inherited dismissDialog.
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

class PutPhotosCallBack(
    activity: Activity?,
    private val fragment: FragmentManager?,
    private val liveData: MutableLiveData<Dataserv?>,
    private val callback: (Dataserv?) -> Unit,
    private val refreshLayout: SwipeRefreshLayout?
) : CustomCallBack<Wrapper<Dataserv>>(activity) {

    override fun onResponse(call: Call<Wrapper<Dataserv>>, response: Response<Wrapper<Dataserv>>) {
        var dataservs: Dataserv? = response.body()?.data
        when {
            response.isSuccessful -> {
                // La requete s'est bien passee .On retourne l'objet contenu dans la reponse
                if (dataservs == null && fragment != null) {
                    // Reached only when data is null and a FragmentManager was passed. A null
                    // result without one falls to the else branch and sets liveData to null.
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
                // errorBody().string() consumes the OkHttp response body, which can be read only
                // once, so it must not be read again after this log.
                Log.e(
                    ApiRequest.TAG,
                    "${ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName} : ${response.code()} ${response.message()} ${response.errorBody()?.string()}"
                )
                // The first log prints the Response summary and the second adds the status, the
                // message and the server's error body. Neither touches liveData, so observers keep
                // their previous value.
                if (fragment != null)
                {
                    ApiRequest.dialogReturn.setMessage(
                        ErrorCustomCode.ERROR_PUT_PHOTOS.displayName + "  " + ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName
                    )
                    ApiRequest.dialogReturn.show(fragment, "returnDialog")
                }
            }
        }
        // The lambda gets the data on success and null on both error branches.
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
        // On failure liveData keeps its previous value and the lambda receives null.
        callback(null)
        refreshLayout?.isRefreshing = false
        dismissDialog()
    }

}
