/*
 * Keeps app settings and cached entity lists in one private SharedPreferences file, under the key
 * constants below. Scalars are stored directly, while lists are turned into JSON text with Gson
 * and read back with a TypeToken or element by element. Every write goes through apply(), so new
 * values show up at once for later reads through this class, and the save to disk happens in the
 * background. Several instances built from any Context share the same stored data, because they
 * open the same file name.
 */
package com.example.gimini.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.gimini.entity.Immeuble
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class MySharedPreference(context: Context) {

    companion object {
        const val PREFERENCE_NAME = "sharedPreferenceGimini"
        const val PREFERENCE_IDENTIFIANT = "identifiant"
        const val PREFERENCE_PASSWORD = "password"
        const val PREFERENCE_ACCOUNT_TYPE = "accountType"
        const val PREFERENCE_ACCOUNT_MIXTE_TYPE = "accountMixteType"
        const val PREFERENCE_ACCOUNT_NAME = "accountName"
        const val PREFERENCE_IS_CONNECTED = "isConnected"
        const val PREFERENCE_LOGIN_COUNT = "loginCount"
        const val PREFERENCE_UTILISATEUR_KEY = "utilisateurKey"
        const val PREFERENCE_TOKEN = "token"
        const val PREFERENCE_TOKEN_FIREBASE = "PREFERENCE_TOKEN_FIREBASE"

        const val PREFERENCE_LISTE_IMMEUBLES = "listeImmeubles"
        const val PREFERENCE_LISTE_PROPRIETAIRES = "listeProprietaires"
        const val PREFERENCE_LISTE_COPROPRIETAIRES = "listeCoproprietaires"
        const val PREFERENCE_LISTE_LOCATAIRES = "listeLocataires"
        const val PREFERENCE_LISTE_INTERVENANTS = "listeIntervenants"
        const val PREFERENCE_LISTE_EVENEMENTS = "listeEvenements"
        const val PREFERENCE_LISTE_DOCUMENTS = "listeDocuments"
        const val PREFERENCE_LISTE_SIGNALEMENTS = "listeSignalements"

        const val PREFERENCE_OFFLINE_MODE_IMMEUBLES = "offlineModeImmeubles"
        const val PREFERENCE_OFFLINE_MODE_PROPRIETAIRES = "offlineModeProprietaires"
        const val PREFERENCE_OFFLINE_MODE_COPROPRIETAIRES = "offlineModeCoproprietaires"
        const val PREFERENCE_OFFLINE_MODE_LOCATAIRES = "offlineModeLocataires"
        const val PREFERENCE_OFFLINE_MODE_INTERVENANTS = "offlineModeIntervenants"
        const val PREFERENCE_OFFLINE_MODE_EVENEMENTS = "offlineModeEvenements"
        const val PREFERENCE_OFFLINE_MODE_SIGNALEMENTS = "offlineModeSignalements"

        const val PREFERENCE_SITUATION_PROPRIETAIRE = "situationProprietaire"

        const val PREFERENCE_SAVE_PHOTO_GALLERY = "parametrageSavePhotoGallery"
        const val PREFERENCE_TRI_COPROPRIETAIRES = "parametrageTriCoproprietaires"
        const val PREFERENCE_VISITE_IMMEUBLE = "visiteImmeubleNouv"


    }
    /**
     * A Kotlin property named preference would produce a JVM getter getPreference(), which clashes
     * with the explicit function below, so the getter is renamed.
     */
    @get:JvmName("preferenceField")
    val preference: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    fun getPreference() = preference
    /**
     * Shared by immeubles, getData and setData, while getObjectList creates its own instance.
     */
    val gson = Gson()

    /**
     * Reads 0 until a count has been written.
     */
    var loginCount: Int
        get() = preference.getInt(PREFERENCE_LOGIN_COUNT, 0)
        set(count) {
            val editor = preference.edit()
            editor.putInt(PREFERENCE_LOGIN_COUNT, count)
            editor.apply()
        }


    var immeubles: ArrayList<Immeuble>
        get() {
            val json = preference.getString(PREFERENCE_LISTE_IMMEUBLES, null)
            // The anonymous TypeToken subclass keeps the generic argument, so Gson builds Immeuble
            // objects instead of generic maps.
            val type = object : TypeToken<ArrayList<Immeuble>>(){}.type
            // If the key is absent, json is null and Gson returns null, so the elvis operator
            // gives a fresh empty list.
            return gson.fromJson<ArrayList<Immeuble>>(json,type) ?: ArrayList()
        }
        set(immeubles) {
            val json = gson.toJson(immeubles)
            preference.edit().putString(PREFERENCE_LISTE_IMMEUBLES, json).apply()
        }

    /**
     * The caller must pass a Type that matches T, for example one taken from a TypeToken as in
     * immeubles, because nothing here checks the result against T.
     */
    fun <T> getData(preferenceKey: String, typeToken: Type): T {
        val json = preference.getString(preferenceKey, null)
        return gson.fromJson(json,typeToken)
    }

    /**
     * The whole list is serialised and replaces whatever was stored under the key.
     */
    fun <T> setData(list: ArrayList<T>, preferenceKey: String) {
        val json = gson.toJson(list)
        Log.i("MySharedPreference", "On set la clé : $preferenceKey par la valeur $json")
        preference.edit().putString(preferenceKey, json).apply()
    }

    // Returns an empty list when the key is missing or the stored JSON can't be parsed
    fun <T> getObjectList(preferenceKey: String, cls : Class<T>) : ArrayList<T> {
        val finalList = ArrayList<T>()
        try {
            val json = preference.getString(preferenceKey, null)
            val gson = Gson()
            // A null or non-array value throws here and is caught below, so nothing is added.
            val array: JsonArray = JsonParser().parse(json).getAsJsonArray()

            for (e: JsonElement in array) {
                // Each element is decoded with the raw class, so no TypeToken is needed. If one
                // element fails, the elements already added are kept and the rest are skipped.
                finalList.add(gson.fromJson(e, cls))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return finalList
    }

}
