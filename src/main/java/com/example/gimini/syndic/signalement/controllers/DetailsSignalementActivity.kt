/*
 * Shows one signalement received by intent: its copropriétaire, immeuble, attached image, date,
 * state badge and suivis. From this screen the user can change the diffusion, close or reopen the
 * signalement, add a suivi or start a demande. Every refresh goes through UI_Configure, which
 * finds the views again and rebuilds the loading dialog and both bottom sheets from _signalement,
 * so a change to that field only shows after UI_Configure runs. Server changes go through
 * ApiRequest.putDataserv and are then confirmed by putOrdre. On success putOrdre writes diffusion,
 * etat and suivis back into _signalement, syncs them locally through SignalementBll and redraws.
 * The shared dispatchGroup gates both the two-request close/reopen flow and the image download
 * that comes before a demande.
 */
package com.example.gimini.syndic.signalement.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.Document
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.SuiviSignalement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.signalement.models.SignalementBll
import com.example.gimini.syndic.signalement.views.SuiviSignalementAdapter
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.DispatchGroup
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.capitalizeWords
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Acts as the listener for three things: the send menu item, clicks on the header views and the
 * add button, and the "Continuer" button of the confirmation dialog that putOrdre can show.
 */
class DetailsSignalementActivity : AppCompatActivity(), MenuItem.OnMenuItemClickListener, View.OnClickListener, AlertDialogCustom.ReturnDialogFragment.ConfirmReturnListener {
    val TAG = "DetailsSignalementActivity"
    /**
     * Used as the request code when starting AddSuiviSignalementActivity, and onActivityResult
     * also requires it as the result code. The returned signalement is applied only when both
     * equal 200.
     */
    val RESULT_ADD_SUIVI_SIGNALEMENT_CODE = 200
    /**
     * Read from the IS_FROM_IMMEUBLE extra in both onCreate and fetchData. When true, the up
     * button shows a close icon and goes back to ImmeubleActivity, and back navigation fades out.
     */
    var isFromImmeuble = false
    /**
     * If true when setupBottomSheetDialogDiffusion runs, the diffusion sheet opens right away.
     * onTapChangeDiffusion sets it back to false, so that automatic opening happens once per true
     * value.
     */
    private var _shouldShowBottomSheetDiffusion = false

    /**
     * Source of everything on screen. It is replaced from the intent or from
     * AddSuiviSignalementActivity's result, and updated in place by putOrdre after a successful
     * change.
     */
    var _signalement: Signalement? = null
    /**
     * Filled only when getPhoto receives a document URL. While it is null or empty, showDemande
     * skips the image download and no photo is attached to the demande.
     */
    var _url: String? = null
    var _document: Document? = null
    /**
     * Looked up offline in setupHeaderView from codeCopro. It stays null when codeCopro is null or
     * empty, and the related label is then drawn in black instead of the clickable blue.
     */
    var _coproprietaire: Coproprietaire? = null
    var _immeuble: Immeuble? = null
    /**
     * Full-screen, non-cancelable loading dialog, recreated on each UI_Configure. It is shown
     * before each change request and dismissed on every success or failure path.
     */
    lateinit var dialog: Dialog
    /**
     * Photos passed to the demande. showDemandeWithImage resets it and then adds to it from a
     * background task before the dispatchGroup is left.
     */
    var _arrayPhotos: ArrayList<CustomPhoto> = arrayListOf()
    lateinit var coproprietaireTextView: TextView
    lateinit var immeubleTextView: TextView
    lateinit var titreTextView: TextView
    lateinit var messageTextView: TextView
    lateinit var dateTextView: TextView
    lateinit var reponseTextView: TextView
    lateinit var etatTextView: TextView
    lateinit var selectImageView: ImageView
    lateinit var fileImageView: ImageView
    lateinit var recyclerView: RecyclerView

    // BottomSheetDialogDiffusion
    lateinit var bottomSheetDialogDiffusion: BottomSheetDialog
    lateinit var bottomSheetDialogDemande: BottomSheetDialog
    /**
     * True when diffusion is exactly the empty string, as set by setupAddSuiviSignalementButton.
     * While true, the add button opens the diffusion sheet instead of the suivi screen, and the
     * sheet shows its title and border rows. putOrdre clears it after a successful diffusion
     * change.
     */
    private var isDiffusionEmpty = false
    lateinit var clotureLayout: LinearLayout
    lateinit var clotureTextView: TextView
    lateinit var clotureImageView: ImageView
    lateinit var diffuseTous: LinearLayout
    lateinit var diffuseTousImageView: ImageView
    lateinit var diffuseCs: LinearLayout
    lateinit var diffuseCsImageView: ImageView
    lateinit var aucuneDiffusion: LinearLayout
    lateinit var aucuneDiffusionImageView: ImageView
    lateinit var diffuseTitre: LinearLayout
    lateinit var diffuseBorder: LinearLayout

