/*
 * Loads reports and buildings through ApiRequest and filters them for one tab.
 * getListeSignalements starts both requests through getListeSignalementsComplet, each tracked by
 * the DispatchGroup, and hands its filtering to dispatchGroup.notify. The filter restricts reports
 * to the user's buildings unless aucuneLimiteSignalement is true, then keeps those matching the
 * tab's TypeSignalement ordinal. The underscore fields are shared state rebuilt on each call.
 * synchronizeSignalement separately updates or removes one report in the JSON list cached in
 * shared preferences.
 */
package com.example.gimini.syndic.signalement.models

import android.util.Log
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Signalement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.DispatchGroup
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.TypeSignalement
import com.google.gson.reflect.TypeToken
import java.io.Serializable

class SignalementBll : Serializable {
    val TAG = "SignalementBll"
    var _signalements = ArrayList<Signalement>()
    var _utilisateurSignalements = ArrayList<Signalement>()
    var _immeubles = ArrayList<Immeuble>()
    var _utilisateurImmeubles = ArrayList<Immeuble>()

    private val dispatchGroup = DispatchGroup()

    /**
     * Each enter is paired with a leave at the end of its callback, even when the result is null
     * or empty; in that case the previous list is kept.
     */
    fun getListeSignalementsComplet(forceRefresh: Boolean) {

        dispatchGroup.enter()
        ApiRequest.getListeSignalementsComplet(null, null, null, forceRefresh) { result ->
            when {
                result != null && result.size > 0 -> {
                    _signalements = result
                }
            }

            dispatchGroup.leave()
        }

        dispatchGroup.enter()
        ApiRequest.getListeSyndicat(null, null, null) { result ->
            when {
                result != null && result.size > 0 -> {
                    _immeubles = result
                }
            }

            dispatchGroup.leave()
        }
    }

