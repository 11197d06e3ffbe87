/*
 * A fragment that builds and sends an event call request: it gathers a building, a co-owner, an
 * author, recipients, a title, a message and a priority, then submits them with
 * ApiRequest.putAppelEvenement. Starting values come from the arguments set by newInstance and
 * from the stored "utilisateurKey" preference, read in onCreateView; onViewCreated then fills the
 * widgets and wires the listeners. Tapping a card loads a list through ApiRequest, then opens
 * DemandeChoisirActivity, and the chosen object comes back through onActivityResult, routed by
 * checkType. Recipients are picked in a multi-select dialog instead. The send menu item checks the
 * fields, builds a DemandeEvenement and, when the server replies, confirms and clears the form.
 */
package com.example.gimini.syndic.demande.controllers

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.DemandeEvenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Utilisateur
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.SearchableMultiSelectUserSpinner
import com.example.gimini.utility.SelectionCompleteUserListener
import com.google.android.material.snackbar.Snackbar

/**
 * The fragment is its own listener for the cards, the radio buttons and the send item, so onClick
 * and onMenuItemClick branch on view or item ids.
 */
class DemandeEvenementFragmentFinal : Fragment(), View.OnClickListener, MenuItem.OnMenuItemClickListener {

    val TAG = "DemandeEvenementFragmentFinal"


    /**
     * The request's author, required by checkChamps. It starts from the stored key alone, with
     * every other field null, and is replaced by a picked Utilisateur. resetSettings keeps it.
     */
    private var futilisateur: Utilisateur? = null
    private var coproprietaire: Coproprietaire? = null
    private var immeuble: Immeuble? = null
    private var demandeEvenement: DemandeEvenement? = null
    /**
     * The chosen recipients, passed back to the dialog so they show as already selected. The
     * string beside it holds their keys joined by ";", for example "A;B"; an empty string means
     * nobody was chosen and blocks sending.
     */
    var listeSelectUser : ArrayList<Utilisateur> = arrayListOf()
    var listeSelectUtilisateursGiminiFormatApi: String =""
    /**
     * Set to "1", "2" or "3" by the three radio buttons and set back to "1" after a successful
     * send.
     */
    private var priorite = "1"

    /**
     * Holds a ChoisirDemandeTypeEnum ordinal that tells setObjectFromChoisirDemande which type to
     * cast the returned Parcelable to.
     */
    private var checkType : Int? = null
    /**
     * Read from the arguments, with 1 used when the key is absent.
     */
    private var currentFragmentIndex = 0
    private val CHOISIR_EXISTANTE_REQUEST_CODE = 99
    /**
     * Every picker launch uses this request code, and onActivityResult reacts only to results that
     * carry it.
     */
    private val DEMANDE_REQUEST_CODE = 200

    /**
     * Starting text for the title and message fields, taken from the arguments, or empty when
     * missing.
     */
    private var _titre: String = ""
    private var _message: String = ""

    /**
     * Keeps the first view that was inflated. Later onCreateView calls on the same instance return
     * this view and discard the new one, so the text already typed survives.
     */
    private var fragmentSaved: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Without this call the fragment is never asked for its menu, so onCreateOptionsMenu would
        // not run.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_demande_evenement_final, container, false)

        // Arguments and the stored user key are read when there is no saved state or when this
        // instance has no kept view yet.
        if (savedInstanceState == null || fragmentSaved == null){
            loadData()
        }

        if (fragmentSaved == null) { fragmentSaved = view }

