package com.example.gimini

import android.content.SharedPreferences
import android.os.Looper

import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwnerInitializer

import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.MySharedPreference
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider

import gimini.backend.Backend

import java.util.Locale

import org.junit.Assert.fail
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shared support of the Robolectric tests and of the start command (StartApp).
 *
 * One replacement backend (stubs/backend) runs per JVM on a free loopback port; its base URL is
 * the system property gimini.baseUrl, which RetrofitManager reads when its class is first loaded.
 * Surefire starts it through [AppTestListener] (pom.xml) before any test class creates the app,
 * which also makes the app's libraries take their Android paths (java.vm.name, see init).
 * The device-licence check stays in force: tests begin behind it, with [leaveLogin].
 */
object AppTest {

    init {
        // As on a device: Retrofit then delivers its answers on the main looper, as the app's
        // callbacks expect (they set LiveData values), instead of on OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik")
    }

    val baseUrl: String = System.getProperty("gimini.baseUrl")
        ?: Backend.start(0).baseUrl().also { System.setProperty("gimini.baseUrl", it) }

    /** The logins of the backend's data file (stubs/backend/data.json). */
    val passwords = mapOf(
        "syndic" to "syndic2024",
        "gerance" to "gerance2024",
        "mixte" to "mixte2024",
        "assistante" to "assist2024"
    )

    /** Preferences left by the first login of each name in this sandbox, written again on each call. */
    private val logins = HashMap<String, Map<String, Any?>>()

    fun preferences(): SharedPreferences =
        MySharedPreference(RetrofitManager.instance.applicationContext).preference

    /**
     * Leaves the preferences a successful login leaves, as ConnexionActivity's path writes them:
     * token, accountType and accountName (TokenFromAuthSyndicCallback), identifiant and password,
     * accountMixteType "SYNDIC" for a MIXTE account, the forced preload of the five master lists
     * for SYNDIC and MIXTE accounts, then isConnected. The first call of a login signs in against
     * the backend through ApiRequest.getTokenFromAuthSyndic; later calls write the same values
     * again (a drawer screen signs out once the licence refusal arrives). [utilisateurKey] is what
     * ChoisirUtilisateurActivity leaves once the user is chosen.
     */
    fun leaveLogin(login: String, utilisateurKey: String? = null) {
        val editor = preferences().edit()
        for ((key, value) in logins.getOrPut(login) { signIn(login) }) {
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                else -> editor.putString(key, value as String?)
            }
        }
        if (utilisateurKey != null) editor.putString("utilisateurKey", utilisateurKey)
        editor.commit()
    }

    private fun signIn(login: String): Map<String, Any?> {
        val password = passwords.getValue(login)
        val before = HashMap(preferences().all)
        var answered = false
        ApiRequest.getTokenFromAuthSyndic(null, null, null, login, password) { accounts ->
            if (accounts == null) fail("login $login refused by the backend at $baseUrl")
            answered = true
        }
        waitUntil { answered }
        val preference = preferences()
        preference.edit().putString("identifiant", login).putString("password", password).apply()
        val accountType = preference.getString("accountType", null)!!.uppercase(Locale.getDefault())
        if (accountType == "MIXTE") preference.edit().putString("accountMixteType", "SYNDIC").apply()
        if (accountType == "SYNDIC" || accountType == "MIXTE") {
            var loaded = 0
            ApiRequest.getListeSyndicat(null, null, null, true) { loaded++ }
            waitUntil { loaded == 1 }
            ApiRequest.getListeCoproprietaires(null, null, null, true) { loaded++ }
            waitUntil { loaded == 2 }
            ApiRequest.getListeTiersComplet(null, null, null, true) { loaded++ }
            waitUntil { loaded == 3 }
            ApiRequest.getListeUrgencesComplet(null, null, null, true) { loaded++ }
            waitUntil { loaded == 4 }
            ApiRequest.getListeSignalementsComplet(null, null, null, true) { loaded++ }
            waitUntil { loaded == 5 }
        }
        preference.edit().putBoolean("isConnected", true).apply()
        return preference.all.filter { (key, value) -> before[key] != value }
    }

    /**
     * Runs the main looper's due tasks until [condition] holds (answers of the backend arrive on
     * OkHttp's threads and are posted to the main looper); fails the test after [timeoutMillis].
     */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            runDueTasks()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    /**
     * Runs the tasks due on the main looper, at most a thousand: an endless animation (the login
     * screen's loader) keeps posting frames at the same instant, so idle() would never return.
     */
    fun runDueTasks() {
        val looper = shadowOf(Looper.getMainLooper())
        var count = 0
        while (!looper.isIdle && count++ < 1000) looper.runOneTask()
    }

    /**
     * Takes the app's one shared error dialog (ApiRequest.dialogReturn, kept for the sandbox's
     * life) off the screen of an earlier test, so that it can be shown again. The dismissal is run
     * at once on that screen's FragmentManager: left to the main looper, it may never run there
     * (Robolectric drops the looper's messages between tests), and the dialog then stays added.
     */
    fun releaseSharedDialog() {
        val dialog = ApiRequest.dialogReturn
        if (dialog.isAdded) {
            val manager = dialog.parentFragmentManager
            dialog.dismissAllowingStateLoss()
            manager.executePendingTransactions()
        }
    }

    /**
     * Sets up the content providers of the merged manifest that Robolectric does not start:
     * Firebase (drawer screens ask it for the push token), ProcessLifecycleOwner and Picasso; frees
     * the shared error dialog ([releaseSharedDialog]) and empties FileProvider's static cache of
     * resolved roots, which would still point at an earlier test's data folder.
     */
    fun providers() {
        releaseSharedDialog()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.gimini.firebaseinitprovider")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.example.gimini.lifecycle-process")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.example.gimini.com.squareup.picasso")
    }
}

/** Surefire run listener (pom.xml): starts the backend before the first test class creates the app. */
class AppTestListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        println("Backend: ${AppTest.baseUrl}")
    }
}
