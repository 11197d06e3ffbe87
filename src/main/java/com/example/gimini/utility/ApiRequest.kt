/*
 * Wraps calls on RetrofitManager.serviceJson in static helpers. Each helper reads the session
 * string stored under "token" in MySharedPreference, enqueues the call asynchronously and hands
 * the outcome to a dedicated callback object, together with the optional Activity, FragmentManager
 * and SwipeRefreshLayout. Results reach the caller in one of two ways: through a Kotlin function
 * parameter, or through a MutableLiveData that the helper creates, returns at once and lets the
 * callback object fill later. Several list helpers first try a JSON cache in shared preferences,
 * or an in-memory list on Helper, and use it unless a stored sync time is earlier than
 * Helper.getCurrentLocaleDateMorning() or the caller forces a refresh. When the token is missing,
 * a helper shows an error dialog if a FragmentManager was given; many of them reuse one
 * ReturnDialogFragment held by the companion and overwrite its message, and sometimes its
 * listener, before showing it.
 */
package com.example.gimini.utility

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.entity.Agenda
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.Authentification
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Cabinet
import com.example.gimini.entity.CheckSmartphone
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.DateCle
import com.example.gimini.entity.Demande
import com.example.gimini.entity.DemandeEvenement
import com.example.gimini.entity.DetailImmeuble
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Document
import com.example.gimini.entity.EtatArchive
import com.example.gimini.entity.EtatDepense
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Intervention
import com.example.gimini.entity.IsRegroup
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Lot
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.PostPhoto
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.Sinistre
import com.example.gimini.entity.SituationProprietaire
import com.example.gimini.entity.SoldeCopro
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.entity.Travaux
import com.example.gimini.entity.Utilisateur
import com.example.gimini.entity.VerifySmartphone
import com.example.gimini.network.RetrofitManager
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import java.util.Date
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Holds no instance state: every helper lives in the companion object, so callers use
 * ApiRequest.getX(...) directly and never need an ApiRequest instance.
 */
class ApiRequest {

