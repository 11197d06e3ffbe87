/*
 * Lets the user pick one record of a kind chosen by the caller, such as a building, intervenant,
 * coproprietaire, user, proprietaire or locataire, and returns it as the activity result. onCreate
 * calls loadData, which reads the intent extras and fetches the matching list through ApiRequest.
 * It stores that list as both the full list and the shown search list, then configure_UI attaches
 * an adapter for that kind. The search menu rebuilds the shown list from the full list on every
 * query change and calls configure_UI again. A row click reaches onClick through the row's Int
 * tag, which notifies the optional listener, may store a chosen user's key and, for a building
 * reached from a building visit, may first ask whether to resume or restart a saved visit before
 * returning.
 */
package com.example.gimini.syndic.demande.controllers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Utilisateur
import com.example.gimini.gerance.locataire.views.LocataireAdapter
import com.example.gimini.gerance.proprietaire.views.ProprietaireAdapter
import com.example.gimini.mixte.accueil.views.ChoisirUtilisateurAdapter
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.coproprietaire.views.CoproprietaireAdapter
import com.example.gimini.syndic.demande.models.ChoisirDemandeListener
import com.example.gimini.syndic.immeuble.views.ImmeubleAdapter
import com.example.gimini.syndic.intervenant.views.IntervenantAdapter
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleSection
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.Serializable
import java.util.Locale

/**
 * Every adapter built in configure_UI gets this activity as its click listener, so row clicks
 * arrive in onClick.
 */
class DemandeChoisirActivity: AppCompatActivity(), View.OnClickListener {

    val TAG = "DemandeChoisirActivity"

    /**
     * Passed to setResult as the result code, not used as a request code, so the calling screen
     * has to check for 200 instead of RESULT_OK.
     */
    private var DEMANDE_REQUEST_CODE = 200
    /**
     * Optional; read from the "listener" Serializable extra in loadData and told of every selected
     * row before the result is set.
     */
    var choisirDemandeListener: ChoisirDemandeListener? = null

    /**
     * Holds a ChoisirDemandeTypeEnum ordinal; every when in this class switches on it, and it is
     * sent back with the result under DEMANDE_CHECK_TYPE.
     */
    private var checkType: Int? = null
    /**
     * When true, picking a building makes onClick look for a saved visit before returning.
     */
    private var comeFromVisiteImmeuble = false
    /**
     * Only set in the two coproprietaire modes; its cle chooses whose coproprietaires are fetched.
     */
    private var immeuble: Immeuble? = null
    lateinit var recyclerView: RecyclerView

    /**
     * Each liste* field holds the full fetched list and each search* field the list currently
     * shown; onClick indexes the search* list, so it must be the same list the current adapter was
     * built on.
     */
    private var listeIntervenants =  ArrayList<Intervenant>()
    private var searchIntervenants =  ArrayList<Intervenant>()
    /**
     * Intervenants already chosen by the caller, read from DEMANDE_SELECTED_INTERVENANTS and
     * handed to IntervenantAdapter.
     */
    private var arrayIntervenants =  ArrayList<Intervenant>()

    private var listeImmeubles =  ArrayList<Immeuble>()
    private var searchImmeubles =  ArrayList<Immeuble>()
    private var listeLocataires = ArrayList<Locataire>()
    private var searchLocataires = ArrayList<Locataire>()
    private var listeProprietaires = ArrayList<Proprietaire>()
    private var searchProprietaires = ArrayList<Proprietaire>()
    private var listeCoproprietaires =  ArrayList<Coproprietaire>()
    private var searchCoproprietaires =  ArrayList<Coproprietaire>()
    private var listePrenomCopro = ArrayList<String>()
    private var listeUtilisateurs = ArrayList<Utilisateur>()
    private var searchUtilisateurs = ArrayList<Utilisateur>()

