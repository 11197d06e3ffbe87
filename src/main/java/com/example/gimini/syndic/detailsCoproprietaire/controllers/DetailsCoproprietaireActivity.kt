/*
 * Displays the details of one Coproprietaire received as a Parcelable extra and routes the user to
 * related screens. onCreate inflates the layout and calls getData, which reads the extras and
 * three origin flags, requests the balance asynchronously, then fills the collapsing header, the
 * info fields and a RecyclerView of five actions. A row click reaches onClick, which picks the
 * action by its segue, fetches the matching data through ApiRequest using the copro's cle and
 * starts the next activity with that data and the origin flags as extras. The origin flags also
 * decide where the close button and back navigation lead, while the onClickPhone, onClickDomicile,
 * onClickEmail, onClickBureau and onClickFax handlers open a dialer or a mail chooser.
 */
package com.example.gimini.syndic.detailsCoproprietaire.controllers

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatDetailsCompteActivity
import com.example.gimini.syndic.detailsCoproprietaire.models.DetailsCoproprietaireAction
import com.example.gimini.syndic.detailsCoproprietaire.models.DetailsCoproprietaireActionEnum
import com.example.gimini.syndic.detailsCoproprietaire.views.DetailsCoproprietaireActionAdapter
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDossiersActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.lot.controllers.LotActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.AppBarLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Implements both listener interfaces so the activity itself can be registered on the app bar in
 * configure_UI and handed to the action adapter as its click listener.
 */
class DetailsCoproprietaireActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener, View.OnClickListener{

    /**
     * Tag used for every Log call in this activity.
     */
    val TAG = "DetailsCoproprietaireActivity"

    /**
     * Stays null until getData reads the extra, and stays null if the extra is absent; most
     * copro-dependent steps are then skipped through ?.let.
     */
    private var coproprietaire: Coproprietaire? = null
    /**
     * Rows shown in the action list; onClick indexes into it with the Int stored in the clicked
     * view's tag, so those tags must be positions in this list.
     */
    private var detailsCoproprietaireAction: ArrayList<DetailsCoproprietaireAction> = ArrayList()
    lateinit var recyclerView: RecyclerView

    /**
     * Origin flags read from the intent in getData; they choose the up and back behaviour and are
     * forwarded as extras to the screens opened from here.
     */
    var isFromImmeuble = false
    private var isFromCoproprietaire = false
    private var isFromSignalement = false

