/*
 * When used as the app's Application class, onCreate publishes the instance and seeds a default
 * preference. The companion builds one OkHttp client, one Retrofit and the serviceJson proxy that
 * callers share.
 */
package com.example.gimini.network

import android.app.Application
import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager : Application() {

    override fun onCreate() {

        super.onCreate()
        // Set first, so code reading RetrofitManager.instance after onCreate gets this object.
        // Reading it earlier throws UninitializedPropertyAccessException.
        instance=this
        val sharedPref = getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        val token = sharedPref.getString("token",null)
        var savePhotogallery=sharedPref.getString("parametrageSavePhotoGallery",null)
        // Writes "1" only when the key is absent, so a value that is already stored is kept across
        // launches.
        if(savePhotogallery==null){
            getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE).edit().putString("parametrageSavePhotoGallery", "1").apply()
        }
        Log.i("RetrofitManager", "L'application se lance et savePhoto => $savePhotogallery")
}


    companion object {
        lateinit var instance: RetrofitManager
                private set


        // Les URL contiennent le token et le mot de passe : le contenu des requetes n'est pas journalise
        private val httpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.NONE))
                .build()

        /**
         * Retrofit requires the base URL to end in '/', so a gimini.baseUrl property without it
         * makes this builder throw. Relative endpoint paths are appended after the base URL's last
         * segment.
         */
        private val retrofit = Retrofit.Builder()
                .client(httpClient)
                .baseUrl(System.getProperty("gimini.baseUrl", "https://cloud.backend.example/rest/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        /**
         * Created once from the interface; callers share this proxy and its client.
         */
        val serviceJson: HttpBinServiceJson =retrofit.create(HttpBinServiceJson::class.java)
    }
}
