/*
 * Shows the details of one owner (Proprietaire) received through the launching Intent: a
 * collapsing header with name, contact buttons, balance and grouping status, a section with
 * addresses and contact data, and a list of five actions. onCreate sets the toolbar and calls
 * getData. getData reads the extras and calls configure_UI, which fills the header, then the
 * content, then the action list. A tapped action row reaches onClick, which finds the row by
 * position, sends an ApiRequest with the owner's key and, when a result comes back, opens the
 * matching screen. The isFromLocataire and isFromProprietaire flags are passed on to every screen
 * opened from here and decide where the Up button leads.
 */
package com.example.gimini.gerance.detailsProprietaire.controllers

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.IsRegroup
import com.example.gimini.entity.Proprietaire
import com.example.gimini.gerance.comptabilite.controllers.SituationProprietaireActivity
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
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.capitalizeWords
import com.google.android.material.appbar.AppBarLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Acts as the app bar offset listener, to swap the Up icon, and as the click listener handed to
 * the action list adapter.
 */
class DetailsProprietaireActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    val TAG = "DetailsProprietaireActivity"
    lateinit var recyclerView: RecyclerView

    /**
     * Set from the Intent in getData. When the extra is missing it stays null: the header and
     * content are not filled, and every action that needs the owner's key does nothing.
     */
    private var proprietaire: Proprietaire? = null
    /**
     * Backing list of the action adapter. onClick indexes it by row position, so the order of the
     * adds in setupDetailsCoproprietaireActions is the row order.
     */
    private val detailsCoproprietaireAction: ArrayList<DetailsCoproprietaireAction> = arrayListOf()

    /**
     * Record which list screen launched this one. They are forwarded unchanged to every screen
     * opened from here and used by Up navigation.
     */
    private var isFromLocataire = false
    private var isFromProprietaire = false

    /**
     * Grouping status from the Intent. When it is null the account line in the header is left as
     * the layout defines it.
     */
    private var isRegroup: IsRegroup? = null
    /**
     * Built in configureTop from the first two characters of the owner key plus the isRegroup
     * value, and used by goToRegroup.
     */
    private var cleRegroup: String? = null

    /**
     * Each of these getters calls findViewById on every access, so they only work after
     * setContentView in onCreate.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val app_bar_layout: AppBarLayout get() = findViewById(R.id.app_bar_layout)
    private val collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.collapsing_toolbar)
    private val collapsing_toolbar_solde: TextView get() = findViewById(R.id.collapsing_toolbar_solde)
    private val collapsing_toolbar_compte: TextView get() = findViewById(R.id.collapsing_toolbar_compte)
    private val collapsing_toolbar_image_button_phone: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_phone)
    private val collapsing_toolbar_image_button_domicile: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_domicile)
    private val collapsing_toolbar_image_button_email: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_email)
    private val collapsing_toolbar_text_view_phone: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_phone)
    private val collapsing_toolbar_text_view_domicile: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_domicile)
    private val collapsing_toolbar_text_view_email: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_email)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_proprietaire)

        setSupportActionBar(toolbar)
        // Starts with the white close icon. onOffsetChanged switches it once configure_UI has
        // registered the listener.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must come after setContentView, since getData ends in configure_UI, which looks up
        // views.
        getData()
    }

    // Navigation BACK
    // --------------------------------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The Up arrow restarts the list screen that launched this one and finishes this activity.
        // When both flags are true, isFromLocataire wins because the when checks it first. When
        // neither flag is set, the method returns false without calling super.
        if (item.itemId == android.R.id.home){

            val intent: Intent

            when {
                isFromLocataire -> {

                    intent = Intent(this, LocatairesActivity::class.java)
                }

                isFromProprietaire -> {

                    intent = Intent(this, ProprietairesActivity::class.java)
                }

                else -> {
                    return false
                }
            }

            startActivity(intent)
            finish()
            // Plays no enter animation and slides this screen down on exit.
            overridePendingTransition(0, R.anim.bottom_down)
        }

        // Reached for every other menu item, and also after the Up navigation above.
        return super.onOptionsItemSelected(item)
    }

    // Gestion de l'AppBarLayout / Navigation UP (3)
    // --------------------------------------------------------------------------------------------

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

        val actionBar: ActionBar? = supportActionBar

        when {
            // An offset of 0 means the app bar is fully expanded, which gets the black icon. Any
            // scroll away from that gets the white one.
            verticalOffset == 0 -> {
                actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
            }
            else -> {
                actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            }
        }
    }

    // Gestion du bouton back
    // --------------------------------------------------------------------------------------------

    override fun onBackPressed() {

        // System back only finishes with a fade. Unlike Up, it does not restart a list screen.
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    // Interface clickListener
    // --------------------------------------------------------------------------------------------

    override fun onClick(view: View) {


        // Only views carrying a tag are treated as action rows. The tag must be the row's Int
        // index into detailsCoproprietaireAction.
        if (view.tag != null) {

            val position: Int = view.tag as Int
            // This local shadows the field of the same name, so below this point the name means
            // the tapped row, not the list.
            val detailsCoproprietaireAction: DetailsCoproprietaireAction = detailsCoproprietaireAction[position]

            // Accéder aux documents du copropriétaire
            // ////////////////////////////////////////////////////////////////////////////////////

            when (detailsCoproprietaireAction.segue) {

                // Dispatch compares the row's segue string with each enum entry's segue. A row
                // matching none of them falls into the else branch.
                DetailsCoproprietaireActionEnum.DOCUMENT.segue -> {

                    // Vérification de la présence de la clé du propriétaire
                    if (proprietaire?.cle != null) {

                        // The documents request returns LiveData, observed with this activity as
                        // lifecycle owner. A null value opens nothing. The owner key is passed
                        // under the NUM_IMMEUBLE name.
                        ApiRequest.getListeDocumentsSansDroits(this, supportFragmentManager, null, proprietaire?.cle!!).observe(this, {
                            it?.let {

                                val intent = Intent(this, DossiersActivity::class.java)
                                intent.putParcelableArrayListExtra(IntentName.LISTE_DOCUMENTS, it)
                                intent.putExtra(IntentName.NUM_IMMEUBLE, proprietaire?.cle)
                                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, proprietaire?.mail)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        })
                    }
                }

                // Accéder à la comptabilité du copropriétaire
                // ////////////////////////////////////////////////////////////////////////////////

                DetailsCoproprietaireActionEnum.COMPTABILITE.segue -> {

                    // Same path as tapping the balance in the header.
                    showComptabilite()
                }

                // Accéder aux locataires du propriétaire
                // ////////////////////////////////////////////////////////////////////////////////

                DetailsCoproprietaireActionEnum.LOCATAIRES.segue -> {

                    if (proprietaire?.cle != null) {

                        // Only the first 7 characters of the key are used as the tenant filter and
                        // passed on. take(7) returns the whole string when it is shorter, so
                        // "ABCDEFGHIJ" gives "ABCDEFG" and "ABC" stays "ABC".
                        val cle = proprietaire?.cle!!.take(7)
                        ApiRequest.getListeLocataires(this, supportFragmentManager, null, false, cle) { listeLocataires ->

                            if (listeLocataires != null && listeLocataires.size > 0) {

                                val intent = Intent(this, LocatairesActivity::class.java)
                                intent.putExtra(IntentName.CLE_PROPRIETAIRE, cle)
                                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                            } else {

                                // Keeps the shared dialogReturn from being shown again while it is
                                // already added to a FragmentManager.
                                if (!ApiRequest.dialogReturn.isAdded) {

                                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_LISTE_LOCATAIRES_FROM_DETAILS_PROPRIETAIRE.displayName)
                                    ApiRequest.dialogReturn.show(supportFragmentManager, "returnDialog")
                                }
                            }
                        }
                    }
                }

                // Accéder aux états archivé (dossier d'état archivés)
                // ////////////////////////////////////////////////////////////////////////////////

                DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue -> {

                    // Logs the whole owner object before the archive request.
                    Log.i(TAG, "proprietaire => $proprietaire")

                    // Vérification de la présence de la clé du propriétaire
                    if (proprietaire?.cle != null) {

                        // A non-null copy of the key for the extra. The key was already checked
                        // above, so the "" fallback is not reached.
                        val cleProprietaire = proprietaire?.cle ?:""

                        // Callback-based request. A null list opens nothing.
                        ApiRequest.getListeArchiPdf(this, supportFragmentManager, null, proprietaire?.cle!!) { items ->
                            items?.let {

                                val intent = Intent(this, EtatArchiveDossiersGeranceActivity::class.java)
                                intent.putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES, it)
                                intent.putExtra(IntentName.CLE_PROPRIETAIRE, cleProprietaire)
                                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, proprietaire?.mail)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        }
                    }
                }

                // Accéder aux notes du propriétaire
                // ////////////////////////////////////////////////////////////////////////////////

                DetailsCoproprietaireActionEnum.BLOC_NOTE.segue -> {

                    if (proprietaire?.cle != null) {

                    // Observes the note LiveData. A blocnote of exactly "" shows an alert instead.
                    // A null blocnote counts as different from "" and still opens the note screen.
                    ApiRequest.getBlocNoteGimini(this, this.supportFragmentManager, null, proprietaire?.cle!!).observe(this, { note ->

                        note?.let {

                            if (note.blocnote != "") {

                                val intent = Intent(this, BlocNoteActivity::class.java)
                                // Unlike the other actions, this passes only the note object, with
                                // no flags and no custom transition.
                                intent.putExtra("note", note)
                                startActivity(intent)

                            } else {

                                AlertDialog.Builder(this)
                                    .setMessage("Il semblerait qu'aucune note soit disponible pour ce propriétare.")
                                    .setPositiveButton("OK") { dialog, _ ->
                                        dialog?.dismiss()
                                    }
                                    .create()
                                    .show()
                            }
                        }
                    })
                    }
                }

                else -> {
                    // Rows whose segue matches no enum entry only log.
                    Log.i(TAG, "Aucune action immeuble")
                }
            }
        }
    }

    // Gestion directe de l'interface
    // --------------------------------------------------------------------------------------------

    private fun configure_UI() {

        // Runs the header, then the content, then the action list. The offset listener is
        // registered only after the views are filled.
        configureTop()
        configureContent()
        setupDetailsCoproprietaireActions()

        app_bar_layout.addOnOffsetChangedListener(this)

        // Set in every case, so the balance opens the accounting screen even when the owner has no
        // solde. configureTop may already have set the same listener, and this assignment replaces
        // it with an identical one.
        collapsing_toolbar_solde.setOnClickListener {

            showComptabilite()
        }
    }

    // Formatage des données
    // --------------------------------------------------------------------------------------------

    private fun getData() {

        // All fields must be read before configure_UI runs, because configureTop depends on both
        // proprietaire and isRegroup.
        proprietaire = intent.extras?.getParcelable(IntentName.DETAILS_PROPRIETAIRE)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        isRegroup = intent?.getParcelableExtra(IntentName.IS_REGROUP)

        // Builds the whole screen from the values just read. Nothing reloads it later.
        configure_UI()

        Log.i(TAG, "copro récupéré => $proprietaire")
    }

    private fun configureTop() {

        if (proprietaire != null) {

            collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)

            // collapsing_toolbar.title is set from nom through toString, so a null nom becomes the
            // text "null".
            collapsing_toolbar.title = proprietaire?.nom.toString()

            // A button is disabled only when its value is exactly "". A null value leaves the
            // button enabled, and the click handlers then fall back to "".
            if (proprietaire!!.portable != null && proprietaire!!.portable == "") {

                Helper.disableButton(collapsing_toolbar_image_button_phone)
                collapsing_toolbar_text_view_phone.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }

            if (proprietaire!!.domicile != null && proprietaire!!.domicile == "") {

                Helper.disableButton(collapsing_toolbar_image_button_domicile)
                collapsing_toolbar_text_view_domicile.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }

            if (proprietaire!!.mail != null && proprietaire!!.mail == "") {

                Helper.disableButton(collapsing_toolbar_image_button_email)
                collapsing_toolbar_text_view_email.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }

        }

        if (isRegroup != null) {

            // For example, key "AB12345" with isRegroup "77" gives cleRegroup "AB77". A null key
            // yields just the isRegroup value.
            cleRegroup = proprietaire?.cle?:""
            cleRegroup = cleRegroup!!.take(2) + isRegroup!!.isRegroup

            // "O" marks the owner as a grouping account itself and "" means no grouping. Any other
            // value makes the line an underlined, clickable link to the grouped account
            // cleRegroup.
            when (isRegroup!!.isRegroup) {

                "O" -> {

                    collapsing_toolbar_compte.text = "Compte de regroupement"
                    collapsing_toolbar_compte.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
                }

                "" -> {
                    collapsing_toolbar_compte.text = "Rattaché à aucun compte"
                    collapsing_toolbar_compte.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
                }

                else -> {

                    collapsing_toolbar_compte.text = "Rattaché au compte $cleRegroup"
                    collapsing_toolbar_compte.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlueClickable))
                    // Assigning paintFlags replaces all existing paint flags with underline alone.
                    collapsing_toolbar_compte.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                    collapsing_toolbar_compte.setOnClickListener {

                        goToRegroup()
                    }
                }
            }
        }

        // The balance is formatted by Helper.etatCompte only when solde is non-null and non-empty.
        // Otherwise the view keeps its layout text.
        if (proprietaire != null  &&  proprietaire?.solde != null  &&  proprietaire?.solde != "") {

            val solde = proprietaire?.solde ?: ""

            Helper.etatCompte(solde, collapsing_toolbar_solde)

            collapsing_toolbar_solde.setOnClickListener {

                showComptabilite()
            }
        }
    }

    private fun configureContent() {

        if (proprietaire != null) {

            // Fills the content section only when an owner was received.
            findViewById<TextView>(R.id.textview_cleCopro_value).text = proprietaire?.cle ?: ""
            // Each address is lowercased, word-capitalized and stripped of duplicate spaces. The
            // postcode gets the same treatment and is joined to it with one space.
            findViewById<TextView>(R.id.textview_adresse_value).text = "${Helper.removeDuplicateSpace(proprietaire!!.adresse?.toLowerCase()?.capitalizeWords())} ${Helper.removeDuplicateSpace(proprietaire!!.codePostal?.toLowerCase()?.capitalizeWords())}"
            findViewById<TextView>(R.id.textview_adresseLot_value).text = "${Helper.removeDuplicateSpace(proprietaire!!.adresseLot?.toLowerCase()?.capitalizeWords())} ${Helper.removeDuplicateSpace(proprietaire!!.codePostalLot?.toLowerCase()?.capitalizeWords())}"
            findViewById<TextView>(R.id.textview_domicile_value).text = proprietaire?.domicile ?: ""
            findViewById<TextView>(R.id.textview_portable_value).text = proprietaire?.portable ?: ""

            // The mail is underlined over its full length so it reads as a link. It shows empty
            // when mail is null.
            val spanMail = SpannableString(proprietaire!!.mail ?: "")
            spanMail.setSpan(UnderlineSpan(), 0, spanMail.length, 0)
            findViewById<TextView>(R.id.textview_mail_value).text = spanMail
        }
    }

    private fun setupDetailsCoproprietaireActions() {

        // Five rows in this fixed order, so positions 0 to 4 map to documents, accounting,
        // tenants, archives and notes.
        detailsCoproprietaireAction.add(DetailsCoproprietaireAction(R.drawable.dossier, "Documents", "Consulter les documents du propriétaire", DetailsCoproprietaireActionEnum.DOCUMENT.segue))
        detailsCoproprietaireAction.add(DetailsCoproprietaireAction(R.drawable.ic_euro_symbol_lightblue, "Comptabilité", "Interroger le compte du propriétaire", DetailsCoproprietaireActionEnum.COMPTABILITE.segue))
        detailsCoproprietaireAction.add(DetailsCoproprietaireAction(R.drawable.coproprietaire, "Locataires", "Accéder aux locataires du propriétaire", DetailsCoproprietaireActionEnum.LOCATAIRES.segue))
        detailsCoproprietaireAction.add(DetailsCoproprietaireAction(R.drawable.dossier, "Etats archivés", "Consulter les états archivés du propriétaire", DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue))
        detailsCoproprietaireAction.add(DetailsCoproprietaireAction(R.drawable.bloc_notes, "Bloc note", "Consulter les notes du propriétaire", DetailsCoproprietaireActionEnum.BLOC_NOTE.segue))

        setupRecyclerViewActions()
    }

    private fun setupRecyclerViewActions() {

        // The activity itself is given to the adapter as the click target, which routes row taps
        // to onClick.
        val adapter = DetailsCoproprietaireActionAdapter(detailsCoproprietaireAction, this)
        recyclerView = findViewById(R.id.recycler_view_details_proprietaire_action)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun showComptabilite() {

        if (proprietaire?.cle != null) {

            // The result is saved in MySharedPreference under "situationProprietaire" instead of
            // the Intent. Only the key and the two flags travel as extras. A null result opens
            // nothing.
            ApiRequest.getSituationProprietaire2(this, supportFragmentManager, null, proprietaire?.cle?:"") { listeSituationProprietaire ->

                listeSituationProprietaire?.let {

                    val intent = Intent(this@DetailsProprietaireActivity, SituationProprietaireActivity::class.java)
                    MySharedPreference(applicationContext).setData(it, "situationProprietaire")
                    intent.putExtra(IntentName.CLE_PROPRIETAIRE, proprietaire?.cle)
                    intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                    intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }
    }

    private fun goToRegroup() {

        // Needs a non-empty cleRegroup, which exists only if configureTop built it from a non-null
        // isRegroup.
        if (cleRegroup != null && cleRegroup != "") {

            // The getIsRegroup response becomes the new screen's IS_REGROUP. The owner is looked
            // up by the grouping key with Helper.getListeProprietaireOffline. This opens another
            // instance of this activity without finishing the current one, so back returns here.
            ApiRequest.getIsRegroup(this, supportFragmentManager, null, cleRegroup!!) { response ->

                val proprietaireOffline = Helper.getListeProprietaireOffline(cleRegroup!!)

                val intent = Intent(this, DetailsProprietaireActivity::class.java)
                intent.putExtra(IntentName.DETAILS_PROPRIETAIRE, proprietaireOffline)
                intent.putExtra(IntentName.IS_REGROUP, response)
                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    // Appel Téléphonique
    // --------------------------------------------------------------------------------------------

    fun onClickPortable(view: View) {

        // Dials only when Helper.canCallPhoneNumber accepts the mobile number. ACTION_DIAL opens
        // the dialer with the formatted number filled in and does not place the call.
        if (proprietaire != null) {

            if (Helper.canCallPhoneNumber(proprietaire!!.portable ?: "")) {

                val phoneTmp = Helper.formatPhoneNumber(proprietaire?.portable ?: "")
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneTmp")))
            }
        }

        // Logs on every tap, even when no dialer opened.
        Log.i(TAG, "onClick telephone ouhouh !!!")
    }

    fun onClickDomicile(view: View) {

        if (proprietaire != null) {

            // Same check and dial flow as onClickPortable, using the home number.
            if (Helper.canCallPhoneNumber(proprietaire!!.domicile ?: "")) {

                val phoneTmp = Helper.formatPhoneNumber(proprietaire?.domicile ?: "")
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneTmp")))
            }
        }

        // Logs on every tap, even when no dialer opened.
        Log.i(TAG, "onClick domicile ouhouh !!!")
    }

    // Envoi Email
    // --------------------------------------------------------------------------------------------

    fun onClickEmail(view: View) {

        // A null mail also passes this test, since null is not equal to "", and then "" is used as
        // the recipient.
        if (proprietaire?.mail != "") {

            // ACTION_SEND with the recipient in EXTRA_EMAIL. The chooser lists apps that handle
            // the message/rfc822 type.
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(proprietaire?.mail ?: ""))

            try{
                // Failure to start the chooser is caught, logged and reported with a toast instead
                // of ending the activity.
                startActivityForResult(Intent.createChooser(intent, "Choisissez une application..."), 0)

            } catch (e: Exception){
                Log.e(TAG, "Erreur lors de l'ouverture du client mail => ${e.message}")
                Toast.makeText(this, "Aucun client mail detecté.", Toast.LENGTH_SHORT).show()
            }
        }

        // Logs on every tap, whether or not a mail app was offered.
        Log.i(TAG, "onClick email ouhouh !!!")
    }
}
