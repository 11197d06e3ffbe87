/*
 * Shows the details of one claim (a Sinistre passed as a Parcelable extra) across four sections:
 * observations, insurance, injured party and origin, and opens related screens when the user taps
 * a field. onCreate sets the layout and action bar, then getData reads the launch extras and
 * UI_Configure fills each section in turn; every setup step does nothing when no claim was passed.
 * The tap handlers for follow-up, insurer and co-owner names load a list through ApiRequest and
 * start the next activity only from its callback, forwarding the isFromImmeuble flag and
 * numImmeuble. The phone handlers open the dialer instead.
 */
package com.example.gimini.syndic.sinistre.controllers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.gimini.R
import com.example.gimini.entity.Sinistre
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

class DetailsSinistreActivity : AppCompatActivity() {

    val TAG = "DetailsSinistreActivity"
    /**
     * Null until getData runs, and stays null when the launching Intent lacks the extra; every
     * method below checks it before using it.
     */
    private var _sinistre: Sinistre? = null
    /**
     * Read from the Intent and passed unchanged to the follow-up, insurer and co-owner screens so
     * they know how this screen was reached.
     */
    private var isFromImmeuble: Boolean = false
    /**
     * Defaults to an empty string when the extra is absent, so it is never null when forwarded.
     */
    private var numImmeuble: String = ""

    /**
     * getData must run after setContentView, because the setup methods it triggers look up views
     * from this layout with findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_sinistre)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Sinistres")

        getData()
    }

    /**
     * The Up arrow starts ImmeubleActivity and finishes this screen, then plays a slide-down exit;
     * the call still falls through to super for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            startActivity(Intent(this, ImmeubleActivity::class.java))
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unlike the Up arrow, Back only pops this screen with the default behaviour and a fade-out.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    /**
     * Reads all three extras before any view is filled, so the setup methods see the final values.
     */
    private fun getData() {

        this._sinistre = intent.getParcelableExtra(IntentName.DETAILS_SINISTRE)
        this.numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        this.isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)