        return fragmentSaved
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configure_UI()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already in the menu so that only the entries from menu_envoyer are shown.
        menu.clear()
        inflater.inflate(R.menu.menu_envoyer, menu)
        val item = menu.findItem(R.id.menu_envoyer)
        // The listener sends the tap straight to onMenuItemClick.
        item?.setOnMenuItemClickListener(this)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun loadData() {
        // The let block runs only when arguments exist, so requireArguments inside it cannot
        // throw.
        arguments?.let {
            immeuble = requireArguments().getParcelable(IMMEUBLE)
            currentFragmentIndex = requireArguments().getInt(CURRENT_FRAGMENT_INDEX, 1)
            coproprietaire = requireArguments().getParcelable(COPROPRIETAIRE)
            _titre = requireArguments().getString(TITRE) ?: ""
            _message = requireArguments().getString(MESSAGE) ?: ""
        }

        // The preference is reached through the application context held by RetrofitManager. When
        // no key is stored, futilisateur stays null and checkChamps blocks sending.
        val preference = MySharedPreference(RetrofitManager.instance.applicationContext).preference
        var cle = preference.getString("utilisateurKey", null)
        if (cle != null ){ futilisateur = Utilisateur(cle, null, null, null, null, null, null)  }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any result with data under this code is applied. Results
        // without data are ignored.
        if (requestCode == DEMANDE_REQUEST_CODE && data != null) {
            // 100 is used when the extra is missing.
            checkType = data.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, 100)
            setObjectFromChoisirDemande(data.getParcelableExtra(IntentName.DEMANDE_SELECTED_ROW))
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_envoyer) {
            // Returns true only when sending starts. A failed check shows the snackbar and falls
            // through to return false, as do other items.
            if (checkChamps()) {
                sendDemandeAppelEvenement()
                return true
            } else {
                // The snackbar is attached to the coordinator layout. Its text gets up to 4 lines
                // so the long hint is not cut off.
                val snackbar = Snackbar.make( requireView().findViewById<CoordinatorLayout>(R.id.demande_evenement_coordinator_layout), "Tous les champs doivent être remplis. ('Réalisé par', 'Titre', 'Message')", Snackbar.LENGTH_LONG)
                val snackbarView = snackbar.view
                val snackbarTextView = snackbarView.findViewById<TextView>(
                    R.id.snackbar_text
                )
                snackbarTextView.maxLines = 4
                snackbarTextView.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
                snackbar.setActionTextColor(Color.WHITE)
                snackbar.setAction("Fermer") { snackbar.dismiss() }
                snackbar.show()
            }
        }
        return false
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.demande_evenement_immeuble_card_view -> { choisirImmeuble() }
            R.id.demande_evenement_coproprietaire_card_view -> { choisirCoproprietaire() }
            R.id.demande_evenement_realise_card_view -> { choisirRealise() }
            R.id.demande_evenement_destine_card_view -> { choisirDestine() }
            // The radio buttons map to priorities: low is "1", prioritaire is "2" and urgent is
            // "3".
            R.id.priorite_basse -> priorite = "1"
            R.id.priorite_prioritaire -> priorite = "2"
            R.id.priorite_urgent -> priorite = "3"
        }
    }

    /**
     * Copies the current fields into the widgets. The building and co-owner labels keep their
     * layout text when those fields are null.
     */
    private fun configure_UI() {
        if (immeuble != null) {
            requireView().findViewById<TextView>(R.id.demande_evenement_immeuble_textview).text = immeuble?.nom
        }
        if (coproprietaire != null) {
            requireView().findViewById<TextView>(R.id.demande_evenement_coproprietaire_textview).text = coproprietaire?.nom
        }
        requireView().findViewById<EditText>(R.id.demande_evenement_titre_textview).setText(_titre)
        requireView().findViewById<EditText>(R.id.demande_evenement_message_textview).setText(_message)
        if (futilisateur != null) {
            requireView().findViewById<TextView>(R.id.demande_evenement_realise_textview).text = "Réalisé par : " + futilisateur?.cle
        }

        // The listeners are set on the view returned by onCreateView, which may be the kept
        // fragmentSaved view.
        requireView().findViewById<CardView>(R.id.demande_evenement_immeuble_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_evenement_coproprietaire_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_evenement_realise_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_evenement_destine_card_view).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.priorite_basse).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.priorite_prioritaire).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.priorite_urgent).setOnClickListener(this)
    }

    private fun setObjectFromChoisirDemande(_object : Parcelable?) {
        // When checkType matches none of the three cases, or the object is null, nothing changes.
        if (checkType != null && _object != null ) {
            when(checkType) {
                // Choosing a building clears the co-owner and its label, so the form never keeps a
                // co-owner picked under the earlier building.
                ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                    this.immeuble = _object as Immeuble
                    requireView().findViewById<TextView>(R.id.demande_evenement_immeuble_textview).text = (immeuble?.nom)
                    requireView().findViewById<TextView>(R.id.demande_evenement_coproprietaire_textview).text = ("Choisissez un copropriétaire")
                    coproprietaire = null
                }
                // Choosing a co-owner may replace the building through findImmeuble.
                ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                    this.coproprietaire = _object as Coproprietaire
                    requireView().findViewById<TextView>(R.id.demande_evenement_coproprietaire_textview).text = (coproprietaire?.nom ?: "")
                    findImmeuble()
                }
                ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                    this.futilisateur = _object as Utilisateur
                    requireView().findViewById<TextView>(R.id.demande_evenement_realise_textview).text = "Réalisé par : " + futilisateur?.cle
                }
            }
        }
    }

    private fun findImmeuble() {
        // The first 7 characters of a coproprietaire key identify its building
        if (immeuble?.cle != coproprietaire?.cle?.substring(0, 7)) {
            coproprietaire?.cle?.let { immeuble =  Helper.getImmeubleOffline(it.substring(0, 7)) }
            // The label shows the co-owner's nomImmeuble, and only when the offline lookup
            // returned a building with a non-empty name.
            if (immeuble?.nom != null && immeuble?.nom != "") {  requireView().findViewById<TextView>(R.id.demande_evenement_immeuble_textview).text = (coproprietaire?.nomImmeuble) }
        }
    }

    /**
     * checkType is set before the list request. The picker opens only when the observed list is
     * non-null, and the observer is tied to this fragment's lifecycle.
     */
    private fun choisirImmeuble() {
        checkType = ChoisirDemandeTypeEnum.IMMEUBLE.ordinal
        ApiRequest.getListeSyndicat(activity, activity?.supportFragmentManager, null, false).observe(this, Observer{
            it?.let {
                Intent(context, DemandeChoisirActivity::class.java).also { intent ->
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal)
                    startActivityForResult(intent, DEMANDE_REQUEST_CODE)
                }
            }
        })
    }

    /**
     * Works like choisirImmeuble, but the co-owner list arrives through a callback instead of
     * LiveData.
     */
    private fun choisirCoproprietaire() {
        checkType = ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal
        ApiRequest.getListeCoproprietaires(activity, activity?.supportFragmentManager, null, false) {
            it?.let {
                Intent(context, DemandeChoisirActivity::class.java).also { intent ->
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal)
                    startActivityForResult(intent, DEMANDE_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * The extra DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE is set to true only for this author picker.
     */
    private fun choisirRealise() {
        checkType = ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal
        ApiRequest.getListeUtilisateursGimini(activity, activity?.supportFragmentManager, null)
        {
            it?.let {
                Intent(context, DemandeChoisirActivity::class.java).also { intent ->
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal)
                    intent.putExtra(IntentName.DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE, true)
                    startActivityForResult(intent, DEMANDE_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * The TUTILISATEUR case has no branch in setObjectFromChoisirDemande. Recipients are handled
     * in the dialog callback below instead.
     */
    private fun choisirDestine() {
        checkType = ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal

        ApiRequest.getListeUtilisateursGimini(activity, null, null) {
            it?.let {
                SearchableMultiSelectUserSpinner.show(requireContext(),"Utilisateurs", "Ok", it, listeSelectUser, object : SelectionCompleteUserListener {
                    override fun onCompleteUserSelection(selectedItems: ArrayList<Utilisateur> ) {
                        // The list and the key string are rebuilt from the selection. Keys A and B
                        // give "A;B;", and dropLast then strips the final ";" to give "A;B". An
                        // empty selection leaves "".
                        listeSelectUser.clear()
                        listeSelectUtilisateursGiminiFormatApi = ""
                        for (utilisateur: Utilisateur in selectedItems) {
                            listeSelectUtilisateursGiminiFormatApi += utilisateur.cle + ";"
                            listeSelectUser.add(utilisateur)
                        }
                        listeSelectUtilisateursGiminiFormatApi = listeSelectUtilisateursGiminiFormatApi.dropLast(1)
                        requireView().findViewById<TextView>(R.id.demande_evenement_destine_textview).text = ("Destiné à : " + listeSelectUtilisateursGiminiFormatApi)
                    } })
            }
        }
    }
    /**
     * Reads the fields and the trimmed title and message into a new DemandeEvenement, stored in
     * demandeEvenement.
     */
    private fun setupDemandeEvenement() {
        val realisePar = futilisateur?.cle
        val destinePar = listeSelectUtilisateursGiminiFormatApi
        val titre = requireView().findViewById<EditText>(R.id.demande_evenement_titre_textview).text.toString().trim()
        val message = requireView().findViewById<EditText>(R.id.demande_evenement_message_textview).text.toString().trim()
        val com = coproprietaire?.cle ?: ""
        var coproprietaireCle = ""
        // With a co-owner, the key becomes its first 7 characters, the literal "4130", then
        // characters 7 to 11. A 12-character key gives 7 + 4 + 5 = 16 characters. Without a
        // co-owner, the building key is used, or "" when there is no building.
        coproprietaireCle = if (com != "") {
            coproprietaire?.cle?.substring(0,7).toString() + "4130" + coproprietaire?.cle?.substring(7,12).toString()
        } else {
            immeuble?.cle ?: ""
        }

        demandeEvenement = DemandeEvenement(realisePar,destinePar,titre,message,"0",priorite,"",coproprietaireCle,"",immeuble?.cle ?: "")
    }

    private fun sendDemandeAppelEvenement() {
        setupDemandeEvenement()
        if (demandeEvenement != null) {
            ApiRequest.putAppelEvenement(activity,activity?.supportFragmentManager, null, demandeEvenement!!) {
                // A null reply shows nothing and leaves the form as it is.
                if (it != null) {
                    // The snackbar stays until dismissed and shows the ordre value from the reply.
                    val snackbar = Snackbar.make(requireView().findViewById<CoordinatorLayout>(R.id.demande_evenement_coordinator_layout), "Demande d'appel envoyée ! " + it.ordre, Snackbar.LENGTH_INDEFINITE )
                    val snackbarView = snackbar.view
                    val snackbarTextView = snackbarView.findViewById<TextView>(
                        R.id.snackbar_text
                    )
                    snackbarTextView.maxLines = 4
                    snackbarTextView.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.greenSuccess))
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") { snackbar.dismiss() }
                    snackbar.show()
                    // The form is cleared only after the server has answered with a result.
                    resetSettings()
                }
            }
        }
    }

    /**
     * Clears everything except the author. The recipient list is replaced by a new one, and the
     * low-priority button is checked to match priorite "1".
     */
    private fun resetSettings() {
        this.immeuble = null
        this.coproprietaire = null
        this.listeSelectUser  = arrayListOf()
        this.listeSelectUtilisateursGiminiFormatApi = ""
        this.demandeEvenement = null
        this.priorite = "1"
        requireView().findViewById<TextView>(R.id.demande_evenement_immeuble_textview).text = ("Choisissez un immeuble")
        requireView().findViewById<TextView>(R.id.demande_evenement_coproprietaire_textview).text = ("Choisissez un copropriétaire")
        requireView().findViewById<TextView>(R.id.demande_evenement_realise_textview).text = ("Réalisé par : " + futilisateur?.cle)
        requireView().findViewById<TextView>(R.id.demande_evenement_destine_textview).text = ("Destiné à")
        requireView().findViewById<EditText>(R.id.demande_evenement_titre_textview).text = Editable.Factory.getInstance().newEditable("")
        requireView().findViewById<EditText>(R.id.demande_evenement_message_textview).text = Editable.Factory.getInstance().newEditable("")
        requireView().findViewById<RadioButton>(R.id.priorite_basse).isChecked = true
    }

    /**
     * Sending needs a non-blank message and title, an author and at least one recipient. Building
     * and co-owner are optional.
     */
    private fun checkChamps(): Boolean {
        return (requireView().findViewById<EditText>(R.id.demande_evenement_message_textview).text.toString().trim() != "" && requireView().findViewById<EditText>(R.id.demande_evenement_titre_textview).text.toString().trim() != "" && futilisateur != null && listeSelectUtilisateursGiminiFormatApi != "")
    }

    companion object {
        private const val IMMEUBLE = "immeuble"
        private const val CURRENT_FRAGMENT_INDEX = "currentFragmentIndex"
        private const val COPROPRIETAIRE = "coproprietaire"
        private const val TITRE = "titre"
        private const val MESSAGE = "message"
        /**
         * The nullable building and co-owner are stored as given. A null Parcelable comes back as
         * null in loadData.
         */
        fun newInstance(
            immeuble: Immeuble?,
            currentFragmentIndex: Int = 1,
            coproprietaire: Coproprietaire?,
            titre: String,
            message: String) : DemandeEvenementFragmentFinal
        {
            return DemandeEvenementFragmentFinal().apply {
                arguments = Bundle().apply {
                    putParcelable(IMMEUBLE, immeuble)
                    putInt(CURRENT_FRAGMENT_INDEX, currentFragmentIndex)
                    putParcelable(COPROPRIETAIRE, coproprietaire)
                    putString(TITRE, titre)
                    putString(MESSAGE, message)
                }
            }
        }
    }
}