    /**
     * typeSignalement is a TypeSignalement ordinal; TOUS matches no branch of the filter below, so
     * it keeps every report left after the user filter.
     */
    fun getListeSignalements(forceRefresh: Boolean, typeSignalement: Int, aucuneLimiteSignalement: Boolean, callback: (signalements: ArrayList<Signalement>) -> Unit) {

        getListeSignalementsComplet(forceRefresh)
        Log.i(TAG, "typeSignalement => ${typeSignalement}")

        dispatchGroup.notify {

            var signalements = ArrayList<Signalement>()

            when {
                // With no reports loaded, the callback receives an empty list and the user lists
                // keep their values from the previous call.
                _signalements.size > 0 -> {

                    when (aucuneLimiteSignalement) {
                        false -> {
                            _utilisateurImmeubles = ArrayList<Immeuble>()
                            _utilisateurSignalements = ArrayList<Signalement>()
                            val contxt = RetrofitManager.instance.getApplicationContext()
                            val mySP = MySharedPreference(contxt)
                            val controlId = mySP.preference.getString("utilisateurKey", null)

                            // With no stored user key, both user lists stay empty, so the callback
                            // gets no reports.
                            when (controlId) {
                                null -> {

                                }
                                else -> {

                                    for (i in 0 until _immeubles.size) {

                                        // An empty key matches no building, so the report list
                                        // also ends up empty.
                                        if (controlId != "") {
                                            val assistant = _immeubles[i].assistant ?: ""
                                            val gestionn = _immeubles[i].gestionn ?: ""

                                            if (assistant == controlId || gestionn == controlId) {
                                                _utilisateurImmeubles.add(_immeubles[i])
                                            }
                                        }

                                    }

                                    // A report belongs to a user building when its codeCopro
                                    // starts with that building's cle; for example, a cle of "12"
                                    // keeps codeCopro "1204" but not "2104".
                                    for (i in 0 until _utilisateurImmeubles.size) {
                                        for (index in 0 until _signalements.size) {
                                            val cle = _utilisateurImmeubles[i].cle ?: ""
                                            if (cle != "" && _signalements[index].codeCopro != null) {
                                                if (_signalements[index].codeCopro?.startsWith(cle) == true) {
                                                    _utilisateurSignalements.add(_signalements[index])
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        true -> {
                            // The signalements are copied, so the removals below leave
                            // _signalements intact.
                            _utilisateurSignalements = ArrayList(_signalements)
                            _utilisateurImmeubles = _immeubles
                        }
                    }

                    // filter
                    when (typeSignalement) {
                        TypeSignalement.NOUVEAU.ordinal -> {
                            // Walks backwards so that removeAt only shifts entries already
                            // checked; with three entries, removing index 1 still leaves index 0
                            // to visit at its own position.
                            for (index in (_utilisateurSignalements.size - 1) downTo 0) {
                                // New keeps only reports whose diffusion and etat are both null or
                                // empty.
                                when {
                                    (_utilisateurSignalements[index].diffusion != null && _utilisateurSignalements[index].diffusion != "") || (_utilisateurSignalements[index].etat != null && _utilisateurSignalements[index].etat != "") -> {
                                        _utilisateurSignalements.removeAt(index)
                                    }
                                }
                            }
                        }

                        TypeSignalement.EN_COURS.ordinal -> {
                            for (index in (_utilisateurSignalements.size - 1) downTo 0) {
                                val diffusion: String = _utilisateurSignalements[index].diffusion ?: ""
                                val etat: String = _utilisateurSignalements[index].etat ?: ""

                                // In progress keeps reports that have a diffusion and no etat,
                                // treating null as empty.
                                when {
                                    (diffusion == "") || (etat != "") -> {
                                        _utilisateurSignalements.removeAt(index)
                                    }
                                }
                            }
                        }

                        TypeSignalement.CLOTURES.ordinal -> {
                            for (index in (_utilisateurSignalements.size - 1) downTo 0) {
                                when {
                                    // Closed keeps every report whose etat is set, whatever its
                                    // diffusion.
                                    _utilisateurSignalements[index].etat.isNullOrEmpty() -> {
                                        _utilisateurSignalements.removeAt(index)
                                    }
                                }
                            }
                        }
                    }

                    // The callback gets the field's list itself, not a copy; the next call assigns
                    // a new list to the field and leaves this one as it was.
                    signalements = _utilisateurSignalements
                }
                else -> {

                }
            }

            Log.i(TAG, "immeubles utilisateurs => ${_utilisateurImmeubles.size}")
            Log.i(TAG, "immeubles  => ${_immeubles.size}")

            Log.i(TAG, "signalements utilisateurs => ${_utilisateurSignalements.size}")
            Log.i(TAG, "signalements  => ${_signalements.size}")
            callback(signalements)
        }
    }

    /**
     * Updates the cached copy of a report in the list stored as JSON under "listeSignalements",
     * matching by CLE. With delete, the entry is removed; otherwise its etat, diffusion and suivi
     * are copied from the given report.
     */
    fun synchronizeSignalement(signalement: Signalement, delete: Boolean = false) {

        var listeSignalements: ArrayList<Signalement>? = null
        val type = object : TypeToken<ArrayList<Signalement>>() {}.type
        var contxt = RetrofitManager.instance.getApplicationContext()
        var mySP = MySharedPreference(contxt)

        listeSignalements = mySP.preference.getString("listeSignalements", null)?.let { mySP.gson.fromJson<ArrayList<Signalement>?>(it, type) }

        when {

            // Without a cached list, nothing is written.
            listeSignalements != null -> {
                var i = 0

                while (i < listeSignalements.size) {
                    when (listeSignalements[i].CLE) {

                        signalement.CLE -> {
                            when {
                                delete -> {
                                    listeSignalements.removeAt(i)
                                }
                                else -> {
                                    listeSignalements[i].etat = signalement.etat
                                    listeSignalements[i].diffusion = signalement.diffusion
                                    listeSignalements[i].suivi = signalement.suivi
                                }
                            }

                            // Stops at the first entry with the same CLE, so later duplicates are
                            // left as they were; after a removal, the break also skips i += 1.
                            break
                        }
                    }
                    i += 1
                }

                contxt = RetrofitManager.instance.getApplicationContext()
                mySP = MySharedPreference(contxt)
                // The list is written back even when no CLE matched, with its content unchanged.
                mySP.setData(listeSignalements, "listeSignalements")
            }
        }
    }
}