        UI_Configure()
    }

    /**
     * Each section is independent; the order only decides which views are filled first.
     */
    private fun UI_Configure() {

        setupObservations()
        setupAssurance()
        setupLese()
        setupOrigine()
    }

    private fun setupObservations() {

        if (_sinistre != null) {

            // Helper.formatDatePerso receives the stored pattern ddMMyy and the display pattern
            // dd/MM/yyyy; the other three fields fall back to an empty string when null.
            this.findViewById<TextView>(R.id.sinistre_declare_value_text_view).setText(Helper.formatDatePerso(_sinistre!!.dateDeclaSin, "ddMMyy", "dd/MM/yyyy"))   // Sinistre declaré
            this.findViewById<TextView>(R.id.sinistre_numero_value_text_view).setText(_sinistre!!.CLE ?: "")                                                     // Sinistre numero
            this.findViewById<TextView>(R.id.sinistre_degats_value_text_view).setText(_sinistre!!.degats ?: "")                                                  // Endoit du sinistre
            this.findViewById<TextView>(R.id.sinistre_commentaire_value_text_view).setText(_sinistre!!.commentaires ?: "")                                      // Commentaires
        }
    }

    private fun setupAssurance() {

        if (_sinistre != null) {

            this.findViewById<TextView>(R.id.sinistre_type_assurance_value_text_view).setText(_sinistre!!.typeAssu ?: "")                                           // Type d'assurance

            // Only an exact empty string is replaced by "Autre"; any other value, including
            // whitespace, is shown as is.
            val typeRisque = if (_sinistre!!.typeMulti == "") "Autre" else _sinistre!!.typeMulti
            this.findViewById<TextView>(R.id.sinistre_type_risque_value_text_view).setText(typeRisque)
            // idAssu is also the key onClickIntervenant compares against each tiers cle.
            this.findViewById<TextView>(R.id.sinistre_intervenant_value_text_view).setText(_sinistre!!.idAssu ?: "")


            // Builds the contract line from whichever of name, description and contract number are
            // non-null, in that order, joined by " - ". For nomAssu "A", descAssu null and
            // numContratAssu "42" the text is "A - 42"; with all three null it is empty. An empty
            // string is not skipped, so it still adds a separator.
            val temp = mutableListOf <String>()
            if (_sinistre!!.nomAssu != null) {
                temp.add(_sinistre!!.nomAssu!!)
            }
            if (_sinistre!!.descAssu != null) {
                temp.add(_sinistre!!.descAssu!!)
            }
            if (_sinistre!!.numContratAssu != null) {
                temp.add(_sinistre!!.numContratAssu!!)
            }

            this.findViewById<TextView>(R.id.sinistre_contrat_value_text_view).setText(if (temp.size > 0) temp.joinToString(" - ") else "")                     // Numéro de contrat

        }
    }

    private fun setupLese() {

        if (_sinistre != null) {

            this.findViewById<TextView>(R.id.sinistre_type_lese_value_text_view).setText(_sinistre!!.typeLese)                                                      // Lésé( type )

            // Only the exact text "Copropriétaire" makes the name show a client reference in the
            // clickable blue; onClickNomLese uses the same test before opening the co-owner
            // screen.
            if (_sinistre!!.typeLese == "Copropriétaire") {

                // The reference is the first seven characters of CLE followed by codeLese, for
                // example CLE "1234567XYZ" and codeLese "08" give "123456708". substring(0,7)
                // needs CLE to be at least seven characters long; a null CLE leaves only codeLese.
                val refClient = (_sinistre!!.CLE?.substring(0,7) ?: "") + _sinistre!!.codeLese   // Récupération reférence client
                this.findViewById<TextView>(R.id.sinistre_nom_lese_value_text_view).setText(_sinistre!!.nomLese + " - " + refClient)                               // lésé (nom & ref du lésé)
                // The colour is resolved through the application context held by RetrofitManager
                // rather than this activity.
                this.findViewById<TextView>(R.id.sinistre_nom_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {

                this.findViewById<TextView>(R.id.sinistre_nom_lese_value_text_view).setText(_sinistre!!.nomLese)                               // lésé (nom & ref du lésé)
                this.findViewById<TextView>(R.id.sinistre_nom_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }

            // Blue marks the number as tappable whenever it is non-empty; the tap itself is
            // separately gated by Helper.canCallPhoneNumber in onClickTelephoneLese.
            if (_sinistre!!.telLese != "") {

                this.findViewById<TextView>(R.id.sinistre_telephone_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {
                this.findViewById<TextView>(R.id.sinistre_telephone_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }

            if (_sinistre!!.portLese != "") {

                this.findViewById<TextView>(R.id.sinistre_mobile_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {
                this.findViewById<TextView>(R.id.sinistre_mobile_lese_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }


            // The texts are set after the colours; the two steps touch different properties, so
            // their order does not change the result.
            this.findViewById<TextView>(R.id.sinistre_telephone_lese_value_text_view).setText(_sinistre!!.telLese)                                              // Lésé( téléphone )
            this.findViewById<TextView>(R.id.sinistre_mobile_lese_value_text_view).setText(_sinistre!!.portLese)                                                // Lésé( mobile )
            this.findViewById<TextView>(R.id.sinistre_nom_locataire_lese_value_text_view).setText(_sinistre!!.locatLese)                                         // Lésé( locataire )
            this.findViewById<TextView>(R.id.sinistre_adresse_locataire_lese_value_text_view).setText(_sinistre!!.localLese)                                     // Lésé( adresse de locataire
        }
    }

    /**
     * Mirrors setupLese for the party at the origin of the claim, using the origin fields and the
     * same "Copropriétaire" rule.
     */
    private fun setupOrigine() {

        if (_sinistre != null) {

            this.findViewById<TextView>(R.id.sinistre_type_origine_value_text_view).setText(_sinistre!!.typeOrigine)                                                 // Origine( type )

            if (_sinistre!!.typeOrigine == "Copropriétaire") {
                // Same reference rule as the injured party: first seven characters of CLE plus
                // codeOrigin, matching the key onClickNomOrigine looks up.
                val refClient = (_sinistre!!.CLE?.substring(0,7) ?: "") + _sinistre!!.codeOrigin   // Récupération reférence client
                this.findViewById<TextView>(R.id.sinistre_nom_origine_value_text_view).setText(_sinistre!!.nomOrigin + " - " + refClient)                              // Origine( nom & ref du responsable)
                this.findViewById<TextView>(R.id.sinistre_nom_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {
                this.findViewById<TextView>(R.id.sinistre_nom_origine_value_text_view).setText(_sinistre!!.nomOrigin)                                   // Origine( nom & ref du responsable)
                this.findViewById<TextView>(R.id.sinistre_nom_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }

            // Same colour rule as the injured party's numbers: blue when non-empty, black when
            // empty.
            if (_sinistre!!.telOrigin != "") {

                this.findViewById<TextView>(R.id.sinistre_telephone_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {
                this.findViewById<TextView>(R.id.sinistre_telephone_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }

            if (_sinistre!!.portOrigin != "") {

                this.findViewById<TextView>(R.id.sinistre_mobile_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueClickable))
            } else {
                this.findViewById<TextView>(R.id.sinistre_mobile_origine_value_text_view).setTextColor(
                    ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.customBlack))
            }


            this.findViewById<TextView>(R.id.sinistre_telephone_origine_value_text_view).setText(_sinistre!!.telOrigin)                                                 // Origine( téléphone )
            this.findViewById<TextView>(R.id.sinistre_mobile_origine_value_text_view).setText(_sinistre!!.portOrigin)                                                 // Origine( mobile )
            this.findViewById<TextView>(R.id.sinistre_nom_locataire_origine_value_text_view).setText(_sinistre!!.locatOrigin)                                                // Origine( locataire )
            this.findViewById<TextView>(R.id.sinistre_adresse_locataire_origine_value_text_view).setText(_sinistre!!.localOrigin)                                                 // Origine( adresse du locataire )
        }
    }

    /**
     * The claim number is the first fifteen characters of CLE, so CLE must be at least that long.
     * The Intent is prepared first, but the follow-up screen only starts when getSuiviSinistre
     * returns a non-null list, which is attached as a Parcelable list.
     */
    fun onClickSuivi(view : View) {

        if (_sinistre != null && _sinistre!!.CLE != null) {

            var numSinistre: String = _sinistre!!.CLE!!.substring(0, 15)
            var intent = Intent(this, SuiviSinistreActivity::class.java)
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
            intent.putExtra(IntentName.NUM_SINISTRE, numSinistre)
            // The callback runs after the request completes; a null result leaves the user on this
            // screen with no navigation.
            ApiRequest.getSuiviSinistre(this, supportFragmentManager, null, numSinistre) {
                if (it != null) {
                    intent.putParcelableArrayListExtra(IntentName.LISTE_SUIVI_SINISTRE, it)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }
    }

    /**
     * Loads the full tiers list and opens the intervenant screen for the entry whose cle equals
     * the claim's idAssu. Every matching entry starts the activity with that entry; with no match
     * or a null list nothing happens.
     */
    fun onClickIntervenant(view: View) {

        val intent = Intent(this, DetailsIntervenantActivity::class.java)
        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
        intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
        ApiRequest.getListeTiersComplet(this, supportFragmentManager, null) {

            if (it != null) {
                for (temp in it) {
                    // temp.cle is checked for null so that entries without a key are never
                    // compared against idAssu.
                    if (temp.cle != null && _sinistre != null && temp.cle == _sinistre!!.idAssu) {
                        intent.putExtra(IntentName.DETAILS_INTERVENANT, temp)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call starts without the
     * user; a null number is passed as an empty string to both helpers.
     */
    fun onClickTelephoneLese(view: View) {
        if (_sinistre != null && Helper.canCallPhoneNumber(_sinistre!!.telLese ?: "")) {
            val formattedPhoneNumber = Helper.formatPhoneNumber(_sinistre!!.telLese ?: "")
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + formattedPhoneNumber)))
        }
    }

    /**
     * Only runs for a co-owner injured party, as in setupLese. It loads all co-owners and opens
     * the details screen for the one whose cle equals the rebuilt client reference.
     */
    fun onClickNomLese(view: View) {

        if (_sinistre != null && _sinistre!!.typeLese == "Copropriétaire") {

            // Built the same way as the reference shown in setupLese when CLE is set, so the
            // displayed reference and the key looked up here agree.
            val id = _sinistre!!.CLE?.substring(0,7).toString() + _sinistre!!.codeLese   // Récupération reférence client

            var intent = Intent(this, DetailsCoproprietaireActivity::class.java)
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
            ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null) {

                if (it != null) {

                    for (temp in it) {

                        // The id is compared in full, so the co-owner key must be exactly the
                        // seven-character prefix plus codeLese.
                        if (temp.cle != null && id != "" && temp.cle == id) {

                            // The same Intent is reused for each match, with the extra overwritten
                            // before each start.
                            intent.putExtra(IntentName.DETAILS_COPROPRIETAIRE, temp)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same dial flow as onClickTelephoneLese, applied to the injured party's mobile number.
     */
    fun onClickMobileLese(view: View) {
        if (_sinistre != null && Helper.canCallPhoneNumber(_sinistre!!.portLese ?: "")) {
            val formattedPhoneNumber = Helper.formatPhoneNumber(_sinistre!!.portLese ?: "")
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + formattedPhoneNumber)))
        }
    }

    /**
     * Same lookup as onClickNomLese, but keyed on the origin party: it runs only when typeOrigine
     * is "Copropriétaire" and builds the reference from codeOrigin.
     */
    fun onClickNomOrigine(view: View) {

        if (_sinistre != null && _sinistre!!.typeOrigine == "Copropriétaire") {

            val id = _sinistre!!.CLE?.substring(0,7).toString() + _sinistre!!.codeOrigin   // Récupération reférence client

            var intent = Intent(this, DetailsCoproprietaireActivity::class.java)
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
            ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null) {

                if (it != null) {

                    for (temp in it) {

                        // A co-owner matches only when its cle equals the rebuilt reference
                        // exactly.
                        if (temp.cle != null && id != "" && temp.cle == id) {

                            intent.putExtra(IntentName.DETAILS_COPROPRIETAIRE, temp)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
            }
        }
    }

    /**
     * Dials the origin party's landline only when Helper.canCallPhoneNumber accepts it, after
     * formatting with Helper.formatPhoneNumber.
     */
    fun onClickTelephoneOrigine(view: View) {
        if (_sinistre != null && Helper.canCallPhoneNumber(_sinistre!!.telOrigin ?: "")) {
            val formattedPhoneNumber = Helper.formatPhoneNumber(_sinistre!!.telOrigin ?: "")
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + formattedPhoneNumber)))
        }
    }

    /**
     * Same flow for the origin party's mobile number; a null number is treated as an empty string.
     */
    fun onClickMobileOrigine(view: View) {
        if (_sinistre != null && Helper.canCallPhoneNumber(_sinistre!!.portOrigin ?: "")) {
            val formattedPhoneNumber = Helper.formatPhoneNumber(_sinistre!!.portOrigin ?: "")
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + formattedPhoneNumber)))
        }
    }
}