    //BottomSheetDialogDemandes
    lateinit var demandeInterventionLayout: LinearLayout
    lateinit var demandeDevisLayout: LinearLayout
    lateinit var demandeAppelLayout: LinearLayout

    /**
     * Shared by showDemandeWithImage/showDemande and by changeEtatSignalement. Each enter is
     * paired with exactly one leave inside a callback or background task, and notify waits on
     * whatever is still pending in the group.
     */
    val dispatchGroup = DispatchGroup()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_signalement)

        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        if (isFromImmeuble) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        title = "Détails Signalement"

        // fetchData does the first UI_Configure, so every lateinit view used by onClick and the
        // sheets is assigned before the user can tap anything.
        fetchData()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // AddSuiviSignalementActivity sends back the whole signalement with its new suivi. It
        // replaces _signalement entirely, is stored locally, and then the screen is rebuilt.
        if (requestCode == RESULT_ADD_SUIVI_SIGNALEMENT_CODE && resultCode == RESULT_ADD_SUIVI_SIGNALEMENT_CODE) {
            data?.getParcelableExtra<Signalement>(IntentName.ADD_SUIVI_SIGNALEMENT)?.let {
                _signalement = it
                // synchronise in local database
                SignalementBll().synchronizeSignalement(_signalement!!)
                // Rebuilds every view, the dialog and both sheets so the new suivi count, list and
                // state show.
                UI_Configure()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        // Clearing first keeps repeated menu creation from stacking duplicate send items.
        menuInflater.inflate(R.menu.menu_envoyer, menu)

        if (menu != null) {
            // A listener on the item itself handles the tap in onMenuItemClick, which returns true
            // for the send item, so onOptionsItemSelected does not see it.
            menu?.findItem(R.id.menu_envoyer)?.let {
                it.setOnMenuItemClickListener(this)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only when opened from an immeuble does the home button start a new
                // ImmeubleActivity and finish this one. Otherwise the tap falls through to super.
                if (isFromImmeuble) {
                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                    val intent = Intent(this, ImmeubleActivity::class.java)
                    startActivity(intent)
                    finish()

                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_envoyer -> {
                onTapShowDemandes()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Runs after super.onBackPressed, so the fade replaces the exit animation of the finishing
        // activity.
        if (isFromImmeuble) {
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }

    // MARK: - OnClick
    override fun onClick(v: View) {
        // Matches on view ids of fields assigned in setupHeaderView. The state badge and the
        // select icon both open the same diffusion sheet.
        when (v.id) {
            coproprietaireTextView.id -> {
                onTapCoproprietaire()
            }
            immeubleTextView.id -> {
                onTapImmeuble()
            }
            etatTextView.id -> {
                onTapChangeDiffusion()
            }
            selectImageView.id -> {
                onTapChangeDiffusion()
            }
            fileImageView.id -> {
                onTapImage()
            }
            // The floating button is looked up again on each click rather than stored in a field.
            findViewById<FloatingActionButton>(R.id.details_signalement_floating_action_button).id -> {
                onTapAddSuivi()
            }
        }
    }

    /**
     * Fired by the "Continuer" button, which putOrdre attaches only after a first diffusion is
     * chosen. It then goes straight on to adding a suivi.
     */
    override fun onReturnClick() {
        onTapAddSuivi()
    }

    // MARK: - Funcs
    private fun UI_Configure() {
        // Order matters here. setupAddSuiviSignalementButton sets isDiffusionEmpty before
        // setupBottomSheetDialogDiffusion reads it to show or hide the title and border rows.
        setupLoadingDialog()
        setupHeaderView()
        setupRecyclerView()
        setupAddSuiviSignalementButton()
        // May open the sheet at once through onTapChangeDiffusion, which needs the views found
        // inside this same method.
        setupBottomSheetDialogDiffusion()
        setupBottomSheetDialogDemandes()
    }

    private fun fetchData() {
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        _signalement = intent.getParcelableExtra(IntentName.SIGNALEMENT_FROM_SIGNALEMENTS)
        UI_Configure()
    }

    private fun setupLoadingDialog() {
        // Translucent full-screen theme, so the progress layout covers the screen while requests
        // run.
        dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val myView = layoutInflater.inflate(R.layout.fullscreen_progressbar, null)
        dialog.setContentView(myView)
        dialog.setCancelable(false)
    }

    private fun setupHeaderView() {
        // get coproprietaire
        if (_signalement?.codeCopro != null && _signalement?.codeCopro != "") {
            // The full codeCopro is the lookup key for the copropriétaire, and only the first
            // match is kept.
            _coproprietaire = Helper.getListeCoproprietairesOffline(_signalement?.codeCopro ?: "").firstOrNull()
            // The immeuble key is the first seven characters of codeCopro.
            _immeuble = Helper.getImmeubleOffline(_signalement?.codeCopro?.substring(0, 7).toString())
        }

        // coproprietaireTextView
        coproprietaireTextView = findViewById(R.id.details_signalement_nom_coproprietaire_text_view)
        coproprietaireTextView.text =
            (_signalement?.codeCopro ?: "") + " - " +
                    _signalement?.nomCoproprietaire?.toLowerCase()
                        ?.capitalizeWords()
        coproprietaireTextView.setOnClickListener(this)
        // Blue marks the name as tappable. The listener is set either way, and onTapCoproprietaire
        // passes whatever _coproprietaire holds.
        coproprietaireTextView.setTextColor(if (_coproprietaire != null) (ContextCompat.getColor(this, R.color.colorBlueClickable)) else Color.BLACK)

        // immeubleTextView
        immeubleTextView = findViewById(R.id.details_signalement_immeuble_text_view)
        immeubleTextView.text =
            (_immeuble?.cle ?: "") + " - " +
                    _immeuble?.nom?.toLowerCase()?.capitalizeWords()
        immeubleTextView.setOnClickListener(this)
        immeubleTextView.setTextColor(if (_immeuble != null) (ContextCompat.getColor(this, R.color.colorBlueClickable))
            else Color.BLACK)

        // fileImageView - set file
        fileImageView = findViewById(R.id.details_signalement_document_image)
        // The thumbnail is shown as soon as doc is non-empty. getPhoto also needs ext before it
        // fetches anything.
        if (_signalement?.doc != null && _signalement?.doc != "") {
            fileImageView.visibility = View.VISIBLE
            fileImageView.setOnClickListener(this)

            getPhoto()
        } else {
            fileImageView.visibility = View.GONE
        }

        // titreTextView
        titreTextView = findViewById(R.id.details_signalement_titre_text_view)
        titreTextView.text = "Objet : " + (_signalement?.titre ?: "")

        // messageTextView
        messageTextView = findViewById(R.id.details_signalement_message_text_view)
        messageTextView.text = _signalement?.texte ?: ""

        // dateTextView
        val dateFormatted = Helper.formatDatePerso(_signalement?.date, "yyyyMMdd", "dd MMM yyyy")
        // Only the first six characters of heure are kept as HHmmss. For example, heure
        // "143005000", the format built for new suivis, becomes "143005" and is displayed as
        // "14:30".
        val formattedHeure = "${_signalement?.date} ${_signalement?.heure?.substring(0, 6)}"
        val heureFormatted = Helper.formatDateTimePerso(formattedHeure, "yyyyMMdd HHmmss", "HH:mm")
        dateTextView = findViewById(R.id.details_signalement_date_text_view)
        dateTextView.text = "$dateFormatted à $heureFormatted"
        dateTextView.setTextColor(ContextCompat.getColor(this, R.color.colorLightGray))

        // reponseTextView - set reponse
        reponseTextView = findViewById(R.id.details_signalement_reponse_text_view)

        // Count wording: 0 gives "0 Réponse", 1 gives "1 Réponse", 3 gives "3 Réponses". A null
        // suivi list counts as 0.
        if (_signalement?.suivi?.size ?: 0 > 0) {
            reponseTextView.text = if (_signalement?.suivi?.size ?: 0 > 1) "${_signalement?.suivi?.size} Réponses" else "${_signalement?.suivi?.size} Réponse"
        } else {
            reponseTextView.text = "0 Réponse"
        }

        // etatTextView
        etatTextView = findViewById(R.id.details_signalement_etat_text_view)
        etatTextView.setTextColor(Color.WHITE)
        // Rounded 5 dp shape with a default blue colour. The colour stays blue when etat is not
        // TERMINE and diffusion is null, because no branch below runs then.
        val bgShape: GradientDrawable = GradientDrawable()
        bgShape.cornerRadius = Helper.dpToPx(RetrofitManager.instance.applicationContext, 5.0f)
        bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueLoginButton))

        // The check is case-insensitive, and a closed signalement shows "cloturé" in green
        // whatever its diffusion.
        if (_signalement?.etat?.toUpperCase() == "TERMINE") {
            etatTextView.text = "cloturé"
            etatTextView.setTextColor(Color.WHITE)
            etatTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.systemGreen))
            bgShape.setColor(ContextCompat.getColor(this, R.color.systemGreen))
        } else if (_signalement?.diffusion != null) {
            // Across both groups of branches, the label depends only on diffusion, whatever the
            // suivi count: "" gives nouveau, "1" gives en cours (CS), "0" gives aucune diffusion,
            // and "2" or any other value gives en cours.
            if ((_signalement?.suivi?.size ?: 0 > 0) && _signalement?.diffusion == "") {
                etatTextView.text = "nouveau"
                etatTextView.setTextColor(Color.WHITE)
                bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
            } else if ((_signalement?.suivi?.size ?: 0 > 0) && _signalement?.diffusion == "1") {
                etatTextView.text = "en cours (CS)"
                etatTextView.setTextColor(Color.WHITE)
                bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
            } else if ((_signalement?.suivi?.size ?: 0 > 0) && _signalement?.diffusion == "2") {
                etatTextView.text = "en cours"
                etatTextView.setTextColor(Color.WHITE)
                bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
            } else if ((_signalement?.suivi?.size ?: 0) > 0 &&  _signalement?.diffusion == "0") {
                etatTextView.text = "aucune diffusion"
                etatTextView.setTextColor(Color.WHITE)
                etatTextView.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
            } else {
                if (_signalement?.diffusion == "") {
                    etatTextView.text = "nouveau"
                    etatTextView.setTextColor(Color.WHITE)
                    bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                } else if (_signalement?.diffusion == "1") {
                    etatTextView.text = "en cours (CS)"
                    etatTextView.setTextColor(Color.WHITE)
                    bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                } else if (_signalement?.diffusion == "0") {
                    etatTextView.text = "aucune diffusion"
                    etatTextView.setTextColor(Color.WHITE)
                    bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                } else {
                    etatTextView.text = "en cours"
                    etatTextView.setTextColor(Color.WHITE)
                    bgShape.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                }
            }
        }
        // Set after all branches, so the rounded shape with the chosen colour becomes the badge's
        // final background.
        etatTextView.background = bgShape
        etatTextView.setOnClickListener(this)

        // selectImageView
        selectImageView = findViewById(R.id.details_signalement_select_image_view)
        selectImageView.setOnClickListener(this)
    }

    private fun setupAddSuiviSignalementButton() {
        // Computed on every UI_Configure, so it follows the diffusion held after each putOrdre or
        // suivi result.
        isDiffusionEmpty = _signalement?.diffusion == ""

        val addSuiviSignalementButton: FloatingActionButton = findViewById(R.id.details_signalement_floating_action_button)
        addSuiviSignalementButton.setOnClickListener(this)
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.details_signalement_recyclerview)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets the signalement's suivi list, or an empty list when it is null.
        recyclerView.adapter = SuiviSignalementAdapter(_signalement?.suivi ?: arrayListOf())
    }

    private fun setupBottomSheetDialogDiffusion() {
        // Inflated again on each UI_Configure. Click listeners and check marks are attached later,
        // each time onTapChangeDiffusion opens the sheet.
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_signalements, null)
        // action cloture
        clotureLayout = view.findViewById(R.id.cloture_linearlayout)
        clotureImageView = view.findViewById(R.id.cloture_image_view)
        clotureTextView = view.findViewById(R.id.cloture_text_view)
        // diffuse tous
        diffuseTous = view.findViewById(R.id.diffuse_tous_linearlayout)
        diffuseTousImageView = view.findViewById(R.id.diffuse_tous_check_image_view)
        // diffuse cs
        diffuseCs = view.findViewById(R.id.diffuse_cs_linearlayout)
        diffuseCsImageView = view.findViewById(R.id.diffuse_cs_check_image_view)
        // aucune diffusion
        aucuneDiffusion = view.findViewById(R.id.aucune_diffusion_linearlayout)
        aucuneDiffusionImageView = view.findViewById(R.id.aucune_diffusion_check_image_view)
        // diffuse titre
        diffuseTitre = view.findViewById(R.id.diffuse_titre_linearlayout)
        // diffuse border
        diffuseBorder = view.findViewById(R.id.diffuse_border_linearlayout)


        clotureLayout.visibility = View.VISIBLE
        diffuseTous.visibility = View.VISIBLE
        diffuseCs.visibility = View.VISIBLE
        aucuneDiffusion.visibility = View.VISIBLE
        // The title and border rows appear only while no diffusion has been chosen yet.
        diffuseTitre.visibility = if (isDiffusionEmpty) View.VISIBLE else View.GONE
        diffuseBorder.visibility = if (isDiffusionEmpty) View.VISIBLE else View.GONE

        bottomSheetDialogDiffusion = BottomSheetDialog(this)
        bottomSheetDialogDiffusion.setContentView(view)

        // Opens the new sheet at once when a caller asked for it before the rebuild.
        if (_shouldShowBottomSheetDiffusion) {
            onTapChangeDiffusion()
        }
    }

    private fun setupBottomSheetDialogDemandes() {
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_demande_signalement, null)
        demandeInterventionLayout= view.findViewById(R.id.demande_intervention_linearlayout)
        demandeDevisLayout = view.findViewById(R.id.demande_devis_linearlayout)
        demandeAppelLayout = view.findViewById(R.id.demande_appel_linearlayout)

        bottomSheetDialogDemande = BottomSheetDialog(this)
        bottomSheetDialogDemande.setContentView(view)
    }

    /**
     * A suivi cannot be added while diffusion is empty. The user is sent to pick one first, and
     * the confirmation dialog can then lead back here through onReturnClick.
     */
    private fun onTapAddSuivi() {
        if (isDiffusionEmpty) {
            onTapChangeDiffusion()
            return
        }

        val intent = Intent(this, AddSuiviSignalementActivity::class.java)
        intent.putExtra(IntentName.SIGNALEMENT_FROM_DETAILS_SIGNALEMENT, _signalement)
        // The result comes back to onActivityResult under the same code.
        startActivityForResult(intent, RESULT_ADD_SUIVI_SIGNALEMENT_CODE)
    }

    /**
     * Sets up the sheet from the current state before showing it. A closed signalement offers
     * reopening, any other offers closing, and the check mark sits on the current diffusion.
     */
    private fun onTapChangeDiffusion() {
        // case "cloture" label
        if (_signalement?.etat?.toUpperCase() == "TERMINE") {
            // text
            clotureTextView.text = "Décloturer le signalement"
            // image
            clotureImageView.setImageResource(R.drawable.ic_unlock)
            // A grey filter keeps the lock icon the same shade in both states.
            clotureImageView.setColorFilter(ContextCompat.getColor(this, R.color.colorMediumGray))
            // onclick
            clotureLayout.setOnClickListener {
               // false leads changeEtatSignalement to send an empty etat, which reopens the
               // signalement.
               changeEtatSignalement(false, _signalement!!)
            }
        } else if (_signalement != null) {
            // text
            clotureTextView.text = "Cloturer le signalement"
            // image
            clotureImageView.setImageResource(R.drawable.ic_lock)
            clotureImageView.setColorFilter(ContextCompat.getColor(this, R.color.colorMediumGray))
            // onclick
            clotureLayout.setOnClickListener {
                // true leads changeEtatSignalement to send etat "TERMINE".
                changeEtatSignalement(true, _signalement!!)
            }
        }

        // on click
        diffuseTous.setOnClickListener { changeDiffusion("2") }
        // The codes sent are "2" for everyone, "1" for the CS row and "0" for no diffusion. These
        // match the labels shown on the state badge.
        diffuseCs.setOnClickListener { changeDiffusion("1") }
        aucuneDiffusion.setOnClickListener { changeDiffusion("0") }

        // hide all image view
        diffuseTousImageView.visibility = View.GONE
        // All checks are hidden first, so only the row matching the current value ends up marked.
        diffuseCsImageView.visibility = View.GONE
        aucuneDiffusionImageView.visibility = View.GONE

        // An empty, null or unknown diffusion leaves every row unchecked.
        when (_signalement?.diffusion) {
            "2" -> diffuseTousImageView.visibility = View.VISIBLE
            "1" -> diffuseCsImageView.visibility = View.VISIBLE
            "0" -> aucuneDiffusionImageView.visibility = View.VISIBLE
        }

        // reset '_shouldShowBottomSheetDiffusion' to false
        _shouldShowBottomSheetDiffusion = false

        // showing bottom sheet
        bottomSheetDialogDiffusion.show()
    }

    private fun onTapCoproprietaire() {
        val intent = Intent(this, DetailsCoproprietaireActivity::class.java)
        // Can be null when the offline lookup found no copropriétaire.
        intent.putExtra(IntentName.DETAILS_COPROPRIETAIRE, _coproprietaire)
        intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
        startActivity(intent)
    }

    private fun onTapImage() {
        val intent  = Intent(this, DocumentActivity::class.java)
        intent.putExtra(IntentName.DOCUMENT_URL, _url)
        // Both may be null when no document URL has arrived yet.
        intent.putExtra(IntentName.DOCUMENT, _document)
        intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
        startActivity(intent)

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The immeuble passed on may be null when the offline lookup failed.
     */
    private fun onTapImmeuble() {
        val intent = Intent(this, DetailsImmeubleActivity::class.java)
        intent.putExtra(IntentName.DETAILS_IMMEUBLE, _immeuble)
        intent.putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
        startActivity(intent)

    }

    private fun onTapShowDemandes() {
        // Types are 0 for intervention, 2 for devis and 1 for appel. They are attached on every
        // open, so they always act on the current sheet.
        demandeInterventionLayout.setOnClickListener { showDemande(0) }
        demandeDevisLayout.setOnClickListener { showDemande(2) }
        demandeAppelLayout.setOnClickListener { showDemande(1) }

        bottomSheetDialogDemande.show()
    }

    private fun showDemande(
        type: Int
    ) {

        // Without a URL nothing enters the group, and the notify below proceeds with an empty
        // photo list.
        if (_url != null && _url != "") {
            showDemandeWithImage()
        }

        // opens the demande once the attached image (if any) is downloaded
        dispatchGroup.notify(ShowDemandeAction(type, this))
    }

    private fun showDemandeWithImage() {
        // Cleared so a second demande does not carry photos left over from a previous download.
        _arrayPhotos = arrayListOf()

        // The name is "IMG_" plus the current time down to the second, then the text after the
        // URL's last dot. A URL with no dot uses the whole URL as the extension.
        val formatter = SimpleDateFormat("yyyyMMddHHmmss")

        _url?.let {
            val ext = it.substringAfterLast('.')
            val fileName = "IMG_${formatter.format(Date())}.$ext"
            // Entered before the background work starts and left once the download has finished
            // and any photo has been added, so the notify in showDemande sees the photo in _arrayPhotos.
            dispatchGroup.enter()

            doAsync {
                // downloadFile runs on the background thread, and the photo records the file name
                // and its absolute path in the app's external pictures folder.
                if (downloadFile(fileName, it)) {
                    val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    val realImagePath = File(path, fileName).absolutePath
                    _arrayPhotos.add(CustomPhoto(fileName, null, realImagePath))
                }
                // Left whether or not the download worked, so a failure never stalls the waiting
                // demande.
                dispatchGroup.leave()
            }
        }
    }


    /**
     * Returns true without fetching when a file of that name already exists, and false on any
     * exception during connection, reading or writing.
     */
    private fun downloadFile(nomImage: String, linkFichier: String) : Boolean {
        val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val myFile = File(path, nomImage)


        //verifier si le fichier existe déjà
        if (myFile.exists()) {
            return true
        }

        try {
            val url = URL(linkFichier)
            val urlc = url.openConnection()
            // Asks for the raw, unencoded body, so contentLength reflects the bytes that will be
            // read.
            urlc.setRequestProperty("Accept-Encoding", "identity")
            urlc.setRequestProperty("Accept", "*")
            urlc.connect()

            // contentLength is -1 when the server does not report a length.
            val lengthOfFile = urlc.contentLength // Get Size of the file

            // Both streams are closed by use, even when a read or write throws.
            BufferedInputStream(url.openStream()).use { stream ->
                val buffer = ByteArray(if (lengthOfFile > 0) lengthOfFile else DEFAULT_BUFFER_SIZE)
                FileOutputStream(myFile).use { output ->
                    while (true) {
                        val data = stream.read(buffer)
                        // read returns -1 at end of stream. Any other count, even a partial one,
                        // is written before the next read.
                        if (data < 0) {
                            break
                        }
                        output.write(buffer, 0, data)
                    }
                    output.flush()
                }
            }
            Log.i(TAG, "je suis dans downloadFile()")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "downloadPdf2() exception $e")
            return false
        }
    }

    // MARK: - Networking
    private fun changeDiffusion(diffusion: String) {
        // A signalement without CLE cannot be updated, and a white snackbar is shown instead.
        val cleSignalement = _signalement?.CLE
        if (cleSignalement != null) {
            val putDataservSignalement = PostDataserv(
                "webserv.general",
                "26",
                "0",
                cleSignalement,
                diffusion
            )

            // Kept up until putOrdre finishes on success, or dismissed here on failure.
            dialog.show()
            ApiRequest.putDataserv(null, null, null, putDataservSignalement) { dataserv ->
                if (dataserv?.code == "1") {
                    // Only the diffusion changes, so the current etat is passed unchanged.
                    // fromDiffusion true lets putOrdre offer "Continuer" after a first choice.
                    putOrdre(_signalement!!, diffusion, _signalement?.etat, true)
                } else {
                    // failure
                    val layout = findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
                    Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                    dialog.dismiss()
                }
                // The sheet closes on both outcomes.
                bottomSheetDialogDiffusion.dismiss()
            }
        } else {
            val layout = findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
            Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT.displayName, Color.WHITE, null).show()
        }
    }

    /**
     * Sends two requests, the new etat and a suivi describing the change. It confirms with
     * putOrdre only if both succeed, counted in idx.
     */
    private fun changeEtatSignalement(cloture: Boolean, signalement: Signalement) {
        val cleSignalement = _signalement?.CLE
        if (cleSignalement != null) {
            // 0. idx
            var idx = 0
            // 1. Update etat du signalement
            var etat = ""
            // etat stays "" for a reopening.
            if (cloture) {
                etat = "TERMINE"
            }
            // "" means reopened. Applied to signalement by putOrdre only once the ordre succeeds.
            // When called from the sheet, signalement is the same object as _signalement.

            dialog.show()
            var putDataservSignalement =
                PostDataserv("webserv.general", "7", "0", cleSignalement, etat)
            // Entered before the request and left in its callback, so notify waits for this reply.
            dispatchGroup.enter()
            ApiRequest.putDataserv(null, null, null, putDataservSignalement) { dataserv ->
                if (dataserv?.code == "1") {
                    // The first of the two successes needed.
                    idx += 1
                }
                dispatchGroup.leave()
            }

            // 2. Add suivi du signalement
            // 2.1. set idx string
            var idxString = signalement.cleSuivi?.takeLast(3) ?: "001"
            // 2.2. parse that string and increment it with the number of suivis
            idxString?.toIntOrNull()?.let {
                // 2.3. and take the 3 last char of its
                idxString = "000" + (it + (signalement.suivi?.size ?: 0) + 1)
                // The new index is the last three digits of cleSuivi plus the suivi count plus
                // one, keeping the last three digits. For example, "004" with 2 suivis gives
                // 4+2+1=7, then "0007", then "007". A null cleSuivi starts from "001". A
                // non-numeric ending skips this whole block, so idx cannot reach 2.
                idxString = idxString.takeLast(3)
                // 2.4. create suivi cle from cle signalement + idx
                val cle = "${cleSignalement}.$idxString"
                // 2.5. create the date
                val strDate = SimpleDateFormat("yyyyMMdd").format(Date())
                // Two separate Date() calls give the stored date and time, in yyyyMMdd and HHmmss
                // form.
                val strTime = SimpleDateFormat("HHmmss").format(Date())
                // 2.6. create date and header body for message
                val dateString = Helper.getCurrentDateTime("dd/MM/yyyy", Locale.FRANCE)
                // The French-locale date and time appear only in the message text shown to
                // readers.
                val HeureMinuteString = Helper.getCurrentDateTime("HH:mm", Locale.FRANCE)
                val message = if (cloture) "Signalement cloturé le $dateString à $HeureMinuteString" else "Signalement réouvert le $dateString à $HeureMinuteString"

                // 2.7. create the suivi
                val suiviSignalement = SuiviSignalement(
                    cle,
                    strDate,
                    strTime + "000",
                    message,
                    null,
                    null
                )
                // 2.8. put the new suivi in BDD
                val msgToSend = "${suiviSignalement.date}<<<${suiviSignalement.heure}<<<0<<<${suiviSignalement.texte}"
                // The body joins date, heure, a literal 0 and the text with "<<<" separators, and
                // is sent under the new suivi key.
                val postDataservSuivi = PostDataserv("wssuivi.general", "0", "0", suiviSignalement.cleSuivi, msgToSend)
                dispatchGroup.enter()
                ApiRequest.putDataserv(
                    null,
                    null,
                    null,
                    postDataservSuivi,
                    fun(putDataserv: Dataserv?) {
                        if (putDataserv?.code == "1") {
                            // Counts the second success. The suivi is added to the list that
                            // putOrdre later copies into _signalement.
                            idx += 1
                            // The suivi is added locally only on success.
                            signalement.suivi?.add(suiviSignalement)
                        }
                        dispatchGroup.leave()
                    })
            }


            // Runs after every entered request has left. If the suivi block was skipped, it waits
            // only for the etat request.
            dispatchGroup.notify { // when both requests are done
                bottomSheetDialogDiffusion.dismiss()
                // Both succeeded, so the current diffusion is kept and only etat changes.
                // fromDiffusion is false, so no "Continuer" button is offered.
                if (idx == 2) {
                    putOrdre(signalement, signalement.diffusion, etat, false)
                } else {
                    dialog.dismiss()
                    // failed
                    val layout =
                        findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
                    Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                }
            }
        } else {
            val layout =
                findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
            Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT.displayName, Color.WHITE, null).show()
        }
    }

    /**
     * Sends the ordre request. On code "1" it shows a confirmation and copies diffusion, etat and
     * suivis into _signalement. It then stores the signalement locally and rebuilds the screen. On
     * any other reply it shows a red snackbar and changes nothing.
     */
    internal fun putOrdre(
        signalement: Signalement,
        selectedDiffusion: String?,
        etat: String?,
        fromDiffusion: Boolean = false
    ) {
        ApiRequest.putOrdre(null, null, null, "") { dataserv ->
            if (dataserv?.code !== null && dataserv?.code == "1") {
                val returnFragment = AlertDialogCustom.ReturnDialogFragment()
                returnFragment.setTitre("Modification effectuée !")
                returnFragment.setMessage("L'état du signalement a bien été mise à jour. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur).")
                // Only the first diffusion choice made through changeDiffusion turns on the
                // "Continuer" button. That button leads through onReturnClick to adding a suivi.
                if (isDiffusionEmpty && fromDiffusion) {
                    isDiffusionEmpty = false
                    returnFragment.setLibelle("Continuer")
                    returnFragment.listener = this
                }
                returnFragment.show(supportFragmentManager, "returnFragment")
                // Values are written only after the server confirmed. A null selectedDiffusion
                // would clear diffusion.
                _signalement?.diffusion = selectedDiffusion
                _signalement?.etat = etat
                signalement.etat = etat
                // Takes the suivi list from the passed signalement, which already holds any suivi
                // added in changeEtatSignalement.
                _signalement?.suivi = signalement.suivi

                // synchronise in local database
                SignalementBll().synchronizeSignalement(signalement)
                dialog.dismiss()
                // Rebuilds the views and sheets, so the badge, count, list and isDiffusionEmpty
                // reflect the new values.
                UI_Configure()
            } else {
                // failed
                val layout =
                    findViewById<RelativeLayout>(R.id.details_signalement_relativelayout)
                Helper.showSnackbar(layout, ErrorCustomCode.ERROR_PUT_ORDRE.displayName, Color.RED, null).show()
            }
            // The dialog is dismissed on both outcomes, since the failure branch above does not
            // close it itself.
            dialog.dismiss()
        }
    }

    /**
     * Needs both doc and ext to be non-empty, and builds a Document from the signalement's
     * extension, title and doc. The URL arrives through an observer bound to this activity's
     * lifecycle. Only a non-null URL fills _url and _document, which enables the thumbnail,
     * DocumentActivity and the image download for demandes.
     */
    private fun getPhoto() {
        if (_signalement?.doc != null && _signalement?.ext != null && _signalement?.doc != "" && _signalement?.ext != "") {
            val document = Document(
                _signalement?.ext,
                _signalement?.titre ?: "",
                _signalement?.doc,
                "",
                ""
            )

            ApiRequest.getDocument(
                null,
                null,
                null,
                document
            ).observe(this, Observer { url: String? ->
                url?.let {
                    _document = document
                    _url = it
                    // The thumbnail is resized to 65 by 65 and center-cropped into the header
                    // image view.
                    Picasso.get().load(it).resize(65, 65).centerCrop().into(fileImageView)
                }
            })
        }
    }
}
