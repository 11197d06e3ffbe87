/*
 * Lets the user write a follow-up for the signalement passed in the intent and sends it in two
 * chained requests. The first is a dataserv put with the new suivi. The second is an ordre put,
 * made only when the first returns code "1". A non-cancelable progress dialog covers both
 * requests. On success the suivi is added to the in-memory signalement, and the return dialog's
 * confirmation passes that signalement back as the activity result.
 */
package com.example.gimini.syndic.signalement.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.gimini.R
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.SuiviSignalement
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

import java.text.SimpleDateFormat
import java.util.Date

class AddSuiviSignalementActivity : AppCompatActivity(), AlertDialogCustom.ReturnDialogFragment.ConfirmReturnListener {

    // MARK: Variables

    val TAG = "AddSuiviSignalementActivity"

    /**
     * Result code given to setResult in onReturnClick, so the calling screen must check for this
     * same value.
     */
    val RESULT_ADD_SUIVI_SIGNALEMENT_CODE = 200

    var isFromImmeuble = false
    /**
     * Lateinit: it must be built by setupLoadingDialog before putDataserv shows it, or the access
     * throws.
     */
    lateinit var dialog: Dialog

    // MARK: Data

    var _signalement: Signalement? = null

    // MARK: - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_suivi_signalement)
        UI_Configure()
    }

    // MARK: - Layout

    private fun UI_Configure() {
        // This can be null when the extra is absent; sending is then refused because cle is null.
        _signalement = intent.getParcelableExtra(IntentName.SIGNALEMENT_FROM_DETAILS_SIGNALEMENT)
        setupLoadingDialog()
        setupToolbar()
    }

    private fun setupLoadingDialog() {
        dialog = Dialog(this@AddSuiviSignalementActivity, android.R.style.Theme_Translucent_NoTitleBar)
        val dialogView: View = layoutInflater.inflate(R.layout.fullscreen_progressbar, null)
        dialog.setContentView(dialogView)
        // Not cancelable, so only the request callbacks can dismiss it.
        dialog.setCancelable(false)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.add_suivi_signalement_toolbar)
        findViewById<ImageButton>(R.id.add_suivi_signalement_back_button).setOnClickListener { super.onBackPressed() }
        findViewById<Button>(R.id.add_suivi_signalement_send_button).setOnClickListener { onTapSendButton() }
        setSupportActionBar(toolbar)
    }

    private fun onTapSendButton() {
        val texte = findViewById<EditText>(R.id.add_suivi_signalement_message_edit_text).text.toString()
        val cle = _signalement?.CLE
        // With no previous key, the default "001" gives numSuivi 1. A key whose last three
        // characters are not digits gives null and blocks sending.
        val cleSuivi = _signalement?.cleSuivi ?: "001"
        val numSuivi = cleSuivi.takeLast(3).toIntOrNull()

        // Any of these three checks failing shows the same snackbar and sends nothing.
        if (texte == "" || numSuivi == null || cle == null) {
            val layout = findViewById<RelativeLayout>(R.id.add_suivi_signalement_relativelayout)
            Helper.showSnackbar(layout, "Veuillez saisir un texte afin d'envoyer votre réponse.", Color.RED, null).show()
        } else {
            // New key: signalement key followed by the next three-digit suivi number
            val cleSuivi = "$cle.${"000".plus(numSuivi + (_signalement?.suivi?.size ?: 0) + 1).takeLast(3)}"
            val date = SimpleDateFormat("yyyyMMdd").format(Date())
            // Time is HHmmss plus three zeros, so 14:30:05 gives "143005000".
            val heure = "${SimpleDateFormat("HHmmss").format(Date())}000"
            // For the key above, a last key ending "004" with two existing suivi gives 4 + 2 + 1 =
            // 7, padded to "0007" and cut to "007". A sum of 1000 would be cut to "000".
            val suivi = SuiviSignalement(cleSuivi, date, heure, texte, null, null)
            putDataserv(suivi)
        }
    }

    private fun putDataserv(suiviSignalement: SuiviSignalement) {
        // The payload joins date, heure, a literal 0 and the raw text with "<<<".
        val data = "${suiviSignalement.date}<<<${suiviSignalement.heure}<<<0<<<${suiviSignalement.texte}"
        val requestBody = PostDataserv("wssuivi.general", "0", "0", suiviSignalement.cleSuivi, data)
        // On success the dialog stays shown, and putOrdre's callback dismisses it.
        dialog.show()

        ApiRequest.putDataserv(null, null, null, requestBody) { dataserv ->
            if (dataserv?.code == "1") {
                putOrdre(suiviSignalement)
            } else {
                val layout = findViewById<RelativeLayout>(R.id.add_suivi_signalement_relativelayout)
                Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                dialog.dismiss()
            }
        }
    }

    private fun putOrdre(suiviSignalement: SuiviSignalement) {
        ApiRequest.putOrdre(null, null, null, "") { dataserv ->
            if (dataserv?.code == "1") {
                // Succes
                val returnFragment = AlertDialogCustom.ReturnDialogFragment()
                returnFragment.setTitre("Réponse envoyée !")
                returnFragment.setMessage("Votre réponse a bien été transmise. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur).")
                returnFragment.listener = this
                returnFragment.show(supportFragmentManager, "returnFragment")
                // The suivi is added before the user taps return, so onReturnClick sends it back
                // with the signalement.
                _signalement?.suivi?.add(suiviSignalement)
            } else {
                val layout = findViewById<RelativeLayout>(R.id.add_suivi_signalement_relativelayout)
                Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PUT_ORDRE.displayName, Color.RED, null).show()
            }

            // This runs on both outcomes and ends the progress started in putDataserv.
            dialog.dismiss()
        }
    }

    override fun onReturnClick() {
        val returnIntent = Intent()
        returnIntent.putExtra(IntentName.ADD_SUIVI_SIGNALEMENT, _signalement)
        setResult(RESULT_ADD_SUIVI_SIGNALEMENT_CODE, returnIntent)
        finish()
    }

}
