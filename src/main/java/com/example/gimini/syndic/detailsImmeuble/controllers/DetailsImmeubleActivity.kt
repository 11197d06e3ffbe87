/*
 * Shows the details screen for one building (an Immeuble read from the launching intent): header
 * and info fields, a horizontal row of action cards, and a list of at most three recent events.
 * Every click from the action cards, the rows of the two bottom sheets and the event items goes
 * through the single onClick. It dispatches on the view id and, for cards and events, on the
 * view's Int tag, which is used as an index into detailsImmeubleActions or evenements. Most
 * branches first fetch data through ApiRequest using the building's cle and start the next
 * activity, with a fade transition, only once a non-null result comes back. getData must run
 * before configure_UI because every setup step reads immeuble.
 */
package com.example.gimini.syndic.detailsImmeuble.controllers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseTravaux
import com.example.gimini.syndic.contrat.controllers.ContratsActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.detailsImmeuble.models.DetailsImmeubleAction
import com.example.gimini.syndic.detailsImmeuble.models.DetailsImmeubleActionEnum
import com.example.gimini.syndic.detailsImmeuble.views.DetailsImmeublesActionAdapter
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.syndic.evenement.controllers.DevisActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.evenement.controllers.InterventionActivity
import com.example.gimini.syndic.evenement.views.EvenementAdapter
import com.example.gimini.syndic.lot.controllers.LotActivity
import com.example.gimini.syndic.sinistre.controllers.SinistresActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.ArrayList
import java.util.Locale

/**
 * Registered as its own app-bar offset listener in configure_UI. It is also passed as the click
 * listener to both adapters and to every bottom-sheet row, so all taps on this screen end up in
 * onClick.
 */
class DetailsImmeubleActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    val TAG = "DetailsImmeubleActivity"

    /**
     * Filled once by setupDetailsImmeubleActions with eleven entries. A card's position in this
     * list is the tag that onClick reads back, so the order of the adds decides which action a
     * card triggers.
     */
    private var detailsImmeubleActions = ArrayList<DetailsImmeubleAction>()
    /**
     * Holds only the events currently displayed, never more than three. loadDetailsEvenement
     * indexes it by the tapped item's tag, so it must stay in step with the adapter attached to
     * recyclerViewVie. refreshEvents replaces the whole list rather than clearing it.
     */
    private var evenements = ArrayList<Evenement>()
    private var evenementsTest = ArrayList<Evenement>()

    private var mIsTheTitleVisible     = false
    private var mIsTheTitleContainerVisible = true

    private val PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f
    private val PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f
    private val ALPHA_ANIMATIONS_DURATION = 200

    /**
     * Bottom sheet with the bilan, état dépenses and travaux rows. It is assigned once in
     * createBottomSheetDialog, so the onClick branches that dismiss it work only after
     * configure_UI has run.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Second bottom sheet with the mail, SMS and list rows. It is built once in
     * createBottomSheetCSDialog and reused on every show.
     */
    lateinit var bottomSheetCSDialog: BottomSheetDialog
    lateinit var recyclerView: RecyclerView
    lateinit var recyclerViewVie: RecyclerView
    private var isDownloaded: Boolean = false
    /**
     * Stays null when the intent carries no extras or no parcelable under DETAILS_IMMEUBLE. Most
     * readers then fall back to an empty key or text, or skip the action entirely.
     */
    var immeuble: Immeuble? = null
    lateinit var imgRefresh: ImageView

    lateinit var bilanLinearLayout: LinearLayout
    lateinit var etatDepenseLinearLayout: LinearLayout
    lateinit var travauxLinearLayout: LinearLayout

    lateinit var smsLinearLayout: LinearLayout
    lateinit var mailLinearLayout: LinearLayout
    lateinit var listeLinearLayout: LinearLayout

    /**
     * The call order matters: the layout must be set before findViewById, and getData must fill
     * immeuble before configure_UI reads it for titles, fields and the event list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_immeuble)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        getData()
        configure_UI()
    }

    /**
     * The home/up button, shown with a close icon, is treated as a back press. The item is still
     * passed to the superclass, and its result is what gets returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called on every change of the app bar's offset. An offset of exactly 0 means the bar is
     * fully expanded, which gives the black close icon; any collapse, even a single pixel,
     * switches back to the white one.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        supportActionBar?.setHomeAsUpIndicator(
            if (verticalOffset == 0) R.drawable.ic_close_black else R.drawable.ic_close_white
        )
    }

    /**
     * Central click router for all views that registered this activity as their listener. Views
     * with an id not handled here only produce a log line.
     */
    override fun onClick(view: View) {
        when(view.id) {
            R.id.cardview_immeuble_action -> {
                // Cards without a tag are ignored. Otherwise the tag is the card's position in
                // detailsImmeubleActions, and the matched segue selects one branch of the if/else
                // chain below.
                if (view.tag != null) {
                    val tag = view.tag as Int
                    val seque =  detailsImmeubleActions.get(tag).segue

                    if (seque == DetailsImmeubleActionEnum.DOCUMENT.segue) {
                        // With no building key this branch does nothing at all, with no feedback
                        // to the user.
                        if (this.immeuble?.cle != null) {
                            val cleImmeuble = this.immeuble?.cle!!
                            // The document list is fetched only as a gate: its content is not
                            // forwarded. DossiersActivity receives just the building key and the
                            // IS_FROM_IMMEUBLE flag, and it opens only when a non-null result is
                            // observed.
                            ApiRequest.getListeDocumentsSansDroits(this, supportFragmentManager, null, cleImmeuble).observe(this) {
                                it?.let { _ ->
                                    val intent = Intent(this, DossiersActivity::class.java)
                                    intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                                    intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                                    startActivity(intent)
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                }
                            }
                        }
                    }
                    else if (seque == DetailsImmeubleActionEnum.COMPTABILITE.segue) {
                        showBottomSheetComptabilite()
                    }
                    else if (seque == DetailsImmeubleActionEnum.EVENEMENT.segue) {
                        val intent = Intent(this, EvenementActivity::class.java)
                        // Falls back to an empty key when the building or its key is missing, so
                        // the request is still sent.
                        val cleImmeuble = this.immeuble?.cle ?: ""
                        // The event list opens only when the fetched list is non-empty. An empty
                        // list shows the shared ApiRequest.dialogReturn with the JSON decode
                        // message, and a null result does nothing.
                        ApiRequest.getListeUrgencesComplet(this, supportFragmentManager,null, false, cleImmeuble) {
                            it?.let {
                                if (it.size > 0) {
                                    intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                                    intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                                    startActivity(intent)
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                }

                                else {
                                    ApiRequest.dialogReturn.setMessage(ErrorCustomCode.ERROR_JSON_DECODE.displayName)
                                    ApiRequest.dialogReturn.show(supportFragmentManager, "returnDialog")
                                }
                            }
                        }
                    }
                    else if (seque == DetailsImmeubleActionEnum.SINISTRE.segue) {
                        loadSinistres()
                    }
                    else if (seque == DetailsImmeubleActionEnum.CONTRAT.segue) {
                        loadContrats()
                    }
                    else if (seque == DetailsImmeubleActionEnum.LOT.segue) {
                        loadLot()
                    }
                    else if (seque == DetailsImmeubleActionEnum.COPROPRIETAIRE.segue) {
                        // Unlike lots, contracts and sinistres, the co-owners screen is opened
                        // directly, with no prefetch, passing only the key and the flag.
                        val intent = Intent(this, CoproprietairesActivity::class.java)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                    else if (seque == DetailsImmeubleActionEnum.CONSEIL_SYNDICAL.segue)  {
                        showBottomSheetConseilSyndical()
                    }
                    else if (seque == DetailsImmeubleActionEnum.CREER_APPEL.segue)  {
                        // This branch and DEMANDE_INTERVENTION both open DemandeActivity with the
                        // same building extras. The only difference is that this one also sends
                        // DEMANDE_CURRENT_FRAGMENT_INDEX = 1.
                        val intent = Intent(this, DemandeActivity::class.java)
                        intent.putExtra(IntentName.IMMEUBLE, this.immeuble)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                        intent.putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 1)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                    else if (seque == DetailsImmeubleActionEnum.DEMANDE_INTERVENTION.segue)  {
                        val intent = Intent(this, DemandeActivity::class.java)
                        intent.putExtra(IntentName.IMMEUBLE, this.immeuble)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                    else if (seque == DetailsImmeubleActionEnum.BLOC_NOTE.segue)  {
                        val cleImmeuble = this.immeuble?.cle!!
                        ApiRequest.getBlocNoteGimini(this, supportFragmentManager,null, cleImmeuble).observe(this) { blocNote ->
                            blocNote?.let {
                                // An empty blocnote string means no note exists. The user gets an
                                // OK-only alert instead of BlocNoteActivity. Otherwise the whole
                                // fetched object is passed under the "note" extra.
                                if (it.blocnote != "") {
                                    val intent = Intent(this, BlocNoteActivity::class.java)
                                    intent.putExtra("note", blocNote)
                                    startActivity(intent)
                                }
                                else {
                                    val builder = AlertDialog.Builder(this)
                                    builder.setTitle("Oups !")
                                    builder.setMessage("Il semblerait qu'aucune note soit disponible pour cet immeuble.").setPositiveButton("OK",
                                        DialogInterface.OnClickListener { dialogInterface, i ->
                                            dialogInterface?.dismiss()
                                        }).create().show()

                                }
                            }
                        }
                    }

                    else {
                        Log.i(TAG, "Aucune action immeuble")
                    }
                }
            }

            // Rows of the accounting bottom sheet. Each one fetches its data, starts its screen,
            // and only then dismisses the sheet, so the sheet stays open if the result is null.
            R.id.bilan_linearlayout -> {
                val cleImmeuble = this.immeuble?.cle ?: ""
                ApiRequest.getBilanSyndicat(this, supportFragmentManager,null, cleImmeuble).observe(this) {
                    it?.let {
                        val intent = Intent(this, BilanSyndicatActivity::class.java)
                        intent.putParcelableArrayListExtra(IntentName.BILAN_SYNDICAT, it)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        // Dismissed after startActivity so the sheet is already gone when the user
                        // comes back to this screen.
                        bottomSheetDialog.dismiss()

                        Log.i(TAG, "on va vers bilan syndicat avec => ${it}")
                    }
                }
            }

            R.id.etat_depense_linearlayout -> {
                val cleImmeuble = this.immeuble?.cle ?: ""
                // Two chained requests. The building detail supplies dateDebutExercice, which is
                // then used to request the expense statement, with "" sent if it is null. The same
                // date is also forwarded to EtatDepenseActivity.
                ApiRequest.getDetailImmeuble(this, supportFragmentManager, null, cleImmeuble) {
                    it?.let { detailsImmeuble ->
                        val dateDebutExercice = detailsImmeuble.dateDebutExercice
                        // Shadows the outer cleImmeuble with the same value, computed again inside
                        // the callback.
                        val cleImmeuble = this.immeuble?.cle ?: ""

                        ApiRequest.getEtatDepenses(null, supportFragmentManager, null, cleImmeuble, dateDebutExercice ?: "") {
                            it?.let {
                                val intent = Intent(this, EtatDepenseActivity::class.java)
                                intent.putParcelableArrayListExtra(IntentName.ETAT_DEPENSES, it)
                                intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                                intent.putExtra(IntentName.ETAT_DEPENSE_DATE_DEBUT_EXERCICE, dateDebutExercice)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                bottomSheetDialog.dismiss()

                                Log.i(TAG, "on va vers etat dépense !")
                            }
                        }
                    }
                }
            }
            // Fetches the works list and hands it to EtatDepenseTravaux as a parcelable list. If
            // the result is null, nothing opens and the sheet stays open.
            R.id.travaux_linearlayout -> {
                val cleImmeuble = this.immeuble?.cle ?: ""
                ApiRequest.getListeTravaux(this, supportFragmentManager, null, cleImmeuble) {
                    it?.let {
                        val intent = Intent(this, EtatDepenseTravaux::class.java)
                        intent.putParcelableArrayListExtra(IntentName.ETAT_DEPENSE_TRAVAUX, it)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        bottomSheetDialog.dismiss()

                        Log.i(TAG, "on va vers etat depenses travaux !")
                    }
                }
            }

            // Event rows from EvenementAdapter land here. The row's tag selects the event in
            // evenements.
            R.id.item_evenement_card_view -> {
                loadDetailsEvenement(view)

                Log.i(TAG, "on va vers détails évenement !")
            }

            R.id.mail_linearlayout -> {
                // The sheet is dismissed right away, before the co-owner request in sendMailCs has
                // returned.
                sendMailCs()
                bottomSheetCSDialog.dismiss()
            }

            R.id.sms_linearlayout -> {
                sendSmsCs()
                bottomSheetCSDialog.dismiss()
            }

            // Opens the same co-owners screen as the action card, but with IS_LISTE_CS set to true
            // in addition to the key and the flag.
            R.id.liste_linearlayout -> {
                val intent = Intent(this, CoproprietairesActivity::class.java)
                intent.putExtra(IntentName.NUM_IMMEUBLE, this.immeuble?.cle)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                intent.putExtra(IntentName.IS_LISTE_CS, true)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                bottomSheetCSDialog.dismiss()
            }

            else -> {
                Log.i(TAG, "null")
            }
        }
    }

    /**
     * Chooses the follow-up screen from the event's type, upper-cased with the default locale.
     * "INTERV" opens InterventionActivity directly with the event. "DEVIS" first fetches the quote
     * follow-up and passes both the event and the result. Any other type, or a null type, does
     * nothing.
     */
    private fun loadDetailsEvenement(view: View) {
        view?.let {
            if (view.tag != null) {
                val tag = view.tag as Int
                val evenement = this.evenements.get(tag)
                when(evenement.typeEvenement?.uppercase(Locale.getDefault())) {
                    "INTERV" -> {
                        val intent = Intent(this, InterventionActivity::class.java)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                        intent.putExtra(IntentName.EVENEMENT_SUIVI_INTERVENTION, evenement)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }

                    "DEVIS" -> {
                        val cleImmeuble = this.immeuble?.cle ?: ""
                        val cleEvenement = evenement.cleEvenement

                        // A missing building key or event key is sent as "". DevisActivity opens
                        // only when the callback returns a non-null result.
                        ApiRequest.getSuiviDevis(this, supportFragmentManager,null, cleImmeuble, cleEvenement ?: "") {
                            it?.let {
                                val intent = Intent(this, DevisActivity::class.java)
                                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                                intent.putExtra(IntentName.EVENEMENT_SUIVI_URGENCE, evenement)
                                intent.putExtra(IntentName.EVENEMENT_SUIVI_DEVIS, it)
                                startActivity(intent)
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Reads the building from the intent's extras. When there are no extras at all, the run branch
     * sets immeuble to null explicitly. When extras exist without this key, getParcelable returns
     * null as well.
     */
    private fun getData() {
        intent.extras?.let {
            immeuble = it.getParcelable(IntentName.DETAILS_IMMEUBLE)
        } ?: kotlin.run {
            immeuble = null
        }

        Log.i(TAG, "immeuble récupéré => ${immeuble}")
    }

    /**
     * Builds both bottom sheets first, so the lateinit sheet fields and their rows exist before
     * any card can be tapped. It then fills the action row, the event list and the info fields,
     * and finally wires up the collapsing header.
     */
    private fun configure_UI() {
        createBottomSheetDialog()
        createBottomSheetCSDialog()
        setupDetailsImmeubleActions()
        setupRecyclerViewVieImmeuble()
        setupInfosImmeuble()

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        // Registers onOffsetChanged so that the close icon's colour follows the expansion of the
        // app bar.
        appBarLayout.addOnOffsetChangedListener(this)

        // Setup collapsing toolbar
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).apply {
            setCollapsedTitleTextColor(Color.WHITE)
            setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
            title = this@DetailsImmeubleActivity.immeuble?.nom.toString()
        }
        // Setup subtitle (immeuble address)
        findViewById<TextView>(R.id.collapsing_toolbar_subtitle).apply {
            // The subtitle under the collapsing title shows the address, or an empty text when it
            // is missing.
            text = this@DetailsImmeubleActivity.immeuble?.adresse ?: ""
        }
        findViewById<ImageView>(R.id.imageview_immeuble).setImageResource(R.drawable.immeuble_blanc)
    }

    /**
     * Inflates the accounting sheet without a parent and wires its three rows to this activity.
     * Their clicks are then told apart in onClick by their ids.
     */
    private fun createBottomSheetDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_details_immeuble_comptabilite, null)

        bilanLinearLayout = view.findViewById(R.id.bilan_linearlayout)
        etatDepenseLinearLayout = view.findViewById(R.id.etat_depense_linearlayout)
        travauxLinearLayout = view.findViewById(R.id.travaux_linearlayout)

        bilanLinearLayout.setOnClickListener(this)
        etatDepenseLinearLayout.setOnClickListener(this)
        travauxLinearLayout.setOnClickListener(this)

        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(view)
    }

    /**
     * Same construction for the sheet with the mail, SMS and list rows, each handled by id in
     * onClick.
     */
    private fun createBottomSheetCSDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_details_immeuble_cs, null)

        smsLinearLayout = view.findViewById(R.id.sms_linearlayout)
        mailLinearLayout = view.findViewById(R.id.mail_linearlayout)
        listeLinearLayout = view.findViewById(R.id.liste_linearlayout)

        smsLinearLayout.setOnClickListener(this)
        mailLinearLayout.setOnClickListener(this)
        listeLinearLayout.setOnClickListener(this)

        bottomSheetCSDialog = BottomSheetDialog(this)
        bottomSheetCSDialog.setContentView(view)
    }

    /**
     * Each action pairs an icon, a label and a segue. Because the tag equals the list position,
     * index 0 maps to Documents, 3 to Bloc note and 10 to Demande d'intervention. Conseil Syndical
     * reuses the co-owner icon.
     */
    private fun setupDetailsImmeubleActions() {
        val action1 = DetailsImmeubleAction(R.drawable.dossier_blanc, "Documents", DetailsImmeubleActionEnum.DOCUMENT.segue)
        val action2 = DetailsImmeubleAction(R.drawable.euro_blanc, "Comptabilité", DetailsImmeubleActionEnum.COMPTABILITE.segue)
        val action3 = DetailsImmeubleAction(R.drawable.evenement_blanc, "Evénements", DetailsImmeubleActionEnum.EVENEMENT.segue)
        val action4 = DetailsImmeubleAction(R.drawable.bloc_notes, "Bloc note", DetailsImmeubleActionEnum.BLOC_NOTE.segue)
        val action5 = DetailsImmeubleAction(R.drawable.sinistre_blanc, "Sinistres", DetailsImmeubleActionEnum.SINISTRE.segue)
        val action6 = DetailsImmeubleAction(R.drawable.contrat_blanc, "Contrats", DetailsImmeubleActionEnum.CONTRAT.segue)
        val action7 = DetailsImmeubleAction(R.drawable.lot_blanc, "Lots", DetailsImmeubleActionEnum.LOT.segue)
        val action8 = DetailsImmeubleAction(R.drawable.coproprietaire_blanc, "Copropriétaires", DetailsImmeubleActionEnum.COPROPRIETAIRE.segue)
        val action9 = DetailsImmeubleAction(R.drawable.coproprietaire_blanc, "Conseil Syndical", DetailsImmeubleActionEnum.CONSEIL_SYNDICAL.segue)
        val action10 = DetailsImmeubleAction(R.drawable.tel_blanc, "Créer un appel", DetailsImmeubleActionEnum.CREER_APPEL.segue)
        val action11 = DetailsImmeubleAction(R.drawable.information_blanc, "Demande d'intervention", DetailsImmeubleActionEnum.DEMANDE_INTERVENTION.segue)

        detailsImmeubleActions.add(action1)
        detailsImmeubleActions.add(action2)
        detailsImmeubleActions.add(action3)
        detailsImmeubleActions.add(action4)
        detailsImmeubleActions.add(action5)
        detailsImmeubleActions.add(action6)
        detailsImmeubleActions.add(action7)
        detailsImmeubleActions.add(action8)
        detailsImmeubleActions.add(action9)
        detailsImmeubleActions.add(action10)
        detailsImmeubleActions.add(action11)

        // Called only after all eleven actions are added, so the adapter receives the complete
        // list.
        setupRecyclerViewActions()
    }

    private fun setupRecyclerViewActions() {
        // The adapter gets this activity as its click listener, which is how card taps reach
        // onClick.
        val adapter = DetailsImmeublesActionAdapter(this.detailsImmeubleActions, this)
        recyclerView = findViewById(R.id.recycler_view_details_immeuble)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
    }

    /**
     * Attaches an adapter over the still-empty evenements list first. It then fills the list from
     * the offline cache when that cache has entries, and otherwise from a network request. Either
     * way the adapter is rebuilt with the third argument set to true.
     */
    private fun setupRecyclerViewVieImmeuble() {
        imgRefresh = findViewById(R.id.img_refresh_event)
        // The refresh icon refetches events through refreshEvents instead of reading the offline
        // cache.
        imgRefresh.setOnClickListener {
            refreshEvents()
        }

        val adapter = EvenementAdapter(this.evenements, this)
        recyclerViewVie = findViewById(R.id.recycler_view_vie_immeuble)
        recyclerViewVie.layoutManager = LinearLayoutManager(this)
        recyclerViewVie.adapter = adapter

        // With no building or no key, nothing is loaded and the list stays empty.
        immeuble?.run {
            cle?.let {
                val listeEvenements = Helper.getListeUrgencesCompletOffline(it)
                if (listeEvenements.size > 0) {
                    // Keeps only the first three entries. For example, five cached events give
                    // indices 0, 1 and 2 in evenements, and indices 3 and 4 are skipped.
                    listeEvenements.forEachIndexed { index, event ->
                        if (index < 3) {
                            evenements.add(event)
                        }
                    }

                    recyclerViewVie.adapter = EvenementAdapter(this@DetailsImmeubleActivity.evenements, this@DetailsImmeubleActivity, true)
                }

                else {
                    // Network fallback, used only when the cache for this key is empty. The result
                    // is observed with this activity as lifecycle owner. A null list adds nothing,
                    // but the adapter is still rebuilt.
                    ApiRequest.getListeUrgencesComplet(null, null, null, true, it).observe(this@DetailsImmeubleActivity) { listEvent ->
                        listEvent?.forEachIndexed { index, event ->
                            if (index < 3) {
                                evenements.add(event)
                            }
                        }
                        recyclerViewVie.adapter = EvenementAdapter(this@DetailsImmeubleActivity.evenements, this@DetailsImmeubleActivity, true)
                    }
                }
            }
        }
    }

    /**
     * Every text field falls back to "" when the building or the value is missing. The three date
     * fields are instead handed to Helper.formatDatePerso with the stored pattern ddMMyy and the
     * display pattern dd/MM/yyyy, and the raw value passed there can be null.
     */
    private fun setupInfosImmeuble() {
        findViewById<TextView>(R.id.textview_gestionnaire_value).text = this.immeuble?.gestionn ?: ""
        findViewById<TextView>(R.id.textview_comptable_value).text = this.immeuble?.comptable ?: ""
        findViewById<TextView>(R.id.textview_assistant_value).text = this.immeuble?.assistant ?: ""
        findViewById<TextView>(R.id.textview_adresse_value).text = this.immeuble?.adresse ?: ""
        findViewById<TextView>(R.id.textview_code_postal_value).text = this.immeuble?.codePostal ?: ""
        findViewById<TextView>(R.id.textview_debut_exercice_value).text = Helper.formatDatePerso(this.immeuble?.debutEx, "ddMMyy", "dd/MM/yyyy")
        findViewById<TextView>(R.id.textview_derniere_ag_value).text = Helper.formatDatePerso(this.immeuble?.dernierAG, "ddMMyy", "dd/MM/yyyy")
        findViewById<TextView>(R.id.textview_renouvellement_value).text = Helper.formatDatePerso(this.immeuble?.renouvellement, "ddMMyy", "dd/MM/yyyy")
        findViewById<TextView>(R.id.textview_duree_value).text = this.immeuble?.duree ?: ""
        findViewById<TextView>(R.id.textview_mandat_value).text = this.immeuble?.mandat ?: ""
        findViewById<TextView>(R.id.textview_nombre_lots_value).text = this.immeuble?.nbrLots ?: ""
        findViewById<TextView>(R.id.textview_code_acces_value).text = this.immeuble?.codeAcces ?: ""
    }

    /**
     * Shows the same dialog instance each time, so it always has the rows created in
     * createBottomSheetDialog.
     */
    private fun showBottomSheetComptabilite() {
        bottomSheetDialog.show()
    }

    private fun showBottomSheetConseilSyndical() {
        bottomSheetCSDialog.show()
    }

    /**
     * Does nothing when there is no building key. Otherwise it fetches the lots and opens
     * LotActivity with them only when the list is non-null.
     */
    private fun loadLot() {
        this@DetailsImmeubleActivity.immeuble?.cle?.let { cle ->

            //  Get lots
            ApiRequest.getListeLotsSyndicat(this, supportFragmentManager, null, cle) { listeLots ->
                listeLots?.let {
                    val intent = Intent(this@DetailsImmeubleActivity, LotActivity::class.java)
                    intent.putParcelableArrayListExtra(IntentName.LISTE_LOTS, it)
                    intent.putExtra(IntentName.NUM_IMMEUBLE, cle)
                    intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }
    }

    /**
     * Same pattern as loadLot: the contracts with third parties are fetched, and ContratsActivity
     * opens only on a non-null list.
     */
    private fun loadContrats() {
        this@DetailsImmeubleActivity.immeuble?.cle?.let { cle ->

            //  Get contrats
            ApiRequest.getListeContratsAvecTiers(this, supportFragmentManager, null, cle) { listeContrats ->
                listeContrats?.let {

                    val intent = Intent(this@DetailsImmeubleActivity, ContratsActivity::class.java)
                    intent.putParcelableArrayListExtra(IntentName.LISTE_CONTRATS, it)
                    intent.putExtra(IntentName.NUM_IMMEUBLE, cle)
                    intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                }
            }
        }
    }

    /**
     * Same pattern as loadLot for sinistres. The fetched list is also logged after the screen is
     * started.
     */
    private fun loadSinistres() {
        this@DetailsImmeubleActivity.immeuble?.cle?.let { cle ->

            //  Get sinistres
            ApiRequest.getListeSinistres(this, supportFragmentManager,null, cle) { listeSinistres ->
                listeSinistres?.let {
                    val intent = Intent(this@DetailsImmeubleActivity, SinistresActivity::class.java)
                        intent.putParcelableArrayListExtra(IntentName.LISTE_SINISTRES, it)
                        intent.putExtra(IntentName.NUM_IMMEUBLE, cle)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                    Log.i(TAG, "liste sinistres => ${it}")
                }
            }
        }
    }

    /**
     * Fetches all co-owners and keeps those whose cs and mail are both non-empty; the mail
     * addresses become EXTRA_EMAIL. For example, with owners A (cs, mail), B (no cs, mail) and C
     * (cs, no mail), only A's trimmed address is sent. A mail of only spaces passes the filter and
     * trims to "".
     */
    private fun sendMailCs() {
        val cleImmeuble = this.immeuble!!.cle!!
        ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null, false, cleImmeuble) {
            it?.let {
                val intent = Intent(Intent.ACTION_SEND)
                intent.data = Uri.parse("mailto:")
                intent.type = "message/rfc822"
                val emailsCs: List<String> = it
                    .filter { proprietaire ->
                        !proprietaire.cs.isNullOrEmpty()
                                && !proprietaire.mail.isNullOrEmpty()
                    }
                    .map { proprietaire ->
                        proprietaire.mail?.trim() ?: ""
                    }
                    .toList()
                intent.putExtra(Intent.EXTRA_EMAIL, emailsCs.toTypedArray())
                try {
                    // The chooser lets the user pick a mail client. If starting it throws, the
                    // error is logged and a toast is shown instead.
                    startActivity(Intent.createChooser(intent, "Choisissez une application..."))
                } catch (ex: Exception) {
                    Log.e(TAG, "Erreur lors de l'ouverture du client mail => ${ex.message}")
                    Toast.makeText(this, "Aucun client mail detecté.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Fetches the co-owners and keeps those with a non-empty cs and a non-empty mobile number.
     * Each number goes through Helper.formatPhoneNumber, and all of them are joined into one
     * "address" extra for a messaging intent.
     */
    private fun sendSmsCs() {
        val cleImmeuble = this.immeuble!!.cle!!
        ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null, false, cleImmeuble) {
            it?.let {
                val phonesCs = it
                    .filter { proprietaire ->
                        !proprietaire.cs.isNullOrEmpty()
                                && !proprietaire.portable.isNullOrEmpty()
                    }
                    .map { proprietaire ->
                        Helper.formatPhoneNumber(proprietaire.portable ?: "")
                    }
                    .toList()
                // The separator depends on the device maker: for example, two numbers become
                // "n1,n2" on a Samsung device and "n1;n2" on any other.
                val separator = if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                    ","
                } else {
                    ";"
                }
                val joinedPhonesCs = phonesCs.joinToString(separator)
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        putExtra("address", joinedPhonesCs)
                        type = "vnd.android-dir/mms-sms"
                    }
                    startActivity(intent)
                }
                catch (ex: Exception) {
                    // Any failure to start the messaging activity ends in a long toast and nothing
                    // else happens.
                    Toast.makeText(applicationContext, "SMS faild, please try again later!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Refetches the events from the network and replaces evenements with a new list of at most
     * three. If the result is null, the old list is kept, and the adapter is rebuilt over
     * whichever list is current, so row tags still match evenements.
     */
    fun refreshEvents() {
        val cleImmeuble = this.immeuble!!.cle!!
        ApiRequest.getListeUrgencesComplet(this, null, null, true, cleImmeuble).observe(this) { listEvent ->
            listEvent?.let {
                this@DetailsImmeubleActivity.evenements = ArrayList()
                it.forEachIndexed { index, event ->
                    if (index < 3) {
                        this@DetailsImmeubleActivity.evenements.add(event)
                    }
                }
            }
            recyclerViewVie.adapter = EvenementAdapter(this@DetailsImmeubleActivity.evenements, this@DetailsImmeubleActivity, true)
        }
    }

    /**
     * Public handler taking the tapped view, which must be a TextView. Its text is read as a user
     * key and only logged; no navigation follows.
     */
    fun onClickUtilisateur(view: View) {
        val cleUtilisateur = (view as TextView).text
        Log.i(TAG, "cleUtilisateur => ${cleUtilisateur} et view => ${view}")
    }
}
