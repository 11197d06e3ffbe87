/*
 * Shows the details of one tenant, received as a parcelable intent extra, and lets the user move
 * on to related screens. onCreate sets up the toolbar and calls getData, which reads the tenant
 * and two origin flags and then builds the UI: the collapsing header, the text fields, and a
 * three-entry action list whose row clicks come back to onClick. Each action asks ApiRequest for
 * data keyed by the tenant's cle. When a non-null result arrives, it opens the matching screen and
 * forwards the origin flags. The same flags decide which list screen the close button reopens, and
 * the header buttons dial or email the tenant's contact fields.
 */
package com.example.gimini.gerance.detailsLocataire.controllers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Locataire
import com.example.gimini.gerance.detailsProprietaire.controllers.DetailsProprietaireActivity
import com.example.gimini.gerance.etatArchive.controllers.EtatArchiveDossiersGeranceActivity
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.detailsCoproprietaire.models.DetailsCoproprietaireAction
import com.example.gimini.syndic.detailsCoproprietaire.models.DetailsCoproprietaireActionEnum
import com.example.gimini.syndic.detailsCoproprietaire.views.DetailsCoproprietaireActionAdapter
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.capitalizeWords
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.util.Locale

class DetailsLocataireActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    /**
     * Tag used by every Log call in this activity.
     */
    val TAG = "DetailsLocataireActivity"

    /**
     * Tenant being shown. It is null when the intent has no DETAILS_LOCATAIRE extra; then
     * configureTop and configureContent fill nothing, and the three actions and the owner link do
     * nothing.
     */
    private var locataire: Locataire? = null
    lateinit var recyclerView: RecyclerView
    /**
     * Backing list for the action RecyclerView. onClick reads the clicked view's tag as an index
     * into this list, so the same instance is handed to the adapter.
     */
    private val detailsCoproprietaireAction = ArrayList<DetailsCoproprietaireAction>()
    /**
     * Origin flags read from the intent. They pick the screen the Home button reopens and are
     * forwarded as extras to every screen opened from here.
     */
    private var isFromLocataire = false
    private var isFromProprietaire = false

    ////////////////////
    // ---> HOOKS <--- //
    ////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_locataire)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The white close icon is the starting state; onOffsetChanged swaps between white and
        // black once the offset listener is registered in configure_UI.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        // getData must run after setContentView, because it ends by building the UI from views in
        // this layout.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        //Recupération data donnée depuis l'activité précédente.
        getData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home reopens the list the user came from, finishes this activity and plays a
            // slide-down exit. With neither flag set it returns false, so the click is not
            // consumed. After a navigation, the call still falls through to super.
            if (isFromLocataire) {
                val intent = Intent(this, LocatairesActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            } else if (isFromProprietaire) {
                val intent = Intent(this, ProprietairesActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            } else return false
        }
        return super.onOptionsItemSelected(item)
    }

    //Permet de changer le drawable en blanc ou noir lors du scroll en fonction du background view.
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // A vertical offset of 0 means the app bar is fully expanded, which gets the black icon;
        // any other offset, as soon as the bar starts collapsing, restores the white one.
        if (verticalOffset == 0) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        } else {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        }
    }

    //////////////////////
    // ---> ACTIONS <--- //
    //////////////////////

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit transition with a plain fade-out.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        // Views without a tag are ignored. A tag is cast to Int and used as the position in
        // detailsCoproprietaireAction. The entry's segue string is then compared with the three
        // enum segues to choose a branch.
        if (view.tag != null) {
            val item = view.tag as Int
            val detailsCopro: DetailsCoproprietaireAction = detailsCoproprietaireAction[item]
            val segue: String? = detailsCopro.segue

            if (segue == DetailsCoproprietaireActionEnum.DOCUMENT.segue) {
                // With a null cle the documents action does nothing. The request result is
                // observed as LiveData bound to this activity's lifecycle, and a null list opens
                // nothing.
                val cle = locataire?.cle
                if (cle != null) {
                        ApiRequest.getListeDocumentsSansDroits(
                            this,
                            supportFragmentManager,
                            null,
                            cle
                        ).observe(this, { listeDocs ->
                            if (listeDocs != null) {
                                val intent = Intent(this, DossiersActivity::class.java)
                                intent.putParcelableArrayListExtra(IntentName.LISTE_DOCUMENTS, listeDocs)
                                // The tenant's key travels under NUM_IMMEUBLE and its mail under
                                // EMAIL_COPROPRIETAIRE, next to the fetched document list and both
                                // origin flags.
                                intent.putExtra(IntentName.NUM_IMMEUBLE, locataire?.cle)
                                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, locataire?.mail)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        })
                }
            } else if (segue == DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue) {

                val cle = locataire?.cle

                if (cle != null) {
                    // Unlike the other two actions, this request hands back its result through a
                    // callback rather than an observed LiveData. A null list opens nothing.
                    ApiRequest.getListeArchiPdf(
                        this, supportFragmentManager, null, cle
                    ) { listeEtatArchive: ArrayList<ArchiPdf>? ->

                        if (listeEtatArchive != null) {
                            val intent = Intent(this, EtatArchiveDossiersGeranceActivity::class.java)
                            intent.putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES, listeEtatArchive)
                            // The tenant's full cle is sent under CLE_PROPRIETAIRE, not a
                            // shortened owner number.
                            intent.putExtra(IntentName.CLE_PROPRIETAIRE, cle)
                            intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                            intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, locataire?.mail)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
            } else if (segue == DetailsCoproprietaireActionEnum.BLOC_NOTE.segue) {
                // The elvis return leaves onClick at once when either the tenant or its key is
                // missing.
                val cle = locataire?.cle ?: return

                ApiRequest.getBlocNoteGimini(
                    this, supportFragmentManager, null, cle
                    ).observe(this, { note: BlocNote? ->
                        if (note != null) {
                            // Only a non-empty blocnote text opens BlocNoteActivity, with the
                            // whole note passed under the literal key "note". An empty text shows
                            // an OK-only dialog instead, and a null note does nothing.
                            if (note.blocnote != "") {
                                val intent = Intent(this, BlocNoteActivity::class.java)
                                intent.putExtra("note", note)
                                startActivity(intent)
                            } else {
                                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                                builder
                                        .setMessage("Il semblerait qu'aucune note soit disponible pour ce locataire.")
                                        .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog?.dismiss() })
                                val alertDialog: AlertDialog? = builder.create()
                                alertDialog?.show()
                            }
                        }
                    })
            } else Log.i(TAG, "Aucune action")
        }
    }

    ///////////////////////
    // ---> METHODES <--- //
    ///////////////////////

    //Méthode d'inialisation de l'interface.
    private fun configure_UI() {
        // Runs once from getData, after locataire is set, because the header and content steps
        // read it. Each call appends three more action entries, so it must not be repeated. The
        // offset listener is registered last, once the header views are filled.
        configureTop()
        configureContent()
        setupDetailsCoproprietaireActions()
        this.findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(this)
    }

    //Méthode récupérant l'intent.
    private fun getData() {
        // getParcelable yields null when the extra is missing. Both flags default to false, which
        // makes the Home button return false without navigating.
        this.locataire = intent.extras?.getParcelable(IntentName.DETAILS_LOCATAIRE)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        configure_UI()
        Log.i(TAG, "copro récupéré => " + this.locataire.toString())
    }

    //Méthode configurant le haut de l'activité (top) en fonction des données disponibles.
    private fun configureTop() {
        if (locataire != null) {
            // The collapsing toolbar is looked up again for each setter. The title uses toString
            // on the name, so a null name shows as the text null.
            this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setCollapsedTitleTextColor(Color.WHITE)
            this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
            //Définition du titre de l'actionbar éxpendable.
            this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = locataire?.nom.toString()

            // A contact button is disabled and its label greyed only when the field is an empty
            // string. A null field skips the check and leaves the button enabled.
            if (locataire!!.portable != null) {
                if (locataire!!.portable == "") {
                    //Désactivation du bouton si aucun numéro trouvé ainsi que de la couleur du texte bouton.
                    val imageButton : AppCompatImageButton = this.findViewById(R.id.collapsing_toolbar_image_button_phone)
                    Helper.disableButton(imageButton)
                    this.findViewById<TextView>(R.id.collapsing_toolbar_text_view_phone).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }
            //Si pas de numéro de téléphone
            if (locataire!!.domicile != null) {
                // Same rule for the home number: it is disabled only on an empty string, never on
                // null.
                if (locataire!!.domicile == "") {
                    //Désactivation du bouton si aucun numéro trouvé ainsi que de la couleur du texte bouton.
                    val imageButton : AppCompatImageButton = this.findViewById(R.id.collapsing_toolbar_image_button_domicile)
                    Helper.disableButton(imageButton)
                    this.findViewById<TextView>(R.id.collapsing_toolbar_text_view_domicile).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }
            //Si pas d'email
            if (locataire!!.mail != null) {
                // Same rule for the email button. onClickEmail also checks for an empty string
                // before opening a chooser.
                if (locataire!!.mail == "") {
                    //Désactivation du bouton si aucun email trouvé ainsi que de la couleur du texte bouton.
                    val imageButton : AppCompatImageButton = this.findViewById(R.id.collapsing_toolbar_image_button_email)
                    Helper.disableButton(imageButton)
                    this.findViewById<TextView>(R.id.collapsing_toolbar_text_view_email).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }
            //Affichage du type du locataire
            val compte_textView : TextView = this.findViewById(R.id.collapsing_toolbar_compte)
            // The tenant type is shown as it is, or blank when null.
            compte_textView.text = if (locataire!!.type != null) locataire!!.type else ""
        }
        // Helper.etatCompte gets the balance only when it is neither null nor empty. Otherwise the
        // solde view is left as the layout defines it.
        if (locataire != null && locataire!!.solde != null) {
            if (locataire!!.solde != "") {
                val solde : String = if (locataire!!.solde != null) locataire!!.solde.toString() else ""
                val solde_textView : TextView = this.findViewById(R.id.collapsing_toolbar_solde)
                Helper.etatCompte(solde, solde_textView)
            }
        }
    }

    //Méthode configurant le bas de l'activité (toutes les zones de textes) en fonction des données disponible.
    private fun configureContent() {
        if (locataire != null) {


            // Null text fields are shown as empty strings throughout this method.
            this.findViewById<TextView>(R.id.textview_cleCopro_value).text = if (locataire!!.cle != null) locataire!!.cle else ""
            // The owner name is underlined and wired to goToProprietaire only when the tenant has
            // a non-empty cle, since the owner number is taken from that key.
            if (locataire!!.cle != null) if (locataire!!.cle != "") {

                val nomClicable: SpannableString? = SpannableString(if (locataire!!.nomProp != null) locataire!!.nomProp else "")
                // The UnderlineSpan covers the whole string, from 0 to its length, with no span
                // flags. An empty name gives a zero-length span.
                nomClicable?.setSpan(UnderlineSpan(), 0, nomClicable.length, 0)
                this.findViewById<TextView>(R.id.textview_proprietaire_lot_value).text = nomClicable
                this.findViewById<TextView>(R.id.textview_proprietaire_lot_value).setOnClickListener { goToProprietaire() }
            }
            // Each address part is lowercased with the default locale, capitalized word by word
            // and passed through removeDuplicateSpace. Street and postal code are then joined with
            // one space. The lot address below follows the same steps.
            this.findViewById<TextView>(R.id.textview_adresse_value).text =
                Helper.removeDuplicateSpace(locataire!!.adresse?.lowercase(Locale.getDefault())?.capitalizeWords()) + " " +
                        Helper.removeDuplicateSpace(locataire!!.codePostal?.lowercase(Locale.getDefault())?.capitalizeWords())
            this.findViewById<TextView>(R.id.textview_adresseLot_value).text =
                Helper.removeDuplicateSpace(locataire!!.adresseLot?.lowercase(Locale.getDefault())?.capitalizeWords()) + " " +
                        Helper.removeDuplicateSpace(locataire!!.codePostalLot?.lowercase(Locale.getDefault())?.capitalizeWords())
            this.findViewById<TextView>(R.id.textview_domicile_value).text = if (locataire!!.domicile != null) locataire!!.domicile else ""
            this.findViewById<TextView>(R.id.textview_portable_value).text = if (locataire!!.portable != null) locataire!!.portable else ""
            val mailClicable: SpannableString? = SpannableString(if (locataire!!.mail != null) locataire!!.mail else "")
            mailClicable?.setSpan(UnderlineSpan(), 0, mailClicable.length, 0)
            this.findViewById<TextView>(R.id.textview_mail_value).text = mailClicable
            // formatDatePerso receives yyyy-MM-dd as the input pattern and dd MMMM yyyy as the
            // output pattern, so the day, the full month name and the year are shown. The lease
            // end date uses the same pair.
            this.findViewById<TextView>(R.id.textview_entree_value).text = Helper.formatDatePerso(locataire!!.entree, "yyyy-MM-dd", "dd MMMM yyyy")
            this.findViewById<TextView>(R.id.textview_fin_bail_value).text = Helper.formatDatePerso(locataire!!.bail, "yyyy-MM-dd", "dd MMMM yyyy")
            this.findViewById<TextView>(R.id.textview_loyer_value).text = Helper.convertFloatToStringPrecision2(locataire!!.loyer)
            this.findViewById<TextView>(R.id.textview_charges_value).text = Helper.convertFloatToStringPrecision2(locataire!!.charges)
        }
    }

    //Méthode déclanchée lors du click sur le nom du propriétaire
    private fun goToProprietaire() {
        // Nothing happens unless the tenant has a non-null, non-empty cle.
        if (locataire != null) {
            if (locataire!!.cle != null) {
                if (locataire!!.cle != "") {
                    // The owner number is the first seven characters of the tenant's cle; for
                    // example, 1234567890 gives 1234567. take returns the whole string when the
                    // key is shorter.
                    val numProprietaire = locataire!!.cle!!.take(7)
                    // The owner is looked up in the saved owners list, which getListeProprietaires
                    // loads first when it is missing or stale. If the lookup gives null, an error
                    // dialog is shown instead of navigating.
                    ApiRequest.getListeProprietaires(this, supportFragmentManager) { _ ->
                        val proprietaireOffline = Helper.getListeProprietaireOffline(numProprietaire)
                        if (proprietaireOffline != null) {
                            val intent = Intent(this, DetailsProprietaireActivity::class.java)
                            intent.putExtra(IntentName.DETAILS_PROPRIETAIRE, proprietaireOffline)
                            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                            intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)

                            // The found owner's cle must be non-null here. The activity starts
                            // inside this callback, so navigation waits for the regroup answer,
                            // and IS_REGROUP is added only when that answer is non-null.
                            ApiRequest.getIsRegroup(this, supportFragmentManager, null, proprietaireOffline.cle!!)
                            {isRegroupe ->
                                if (isRegroupe != null) intent.putExtra(IntentName.IS_REGROUP, isRegroupe)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }

                        } else {
                            // The shared dialogReturn fragment is shown only when it is not
                            // already added, so repeated failed lookups do not add the same
                            // fragment twice.
                            if (!ApiRequest.dialogReturn.isAdded) {
                                ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_HELPER_GET_PROPRIETAIRE.displayName)
                                ApiRequest.dialogReturn.show(supportFragmentManager, "returnDialog")
                            }
                        }
                    }
                }
            }
        }
    }

    //Méthode de mise en place du RecyclerView
    private fun setupDetailsCoproprietaireActions() {
        // Entries are added in the order documents, archived states, notes. onClick branches on
        // each entry's segue, not on its position, so reordering them changes only the display
        // order.
        val action_doc: DetailsCoproprietaireAction = DetailsCoproprietaireAction(R.drawable.dossier,
                "Documents",
                "Consulter les documents du locataire",
                DetailsCoproprietaireActionEnum.DOCUMENT.segue)
        val action_etat_archive = DetailsCoproprietaireAction(R.drawable.dossier,
            "Etats archivés",
        "Consulter les états archivés du locataire",
            DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue)
        val action_blocnote = DetailsCoproprietaireAction(R.drawable.bloc_notes,
                "Bloc note",
                "Consulter les notes du locataire",
                DetailsCoproprietaireActionEnum.BLOC_NOTE.segue)

        this.detailsCoproprietaireAction.add(action_doc)
        this.detailsCoproprietaireAction.add(action_etat_archive)
        this.detailsCoproprietaireAction.add(action_blocnote)
        setupRecyclerViewActions()
    }

    private fun setupRecyclerViewActions() {
        // The activity is passed to the adapter together with the same list that onClick indexes.
        val recyclerViewAdapter = DetailsCoproprietaireActionAdapter(this.detailsCoproprietaireAction, this)
        this.recyclerView = findViewById(R.id.recycler_view_details_locataire_action)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        this.recyclerView.adapter = recyclerViewAdapter
    }

    //Onclick Set Buttons -----> Foction d'appel lors du click sur le bouton téléphone.
    fun onClickPortable(view: View) {
        if (locataire != null) {
            // A null number is checked as an empty string. When canCallPhoneNumber accepts it, the
            // formatted number opens the dialer through ACTION_DIAL with a tel: URI, which only
            // prefills the dialer and places no call.
            if (Helper.canCallPhoneNumber(locataire!!.portable ?: "")) {
                val numPhone = Helper.formatPhoneNumber(locataire?.portable ?: "")
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numPhone")))
            }
        }
        // This log line runs whether or not the dialer was opened.
        Log.i(TAG, "onClick telephone ouhouh !!!")
    }

    //Onclick Set Buttons -----> Foction d'appel lors du click sur le bouton domicile.
    fun onClickDomicile(view: View) {
        if (locataire != null) {
            // Same flow as onClickPortable, applied to the home number.
            if (Helper.canCallPhoneNumber(locataire!!.domicile ?: "")) {
                val numPhone = Helper.formatPhoneNumber(locataire?.domicile ?: "")
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numPhone")))
            }
        }
        Log.i(TAG, "onClick domicile ouhouh !!!")
    }

    //Onclick Set Buttons -----> Foction d'appel lors du click sur le bouton mail.
    fun onClickEmail(view: View) {
        // The chooser wraps an ACTION_SEND intent with type message/rfc822. The address goes into
        // EXTRA_EMAIL as a one-element array, the form that extra takes.
        if (locataire?.mail != "") {
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(locataire?.mail ?: ""))
            // Any exception from starting the chooser is logged and reported with a short toast,
            // so the activity keeps running.
            try {
                val ACTIVITY_REQUEST_CODE = 0
                // Request code 0 is passed to startActivityForResult; this class defines no result
                // handling.
                startActivityForResult(Intent.createChooser(intent, "Choisissez une application..."), ACTIVITY_REQUEST_CODE)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de l'ouverture du client mail => " + e.message)
                Toast.makeText(this, "Aucun client mail detecté.", Toast.LENGTH_SHORT).show()
            }
        }
        Log.i(TAG, "onClick email ouhouh !!!")
    }

}