    companion object {
        /**
         * Tag passed to every Log.i call in the companion, so all of these cache and sync traces
         * can be filtered under one name.
         */
        val TAG = "ApiRequest"
        /**
         * Created once when the companion is initialised and reused by many token-missing branches
         * below. Each caller writes message, and some also write listener, on this same instance
         * just before show. The text and listener shown are therefore whatever the latest caller
         * wrote, and a listener stays in place after the method that set it has returned.
         */
        val dialogReturn = AlertDialogCustom.ReturnDialogFragment()

        /**
         * Fetches agenda entries with the stored token alone; no cache is consulted. The result
         * reaches callback through GetAgendaCallBack, and only the token-missing branch below
         * calls callback from here, passing null.
         */
        fun getAgenda(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            callback: (ArrayList<Agenda>?) -> Unit
        ) {
            // Preferences are opened from the application context held by
            // RetrofitManager.instance, so the lookup does not depend on activity, which may be
            // null.
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            // SharedPreferences.getString returns null when no "token" entry exists; that null is
            // the only thing that selects the error branch, so an empty stored string still goes
            // to the server.
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                RetrofitManager.serviceJson.getAgenda(
                    maCle
                ).enqueue(
                    GetAgendaCallBack(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                // Showing the dialog needs a FragmentManager; without one, the failure is reported
                // to the caller only through callback(null).
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    // The shared dialogReturn is reused: its message is overwritten here and it is
                    // shown under the tag "returnDialog", keeping whatever listener an earlier
                    // helper left on it.
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                // Runs synchronously, before getAgenda returns, unlike the network path where
                // GetAgendaCallBack answers later on its own schedule.
                callback(null)
            }
        }

        /**
         * Returns the building list from the "listeImmeubles" JSON cache when three things hold:
         * it parses to a list, the "offlineModeImmeubles" sync time is not earlier than the
         * morning reference, and _forceRefresh is false. Otherwise it asks the server. A cache hit
         * calls callback synchronously; a network request hands callback and the cached list,
         * possibly null, to ListeSyndicatCallback.
         */
        fun getListeSyndicat(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            callback: (ArrayList<Immeuble>?) -> Unit
        ) {
            // Holds the parsed cache; it stays null when the preference key is absent or holds
            // nothing that parses to a list, which later forces the network path.
            var liste: ArrayList<Immeuble>?
            val type = object : TypeToken<ArrayList<Immeuble>>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            // A missing key yields null here, and parsing that leaves liste null instead of
            // throwing, so a fresh install simply falls through to the server request.
            val json = preference.preference.getString("listeImmeubles", null)
            liste = preference.gson.fromJson(json, type)

            // Declared without a value and assigned only in the branch where a sync time was
            // stored, so it is never read when dateLastSync is null.
            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeImmeubles",
                    null
                )
            // forcage starts from the caller's request and the code below can only raise it to
            // true, never lower it, so _forceRefresh = true always leads to the network path.
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                // Date.compareTo gives -1, 0 or 1. For example, with a reference of 06:00 today, a
                // sync stored yesterday at 22:00 gives -1 and forces a refresh. One stored today
                // at 09:15 gives 1, and one exactly at 06:00 gives 0; both keep the cache.
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                // A missing sync time is treated like an outdated one, so even a populated
                // "listeImmeubles" cache is bypassed until a sync time exists.
                forcage = true
            }

            // Either condition suffices: a null cache cannot be handed out, and a stale or forced
            // one is replaced by asking the server.
            if (liste == null || forcage) {
                // The token is read only when the network is needed, so a valid cache hit works
                // even after the token was removed.
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // Asynchronous: getListeSyndicat returns before any response, and
                    // ListeSyndicatCallback receives the caller's callback together with the stale
                    // or null cached list.
                    RetrofitManager.serviceJson.getListeSyndicats(
                        maCle
                    ).enqueue(
                        ListeSyndicatCallback(
                            activity,
                            fragment,
                            callback,
                            refreshLayout,
                            liste
                        )
                    )
                } else {
                    // Unlike getAgenda, this branch builds a fresh ReturnDialogFragment carrying
                    // the message, so the shared dialogReturn and its listener are left untouched.
                    if (fragment != null) {
                        val messageDialog = ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .show(fragment, "returnDialog")
                    }
                    // The caller is answered immediately with null so it does not wait for a
                    // response that was never requested.
                    callback(null)
                }
            } else {
                // Cache hit: callback runs synchronously with the parsed list; this method does
                // not rewrite "listeImmeubles" or "offlineModeImmeubles" on this path.
                callback(liste)
                Log.i(TAG, "Je récupère les immeubles en offline mode")
            }
        }

        /**
         * LiveData overload, chosen when no trailing callback is passed. It follows the same cache
         * and staleness rules as the callback version, but delivers through a new MutableLiveData.
         * A cache hit sets its value before returning, a network request passes it to
         * SyndicatCallBack to fill later, and a missing token leaves it without any value.
         */
        fun getListeSyndicat(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false
        ): LiveData<ArrayList<Immeuble>?> {
            var liste: ArrayList<Immeuble>?
            val data = MutableLiveData<ArrayList<Immeuble>?>()
            val type = object : TypeToken<ArrayList<Immeuble>>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json = preference.preference.getString("listeImmeubles", null)
            // Same "listeImmeubles" key as the callback overload, so both overloads share one
            // cache and one sync time.
            liste = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeImmeubles",
                    null
                )
            // Same one-way forcing as the callback overload: only true can be assigned below.
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                // Example: a reference of 06:00 and a stored sync at 05:59 gives -1, which
                // triggers a refresh; a stored sync at 06:01 gives 1, which keeps the cache.
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            // Network path when the cache is null or forced. The token-missing branch here only
            // shows the dialog, since there is no callback to answer with null.
            if (liste == null || forcage) {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // The object returned below is this same data, so observers that attach after
                    // return still receive what SyndicatCallBack sets later.
                    RetrofitManager.serviceJson.getListeSyndicats(
                        maCle
                    ).enqueue(
                        SyndicatCallBack(
                            activity,
                            fragment,
                            data,
                            refreshLayout,
                            liste
                        )
                    )
                } else {
                    // A fresh dialog is built, as in the callback overload, leaving dialogReturn
                    // unchanged.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .show(fragment, "returnDialog")
                    }
                }
            } else {
                // setValue runs on the calling thread, so this overload has to be called from the
                // main thread; observers attached afterwards still get this list.
                data.value = liste
                Log.i(TAG, "Je récupère les immeubles en offline mode")
            }

            // On the network and token-missing paths this returns a LiveData that has no value
            // yet.
            return data
        }

        /**
         * Resolves co-owner lists through two cache levels. The in-memory
         * Helper.listeCoproprietairesOffline wins when it is non-empty; otherwise the
         * "listeCoproprietaires" JSON is parsed, and the "offlineModeCoproprietaires" time plus
         * _forceRefresh decide staleness. cle is sent to the server on a request, and on a cache
         * hit a non-empty cle swaps the list for Helper.getListeCoproprietairesOffline(cle).
         */
        fun getListeCoproprietaires(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String = "",
            callback: (ArrayList<Coproprietaire>?) -> Unit
        ) {
            val data = MutableLiveData<ArrayList<Coproprietaire>?>()
            // Replaces the shared dialog's listener before any branch runs. This listener stays on
            // dialogReturn for later shows of it elsewhere, and is copied onto the fresh dialog
            // built in the token-missing branch.
            dialogReturn.listener = GetListeCoproprietairesConfirmListener()
            var liste: ArrayList<Coproprietaire>?
            val type = object : TypeToken<ArrayList<Coproprietaire?>?>() {}.type
            // size > 0 decides: an in-memory list of 12 entries is used as is, while an empty one
            // falls through to the stored JSON, so an empty in-memory list never counts as a
            // cache.
            liste = if (Helper.listeCoproprietairesOffline.size > 0) {
                Helper.listeCoproprietairesOffline
            } else {
                val preference =
                    MySharedPreference(RetrofitManager.instance.applicationContext)
                val json =
                    preference.preference.getString("listeCoproprietaires", null)
                // Read only when the in-memory list is empty; if it parses to null, the network
                // path is taken further down.
                preference.gson.fromJson<ArrayList<Coproprietaire>>(json, type)
            }
            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeCoproprietaires",
                    null
                )
            // The staleness check still runs when the list came from memory, so an outdated sync
            // time forces a request even with a populated Helper list.
            var forcage = _forceRefresh
            // liste?.toList() logs a copy of the contents, and string concatenation prints "null"
            // when nothing was found.
            Log.i(TAG, "getListeCoproprietairesPreference => " + liste?.toList())
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                // Assigned only when a sync time is stored, as in the other cached helpers.
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }
            // A null list or a forced refresh goes online; only a non-null, current list reaches
            // the cache branch.
            if (liste == null || forcage) {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // cle goes to the server unchanged, including the default empty string. The
                    // cached list rides in a Ref.ObjectRef holder whose element
                    // GetListeCoproprietairesCallback receives and, being a holder, can reassign.
                    RetrofitManager.serviceJson.getListeCoproprietaires(
                        maCle,
                        cle
                    ).enqueue(
                        GetListeCoproprietairesCallback(
                            activity,
                            fragment,
                            cle,
                            Ref.ObjectRef<ArrayList<Coproprietaire>?>().also { it.element = liste },
                            callback,
                            refreshLayout
                        )
                    )
                } else {
                    // A new dialog is built, but it takes dialogReturn.listener, set at the top of
                    // this method, so it carries the same confirm listener as the shared instance.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .also { it.listener = dialogReturn.listener }
                            .show(fragment, "returnDialog")
                    }
                    // Synchronous null answer for a missing token; the network path answers later
                    // through GetListeCoproprietairesCallback.
                    callback(null)
                }
            } else {
                Log.i(TAG, "Je récupère les coproprietaires en offline mode")
                // An empty cle returns the whole cached list and writes it back to
                // Helper.listeCoproprietairesOffline, so the next call finds it in memory without
                // parsing JSON. A non-empty cle replaces liste with what
                // Helper.getListeCoproprietairesOffline(cle) returns and leaves the in-memory list
                // as it was.
                if (cle != "") {
                    liste = Helper.getListeCoproprietairesOffline(cle)
                } else {
                    Helper.listeCoproprietairesOffline = liste
                }
                // callback runs synchronously on a cache hit, before getListeCoproprietaires
                // returns.
                callback(liste)
                data.value = liste
            }
        }

        /**
         * LiveData overload with the same two-level cache and the same cle handling. The cached
         * result is set on data before return, a network request lets
         * GetListeCoproprietairesLiveDataCallback fill it, and a missing token leaves it without
         * any value.
         */
        fun getListeCoproprietaires(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String = ""
        ): LiveData<ArrayList<Coproprietaire>?> {
            val data = MutableLiveData<ArrayList<Coproprietaire>?>()
            // Overwrites whichever listener a previous call left on the shared dialog, so the
            // callback and LiveData overloads each install their own.
            dialogReturn.listener = GetListeCoproprietairesLiveDataConfirmListener()
            var liste: ArrayList<Coproprietaire>?
            val type = object : TypeToken<ArrayList<Coproprietaire?>?>() {}.type
            // Same priority as the callback overload: a non-empty in-memory list skips the
            // preference read.
            liste = if (Helper.listeCoproprietairesOffline.size > 0) {
                Helper.listeCoproprietairesOffline
            } else {
                val preference =
                    MySharedPreference(RetrofitManager.instance.applicationContext)
                val json =
                    preference.preference.getString("listeCoproprietaires", null)
                preference.gson.fromJson<ArrayList<Coproprietaire>>(json, type)
            }
            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeCoproprietaires",
                    null
                )
            // One-way flag, as elsewhere: the checks below can only set it to true.
            var forcage = _forceRefresh
            Log.i(TAG, "getListeCoproprietairesPreference => " + liste?.toList())
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }
            // The test is the negation of the callback overload's, so the cache branch comes first
            // here; for each case the outcome is the same.
            if (liste != null && !forcage) {
                Log.i(TAG, "Je récupère les coproprietaires en offline mode")
                // Example: cle "" with 40 cached entries sets all 40 and stores them in Helper; a
                // non-empty cle sets whatever Helper.getListeCoproprietairesOffline returns for
                // it.
                if (cle != "") {
                    liste = Helper.getListeCoproprietairesOffline(cle)
                } else {
                    Helper.listeCoproprietairesOffline = liste
                }
                data.value = liste
            } else {
                // Token lookup happens only on the network side of the branch.
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    RetrofitManager.serviceJson.getListeCoproprietaires(
                        maCle,
                        cle
                    ).enqueue(
                        GetListeCoproprietairesLiveDataCallback(
                            activity,
                            fragment,
                            cle,
                            Ref.ObjectRef<ArrayList<Coproprietaire>?>().also { it.element = liste },
                            data,
                            refreshLayout
                        )
                    )
                } else {
                    // The fresh dialog copies the listener installed at the top of this overload.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .also { it.listener = dialogReturn.listener }
                            .show(fragment, "returnDialog")
                    }
                }
            }
            // On the cache path this logs the size just set. On the network and token-missing
            // paths the response has not arrived, so it logs null.
            Log.i(TAG, "nombre de coproprietaires -> " + data.value?.size)
            return data
        }

        /**
         * Reads report lists from the "listeSignalements" JSON only, with no in-memory level, and
         * takes staleness from "offlineModeSignalements". A cache hit with a non-empty cle returns
         * Helper.getListeSignalementsOffline(cle) instead of the full list and writes nothing
         * back.
         */
        fun getListeSignalementsComplet(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String = "",
            callback: (ArrayList<Signalement>?) -> Unit
        ) {
            // SignalementsCompletReturnListener is put on the shared dialog before any branch, so
            // it is the listener when this method's own token-missing branch shows dialogReturn.
            dialogReturn.listener = SignalementsCompletReturnListener()
            var liste: ArrayList<Signalement>?
            val type = object : TypeToken<ArrayList<Signalement?>?>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json =
                preference.preference.getString("listeSignalements", null)
            // A null parse result here sends the call to the server below.
            liste = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeSignalements",
                    null
                )
            // Starts from the caller's flag and can only become true.
            var forcage = _forceRefresh
            Log.i(TAG, "getListeSignalementsCompletPreference => " + liste?.toList())
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                // Negative means the stored sync is earlier than the reference; equal or later
                // keeps the parsed list.
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            // Cache or network, decided exactly as in the other cached list helpers.
            if (liste == null || forcage) {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // SignalementsCompletCallBack receives cle and the holder with the cached list
                    // as well as callback, so the response side has both the request key and the
                    // old data.
                    RetrofitManager.serviceJson.getListeSignalementsComplet(
                        maCle,
                        cle
                    ).enqueue(
                        SignalementsCompletCallBack(
                            activity,
                            fragment,
                            cle,
                            Ref.ObjectRef<ArrayList<Signalement>?>().also { it.element = liste },
                            callback,
                            refreshLayout
                        )
                    )
                } else {
                    // Uses the shared instance, which now carries the listener set at the start of
                    // this method.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        dialogReturn.message = messageDialog
                        dialogReturn.show(fragment, "returnDialog")
                    }
                    callback(null)
                }
            } else {
                Log.i(TAG, "Je récupère les signalements en offline mode")
                // An empty cle hands the full parsed list to callback; for example, 30 cached
                // reports with cle "" are all returned.
                if (cle != "") {
                    liste = Helper.getListeSignalementsOffline(cle)
                }
                // Synchronous answer on the cache path.
                callback(liste)
            }
        }

        /**
         * Fetches event lists for cle and gestionnaire, cached under "listeEvenements" and timed
         * by "offlineModeEvenements". gestionnaire is only sent to the server; the cache path
         * narrows by cle alone through Helper.getListeUrgencesCompletOffline.
         */
        fun getListeUrgencesComplet(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String = "",
            gestionnaire: String = "",
            callback: (ArrayList<Evenement>?) -> Unit
        ) {

            var liste: ArrayList<Evenement>?
            val type = object : TypeToken<ArrayList<Evenement?>?>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json =
                preference.preference.getString("listeEvenements", null)
            // No in-memory level here; each call parses the stored JSON.
            liste = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeEvenements",
                    null
                )
            // One-way flag, as in the other cached helpers.
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                // For example, a reference of 06:00 and a sync stored at 23:30 the previous day
                // makes this true and forces the request.
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            if (liste == null || forcage) {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // ListeUrgencesCompletCallback takes its arguments in a different order from
                    // the other list callbacks: the holder comes before cle, and callback comes
                    // last, after refreshLayout.
                    RetrofitManager.serviceJson.getListeUrgencesComplet(
                        maCle,
                        cle,
                        gestionnaire
                    ).enqueue(
                        ListeUrgencesCompletCallback(
                            activity,
                            fragment,
                            Ref.ObjectRef<ArrayList<Evenement>?>().also { it.element = liste },
                            cle,
                            refreshLayout,
                            callback
                        )
                    )
                } else {
                    // Reached only when no token is stored; the dialog needs a FragmentManager.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        dialogReturn.message = messageDialog
                        // The fragment framework refuses to add a fragment that is already added,
                        // so this check lets a call arrive while an earlier dialogReturn is still
                        // shown: only its message field is changed and show is skipped.
                        if (!dialogReturn.isAdded) dialogReturn.show(
                            fragment,
                            "returnDialog"
                        )
                    }
                    // Answered with null synchronously whether or not the dialog was shown.
                    callback(null)
                }
            } else {
                Log.i(TAG, "Je récupère les evenements en offline mode")
                // A non-empty cle narrows the cached events through Helper; gestionnaire plays no
                // part on this path.
                if (cle != "") {
                    liste = Helper.getListeUrgencesCompletOffline(cle)
                }
                callback(liste)
            }
        }

        /**
         * LiveData overload of the event lookup. A cache hit sets data synchronously, a network
         * request lets ListeUrgencesCompletLiveDataCallback fill it, and a missing token shows
         * dialogReturn; unlike the callback overload, that show has no isAdded check.
         */
        fun getListeUrgencesComplet(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String = "",
            gestionnaire: String = "",
        ): LiveData<ArrayList<Evenement>?> {

            var liste: ArrayList<Evenement>?
            val data = MutableLiveData<ArrayList<Evenement>?>()
            val type = object : TypeToken<ArrayList<Evenement?>?>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json =
                preference.preference.getString("listeEvenements", null)
            // Both overloads read the same "listeEvenements" key.
            liste = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeEvenements",
                    null
                )
            var forcage = _forceRefresh
            // Logs the parsed cache, or "null" when nothing parsed.
            Log.i(TAG, "getListeUrgencesCompletPreference => " + liste?.toList())
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            // Cache branch first: a non-null list with a current sync time and no forced refresh.
            if (liste != null && !forcage) {
                Log.i(TAG, "Je récupère les evenements en offline mode")
                if (cle != "") {
                    // Empty cle keeps the whole parsed list.
                    liste = Helper.getListeUrgencesCompletOffline(cle)
                }
                data.value = liste
            } else {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // gestionnaire is forwarded to the server exactly as given, including the
                    // default empty string.
                    RetrofitManager.serviceJson.getListeUrgencesComplet(
                        maCle,
                        cle,
                        gestionnaire
                    ).enqueue(
                        ListeUrgencesCompletLiveDataCallback(
                            activity,
                            fragment,
                            Ref.ObjectRef<ArrayList<Evenement>?>().also { it.element = liste },
                            cle,
                            data,
                            refreshLayout
                        )
                    )
                } else {
                    // The shared dialog is shown with whatever listener it currently holds.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        dialogReturn.message = messageDialog
                        dialogReturn.show(fragment, "returnDialog")
                    }
                }
            }

            // Holds no value yet unless the cache branch ran.
            return data
        }

        /**
         * Provides third-party contractor lists, checking the in-memory
         * Helper.listeIntervenantsOffline first when it is non-empty and then the
         * "listeIntervenants" JSON, with staleness from "offlineModeIntervenants". There is no
         * cle, so the whole list is always used. A cache hit writes the list back to Helper and
         * sets data; otherwise ListeTiersCompletLiveDataCallback gets data and the cached list.
         */
        fun getListeTiersComplet(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false
        ): LiveData<ArrayList<Intervenant>?> {
            // A val is enough because no branch narrows the list afterwards; the if expression
            // below assigns it once.
            val liste: ArrayList<Intervenant>?
            val data = MutableLiveData<ArrayList<Intervenant>?>()
            val type = object : TypeToken<ArrayList<Intervenant?>?>() {}.type
            // An empty in-memory list counts as absent, so the stored JSON is read instead.
            liste = if (Helper.listeIntervenantsOffline.size > 0) {
                Helper.listeIntervenantsOffline
            } else {
                val preference =
                    MySharedPreference(RetrofitManager.instance.applicationContext)
                val json =
                    preference.preference.getString("listeIntervenants", null)
                preference.gson.fromJson<ArrayList<Intervenant>?>(json, type)
            }
            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeIntervenants",
                    null
                )
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }
            // Cache hit only when the list exists and neither staleness nor the caller forced a
            // refresh.
            if (liste != null && !forcage) {
                Log.i(TAG, "Je récupère les intervenants en offline mode")
                // When the list came from memory this reassigns the same list; after a JSON parse
                // it fills the in-memory level for later calls.
                Helper.listeIntervenantsOffline = liste
                data.value = liste
            } else {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // Only the token is sent; the cached list, possibly null, goes to the callback
                    // object.
                    RetrofitManager.serviceJson.getListeTiersComplet(
                        maCle
                    ).enqueue(
                        ListeTiersCompletLiveDataCallback(
                            activity,
                            fragment,
                            data,
                            refreshLayout,
                            liste
                        )
                    )
                } else {
                    // Missing token: dialog only, and data stays without a value.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        dialogReturn.message = messageDialog
                        dialogReturn.show(fragment, "returnDialog")
                    }
                }
            }
            return data
        }

        /**
         * Callback overload of the contractor lookup, with the same two cache levels and staleness
         * rules. A cache hit fills Helper.listeIntervenantsOffline and calls callback
         * synchronously; a request hands callback and the cached list to
         * ListeTiersCompletCallback.
         */
        fun getListeTiersComplet(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            callback: (ArrayList<Intervenant>?) -> Unit
        ) {
            val liste: ArrayList<Intervenant>?
            val data = MutableLiveData<ArrayList<Intervenant>?>()
            val type = object : TypeToken<ArrayList<Intervenant?>?>() {}.type
            // Same precedence as the LiveData overload: memory first, then preferences.
            liste = if (Helper.listeIntervenantsOffline.size > 0) {
                Helper.listeIntervenantsOffline
            } else {
                val preference =
                    MySharedPreference(RetrofitManager.instance.applicationContext)
                val json =
                    preference.preference.getString("listeIntervenants", null)
                preference.gson.fromJson<ArrayList<Intervenant>?>(json, type)
            }
            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeIntervenants",
                    null
                )
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }
            // Same cache test as the LiveData overload.
            if (liste != null && !forcage) {
                Log.i(TAG, "Je récupère les intervenants en offline mode")
                // Fills the in-memory level before answering, so a following call skips the JSON
                // parse.
                Helper.listeIntervenantsOffline = liste
                callback(liste)
            } else {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // The network answer reaches callback through ListeTiersCompletCallback.
                    RetrofitManager.serviceJson.getListeTiersComplet(
                        maCle
                    ).enqueue(
                        ListeTiersCompletCallback(
                            activity,
                            fragment,
                            callback,
                            refreshLayout,
                            liste
                        )
                    )
                } else {
                    // Missing token: dialog when possible, then a synchronous null.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        dialogReturn.message = messageDialog
                        dialogReturn.show(fragment, "returnDialog")
                    }
                    callback(null)
                }
            }
        }

        /**
         * Builds the owner list from the "listeProprietaires" JSON, with staleness from
         * "offlineModeProprietaires"; there is no cle and no in-memory level. The network path
         * passes callback and the cached list to ProprietairesCallBack, and a missing token shows
         * a fresh dialog and answers null.
         */
        fun getListeProprietaires(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            callback: (ArrayList<Proprietaire>?) -> Unit
        ) {

            val liste: ArrayList<Proprietaire>?
            val type = object : TypeToken<ArrayList<Proprietaire>>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json = preference.preference.getString("listeProprietaires", null)
            // Parsed once; a null result forces the request below.
            liste = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeProprietaires",
                    null
                )
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            // Null cache or forced refresh leads to the server.
            if (liste == null || forcage) {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // Only the token is sent; no filter argument exists for this endpoint here.
                    RetrofitManager.serviceJson.getListeProprietaires(
                        maCle
                    ).enqueue(
                        ProprietairesCallBack(
                            activity,
                            fragment,
                            callback,
                            refreshLayout,
                            liste
                        )
                    )
                } else {
                    // A fresh dialog is built, so dialogReturn's message and listener are not
                    // touched.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .show(fragment, "returnDialog")
                    }
                    callback(null)
                }
            } else {
                // Synchronous answer with the full parsed list.
                callback(liste)
                Log.i(TAG, "Je récupère les propriétaires en offline mode")
            }
        }

        /**
         * Tenant lookup cached under "listeLocataires" and timed by "offlineModeLocataires". cle
         * is required (no default), but an empty string still means no narrowing on a cache hit.
         * On the network path cle and the cached list in a holder go to ListeLocatairesCallBack.
         */
        fun getListeLocataires(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            _forceRefresh: Boolean = false,
            cle: String,
            callback: (ArrayList<Locataire>?) -> Unit
        ) {

            var listeLocataires: ArrayList<Locataire>?
            val type = object : TypeToken<ArrayList<Locataire?>?>() {}.type
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val json =
                preference.preference.getString("listeLocataires", null)
            // Null when the key is missing, which sends the call to the server.
            listeLocataires = preference.gson.fromJson(json, type)

            val preferenceDate: Date?
            val dateLastSync =
                MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString(
                    "offlineModeLocataires",
                    null
                )
            // One-way flag: only the checks below can set it, and only to true.
            var forcage = _forceRefresh
            // The cache is outdated when the last sync happened before this morning
            if (dateLastSync != null) {
                preferenceDate = Helper.getDateFromString(dateLastSync)
                val dateInter = Helper.getCurrentLocaleDateMorning()
                val dateDiff = preferenceDate.compareTo(dateInter)
                if (dateDiff < 0) {
                    Log.i(TAG, "pas à jour")
                    forcage = true
                } else {
                    Log.i(TAG, "synchroniser")
                }
            } else {
                forcage = true
            }

            // Cache branch first: it needs a non-null list and neither a stale nor a forced
            // refresh.
            if (listeLocataires != null && !forcage) {
                // Example: cle "" returns the whole parsed list; any other value returns what
                // Helper.getListeLocatairesOffline gives for it.
                if (cle != "") {
                    listeLocataires = Helper.getListeLocatairesOffline(cle)
                }
                callback(listeLocataires)
                Log.i(TAG, "Je récupère les locataires en offline mode")
            } else {
                val maCle = MySharedPreference(RetrofitManager.instance.applicationContext)
                    .preference.getString("token", null)
                if (maCle != null) {
                    // cle is sent as given, along with the token.
                    RetrofitManager.serviceJson.getListeLocataires(
                        maCle,
                        cle
                    ).enqueue(
                        ListeLocatairesCallBack(
                            activity,
                            fragment,
                            cle,
                            Ref.ObjectRef<ArrayList<Locataire>?>().also { it.element = listeLocataires },
                            callback,
                            refreshLayout
                        )
                    )
                } else {
                    // A fresh dialog, then a synchronous null for the caller.
                    if (fragment != null) {
                        val messageDialog =
                            ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                        AlertDialogCustom.ReturnDialogFragment(messageDialog)
                            .show(fragment, "returnDialog")
                    }
                    callback(null)
                }
            }
        }


        /**
         * Has no cache: it always goes to the server when a token exists. The returned LiveData
         * starts at null and ListeDocumentsSansDroitsCallBack fills it.
         */
        fun getListeDocumentsSansDroits(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String
        ): LiveData<ArrayList<Document>?> {
            // Created here and returned at once; the callback object receives the same instance.
            val liste = MutableLiveData<ArrayList<Document>?>()
            // Setting null explicitly counts as a value, so an observer attached right away gets
            // an initial null before the response; this setValue also requires the main thread.
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // cle is the only filter sent besides the token.
                RetrofitManager.serviceJson.getListeDocumentsSansDroits(
                    maCle,
                    cle
                ).enqueue(
                    ListeDocumentsSansDroitsCallBack(
                        activity,
                        fragment,
                        liste,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            // Still null on return unless the callback object runs synchronously.
            return liste
        }

        /**
         * Requests a String result for one Document, identified by its numero and ext. The
         * LiveData starts at null and DocumentCallback fills it; without a token only the dialog
         * is shown.
         */
        fun getDocument(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            document: Document
        ): LiveData<String?> {
            // Returned to the caller; the same instance goes to DocumentCallback.
            val fichier = MutableLiveData<String?>()
            fichier.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Null fields are sent as empty strings, so the request still goes out; for
                // example, numero "12" with ext null sends "12" and "".
                RetrofitManager.serviceJson.getDocument(
                    maCle,
                    document.numero ?: "",
                    document.ext ?: ""
                ).enqueue(
                    DocumentCallback(
                        activity,
                        fragment,
                        fichier,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog = ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return fichier
        }

        /**
         * Same pattern as getDocument for an ArchiPdf, keyed by numero and extension and answered
         * through GetArchiPdfCallBack.
         */
        fun getArchiPdf(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            archipdf: ArchiPdf
        ): LiveData<String?> {
            // Starts at null so observers get an immediate first emission.
            val fichier = MutableLiveData<String?>()
            fichier.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Missing numero or extension becomes an empty string in the request.
                RetrofitManager.serviceJson.getArchiPdf(
                    maCle,
                    archipdf.numero ?: "",
                    archipdf.extension ?: ""
                ).enqueue(
                    GetArchiPdfCallBack(
                        activity,
                        fragment,
                        fichier,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return fichier
        }

        /**
         * Requests a String result for an EtatArchive, keyed only by its cle, and returns a
         * LiveData that starts at null and is filled by EtatArchiveCallBack.
         */
        fun getEtatArchive(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            archive: EtatArchive
        ): LiveData<String?> {
            val fichier = MutableLiveData<String?>()
            fichier.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // A null archive.cle is sent as an empty string.
                RetrofitManager.serviceJson.getEtatArchive(
                    maCle,
                    archive.cle ?: ""
                ).enqueue(
                    EtatArchiveCallBack(
                        activity,
                        fragment,
                        fichier,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog = ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            // Still null on return on every path seen here.
            return fichier
        }

        /**
         * Callback-style list of ArchiPdf for cle. The local listeArchives and callback are both
         * handed to ListeArchiPdfCallBack, and this method keeps no reference to listeArchives, so
         * the caller receives results only through callback.
         */
        fun getListeArchiPdf(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<ArchiPdf>?) -> Unit
        ) {
            // Never returned; it exists only as an argument to the callback object.
            val listeArchives = MutableLiveData<ArrayList<ArchiPdf>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getListeArchiPdf(
                    maCle,
                    cle
                ).enqueue(
                    ListeArchiPdfCallBack(
                        activity,
                        fragment,
                        listeArchives,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                // Synchronous null when no token is stored.
                callback(null)
            }
        }

        /**
         * Returns a LiveData for one SoldeCopro for cle, starting at null and filled by
         * SoldeCoproCallback.
         */
        fun getSoldeCopro(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String
        ): LiveData<SoldeCopro?> {
            val solde = MutableLiveData<SoldeCopro?>()
            // Explicit null, so observers attached right away see a first value.
            solde.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // One request per call; nothing here caches the balance.
                RetrofitManager.serviceJson.getSoldeCopro(
                    maCle,
                    cle
                ).enqueue(
                    SoldeCoproCallback(
                        activity,
                        fragment,
                        solde,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return solde
        }

        /**
         * Returns a LiveData for the BilanSyndicat list of cle, starting at null and filled by
         * GetBilanSyndicatCallBack; a missing token shows the shared dialog and leaves it at null.
         */
        fun getBilanSyndicat(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String
        ): LiveData<ArrayList<BilanSyndicat>?> {
            val liste = MutableLiveData<ArrayList<BilanSyndicat>?>()
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // cle is the only parameter besides the token.
                RetrofitManager.serviceJson.getBilanSyndicat(
                    maCle,
                    cle
                ).enqueue(
                    GetBilanSyndicatCallBack(
                        activity,
                        fragment,
                        liste,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return liste
        }

        /**
         * Returns BilanSyndicat rows for cle and numCompte through a LiveData that starts at null
         * and is filled by DetailListeComptesCallback.
         */
        fun getDetailListeComptes(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            numCompte: String
        ): LiveData<ArrayList<BilanSyndicat>?> {
            val liste = MutableLiveData<ArrayList<BilanSyndicat>?>()
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Both identifiers are forwarded unchanged, in the order cle then numCompte.
                RetrofitManager.serviceJson.getDetailListeComptes(
                    maCle,
                    cle,
                    numCompte
                ).enqueue(
                    DetailListeComptesCallback(
                        activity,
                        fragment,
                        liste,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return liste
        }

        /**
         * Returns BilanDetailCompte rows for cle and numCompte; lettree is a String forwarded as
         * the fourth argument, "1" when the caller omits it.
         */
        fun getDetailCompte(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            numCompte: String,
            lettree: String = "1"
        ): LiveData<ArrayList<BilanDetailCompte>?> {
            val liste = MutableLiveData<ArrayList<BilanDetailCompte>?>()
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, cle, numCompte, lettree.
                RetrofitManager.serviceJson.getDetailCompte(
                    maCle,
                    cle,
                    numCompte,
                    lettree
                )
                    .enqueue(
                        DetailCompteCallback(
                            activity,
                            fragment,
                            liste,
                            refreshLayout
                        )
                    )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return liste
        }

        /**
         * LiveData overload for a co-owner's account lines; Kotlin picks it when no trailing
         * callback is passed. It starts at null and is filled by GetCompteCoproprietaireCallBack.
         */
        fun getCompteCoproprietaire(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String
        ): LiveData<ArrayList<BilanDetailCompte>?> {
            val liste = MutableLiveData<ArrayList<BilanDetailCompte>?>()
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Same endpoint and arguments as the callback overload; only the receiving
                // callback object differs.
                RetrofitManager.serviceJson.getCompteCoproprietaire(
                    maCle,
                    cle
                )
                    .enqueue(
                        GetCompteCoproprietaireCallBack(
                            activity,
                            fragment,
                            liste,
                            refreshLayout
                        )
                    )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return liste
        }

        /**
         * Callback overload for the same account lines. CompteCoproprietaireCallback receives both
         * a local LiveData and callback, and results reach the caller through callback.
         */
        fun getCompteCoproprietaire(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<BilanDetailCompte>?) -> Unit
        ) {
            // Local only; it goes to the callback object and is not returned.
            val liste = MutableLiveData<ArrayList<BilanDetailCompte>?>()
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The answer comes later through CompteCoproprietaireCallback.
                RetrofitManager.serviceJson.getCompteCoproprietaire(
                    maCle,
                    cle
                )
                    .enqueue(
                        CompteCoproprietaireCallback(
                            activity,
                            fragment,
                            liste,
                            callback,
                            refreshLayout
                        )
                    )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                // Synchronous null when the token is missing.
                callback(null)
            }
        }

        /**
         * Fetches EtatArchive entries for cle; ListeArchivesCallBack receives a local LiveData and
         * callback, and a missing token answers null at once.
         */
        fun getListeArchives(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<EtatArchive>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<EtatArchive>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getListeArchives(
                    maCle,
                    cle
                ).enqueue(
                    ListeArchivesCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the Lot list for a building cle through LotsSyndicatCallBack, which receives
         * callback and a local LiveData.
         */
        fun getListeLotsSyndicat(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<Lot>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Lot>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // No cache layer: every call issues a request when a token exists.
                RetrofitManager.serviceJson.getListeLotsSyndicat(
                    maCle,
                    cle
                ).enqueue(
                    LotsSyndicatCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the Lot list for cle through a different endpoint and callback object than
         * getListeLotsSyndicat, with the same result type.
         */
        fun getListeLotsParCopro(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<Lot>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Lot>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The response is delivered to ListeLotsParCoproCallBack.
                RetrofitManager.serviceJson.getListeLotsParCopro(
                    maCle,
                    cle
                ).enqueue(
                    ListeLotsParCoproCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches one DetailImmeuble for cle; the callback receives a single object, or null
         * synchronously when no token is stored.
         */
        fun getDetailImmeuble(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (DetailImmeuble?) -> Unit
        ) {
            // Holds a single DetailImmeuble despite its name and is handed to
            // DetailImmeubleCallback.
            val liste = MutableLiveData<DetailImmeuble?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getDetailImmeuble(
                    maCle,
                    cle
                ).enqueue(
                    DetailImmeubleCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches EtatDepense rows for cle and dateDebutExercice. The date is a String forwarded
         * as given; nothing here parses or checks its format.
         */
        fun getEtatDepenses(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            dateDebutExercice: String,
            callback: (ArrayList<EtatDepense>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<EtatDepense>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, cle, dateDebutExercice.
                RetrofitManager.serviceJson.getEtatDepenses(
                    maCle,
                    cle,
                    dateDebutExercice
                ).enqueue(
                    EtatDepensesCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches Travaux for cle through ListeTravauxCallback, with the usual synchronous null
         * when no token is stored.
         */
        fun getListeTravaux(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<Travaux>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Travaux>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // No cache: the request runs on every call with a token.
                RetrofitManager.serviceJson.getListeTravaux(
                    maCle,
                    cle
                ).enqueue(
                    ListeTravauxCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches EtatDepense rows for a pair of numbers, numCopro and numTravail, instead of a
         * cle, answered through EtatDepensesTravauxCallBack.
         */
        fun getEtatDepensesTravaux(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            numCopro: String,
            numTravail: String,
            callback: (ArrayList<EtatDepense>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<EtatDepense>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Both numbers are sent as strings, unchanged.
                RetrofitManager.serviceJson.getEtatDepensesTravaux(
                    maCle,
                    numCopro,
                    numTravail
                ).enqueue(
                    EtatDepensesTravauxCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Takes the same numCopro and numTravail pair as getEtatDepensesTravaux but returns
         * Travaux entries through ListeEcheancesTravauxCallBack.
         */
        fun getListeEcheancesTravaux(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            numCopro: String,
            numTravail: String,
            callback: (ArrayList<Travaux>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Travaux>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, numCopro, numTravail.
                RetrofitManager.serviceJson.getListeEcheancesTravaux(
                    maCle,
                    numCopro,
                    numTravail
                ).enqueue(
                    ListeEcheancesTravauxCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Returns BilanDetailCompte rows for cle and numCompte through
         * DetailCompteTravauxCallback, a separate endpoint from getDetailCompte and without its
         * lettree argument.
         */
        fun getDetailCompteTravaux(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            numCompte: String,
            callback: (ArrayList<BilanDetailCompte>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<BilanDetailCompte>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // cle and numCompte are forwarded unchanged.
                RetrofitManager.serviceJson.getDetailCompteTravaux(
                    maCle,
                    cle,
                    numCompte
                ).enqueue(
                    DetailCompteTravauxCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches Intervenant entries for cle with no cache, unlike getListeTiersComplet, which
         * reads the same type from preferences and memory first.
         */
        fun getListeContratsAvecTiers(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<Intervenant>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Intervenant>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent; GetListeContratsAvecTiersCallback answers.
                RetrofitManager.serviceJson.getListeContratsAvecTiers(
                    maCle,
                    cle
                ).enqueue(
                    GetListeContratsAvecTiersCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Needs no stored token; identifiant and password are what is sent. identifiant is also
         * handed to the callback object. Nothing here calls the callback
         * directly.
         */
        fun getTokenFromAuthSyndic(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            identifiant: String,
            password: String,
            callback: (ArrayList<Authentification>?) -> Unit
        ) {
            // A fresh LiveData per call, handed to TokenFromAuthSyndicCallback with identifiant
            // and callback; it is not returned to the caller.
            val liste = MutableLiveData<ArrayList<Authentification>?>()
            RetrofitManager.serviceJson.getTokenFromAuthSyndic(
                identifiant,
                password
            ).enqueue(
                TokenFromAuthSyndicCallback(
                    activity,
                    fragment,
                    liste,
                    identifiant,
                    callback,
                    refreshLayout
                )
            )
        }

        /**
         * No token check: only udid is sent. The callback is called only from the
         * callback object.
         */
        fun getSmartphoneRegistered(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            udid: String,
            callback: (Authentification?) -> Unit
        ) {
            // No token branch and no dialog here; activity, fragment and refreshLayout are only
            // forwarded to the callback object.
            RetrofitManager.serviceJson.getSmartphoneRegistered(
                udid
            ).enqueue(
                ApiRequestSmartphoneRegisteredCallback(
                    activity,
                    fragment,
                    callback,
                    refreshLayout
                )
            )
        }


        /**
         * Fetches one IsRegroup for cle and answers through IsRegroupCallBack; no LiveData is
         * created in this helper.
         */
        fun getIsRegroup(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (IsRegroup?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getIsRegroup(
                    maCle,
                    cle
                ).enqueue(
                    IsRegroupCallBack(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches SituationProprietaire rows for cle. isRegroup is a String forwarded as the third
         * argument, "0" when the caller omits it.
         */
        fun getSituationProprietaire2(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            isRegroup: String = "0",
            callback: (ArrayList<SituationProprietaire>?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, cle, isRegroup.
                RetrofitManager.serviceJson.getSituationProprietaire2(
                    maCle,
                    cle,
                    isRegroup
                ).enqueue(
                    ApiRequestSituationProprietaire2Callback(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Returns a SoldeCopro through callback for cle, using a different endpoint and callback
         * object from getSoldeCopro, which answers with a LiveData.
         */
        fun getSoldeProprietaire(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (SoldeCopro?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getSoldeProprietaire(
                    maCle,
                    cle
                ).enqueue(
                    SoldeProprietaireCallback(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the Cabinet list with the token as its only argument.
         */
        fun getListeCabinets(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            callback: (ArrayList<Cabinet>?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // GetListeCabinetsCallback delivers the response to callback.
                RetrofitManager.serviceJson.getListeCabinets(
                    maCle
                ).enqueue(
                    GetListeCabinetsCallback(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the Utilisateur list with the token as its only argument.
         */
        fun getListeUtilisateursGimini(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            callback: (ArrayList<Utilisateur>?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The answer reaches callback through ApiRequestListeUtilisateursCallback.
                RetrofitManager.serviceJson.getListeUtilisateursGimini(
                    maCle
                ).enqueue(
                    ApiRequestListeUtilisateursCallback(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the DateCle list with the token as its only argument.
         */
        fun getListeDateCle(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            callback: (ArrayList<DateCle>?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // ListeDateCleCallBack delivers the response.
                RetrofitManager.serviceJson.getListeDateCle(
                    maCle
                ).enqueue(
                    ListeDateCleCallBack(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches Intervention entries for cle and numInterv; SuiviInterventionCallback receives a
         * local LiveData and callback.
         */
        fun getSuiviIntervention(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            numInterv: String,
            callback: (ArrayList<Intervention>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Intervention>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Both identifiers are forwarded unchanged after the token.
                RetrofitManager.serviceJson.getSuiviIntervention(
                    maCle,
                    cle,
                    numInterv
                ).enqueue(
                    SuiviInterventionCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Takes the same cle and numInterv as getSuiviIntervention but returns Devis entries
         * through SuiviDevisCallback.
         */
        fun getSuiviDevis(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            numInterv: String,
            callback: (ArrayList<Devis>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Devis>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, cle, numInterv.
                RetrofitManager.serviceJson.getSuiviDevis(
                    maCle,
                    cle,
                    numInterv
                ).enqueue(
                    SuiviDevisCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches the Sinistre list for cle through SinistresCallBack.
         */
        fun getListeSinistres(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            callback: (ArrayList<Sinistre>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<Sinistre>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // No cache: one request per call with a token.
                RetrofitManager.serviceJson.getListeSinistres(
                    maCle,
                    cle
                ).enqueue(
                    SinistresCallBack(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Fetches SuiviSinistre entries keyed only by numSinistre, without a cle.
         */
        fun getSuiviSinistre(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            numSinistre: String,
            callback: (ArrayList<SuiviSinistre>?) -> Unit
        ) {
            val liste = MutableLiveData<ArrayList<SuiviSinistre>?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // numSinistre is the only argument besides the token.
                RetrofitManager.serviceJson.getSuiviSinistre(
                    maCle,
                    numSinistre
                ).enqueue(
                    SuiviSinistreCallback(
                        activity,
                        fragment,
                        liste,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Returns a LiveData for one BlocNote for cle, starting at null and filled by
         * GetBlocNoteGiminiCallBack.
         */
        fun getBlocNoteGimini(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String
        ): LiveData<BlocNote?> {
            val liste = MutableLiveData<BlocNote?>()
            // Explicit null so observers get a first value at once; it must be set on the main
            // thread.
            liste.value = null
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Only the token and cle are sent.
                RetrofitManager.serviceJson.getBlocNoteGimini(
                    maCle,
                    cle
                ).enqueue(
                    GetBlocNoteGiminiCallBack(
                        activity,
                        fragment,
                        liste,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
            }
            return liste
        }

        /**
         * Uploads one multipart part with an optional description body; the answer is a Dataserv
         * passed to callback through PutPhotoCallBack.
         */
        fun putPhoto(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            part: MultipartBody.Part,
            description: RequestBody?,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // part and description are forwarded exactly as built by the caller; nothing here
                // inspects or encodes them.
                RetrofitManager.serviceJson.putPhoto(
                    maCle,
                    part,
                    description
                ).enqueue(
                    PutPhotoCallBack(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Uploads a complete MultipartBody assembled by the caller, answered through
         * PutPhotosCallBack.
         */
        fun putPhotos(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            multipartBody: MultipartBody,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The body is sent as is after the token.
                RetrofitManager.serviceJson.putPhotos(
                    maCle,
                    multipartBody
                ).enqueue(
                    PutPhotosCallBack(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends a list of PostPhoto objects as the request body and answers through
         * PutPhotosEncodeCallBack.
         */
        fun putPhotosEncode(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            postPhotos: ArrayList<PostPhoto>,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The list is forwarded as given, so an empty list is still sent.
                RetrofitManager.serviceJson.putPhotosEncode(
                    maCle,
                    postPhotos
                ).enqueue(
                    PutPhotosEncodeCallBack(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends a Demande and answers with a Dataserv through PutInterventionCallback.
         */
        fun putIntervention(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            demande: Demande,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The Demande object is forwarded unchanged after the token.
                RetrofitManager.serviceJson.putIntervention(
                    maCle,
                    demande
                ).enqueue(
                    PutInterventionCallback(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends the same Demande type as putIntervention but to the devis endpoint, answered
         * through PutDevisCallback.
         */
        fun putDevis(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            demande: Demande,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, demande.
                RetrofitManager.serviceJson.putDevis(
                    maCle,
                    demande
                ).enqueue(
                    PutDevisCallback(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends a DemandeEvenement and answers with a Dataserv through AppelEvenementCallback.
         */
        fun putAppelEvenement(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            demandeEvenement: DemandeEvenement,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The object is forwarded unchanged after the token.
                RetrofitManager.serviceJson.putAppelEvenement(
                    maCle,
                    demandeEvenement
                ).enqueue(
                    AppelEvenementCallback(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends a PostDataserv and answers with a Dataserv through PutDataservCallback.
         */
        fun putDataserv(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            postDataserv: PostDataserv,
            callback: (Dataserv?) -> Unit
        ) {
            val dataserv = MutableLiveData<Dataserv?>()
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The posted object is forwarded unchanged after the token.
                RetrofitManager.serviceJson.putDataserv(
                    maCle,
                    postDataserv
                ).enqueue(
                    PutDataservCallback(
                        activity,
                        fragment,
                        dataserv,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Sends cle and typeCabinet, which defaults to "COPRO" when omitted, and answers through
         * PutOrdreCallBack without creating any LiveData.
         */
        fun putOrdre(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            cle: String,
            typeCabinet: String = "COPRO",
            callback: (Dataserv?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // Argument order is token, cle, typeCabinet.
                RetrofitManager.serviceJson.putOrdre(
                    maCle,
                    cle,
                    typeCabinet
                ).enqueue(
                    PutOrdreCallBack(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Runs without a stored token, sending only the CheckSmartphone object. The
         * callback is called only from the callback object.
         */
        fun checkSmartphone(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            checkSmartphone: CheckSmartphone,
            callback: (Dataserv?) -> Unit
        ) {
            val etat = MutableLiveData<Dataserv?>()
            // activity, fragment and refreshLayout are only forwarded to CheckSmartphoneCallBack;
            // no dialog is shown from this method.
            RetrofitManager.serviceJson.checkSmartphone(
                checkSmartphone
            ).enqueue(
                CheckSmartphoneCallBack(
                    activity,
                    fragment,
                    callback,
                    refreshLayout
                )
            )
        }

        /**
         * Unlike checkSmartphone, this check needs the stored token and answers null at once when
         * it is missing.
         */
        fun verifySmartphoneRegistered(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            verifySmartphone: VerifySmartphone,
            callback: (Dataserv?) -> Unit
        ) {
            val preference = MySharedPreference(RetrofitManager.instance.applicationContext)
            val maCle = preference.preference.getString("token", null)
            if (maCle != null) {
                // The token and the VerifySmartphone object are sent to the server.
                RetrofitManager.serviceJson.verifySmartphoneRegistered(
                    maCle,
                    verifySmartphone
                ).enqueue(
                    VerifySmartphoneRegisteredCallBack(
                        activity,
                        fragment,
                        callback,
                        refreshLayout
                    )
                )
            } else {
                if (fragment != null) {
                    val messageDialog =
                        ErrorCustomCode.ERROR_PREFERENCE_TOKEN_NULL.displayName
                    dialogReturn.message = messageDialog
                    dialogReturn.show(fragment, "returnDialog")
                }
                callback(null)
            }
        }

        /**
         * Runs without reading the stored token, so it can be called even when no "token" entry
         * exists. Only phone_token is sent, and callback is called only by
         * RevoquerLicenceCallBack.
         */
        fun revoquerLicence(
            activity: Activity?,
            fragment: FragmentManager?,
            refreshLayout: SwipeRefreshLayout? = null,
            phone_token: VerifySmartphone,
            callback: (Dataserv?) -> Unit
        ) {
            val etat = MutableLiveData<Dataserv?>()
            // RevoquerLicenceCallBack receives the local etat LiveData as well as callback.
            RetrofitManager.serviceJson.revoquerLicence(
                phone_token
            ).enqueue(
                RevoquerLicenceCallBack(
                    activity,
                    fragment,
                    etat,
                    callback,
                    refreshLayout
                )
            )
        }
    }
}
