/*
 * Shows the follow-up entries of one claim, received as a list in the launching intent, and lets
 * the user add a new entry or, when a building number was passed, reload the list by pulling down.
 * Adding goes through three steps in order: addSuiviSinistre builds a new key from the first
 * entry's key and sends it, putOrdre then sends an order for the building, and only after both
 * succeed does addNewSuivi insert the entry locally. These steps share the postDataserv field, the
 * list, one snackbar and one blocking loading dialog, all created in configure_UI before any of
 * them runs.
 */
package com.example.gimini.syndic.sinistre.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.R
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.sinistre.views.SuiviSinistreAdapter
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.IntentName
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SuiviSinistreActivity : AppCompatActivity(),
    View.OnClickListener,
    AlertDialogCustom.PostDialogFragment.ConfirmListener {

    val TAG = "SuiviSinistreActivity"
    lateinit var snackbar: Snackbar
    lateinit var dialog: Dialog
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    lateinit var postDataserv: PostDataserv

    private var numImmeuble = ""
    private var numSinistre = ""
    private var isFromImmeuble = false

    /**
     * One dialog instance lives for the whole activity; its confirm listener is set in
     * setupAddSuiviSinistreButton, so confirmations reach onConfirmClick.
     */
    private val dialogAddSuiviSinistre = AlertDialogCustom.PostDialogFragment("Ajouter un suivi", "")

    /**
     * Every later step reads this list, and it is replaced on refresh. Its first element is taken
     * as the most recent entry when building a new key.
     */
    var _suiviSinistres: ArrayList<SuiviSinistre> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suivi_sinistre)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Suivi de sinistre"
        loadData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                    // Up navigation opens ImmeubleActivity and closes this screen with a
                    // slide-down animation, while the system back press only fades out.
                    startActivity(Intent(this, ImmeubleActivity::class.java))
                    finish()
                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The clicked view is matched against the id of the floating button, which is looked
            // up again on each click.
            findViewById<FloatingActionButton>(R.id.suivi_sinistre_floating_action_button).id -> {
                dialogAddSuiviSinistre.show(supportFragmentManager, "confirmDialog")
            }
        }
    }

    override fun onConfirmClick(texte: String?) {
        when {
            // A null or empty note is silently ignored, so nothing is sent.
            !texte.isNullOrEmpty() -> {
                addSuiviSinistre(texte)
            }
        }
    }

    /**
     * Must run after loadData, because the recycler view adapter is built from the list and the
     * refresh gesture depends on the building number.
     */
    private fun configure_UI() {
        setupRecyclerView()
        setupSwipeRefreshView()
        createSnackbar()
        createLoadingDialog()
        setupAddSuiviSinistreButton()
    }

    private fun setupAddSuiviSinistreButton() {
        findViewById<FloatingActionButton>(R.id.suivi_sinistre_floating_action_button).setOnClickListener(this)
        dialogAddSuiviSinistre.listener = this
    }

    private fun loadData() {
        // Fills the fields from the intent before configure_UI reads them. Missing string extras
        // fall back to an empty string.
        _suiviSinistres = intent.getParcelableArrayListExtra<SuiviSinistre>(IntentName.LISTE_SUIVI_SINISTRE) as ArrayList<SuiviSinistre>
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        numSinistre = intent.getStringExtra(IntentName.NUM_SINISTRE) ?: ""

        configure_UI()
    }

    private fun setupRecyclerView() {
        val recyclerViewAdapter = SuiviSinistreAdapter(_suiviSinistres, this)
        recyclerView = findViewById(R.id.suivi_sinistre_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerViewAdapter
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")
        swipeRefreshLayout.isEnabled = numImmeuble != ""
        when {
            // The pull-to-refresh handler is only registered when a building number was passed.
            // Otherwise the gesture is turned off.
            numImmeuble != "" -> {
                swipeRefreshLayout.setOnRefreshListener {
                    // Reloads by claim number. A null result leaves the current list and adapter
                    // untouched.
                    ApiRequest.getSuiviSinistre(null, supportFragmentManager, swipeRefreshLayout, numSinistre) { suivisinistre: ArrayList<SuiviSinistre>? ->
                        when {
                            suivisinistre != null -> {
                                Log.i(TAG, suivisinistre.toList().toString())
                                // The field now points to the new list, so later additions go into
                                // it rather than the one from the intent.
                                _suiviSinistres = suivisinistre
                                recyclerView.adapter = SuiviSinistreAdapter(_suiviSinistres, this)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun createSnackbar() {
        // Create snackbar
        snackbar = Snackbar.make(findViewById(R.id.swipe_refresh_layout), "test", Snackbar.LENGTH_LONG)
        val snackbarView = snackbar.view
        // Allows up to four lines, so the long synchronisation message is not cut off.
        snackbarView.findViewById<TextView>(R.id.snackbar_text).maxLines = 4
    }
    private fun createLoadingDialog() {
        // Loading dialog
        dialog =
            Dialog(
                this,
                android.R.style.Theme_Translucent_NoTitleBar
            )
        val mInflater = layoutInflater
        val myView = mInflater.inflate(R.layout.fullscreen_progressbar, null)
        dialog.setContentView(myView)
        // The loading dialog cannot be dismissed by the user. Each outcome of the request chain
        // dismisses it in code.
        dialog.setCancelable(false)
    }

    /*
PUT une requete suiviSinistre avec la nouvelle date qui aura été cree
 */
    private fun addSuiviSinistre(note: String) {
        // With an empty list there is no key to derive from, so nothing is sent.
        if (_suiviSinistres.size > 0) {
            // On reconstruit la cle avec la derniere date
            val oldCleFull = _suiviSinistres.first().cle
            oldCleFull?.let { oldKey ->
                val currentDate = Calendar.getInstance(Locale.getDefault()).time
                val currentDateFormat = SimpleDateFormat("yyMMdd", Locale.getDefault()).format(currentDate)

                // Assumes the key ends with a six-digit date, a dot and a two-digit index. The
                // last nine characters hold the date and index, and the first six of those are the
                // date.
                val oldCleDate = oldKey.takeLast(9).substring(0, 6)

                Log.i(TAG, "current date => $currentDateFormat et cle date => $oldCleDate")

                // The first 15 characters are kept unchanged as the prefix of the new key.
                val newCleKey = oldCleFull.substring(0, 15)
                val newCleIndex: Int
                val newCle: String
                if(oldCleDate == currentDateFormat) {
                    // A non-numeric index aborts the addition before any request or loading
                    // dialog.
                    val oldCleIndex = oldKey.takeLast(2).toIntOrNull() ?: return
                    newCleIndex = oldCleIndex + 1
                    // If the last key was made today, the index goes up by one, so 07 becomes 08.
                    // Otherwise the new key restarts at 01. Zero padding keeps two digits only up
                    // to 99.
                    newCle = String.format("%02d", newCleIndex)
                }
                else {
                    newCle = "01"
                }

                // The new key has the form prefix, dot, today in yyMMdd, dot, index.
                val newFullCle = newCleKey + "." + currentDateFormat + "." + newCle

                // This marker is stripped again in addNewSuivi before the note is shown locally.
                val newNote = note + "<<<"

                // Kept in a field because addNewSuivi, called after putOrdre succeeds, reads its
                // key and note back.
                postDataserv =
                    PostDataserv("agenda.copropri.suivsini", "0", "0", newFullCle, newNote)
                dialog.show()
                ApiRequest.putDataserv(
                    null,
                    null,
                    null,
                    postDataserv
                ) { dataserv: Dataserv? ->
                    when {
                        // Success requires both a non-null order and the code "1". Any other reply
                        // shows the error snackbar in red.
                        dataserv?.ordre != null && dataserv.code == "1" -> {
                            putOrdre()
                        }
                        else -> {
                            snackbar.setText(ErrorCustomCode.ERROR_PUT_DATASERV.displayName)
                            snackbar.duration = Snackbar.LENGTH_LONG
                            val snackbarView = snackbar.view
                            snackbarView.findViewById<TextView>(R.id.snackbar_text)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        RetrofitManager.instance.applicationContext,
                                        R.color.redError
                                    )
                                )
                            snackbar.setActionTextColor(Color.WHITE)
                            snackbar.setAction("Fermer") {
                                snackbar.dismiss()
                            }
                            dialog.dismiss()
                            snackbar.show()
                        }
                    }
                }
            }
        }
    }

    private fun putOrdre() {
        // The order is sent for the building number. An empty number is still sent as-is.
        ApiRequest.putOrdre(null, null, null, numImmeuble) { ordre: Dataserv? ->
            when {
                ordre != null -> {

                    snackbar.setText("Votre suivi de sinistre est en cours de synchronisation. Il sera disponible et actualisé dans les prochaines minutes.")
                    // Unlike the error messages, this one stays on screen until "Fermer" is
                    // tapped.
                    snackbar.duration = Snackbar.LENGTH_INDEFINITE
                    val snackbarView = snackbar.view
                    snackbarView.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(
                            ContextCompat.getColor(
                                RetrofitManager.instance.applicationContext,
                                R.color.greenSuccess
                            )
                        )
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }
                    dialog.dismiss()
                    snackbar.show()
                    // The entry is only added to the screen after both requests succeed. On
                    // failure the list is unchanged.
                    addNewSuivi()
                }
                else -> {
                    snackbar.setText(ErrorCustomCode.ERROR_PUT_ORDRE.displayName)
                    snackbar.duration = Snackbar.LENGTH_LONG
                    val snackbarView = snackbar.view
                    snackbarView.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(
                            ContextCompat.getColor(
                                RetrofitManager.instance.applicationContext,
                                R.color.redError
                            )
                        )
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }
                    dialog.dismiss()
                    snackbar.show()
                }
            }
        }
    }

    private fun addNewSuivi() {
        // postDataserv is lateinit, so this must only run after addSuiviSinistre has assigned it.
        val newCle = postDataserv.cle
        val newNote = postDataserv.enr?.replace("<<<", "")
        val newSuivi = SuiviSinistre(newCle, newNote, "dataserv")
        // Inserted at index 0, so the next addition reads this entry's key as the latest and
        // increments its index.
        _suiviSinistres.add(0, newSuivi)
        // A fresh adapter is set instead of notifying the old one, so the whole list is rebound.
        recyclerView.adapter = SuiviSinistreAdapter(_suiviSinistres, this)
    }
}
