/*
 * Shows the read-only details of a Lot that arrives in the launching Intent. onCreate sets up the
 * toolbar and calls getData, which reads the lot and two origin flags before configure_UI builds
 * the loading dialog, the collapsing header and the detail rows. configure_UI then registers this
 * activity for app bar offset changes. The building flag decides how the up and back buttons leave
 * the screen. Both flags are passed on when the owner row opens DetailsCoproprietaireActivity
 * after an ApiRequest lookup by owner key. The lateinit views are only usable after configure_UI
 * has run.
 */
package com.example.gimini.syndic.lot.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.example.gimini.R
import com.example.gimini.entity.Lot
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.capitalizeWords
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.util.Locale

class DetailsLotActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener {

    val TAG: String = DetailsIntervenantActivity::class.java.name

    lateinit var dialog: Dialog

    lateinit var lotPrincipalTextView:TextView
    lateinit var lotImage: ImageView

    lateinit var nomCoproTextView: TextView
    lateinit var dateAcquisitionTextView: TextView
    lateinit var batimentTextView: TextView
    lateinit var escalierTextView: TextView
    lateinit var etageTextView: TextView
    lateinit var porteTextView: TextView
    lateinit var tantiemeTextView: TextView

    /**
     * Null when the Intent carries no lot; both configure methods then skip filling their views.
     * Both flags default to false when their extras are missing.
     */
    var _lot: Lot? = null
    var _isFromImmeuble: Boolean = false
    var _isFromCoproprietaire: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_lot)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        getData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // From a building, the up button starts ImmeubleActivity and closes this screen
                // with a slide-down animation.
                if (_isFromImmeuble){
                    startActivity(Intent(this, ImmeubleActivity::class.java))
                    finish()
                    this.overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                }
                else {
                    onBackPressed()
                }
            }
        }

        // The superclass result is returned even after the home item has been handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

        // An offset of 0 means the app bar is fully expanded, so the black close icon is used over
        // the expanded header. The white icon is used while it is collapsing or collapsed.
        if(verticalOffset == 0) supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        else supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade-out is applied only for the building origin, after the superclass has finished
        // the back handling.
        if (_isFromImmeuble) this.overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun configure_UI() {
        setupLoadingDialog()
        configureTop()
        configureContent()
        // Registered after the header views are configured, so onOffsetChanged swaps the up icon
        // as the user scrolls.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(this)
    }

    private fun setupLoadingDialog(){
        dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val view = layoutInflater.inflate(R.layout.fullscreen_progressbar, null)
        dialog.setContentView(view)
        // Not cancelable, so the back button cannot dismiss the full-screen progress overlay.
        dialog.setCancelable(false)
    }

    private fun getData() {
        _lot = intent.getParcelableExtra<Lot>(IntentName.DETAILS_LOT)
        _isFromImmeuble =  intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        _isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)

        // Must run after the fields above are set, because configureTop and configureContent read
        // _lot and the flags.
        configure_UI()
    }


    private fun configureTop() {

        lotPrincipalTextView = findViewById(R.id.details_lot_principal_text_view)
        lotImage = findViewById(R.id.details_lot_image_view)

        _lot?.let {

            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setCollapsedTitleTextColor(Color.WHITE)
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
            // The title is the lot type in upper case, for example "studio" becomes "STUDIO". It
            // is empty when the type is null.
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setTitle(_lot?.getTypeLot()?.uppercase(Locale.getDefault()) ?: "")


            // The principal marker shows only when getP is neither null nor empty. INVISIBLE keeps
            // its space in the layout, so the header does not shift.
            lotPrincipalTextView.visibility = if (_lot?.getP() != null && _lot?.getP() != "")
                View.VISIBLE
            else View.INVISIBLE


            // Matching on the upper-cased type makes "Garage" and "garage" pick the same drawable.
            // Several types share one image, and a null or unknown type falls to lot_blanc.
            when(_lot?.getTypeLot()?.uppercase(Locale.getDefault())) {
                "APPARTEMENT" -> {
                    lotImage.setImageResource(R.drawable.appartment)
                }
                "STUDIO" -> {
                    lotImage.setImageResource(R.drawable.chambre)
                }
                "CAVE" -> {
                    lotImage.setImageResource(R.drawable.ss)
                }
                "BOUTIQUE" -> {
                    lotImage.setImageResource(R.drawable.appartment)
                }
                "GARAGE" -> {
                    lotImage.setImageResource(R.drawable.garage)
                }
                "CAV" -> {
                    lotImage.setImageResource(R.drawable.ss)
                }
                "PARKING" -> {
                    lotImage.setImageResource(R.drawable.garage)
                }
                else -> {
                    lotImage.setImageResource(R.drawable.lot_blanc)
                }
            }

        }


    }

    private fun configureContent() {

        nomCoproTextView = findViewById(R.id.details_lot_copro_value_text_view)
        dateAcquisitionTextView = findViewById(R.id.details_lot_acquis_value_text_view)
        batimentTextView = findViewById(R.id.details_lot_batiment_value_text_view)
        escalierTextView = findViewById(R.id.details_lot_escalier_value_text_view)
        etageTextView = findViewById(R.id.details_lot_etage_value_text_view)
        porteTextView = findViewById(R.id.details_lot_porte_value_text_view)
        tantiemeTextView = findViewById(R.id.details_lot_tantieme_value_text_view)

        _lot?.let {

            // The owner key is the first 7 characters of the lot key followed by the owner number
            val cabinet: String = _lot?.getCLE()?.substring(0,7) ?: ""
            val numCopro: String = _lot?.getNumCopro() ?: ""


            // Only a lot with an owner number gets a blue, clickable owner row. Otherwise the
            // plain name is shown in black and no click listener is set.
            if (numCopro != "") {
                val cle = cabinet + numCopro
                nomCoproTextView.text = cle + " - " + (_lot?.getNomCopro() ?: "")
                nomCoproTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlueClickable))
                nomCoproTextView.setOnClickListener {
                    showDetailsCoproprietaire(cle)
                }
            }
            else {
                nomCoproTextView.text = _lot?.getNomCopro() ?: ""
                nomCoproTextView.setTextColor(Color.BLACK)
            }

            // Helper converts the acquisition date from the ddMMyy pattern to the long dd MMMM
            // yyyy form.
            dateAcquisitionTextView.text = Helper.formatDatePerso(_lot?.getDateAcquis(), "ddMMyy", "dd MMMM yyyy")
            batimentTextView.text = _lot?.getBatiment() ?: ""
            escalierTextView.text = _lot?.getEscalier() ?: ""
            etageTextView.text = _lot?.getEtage() ?: ""
            tantiemeTextView.text = _lot?.getTantieme() ?: ""

            // The door codes G and D match in any case and become Gauche and Droite. Any other
            // value is shown word-capitalized, and a null door leaves the text null.
            when(_lot?.getPorte()?.uppercase(Locale.getDefault())){
                "G" -> {
                    porteTextView.text = "Gauche"
                }
                "D" -> {
                    porteTextView.text = "Droite"
                }
                else -> {
                    porteTextView.text = _lot?.getPorte()?.capitalizeWords()
                }
            }
        }
    }

    private fun showDetailsCoproprietaire(cle: String) {
        // The owner key is sent to ApiRequest, and the callback gets the matching owners. A null
        // or empty result does nothing, and only the first owner is opened.
        ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null, true, cle) { liste ->

            if ((liste?.size ?: 0) > 0) {

                val intent = Intent(this, DetailsCoproprietaireActivity::class.java)
                intent.putExtra(IntentName.DETAILS_COPROPRIETAIRE, liste?.first() )
                // Both origin flags are passed on so the owner screen can keep the same navigation
                // behaviour.
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, _isFromImmeuble )
                intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, _isFromCoproprietaire )
                startActivity(intent)
            }

        }
    }

}