    /**
     * From DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE, default true; when false, choosing a user
     * leaves the stored utilisateurKey untouched.
     */
    private var editSharedPreference = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demande_choisir)
        // Set before loadData, whose failure snackbars are anchored on it.
        recyclerView = findViewById(R.id.demande_choisir_recycler_view)
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Clearing first keeps a repeated onCreateOptionsMenu from stacking a second search item.
        menu?.clear()

        menuInflater.inflate(R.menu.main_search, menu)
        val search = menu?.findItem(R.id.menu_search)
        // The action view is cast to the androidx SearchView; with a null menu or no such item, no
        // query listener is set.
        val searchView = search?.let { it.getActionView() as SearchView }

        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Filtering already happens on each text change, so submit only consumes the event.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // newText is asserted non-null; a non-empty query builds a new search list, while
                // an empty one points the search list back at the full list.
                if (newText!!.isNotEmpty()) {
                    val lowercaseQuery = newText.lowercase(Locale.getDefault())
                    when (checkType) {
                        // A building matches when its nom, adresse or cle contains the lowercased
                        // query; the else-if chain adds it once even if several fields match. For
                        // example the query "Rue" becomes "rue" and matches an adresse "12 rue
                        // Haute".
                        ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                            searchImmeubles = ArrayList()
                            for (s in listeImmeubles) {
                                if (s.nom?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true) {
                                    searchImmeubles.add(s)
                                } else if (s.adresse?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchImmeubles.add(s)
                                } else if (s.cle?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchImmeubles.add(s)
                                }
                            }
                        }
                        // Same nom, adresse and cle test as for buildings, applied to the
                        // intervenants kept by Helper.checkIntervenantsMail.
                        ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                            searchIntervenants = ArrayList()
                            for (s in listeIntervenants) {
                                if (s.nom?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchIntervenants.add(s)
                                } else if (s.adresse?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchIntervenants.add(s)
                                } else if (s.cle?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchIntervenants.add(s)
                                }
                            }
                        }
                        // Coproprietaires are matched on nom, adresse12, adresse13 or cle; mail is
                        // not tested here, but configure_UI then keeps only rows with a non-blank
                        // mail in this mode.
                        ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                            searchCoproprietaires = ArrayList()
                            for (s in listeCoproprietaires) {
                                if (s.nom?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.adresse12?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.adresse13?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.cle?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                }
                            }
                        }
                        // Same matching, but configure_UI does not filter by mail in this mode, so
                        // a non-empty query can show coproprietaires without a mail while the
                        // empty query hides them.
                        ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal -> {
                            searchCoproprietaires = ArrayList()
                            for (s in listeCoproprietaires) {
                                if (s.nom?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.adresse12?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.adresse13?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                } else if (s.cle?.lowercase(Locale.getDefault())?.contains(lowercaseQuery) == true){
                                    searchCoproprietaires.add(s)
                                }
                            }
                        }
                        // For users, proprietaires and locataires the query text is not used: the
                        // full list is shown whatever is typed.
                        ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal -> {
                            searchProprietaires = listeProprietaires
                        }
                        ChoisirDemandeTypeEnum.LOCATAIRE.ordinal -> {
                            searchLocataires = listeLocataires
                        }
                    }
                } else {
                    // Clearing the query restores the full list for every kind, apart from the
                    // mail filter on coproprietaires.
                    when (checkType) {
                        ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                            searchImmeubles = listeImmeubles
                        }
                        ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                            searchIntervenants = listeIntervenants
                        }
                        ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                            // An empty query shows only coproprietaires with a non-blank mail.
                            // Entries with a null mail are left out too. The cast
                            // holds because filter builds an ArrayList.
                            searchCoproprietaires = listeCoproprietaires.filter { (it.mail?.trim()?.isNotEmpty() == true) } as ArrayList<Coproprietaire>
                        }
                        ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal -> {
                            searchCoproprietaires = listeCoproprietaires.filter { (it.mail?.trim()?.isNotEmpty() == true) } as ArrayList<Coproprietaire>
                        }
                        ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal -> {
                            searchUtilisateurs = listeUtilisateurs
                        }
                        ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal -> {
                            searchProprietaires = listeProprietaires
                        }
                        ChoisirDemandeTypeEnum.LOCATAIRE.ordinal -> {
                            searchLocataires = listeLocataires
                        }
                    }

                }
                // A new adapter over the new search list replaces the old one on each change,
                // which keeps row positions aligned with the list onClick reads.
                configure_UI()

                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onClick(view: View) {
        // Clicks on views without a tag do nothing.
        if (view.tag != null) {
            // The tag is cast to Int and used as an index into the current mode's search list, so
            // each adapter must tag a row with its position in the list it was given.
            val index = view.tag as Int
            var selectedRow: Parcelable? = null
            // An unmatched checkType leaves selectedRow null, so nothing is returned.
            when (checkType) {
                ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                    selectedRow = searchImmeubles[index]
                }
                ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                    selectedRow = searchIntervenants[index]
                }
                ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                    selectedRow = searchCoproprietaires[index]
                }
                ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal -> {
                    selectedRow = searchCoproprietaires[index]
                }
                ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                    selectedRow = searchUtilisateurs[index]
                }
                ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal -> {
                    selectedRow = searchUtilisateurs[index]
                }
                ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal -> {
                    selectedRow = searchUtilisateurs[index]
                }
                ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal -> {
                    selectedRow = searchProprietaires[index]
                }
                ChoisirDemandeTypeEnum.LOCATAIRE.ordinal -> {
                    selectedRow = searchLocataires[index]
                }
            }

            if (selectedRow != null) {
                // The listener hears of the selection even when the visit dialog later holds the
                // result back.
                choisirDemandeListener?.objectSelected(selectedRow)

                // Unless the caller turned this off, choosing a user stores its cle under
                // "utilisateurKey" and then calls ApiRequest.verifySmartphoneRegistered with this
                // device's info. The empty lambda ignores the reply.
                if (selectedRow is Utilisateur && editSharedPreference) {
                    MySharedPreference(applicationContext).preference.edit()
                        .putString("utilisateurKey", selectedRow.cle).apply()
                    ApiRequest.verifySmartphoneRegistered(null, null, null, Helper.getInfoSmartphone()) {}
                }

                // Si les informations provient de 'VISITE IMMEUBLE' et si une section existe déjà dans le sharedPreference
                // alors afficher un Alert Dialog pour recuperer et créer une autre session
                var checkOK = false
                if (selectedRow is Immeuble && comeFromVisiteImmeuble) {
                    val immeuble = selectedRow as Immeuble
                    // Only buildings with a non-empty cle are checked, because the saved visit is
                    // keyed by "visiteImmeubleNouv_", the cle and the trimmed accountName.
                    if (immeuble.cle != null && immeuble.cle != "") {
                        // The TypeToken keeps the generic element type so Gson rebuilds an
                        // ArrayList of VisiteImmeubleSection; a missing key passes null to
                        // fromJson, which yields null and skips the check.
                        val type = object : TypeToken<ArrayList<VisiteImmeubleSection>>() {}.type
                        val visitePreference = MySharedPreference(RetrofitManager.instance.applicationContext)
                        val strCleVisite = "visiteImmeubleNouv_" + immeuble.cle + "_" +
                            MySharedPreference(applicationContext).preference.getString("accountName", "")?.trim()
                        val visiteImmeubleSharedPreference: ArrayList<VisiteImmeubleSection>? =
                            visitePreference.gson.fromJson(visitePreference.preference.getString(strCleVisite, null), type)
                        if (visiteImmeubleSharedPreference!=null) {
                            //Verifier que le sharedPreference possede contient au moins une section et que la visite sur cet immeuble a été commencé
                            if (visiteImmeubleSharedPreference.size == 2 && visiteImmeubleSharedPreference[1].note == "") {
                                val strCle = "visiteImmeubleNouv_"+ immeuble.cle + "_" +
                                    MySharedPreference(applicationContext).preference.getString("accountName", "")?.trim()
                                val sharedPref = applicationContext.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
                                sharedPref.edit().remove(strCle).apply()
                            } else {
                                if (visiteImmeubleSharedPreference.size > 0) {
                                    showAlertDialog(visiteImmeubleSharedPreference, immeuble)
                                    // checkOK stops the direct return below; the dialog's buttons
                                    // set the result and finish instead.
                                    checkOK = true
                                }
                            }
                        }
                     }
                }

                if (!checkOK) {
                    val intent = Intent()
                    // The caller gets the mode back with the chosen row as a Parcelable; every row
                    // type fits because selectedRow is typed Parcelable.
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, checkType)
                    intent.putExtra(IntentName.DEMANDE_SELECTED_ROW, selectedRow)
                    setResult(DEMANDE_REQUEST_CODE, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Runs after each successful fetch and after each query change. It looks up the RecyclerView
     * again, gives it a fresh LinearLayoutManager and an adapter over the current search list, and
     * sets the title for the mode. An unmatched checkType leaves the view without an adapter.
     */
    private fun configure_UI() {

        recyclerView = findViewById(R.id.demande_choisir_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        when (checkType) {
            ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                recyclerView.adapter = ImmeubleAdapter(searchImmeubles, this)
                setTitle("Immeubles")
            }
            ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                // IntervenantAdapter also receives the caller's already chosen intervenants.
                recyclerView.adapter = IntervenantAdapter(searchIntervenants, this, arrayIntervenants)
                setTitle("Intervenants")
            }
            ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                // The adapter gets only rows with a non-blank mail, built with the same filter and
                // cast as the empty-query case; onClick indexes that same list.
                searchCoproprietaires = searchCoproprietaires.filter { (it.mail?.trim()?.isNotEmpty() == true) } as ArrayList<Coproprietaire>
                recyclerView.adapter = CoproprietaireAdapter(searchCoproprietaires, this)
                setTitle("Copropriétaires")
            }
            ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal -> {
                // No mail filter here, unlike COPROPRIETAIRE; only the empty-query path of the
                // search removes rows without a mail.
                recyclerView.adapter = CoproprietaireAdapter(searchCoproprietaires, this)
                setTitle("Copropriétaires")
            }
            ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                // The three user modes share one adapter and differ only in how loadData fills the
                // list.
                recyclerView.adapter = ChoisirUtilisateurAdapter(searchUtilisateurs, this)
                setTitle("Utilisateurs")
            }
            ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal -> {
                recyclerView.adapter = ChoisirUtilisateurAdapter(searchUtilisateurs, this)
                setTitle("Utilisateurs")
            }
            ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal -> {
                recyclerView.adapter = ChoisirUtilisateurAdapter(searchUtilisateurs, this)
                setTitle("Utilisateurs")
            }
            ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal -> {
                recyclerView.adapter = ProprietaireAdapter(searchProprietaires, this)
                setTitle("Propriétaire")
            }
            ChoisirDemandeTypeEnum.LOCATAIRE.ordinal -> {
                recyclerView.adapter = LocataireAdapter(searchLocataires, this)
                setTitle("Locataire")
            }
        }
    }

    private fun loadData() {

        // Missing extras fall back to 100 for the mode, false for the visit flag and true for the
        // preference flag.
        checkType = intent.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, 100)
        comeFromVisiteImmeuble = intent.getBooleanExtra(IntentName.COME_FROM_VISITE_IMMEUBLE, false)

        // Without a "listener" extra the cast gives null, and onClick then skips the notification.
        choisirDemandeListener = intent.getSerializableExtra("listener") as ChoisirDemandeListener?

        editSharedPreference = intent.getBooleanExtra(IntentName.DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE, true)

        when (checkType) {
            ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {

                // The result is observed with this activity as lifecycle owner. Each non-null
                // value becomes both the full and the shown list and is drawn, while null shows a
                // red snackbar on recyclerView.
                ApiRequest.getListeSyndicat(null, null, null).observe(this) { result ->
                    if (result!=null) {
                        searchImmeubles = result
                        listeImmeubles = result
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des immeubles.",
                            Color.RED, null).show()
                    }
                }
            }
            ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                // Without the extra, no intervenants count as already chosen.
                arrayIntervenants = intent.getParcelableArrayListExtra<Intervenant>(IntentName.DEMANDE_SELECTED_INTERVENANTS)?: ArrayList()
                ApiRequest.getListeTiersComplet(null, null, null).observe(this) { result ->
                    if (result != null) {
                        // Both lists come from Helper.checkIntervenantsMail over the same result,
                        // so search and selection only see what it keeps.
                        searchIntervenants = Helper.checkIntervenantsMail(result)
                        listeIntervenants = Helper.checkIntervenantsMail(result)
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des intervenants.",
                            Color.RED, null).show()
                    }
                }

            }
            ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal -> {
                immeuble = intent.getParcelableExtra<Immeuble>(IntentName.IMMEUBLE)
                // immeubleCle copies the building's cle so the !! below runs only after that cle
                // was checked non-null and non-empty.
                var immeubleCle: String? = null
                immeuble?.let {
                    immeubleCle = immeuble?.cle
                }
                // A building with a usable cle fetches its own coproprietaires; with no building
                // or an empty cle, the request is sent with an empty cle instead.
                if (immeuble != null && immeuble?.cle != null && immeuble?.cle != "") {
                    ApiRequest.getListeCoproprietaires(null, null, null, false, immeubleCle!!) { coproprietaires ->
                        if (coproprietaires != null) {
                            searchCoproprietaires = coproprietaires
                            listeCoproprietaires = coproprietaires
                            configure_UI()
                        } else {
                            Helper.showSnackbar(recyclerView,
                                "Impossible de récupérer la liste des copropriétaires.",
                                Color.RED, null).show()
                        }
                    }
                } else {
                    ApiRequest.getListeCoproprietaires(null, null, null, false, "") { coproprietaires ->
                        if (coproprietaires != null) {
                            searchCoproprietaires = coproprietaires
                            listeCoproprietaires = coproprietaires
                            configure_UI()
                        } else {
                            Helper.showSnackbar(recyclerView,
                                "Impossible de récupérer la liste des copropriétaires.",
                                Color.RED, null).show()
                        }
                    }
                }
            }
            ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal -> {
                immeuble = intent.getParcelableExtra<Immeuble>(IntentName.IMMEUBLE)
                var immeubleCle: String? = null
                immeuble?.let {
                    immeubleCle = immeuble?.cle
                }
                // Unlike COPROPRIETAIRE, this mode sends no request without a building whose cle
                // is set. The list then stays empty and configure_UI is never called, so there is
                // no adapter and no title.
                immeuble?.let {
                    if (immeuble?.cle != null && immeuble?.cle != "") {
                        ApiRequest.getListeCoproprietaires(this, null, null, false, immeubleCle!!) { coproprietaires ->
                            if (coproprietaires != null) {
                                searchCoproprietaires = coproprietaires
                                listeCoproprietaires = coproprietaires
                                configure_UI()
                            } else {
                                Helper.showSnackbar(recyclerView,
                                    "Impossible de récupérer la liste des copropriétaires.",
                                    Color.RED, null).show()
                            }
                        }
                    }
                }
            }
            ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal -> {
                // FUTILISATEUR and TUTILISATEUR load the same user list in the same way.
                ApiRequest.getListeUtilisateursGimini(this, null, null) { utilisateurs ->
                    if (utilisateurs != null) {
                        searchUtilisateurs = utilisateurs
                        listeUtilisateurs = utilisateurs
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des utilisateurs de Gimini.",
                            Color.RED, null).show()
                    }
                }
            }
            ChoisirDemandeTypeEnum.TUTILISATEUR.ordinal -> {
                ApiRequest.getListeUtilisateursGimini(this, null, null) { utilisateurs ->
                    if (utilisateurs != null) {
                        searchUtilisateurs = utilisateurs
                        listeUtilisateurs = utilisateurs
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des utilisateurs de Gimini.",
                            Color.RED, null).show()
                    }
                }
            }
            ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal -> {
                // An empty user list is treated like a failure here and shows the snackbar.
                // Otherwise a "TOUS" / "Agenda Commun" entry is inserted at index 0, so it becomes
                // the first row and tag 0 selects it.
                ApiRequest.getListeUtilisateursGimini(this, null, null) { utilisateurs ->
                    if (utilisateurs != null && utilisateurs.size > 0) {
                        // ajouter à la liste l'option de la cible 'TOUS'
                        utilisateurs.add(0, Utilisateur("TOUS", "Agenda Commun",
                            null, null, null, null, null))
                        searchUtilisateurs = utilisateurs
                        listeUtilisateurs = utilisateurs
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des utilisateurs.",
                            Color.RED, null).show()
                    }
                }
            }
            ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal -> {
                ApiRequest.getListeProprietaires(this, null, null) { proprietaires ->
                    if (proprietaires != null) {
                        searchProprietaires = proprietaires
                        listeProprietaires = proprietaires
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des propriétaires.",
                            Color.RED, null).show()
                    }
                }
            }

            ChoisirDemandeTypeEnum.LOCATAIRE.ordinal -> {
                // Locataires are fetched with an empty cle and get the same success and failure
                // handling as the other modes.
                ApiRequest.getListeLocataires(this, null, null, false, "") { locataires ->
                    if (locataires != null) {
                        searchLocataires = locataires
                        listeLocataires = locataires
                        configure_UI()
                    } else {
                        Helper.showSnackbar(recyclerView,
                            "Impossible de récupérer la liste des locataires.",
                            Color.RED, null).show()
                    }
                }
            }
        }
    }

    /**
     * Builds one result intent holding the mode and the building, then lets the user choose. Both
     * buttons set the result with code 200 and finish. Closing the dialog any other way, such as
     * with back, leaves this screen open with no result set.
     */
    private fun showAlertDialog(visiteImmeubleSharedPreference:  ArrayList<VisiteImmeubleSection>, immeuble: Immeuble) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val intent = Intent()
        intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, checkType)
        // The cast picks the Parcelable putExtra overload, matching how onClick sends a row.
        intent.putExtra(IntentName.DEMANDE_SELECTED_ROW, immeuble as Parcelable)

        // The folder deleted by "Créer" is named with accountName as stored, untrimmed, while the
        // preferences key in onClick trims it.
        builder.setMessage("Une précédente visite à été enregistré, souhaitez-vous la récupérer ou en créer une autre ?")
            .setTitle("Visite d'immeuble existante")
            .setNeutralButton("Créer") { dialog, id ->
                val dossierVisite = File(this@DemandeChoisirActivity.filesDir, "VISITE_IMMEUBLE_NOUV_"+ immeuble.cle + "_" +
                    MySharedPreference(applicationContext).preference.getString("accountName", ""))
                // "Créer" deletes the building's VISITE_IMMEUBLE_NOUV_<cle>_<accountName> folder
                // (the visit screen's photos) and returns an empty section list, so the caller
                // starts a new visit.
                if (dossierVisite.exists()) dossierVisite.deleteRecursively()
                // The empty list tells the caller there is nothing to resume.
                intent.putExtra(IntentName.DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE, ArrayList<Any?>() as Serializable)
                dialog.dismiss()
                setResult(DEMANDE_REQUEST_CODE, intent)
                finish()
            }
            .setNegativeButton("Récupérer") { dialog, id ->
                intent.putExtra(IntentName.DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE, visiteImmeubleSharedPreference as Serializable)
                dialog.dismiss()
                setResult(DEMANDE_REQUEST_CODE, intent)
                finish()
            }

        builder.show()
    }
}