    // Views of activity_details_coproprietaire, looked up by id
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    /**
     * Each getter calls findViewById on every access instead of caching the view, so none of them
     * may be read before setContentView has run.
     */
    private val app_bar_layout: AppBarLayout get() = findViewById(R.id.app_bar_layout)
    private val collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.collapsing_toolbar)
    private val collapsing_toolbar_solde: TextView get() = findViewById(R.id.collapsing_toolbar_solde)
    private val collapsing_toolbar_image_button_phone: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_phone)
    private val collapsing_toolbar_text_view_phone: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_phone)
    private val collapsing_toolbar_image_button_domicile: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_domicile)
    private val collapsing_toolbar_text_view_domicile: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_domicile)
    private val collapsing_toolbar_image_button_email: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_email)
    private val collapsing_toolbar_text_view_email: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_email)
    private val textview_cleCopro_value: TextView get() = findViewById(R.id.textview_cleCopro_value)
    private val textview_immeuble_value: TextView get() = findViewById(R.id.textview_immeuble_value)
    private val textview_adresse_value: TextView get() = findViewById(R.id.textview_adresse_value)
    private val textview_bureau_value: TextView get() = findViewById(R.id.textview_bureau_value)
    private val textview_fax_value: TextView get() = findViewById(R.id.textview_fax_value)
    private val textview_domicile_value: TextView get() = findViewById(R.id.textview_domicile_value)
    private val textview_mobile_value: TextView get() = findViewById(R.id.textview_mobile_value)
    private val textview_mail_value: TextView get() = findViewById(R.id.textview_mail_value)
    private val textview_code_internet__value: TextView get() = findViewById(R.id.textview_code_internet__value)

    /**
     * getData must come after setContentView because it ends in configure_UI, whose view getters
     * look up ids in the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_coproprietaire)
        setSupportActionBar(toolbar)
        // The close icon starts white; onOffsetChanged switches it to black whenever the app bar
        // is fully expanded.
        this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        getData()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {

                // When opened from a signalement the up button behaves like back; otherwise the
                // parent list screen is started explicitly and this one finished.
                if(isFromSignalement) onBackPressed()
                else {

                    // ImmeubleActivity when the screen was opened from a building, the co-owner
                    // list in every other case.
                    val intent = if(isFromImmeuble) Intent(this, ImmeubleActivity::class.java) else Intent(this, CoproprietairesActivity::class.java)
                    startActivity(intent)
                    finish()
                    // The slide-out-down transition is applied after finish so it animates this
                    // screen leaving.
                    overridePendingTransition(R.anim.nothing, R.anim.slide_out_down)

                }

            }
        }

        // The superclass result is returned for every item, including home after it has been
        // handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called as the app bar scrolls; an offset of 0 means fully expanded, so the icon is black
     * there and white at any other offset, for example -120 while collapsing.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val actionBar = supportActionBar ?:return
        val color = if(verticalOffset == 0) { R.drawable.ic_close_black } else { R.drawable.ic_close_white }
        actionBar.setHomeAsUpIndicator(color)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Only arrivals from a building get the fade-out; other origins keep the default back
        // transition.
        if(isFromImmeuble) overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {

        view.tag?.let {

            // The tag must hold an Int position; any other type makes this cast throw, and an
            // out-of-range value makes the list lookup throw.
            val index = it as Int

            // Documents branch: the copro's cle is sent as the client number and the returned
            // LiveData is observed, and DossiersActivity opens only for a non-null list.
            if(detailsCoproprietaireAction[index].segue == DetailsCoproprietaireActionEnum.DOCUMENT.segue) {

                coproprietaire?.let { detailsCopro ->

                    detailsCopro.cle?.let { numClient ->

                        ApiRequest.getListeDocumentsSansDroits(this, supportFragmentManager, null, numClient).observe(this, Observer
                        { documents ->

                            documents?.let { listeDocuments ->

                                val intent = Intent(this, DossiersActivity::class.java)

                                intent.putParcelableArrayListExtra(IntentName.LISTE_DOCUMENTS, listeDocuments)
                                // NUM_IMMEUBLE receives the full cle of the copro here, the same
                                // value the request used.
                                intent.putExtra(IntentName.NUM_IMMEUBLE, coproprietaire?.cle)
                                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
                                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, coproprietaire?.mail)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                            }

                        })

                    }

                }

            } else if(detailsCoproprietaireAction[index].segue == DetailsCoproprietaireActionEnum.COMPTABILITE.segue) {

                // Same path as tapping the balance in the header.
                showComptabilite()

            } else if(detailsCoproprietaireAction[index].segue == DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue) {

                // Archives come back through a callback rather than LiveData; a null list means no
                // navigation.
                coproprietaire?.let { detailsCopro ->

                    detailsCopro.cle?.let { numClient ->

                        ApiRequest.getListeArchives(this, supportFragmentManager, null, numClient) { listeArchives ->

                            listeArchives?.let { archives ->

                                val intent = Intent(this, EtatArchiveDossiersActivity::class.java)

                                intent.putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES, archives)
                                intent.putExtra(IntentName.NUM_IMMEUBLE, numClient)
                                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, coproprietaire?.mail)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                            }

                        }

                    }

                }

            } else if(detailsCoproprietaireAction[index].segue == DetailsCoproprietaireActionEnum.LOT.segue) {

                // The lots callback result is forwarded without a null check, so LotActivity opens
                // for any callback, with whatever list arrived.
                coproprietaire?.let { detailsCopro ->

                    detailsCopro.cle?.let { numClient ->

                        ApiRequest.getListeLotsParCopro(this, supportFragmentManager, null, numClient) { listeLots ->

                            val intent = Intent(this, LotActivity::class.java)

                            intent.putParcelableArrayListExtra(IntentName.LISTE_LOTS, listeLots)
                            intent.putExtra(IntentName.NUM_IMMEUBLE, numClient)
                            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                            intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                        }

                    }

                }

            } else if (detailsCoproprietaireAction[index].segue == DetailsCoproprietaireActionEnum.BLOC_NOTE.segue) {

                // Unlike the other branches this uses !!, so a null coproprietaire or null cle
                // throws a NullPointerException here instead of being skipped.
                ApiRequest.getBlocNoteGimini(this, supportFragmentManager, null, coproprietaire!!.cle!!).observe(this, androidx.lifecycle.Observer
                { note ->

                    note?.let {

                        // Only an empty blocnote text shows the dialog; any other value, null
                        // included, opens BlocNoteActivity.
                        if(it.blocnote != "") {

                            val intent = Intent(this, BlocNoteActivity::class.java)
                            // The note is passed under the key "note"; the cast throws if the
                            // returned object is not Parcelable.
                            intent.putExtra("note", it as Parcelable)
                            this.startActivity(intent)

                        } else {

                            AlertDialog.Builder(this)
                                .setMessage("Il semblerait qu'aucune note soit disponible pour ce copropriétaire.")
                                .setPositiveButton("OK") { dialog, _ ->
                                    dialog?.dismiss()
                                }
                                .create()
                                .show()

                        }

                    }

                })



            } else {
                // Any other segue only logs, so a new enum value needs its own branch above to do
                // anything.
                Log.i(TAG, "Aucune action immeuble")
            }

        }
    }


    /**
     * Loads the copro's account lines, attaches state information from the copro's operations when
     * both match, then opens BilanSyndicatDetailsCompteActivity; called from the Comptabilité row
     * and from the balance in the header.
     */
    private fun showComptabilite() {

        coproprietaire?.let { detailsCopro ->

            detailsCopro.cle?.let { copro ->

                ApiRequest.getDetailCompte(this, supportFragmentManager, null, copro, "4130" + copro.takeLast(5)).observe(this, androidx.lifecycle.Observer
                { listeBilans ->

                    listeBilans?.let {

                        // Declared var so it can be replaced by the merged list below.
                        var bilanDetailCompte: ArrayList<BilanDetailCompte> = it

                        // Second request, started only after the account lines arrived non-null;
                        // its result drives the merge.
                        ApiRequest.getCompteCoproprietaire(null, null, null, copro) { listeOperationsCopro ->

                            if(listeOperationsCopro != null && bilanDetailCompte.size > 0)
                            {
                                val listeDetailsCompteAffichable = ArrayList<BilanDetailCompte>()

                                for(detailCompte in bilanDetailCompte)
                                {
                                    for(opCopro in listeOperationsCopro)
                                    {
                                        // Operation dates arrive as yyyyMMdd and are converted to
                                        // yyyy-MM-dd so they compare with the account line's date
                                        // string.
                                        val operationCoproDate = Helper.formatDatePerso(opCopro.date, "yyyyMMdd", "yyyy-MM-dd")

                                        // Date, libelle and montant must all be equal; the account
                                        // line is changed in place, and when several operations
                                        // match, the last one's typeEtat and numEtat win.
                                        if(detailCompte.date == operationCoproDate && detailCompte.libelle == opCopro.libelle && detailCompte.montant == opCopro.montant) {
                                            detailCompte.typeEtat = opCopro.typeEtat
                                            detailCompte.numEtat = opCopro.numEtat
                                        }
                                    }

                                    // Every account line is added whether or not it matched, so
                                    // this list holds the same entries in the same order as
                                    // bilanDetailCompte.
                                    listeDetailsCompteAffichable.add(detailCompte)

                                }

                                if(listeDetailsCompteAffichable.size > 0) bilanDetailCompte = listeDetailsCompteAffichable

                            }

                            val intent = Intent(this, BilanSyndicatDetailsCompteActivity::class.java)
                            intent.putParcelableArrayListExtra(IntentName.BILAN_SYNDICAT_DETAILS_COMPTE, bilanDetailCompte)
                            // The building number is the first seven characters of cle, "1234567"
                            // for "12345670042"; a cle shorter than seven characters makes
                            // substring throw.
                            intent.putExtra(IntentName.NUM_IMMEUBLE, copro.substring(0, 7))
                            // Recomputed exactly as for the request, so the next screen shows the
                            // same account number that was queried.
                            intent.putExtra(IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE, "4130" + copro.takeLast(5))
                            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                        }

                    }

                })

            }

        }

    }


    /***** CONFIGURATION *****/

    private fun configure_UI() {

        // Header first, then the fields, then the action list, all read from coproprietaire as set
        // by getData.
        configureTop()
        configureContent()
        setupDetailsCoproprietaireActions()

        // Registered last, so icon changes only start once the UI is filled.
        app_bar_layout.addOnOffsetChangedListener(this)

    }

    private fun getData()
    {
        // Read from the extras Bundle; the flags below default to false when absent.
        coproprietaire = intent.extras?.getParcelable(IntentName.DETAILS_COPROPRIETAIRE)

        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        isFromSignalement = intent.getBooleanExtra(IntentName.IS_FROM_SIGNALEMENT, false)

        // Started before the UI is configured, but the answer is asynchronous, so the balance is
        // shown whenever it arrives.
        getSoldeCopro()

        configure_UI()

        Log.i(TAG, "copro récupéré => ${this.coproprietaire}")

    }

    private fun getSoldeCopro()
    {
        if(coproprietaire != null) {
            // A null cle is sent as an empty string rather than skipping the request.
            ApiRequest.getSoldeCopro(null, null, null, coproprietaire?.cle ?: "")
                .observe(this, Observer { copro ->

                    copro?.let {

                        val somme = copro.somme ?: ""
                        // Same view as the collapsing_toolbar_solde getter; Helper.etatCompte
                        // receives it with the sum, an empty string when somme is null.
                        val textView = findViewById<TextView>(R.id.collapsing_toolbar_solde)

                        Helper.etatCompte(somme, textView)

                        Log.i(TAG, "solde du copro => $copro")

                        // The balance becomes a shortcut to showComptabilite only after a non-null
                        // response has arrived.
                        collapsing_toolbar_solde.setOnClickListener{
                            showComptabilite()
                        }

                    }

                })
        }
    }

    private fun configureTop() {
        //Commun
        coproprietaire?.let { copro ->

            //Nom du copro
            collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
            // Expanded title uses the ExpandedAppBar style and the collapsed title is white, so
            // the name stays readable in both app bar states.
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
            collapsing_toolbar.title = copro.nom.toString()

            //Bouton & text view
            copro.portable?.let {
                // Only an empty string disables the button and greys its label; a null number
                // leaves both untouched.
                if(it == "") {
                    Helper.disableButton(collapsing_toolbar_image_button_phone)
                    collapsing_toolbar_text_view_phone.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }
            copro.domicile?.let {
                if(it == "") {
                    Helper.disableButton(collapsing_toolbar_image_button_domicile)
                    collapsing_toolbar_text_view_domicile.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }
            copro.mail?.let {
                if(it == "") {
                    Helper.disableButton(collapsing_toolbar_image_button_email)
                    collapsing_toolbar_text_view_email.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
                }
            }

        }
    }

    private fun configureContent() {

        coproprietaire?.let { copro ->

            //Commun
            val numImmeuble = copro.cle?.substring(0, 7)

            textview_cleCopro_value.text = copro.cle ?: ""
            textview_immeuble_value.text = "${numImmeuble} - ${copro.nomImmeuble ?: ""}"
            // Both address lines go through Helper.removeDuplicateSpace, with a null line treated
            // as empty, and are joined by one space.
            textview_adresse_value.text = "${Helper.removeDuplicateSpace(copro.adresse12 ?: "")} ${Helper.removeDuplicateSpace(copro.adresse13 ?: "")}"
            textview_bureau_value.text = copro.bureau ?: ""
            textview_fax_value.text = copro.fax ?: ""
            textview_domicile_value.text = copro.domicile ?: ""
            textview_mobile_value.text = copro.portable ?: ""

            val mailTextView : CharSequence = copro.mail ?: ""
            val content = SpannableString(mailTextView)
            // The underline spans the whole text, from 0 to its length; an empty mail gives a
            // zero-length span.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            textview_mail_value.text = content

            textview_code_internet__value.text = copro.code ?: ""

        }

    }

    private fun setupDetailsCoproprietaireActions() {

        // The list order below sets the display order only; onClick dispatches on each row's
        // segue, not its position.
        val itemDocuments = DetailsCoproprietaireAction(R.drawable.dossier, "Documents", "Consulter les documents du copropriétaire", DetailsCoproprietaireActionEnum.DOCUMENT.segue)
        val itemComptabilite = DetailsCoproprietaireAction(R.drawable.ic_euro_symbol_lightblue, "Comptabilité", "Interroger le compte du copropriétaire", DetailsCoproprietaireActionEnum.COMPTABILITE.segue)
        val itemEtatArchive = DetailsCoproprietaireAction(R.drawable.dossier, "Etats archivés", "Consulter les états archivés du copropriétaire", DetailsCoproprietaireActionEnum.ETAT_ARCHIVE.segue)
        val itemLots = DetailsCoproprietaireAction(R.drawable.ic_format_list_lightblue, "Lots", "Consulter les lots du copropriétaire", DetailsCoproprietaireActionEnum.LOT.segue)
        val itemBlocNotes = DetailsCoproprietaireAction(R.drawable.bloc_notes, "Bloc note", "Consulter les notes du copropriétaire", DetailsCoproprietaireActionEnum.BLOC_NOTE.segue)

        detailsCoproprietaireAction.add(itemDocuments)
        detailsCoproprietaireAction.add(itemComptabilite)
        detailsCoproprietaireAction.add(itemEtatArchive)
        detailsCoproprietaireAction.add(itemLots)
        detailsCoproprietaireAction.add(itemBlocNotes)


        setupRecyclerViewActions()

    }

    private fun setupRecyclerViewActions() {

        // The activity is passed as the adapter's listener, so row clicks reach onClick.
        val itemRemoteActionAdapter = DetailsCoproprietaireActionAdapter(detailsCoproprietaireAction, this)

        recyclerView = findViewById(R.id.recycler_view_details_coproprietaire_action)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = itemRemoteActionAdapter

    }


    /***** ON CLICK HYBRID *****/

    @SuppressLint("QueryPermissionsNeeded")
    fun onClickPhone(view: View) {

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
        // nothing happens unless Helper.canCallPhoneNumber accepts the number.
        coproprietaire?.let { copro ->

            if (Helper.canCallPhoneNumber(copro.portable ?: "")) {
                val mobile = Helper.formatPhoneNumber(copro.portable ?: "")
                val dial = "tel:$mobile"
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(dial)))
            }

        }

        // Logged on every tap, whether or not the dialer was opened.
        Log.i(TAG, "onClick telephone ouhouh !!!")

    }

    fun onClickDomicile(view: View) {

        coproprietaire?.let { copro ->

            if (Helper.canCallPhoneNumber(copro.domicile ?: "")) {
                // Same dial flow as onClickPhone, using the home number.
                val domicile = Helper.formatPhoneNumber(copro.domicile ?: "")
                val uri = "tel:$domicile"
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri)))
            }

        }

        Log.i(TAG, "onClick domicile ouhouh !!!")

    }

    fun onClickEmail(view: View) {

        // The mail chooser opens unless mail is an empty string.
        if(coproprietaire?.mail != "") {

            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "message/rfc822"

            val recipients = arrayOf(coproprietaire?.mail ?: "")

            intent.putExtra(Intent.EXTRA_EMAIL, recipients)

            try {
                // The chooser is started with request code 0; a failure is caught, logged and
                // reported with a toast instead of crashing.
                startActivityForResult(Intent.createChooser(intent, "Choisissez une application..."), 0)
            } catch (ex: Exception) {
                Log.e(TAG, "Erreur lors de l'ouverture du client mail => ${ex.message}")
                Toast.makeText(this, "Aucun client mail detecté.", Toast.LENGTH_SHORT).show()
            }

        }

        Log.i(TAG, "onClick email ouhouh !!!")

    }

    fun onClickBureau(view: View) {

        coproprietaire?.let { copro ->

            if (Helper.canCallPhoneNumber(copro.bureau ?: "")) {
                // Same dial flow as onClickPhone, using the office number.
                val bureau = Helper.formatPhoneNumber(copro.bureau ?: "")
                val dial = "tel:$bureau"
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(dial)))
            }

        }

        Log.i(TAG, "onClick bureau ouhouh !!!")

    }

    fun onClickFax(view: View) {

        coproprietaire?.let { copro ->

            if (Helper.canCallPhoneNumber(copro.fax ?: "")) {
                // Same dial flow as onClickPhone, using the fax number.
                val fax = Helper.formatPhoneNumber(copro.fax ?: "")
                val dial = "tel:$fax"
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(dial)))
            }

        }

        Log.i(TAG, "onClick fax ouhouh !!!")

    }

}
