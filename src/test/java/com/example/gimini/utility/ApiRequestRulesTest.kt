/*
 * Under Robolectric, these tests check how ApiRequest's list requests choose between the copy kept
 * in shared preferences and the backend, and how an error answer is shown. Before each test, setUp
 * releases the shared dialog, calls AppTest.leaveLogin with "syndic" and empties Helper's two
 * offline lists. Tests then seed preferences through cache, which stores a list's JSON under
 * "liste<Name>" and its stamp under "offlineMode<Name>". Each request is turned into a plain value
 * by answer for the callback form or by published for the LiveData form. offline wraps a block so
 * that its HTTP requests fail.
 */
package com.example.gimini.utility

import android.app.AlertDialog

import androidx.lifecycle.LiveData

import com.example.gimini.AppTest
import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.network.RetrofitManager

import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.OkHttpClient

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Rules the jobs rest on, through ApiRequest and its callbacks against the backend: the offline
 * cache of the master lists, keyed filtering of a cached list, and error answers reaching the
 * shared error dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ApiRequestRulesTest {

    /**
     * Keys the backend is expected to give for getListeSyndicat, in that order. A result of
     * ["9999999"] instead shows that the cached list answered.
     */
    private val serverBuildings = listOf("1000001", "1000002", "1000003")

    /** A stamp that the freshness rule accepts (this morning, 07:00:00) and one it rejects. */
    private val fresh = Helper.getCurrentLocaleDateMorningAsString()
    /**
     * This is one second before this morning's stamp, in the same text form: a 07:00:00 morning
     * gives 06:59:59 of the same day.
     */
    private val stale = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        .format(Helper.getCurrentLocaleDateMorning().time - 1000)

    @Before
    fun setUp() {
        AppTest.releaseSharedDialog()
        AppTest.leaveLogin("syndic")
        // in-memory copies of the lists, kept by the app for the process's life
        Helper.listeCoproprietairesOffline = ArrayList()
        Helper.listeIntervenantsOffline = ArrayList()
    }

    @After
    fun tearDown() {
        AppTest.releaseSharedDialog()
    }

    /**
     * commit writes synchronously, so both values are stored before the request reads them. The
     * list "Immeubles" gives the keys listeImmeubles and offlineModeImmeubles, which are checked
     * below.
     */
    private fun cache(list: String, stamp: String, json: String) {
        AppTest.preferences().edit().putString("liste$list", json).putString("offlineMode$list", stamp).commit()
    }

    private fun cacheBuildings(stamp: String) =
        cache("Immeubles", stamp, """[{"cle":"9999999","nom":"EN CACHE"}]""")

    private fun <T> answer(request: ((T?) -> Unit) -> Unit): T? {
        // The flag, not the result, ends the wait, so a callback that answers null still returns;
        // errorStatusShowsSharedDialog relies on that.
        var answered = false
        var result: T? = null
        request { result = it; answered = true }
        AppTest.waitUntil { answered }
        return result
    }

    private fun <T : Any> published(data: LiveData<T?>): T {
        AppTest.waitUntil(5_000) { data.value != null }
        return data.value!!
    }

    /**
     * The !! makes the test fail when the callback receives null.
     */
    private fun buildings(force: Boolean = false) =
        answer { callback -> ApiRequest.getListeSyndicat(null, null, null, force, callback) }!!.map { it.cle }

    /** Runs [block] with the backend out of reach: requests go to the closed proxy port 9. */
    private fun offline(block: () -> Unit) {
        // The client is read by reflection from RetrofitManager's private httpClient field;
        // get(null) reads it as a static field.
        val client = RetrofitManager::class.java.getDeclaredField("httpClient")
            .apply { isAccessible = true }.get(null) as OkHttpClient
        // Idle pooled connections are closed so that the next request opens a new one. That new
        // connection picks up the proxy set below instead of reusing a direct connection.
        client.connectionPool().evictAll()
        val saved = listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts").associateWith { System.getProperty(it) }
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "9")
        // An empty value removes the JDK's default exemption of localhost and 127.* from proxying,
        // so a loopback backend is no longer reached directly.
        System.setProperty("http.nonProxyHosts", "")
        try {
            block()
        } finally {
            // Each property is restored as it was, and those that were unset are cleared, so later
            // tests reach the backend directly again.
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    // ---- offline cache of the master lists

    @Test
    fun freshCacheIsUsedWithoutAsking() {
        cacheBuildings(fresh)

        // With a fresh stamp, the single cached key is expected back rather than the backend's
        // list.
        assertEquals(listOf("9999999"), buildings())
    }

    @Test
    fun staleCacheIsRefreshedAndStored() {
        cacheBuildings(stale)

        assertEquals(serverBuildings, buildings())
        // The stored list must now hold the backend's keys, and the stamp must have moved off the
        // stale value.
        val stored = MySharedPreference(RetrofitManager.instance).getObjectList("listeImmeubles", com.example.gimini.entity.Immeuble::class.java)
        assertEquals(serverBuildings, stored.map { it.cle })
        assertNotEquals(stale, AppTest.preferences().getString("offlineModeImmeubles", null))
    }

    @Test
    fun forcedRefreshBypassesFreshCache() {
        cacheBuildings(fresh)

        assertEquals(serverBuildings, buildings(force = true))
    }

    @Test
    fun cachedListIsUsedWhenServerIsOutOfReach() {
        cacheBuildings(stale)
        // Both lists are stale, so only the backend's failure can lead to the cached copies being
        // used.
        cache("Intervenants", stale, """[{"cle":"EN CACHE"}]""")

        offline {
            assertEquals(listOf("9999999"), buildings())
            assertEquals(listOf("9999999"), published(ApiRequest.getListeSyndicat(null, null, null, false)).map { it.cle })
            assertEquals(listOf("EN CACHE"), answer { callback -> ApiRequest.getListeTiersComplet(null, null, null, false, callback) }!!.map { it.cle })
            // The list is emptied between the callback and LiveData forms, so the second answer
            // cannot come from what the first call may have left in memory.
            Helper.listeIntervenantsOffline = ArrayList()
            assertEquals(listOf("EN CACHE"), published(ApiRequest.getListeTiersComplet(null, null, null, false)).map { it.cle })
        }
    }

    // ---- keyed filtering of a cached list

    @Test
    fun keyedRequestFiltersCachedListLikeServer() {
        for (list in listOf("Coproprietaires", "Evenements")) {
            // Only the stamps are made fresh, and no list is stored under liste<Name>. The answers
            // with force false are compared with those of force true.
            AppTest.preferences().edit().putString("offlineMode$list", fresh).commit()
        }

        val coOwners = answer { callback -> ApiRequest.getListeCoproprietaires(null, null, null, false, "1000002", callback) }!!
        val coOwnersOfServer = answer { callback -> ApiRequest.getListeCoproprietaires(null, null, null, true, "1000002", callback) }!!
        assertEquals(listOf("100000200001", "100000200002", "100000200003"), coOwners.map { it.cle })
        assertEquals(coOwnersOfServer.map { it.cle }, coOwners.map { it.cle })

        // The empty last argument is passed to both calls alike, and the expected keys all start
        // with 1000001.
        val events = answer { callback -> ApiRequest.getListeUrgencesComplet(null, null, null, false, "1000001", "", callback) }!!
        val eventsOfServer = answer { callback -> ApiRequest.getListeUrgencesComplet(null, null, null, true, "1000001", "", callback) }!!
        assertEquals(listOf("100000100001", "100000100002", "100000100003"), events.map { it.cle })
        assertEquals(eventsOfServer.map { it.cle }, events.map { it.cle })
    }

    // ---- error answers reach the shared error dialog

    private fun shownMessage(): String? {
        // This waits until the latest AlertDialog is showing. Its message is read through
        // Robolectric's shadow and is null when the dialog has none.
        AppTest.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message?.toString()
    }

    @Test
    fun errorStatusShowsSharedDialog() {
        val activity = Robolectric.buildActivity(ConnexionActivity::class.java).setup().get()
        // The backend has not issued this token, so the agenda request gets an error answer. The
        // callback must then receive null, and the shared dialog must show
        // ERROR_JSON_DECODE_SUCCESSFUL's text.
        AppTest.preferences().edit().putString("token", "session-inconnue").commit()

        assertNull(answer { callback -> ApiRequest.getAgenda(activity, activity.supportFragmentManager, null, callback) })
        assertEquals(ErrorCustomCode.ERROR_JSON_DECODE_SUCCESSFUL.displayName, shownMessage())
    }
}
