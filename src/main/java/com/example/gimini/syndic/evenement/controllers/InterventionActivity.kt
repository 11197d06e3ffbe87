/*
 * Shows the follow-up of one intervention linked to an event passed in the launching Intent, and
 * opens its document or the contractor's details. onCreate calls fetchData, which reads the extras
 * and asks ApiRequest for the follow-up list. The detail and observation views are filled only
 * when that callback returns, first from the event and then from the first intervention found. The
 * isFromImmeuble flag, also read from the extras, chooses the close icon and the up and back
 * animations, and is passed on to every screen opened from here.
 */
package com.example.gimini.syndic.evenement.controllers

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Intervention
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

class InterventionActivity: AppCompatActivity() {
    val TAG = "InterventionActivity"

    // -----------------------------------------------------------------------------------------
    // # region Attributs
    // -----------------------------------------------------------------------------------------
    var isFromImmeuble: Boolean = false

    /**
     * Event read from the Intent extras in fetchData; null when the extra is absent, in which case
     * the event-based views stay unfilled.
     */
    var _evenement: Evenement? = null
    /**
     * First intervention returned by getSuiviIntervention; stays null when the request yields null
     * or an empty list, and the view setup and onClickDocument both accept that.
     */
    var _intervention: Intervention? = null
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region OnCreate
    // -----------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intervention)

        this.title = "Suivi d'intervention"

        // Must run before the check below, since isFromImmeuble is only set from the Intent inside
        // fetchData; called later, the flag would still be false here.
        this.fetchData()

        if (isFromImmeuble) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region OnClick toolbar
    // -----------------------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if(isFromImmeuble) {
                    // Only screens opened from the building replace themselves with a fresh
                    // ImmeubleActivity, applying the slide-down exit both before starting it and
                    // after finish; otherwise the press falls through to default handling.
                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                    val intent = Intent(this, ImmeubleActivity::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                }
            }
        }
        // Returns the superclass result for every item, including home, whether or not the branch
        // above ran.
        return super.onOptionsItemSelected(item)
    }
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region OnBackPressed
    // -----------------------------------------------------------------------------------------
    override fun onBackPressed() {
        // The fade-out override comes after super has begun finishing, so it replaces the default
        // exit animation only for screens opened from the building.
        super.onBackPressed()
        if(isFromImmeuble) {
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region OnFetchData
    // -----------------------------------------------------------------------------------------
    private fun fetchData() {
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        _evenement = intent.getParcelableExtra(IntentName.EVENEMENT_SUIVI_INTERVENTION)
        // A missing event or field becomes an empty string, so the request is still sent.
        val numImmeuble = _evenement?.numImmeuble ?: ""
        val cleEvenement = _evenement?.cleEvenement ?: ""

        ApiRequest.getSuiviIntervention(null, null, null, numImmeuble, cleEvenement) {
            if(it != null) {
                _intervention = it.firstOrNull()
            }
            // Both configure methods run even when the request returns null, and each checks
            // _evenement and _intervention itself, so partial data still fills what it can.
            configureDetails()
            configureObservations()
        }
    }
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region OnConfigureData
    // -----------------------------------------------------------------------------------------
    private fun configureDetails() {
        if(_evenement != null) {
            val clePrestaValue = findViewById<TextView>(R.id.textview_realise_value)
            clePrestaValue.text = _evenement?.cleTiers ?: ""

            val cleIntervValue = findViewById<TextView>(R.id.textview_cle_interv_value)
            // Shows the event key with its first seven characters dropped.
            cleIntervValue.text = _evenement?.cleEvenement?.substring(7) ?: ""

            val soumisValue = findViewById<TextView>(R.id.textview_soumis_value)
            soumisValue.text = _evenement?.nomDE ?: ""

            if(_intervention != null) {
                val demandeValue = findViewById<TextView>(R.id.textview_demande_value)
                // Converts the intervention date from yyyy-MM-dd to dd/MM/yyyy; the field is left
                // untouched when there is no intervention.
                demandeValue.text = Helper.formatDatePerso(_intervention?.dateInterv, "yyyy-MM-dd", "dd/MM/yyyy")
            }
        }
    }

    private fun configureObservations() {
        if(_evenement != null) {
            val objetValue = findViewById<TextView>(R.id.textview_objet_value)
            // Stored text marks line breaks as _crlf_ or _CRLF_; both become newlines, so
            // "a_crlf_b" shows on two lines, while mixed case such as _Crlf_ stays as is.
            objetValue.text = _evenement?.description?.replace("_crlf_", "\n")?.replace("_CRLF_", "\n") ?: ""
        }

        if(_intervention != null) {
            val objetValue = findViewById<TextView>(R.id.textview_description_value)
            objetValue.text = _intervention?.observation?.replace("_crlf_", "\n")?.replace("_CRLF_", "\n") ?: ""
        }
    }
    // # endregion

    // -----------------------------------------------------------------------------------------
    // # region onClick
    // -----------------------------------------------------------------------------------------
    fun onClickDocument(view: View) {
        // With no intervention loaded, all three document fields are null; the last two arguments
        // are always null here.
        val document = Document(_intervention?.extDoc, _intervention?.nomPdf, _intervention?.numeroDoc, null, null)

        // getDocument returns an observable tied to this activity's lifecycle; the document screen
        // opens only when a non-null URL arrives, carrying the URL, the Document and the building
        // flag.
        ApiRequest.getDocument(this, supportFragmentManager, null, document).observe(this, { url ->
            if(url != null) {
                val intent = Intent(this, DocumentActivity::class.java)
                intent.putExtra(IntentName.DOCUMENT_URL, url)
                intent.putExtra(IntentName.DOCUMENT, document)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })
    }

    fun onClickIntervenant(view: View) {
        if(_evenement != null) {
            // The click does nothing when the event or its contractor key is missing.
            if(_evenement!!.cleTiers != null) {
                val intent = Intent(this, DetailsIntervenantActivity::class.java)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)

                // Fetches the full contractor list and scans it; the same Intent is started for
                // each entry whose cle equals the event's cleTiers, so with no match no screen
                // opens.
                ApiRequest.getListeTiersComplet(this, supportFragmentManager, null) { intervenantsList ->
                    if (intervenantsList != null) {
                        for (intervenant in intervenantsList) {
                            if (intervenant.cle != null) {
                                if (intervenant.cle == _evenement!!.cleTiers!!) {
                                    intent.putExtra(IntentName.DETAILS_INTERVENANT, intervenant)
                                    startActivity(intent)
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // # endregion
}
