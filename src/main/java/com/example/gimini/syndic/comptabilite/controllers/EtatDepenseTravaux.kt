/*
 * Shows a building's list of works (Travaux) received through the launching intent, and from it
 * opens either the budget screen or the expense-state screen. fetchData reads the list and
 * building number, createTravaux splits it, and only then UI_Configure wires the switch, builds
 * the RecyclerView adapter and creates the bottom sheet. The switch chooses between the
 * in-progress list and the full list, and the search box filters whichever one isTravauxTerminer
 * currently selects. Clicking a view outside the sheet copies its tag onto both sheet rows and
 * opens the sheet. Tapping a sheet row then makes one or two ApiRequest calls and starts the next
 * activity only when the results are non-null.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Travaux
import com.example.gimini.syndic.comptabilite.views.EtatDepenseTravauxAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.google.android.material.bottomsheet.BottomSheetDialog

class EtatDepenseTravaux : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    val TAG = EtatDepenseTravaux::class.java.name
    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var recyclerView: RecyclerView
    lateinit var budgetLinearLayout: LinearLayout
    lateinit var etatDepenseTravauxLinearLayout: LinearLayout
    /**
     * Read from the intent, sent with every ApiRequest call and forwarded to the next screens;
     * stays "" when the extra is missing.
     */
    var numImmeuble = ""
    /**
     * Mirrors the switch so that searching filters the same list the switch shows.
     */
    private var isTravauxTerminer: Boolean = false
    private var listeTravaux = ArrayList<Travaux>()
    /**
     * createTravaux assigns it the whole received list (the same instance), not a filtered subset.
     */
    private var listeTravauxTermines = ArrayList<Travaux>()
    /**
     * Holds the last search result; for an empty query it points at one of the two source lists
     * instead of copying it.
     */
    private var searchTravaux = ArrayList<Travaux>()
    /**
     * Reset to an empty list before each budget request and replaced only by a non-null detail
     * result.
     */
    var detailCompteTravaux = ArrayList<BilanDetailCompte>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_depense_travaux)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Situation des travaux"
        fetchData()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home starts the building screen and finishes this one, then still defers to
            // the default handling.
            android.R.id.home -> {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                val intent = Intent(this, ImmeubleActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear();
        menuInflater.inflate(R.menu.main_search, menu)

        val menuItem = menu?.findItem(R.id.menu_search)

        if (menuItem != null) {
            val searchView = menuItem.actionView as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // A non-empty query keeps every works item whose numero, libelle, dateDebut or
                    // dateFin contains it, ignoring case; null fields never match. For example,
                    // "toit" keeps an item with libelle "Réfection Toiture".
                    if (newText!!.count() > 0) {
                        searchTravaux = ArrayList()
                        val query = newText.lowercase()
                        var listTravaux = if (isTravauxTerminer) listeTravauxTermines else listeTravaux
                        for (i in listTravaux) {
                            val numero = i.numero?.lowercase()?.contains(query) ?: false
                            val libelle = i.libelle?.lowercase()?.contains(query) ?: false
                            val dateDebut = i.dateDebut?.lowercase()?.contains(query) ?: false
                            val dateFin = i.dateFin?.lowercase()?.contains(query) ?: false
                            val isTravauxExist = numero || libelle || dateDebut || dateFin

                            if (isTravauxExist) searchTravaux.add(i)
                        }
                        recyclerView.adapter?.notifyDataSetChanged()
                        // A fresh adapter over the results replaces the current one on each
                        // keystroke.
                        recyclerView.adapter = EtatDepenseTravauxAdapter(searchTravaux, this@EtatDepenseTravaux)
                    } else {
                        // An empty query shows the unfiltered list again.
                        searchTravaux = if (isTravauxTerminer) listeTravauxTermines else listeTravaux
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = EtatDepenseTravauxAdapter(searchTravaux, this@EtatDepenseTravaux)
                    }

                    return true
                }

                // Submitting adds nothing, since filtering already runs on every text change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.budget_linearlayout -> {
                view.tag?.let {
                    // The tag is a position into the list the adapter shows (switch and search
                    // applied).
                    val position = view.tag as Int
                    // The position is looked up in whichever adapter is attached at tap time.
                    val travaux = (recyclerView.adapter as EtatDepenseTravauxAdapter).travaux[position] as Travaux
                    detailCompteTravaux = ArrayList()
                    // If the instalment list comes back null, nothing further happens and the
                    // sheet stays open.
                    ApiRequest.getListeEcheancesTravaux(
                        this, supportFragmentManager,
                        numCopro = numImmeuble,
                        numTravail = travaux.numero ?: ""
                    ) { listeEcheances ->
                        listeEcheances?.let {
                            val cleTravaux = travaux.numero ?: ""
                            val sommeBudget = travaux.sommeBudget ?: ""

                            // The detail request is nested inside the first callback so both
                            // results are available together when the intent is built.
                            ApiRequest.getDetailCompteTravaux(null, null, null,
                                numImmeuble, cleTravaux
                            ) { detailcompte ->
                                detailcompte?.let { detailcomptetravaux ->
                                    detailCompteTravaux = detailcomptetravaux
                                }
                                // A null detail result still navigates, carrying the empty
                                // detailCompteTravaux list.
                                val intent = Intent(this, BudgetTravauxActivity::class.java)
                                intent.putParcelableArrayListExtra(
                                    IntentName.BUDGET_TRAVAUX_DETAIL_COMPTE_TRAVAUX,
                                    detailCompteTravaux
                                )
                                intent.putParcelableArrayListExtra(
                                    IntentName.BUDGET_TRAVAUX_LISTE_ECHEANCES,
                                    listeEcheances
                                )
                                // The budget sum and works key fall back to "" when the item lacks
                                // them.
                                intent.putExtra(IntentName.BUDGET_TRAVAUX_SOMME_BUDGET, sommeBudget)
                                intent.putExtra(IntentName.BUDGET_TRAVAUX_CLE_TRAVAIL, cleTravaux)
                                intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
                                startActivity(intent)
                                overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out
                                )
                                // The sheet closes only after the next screen has been started.
                                bottomSheetDialog.dismiss()
                                Log.i(TAG, "on va vers budget travaux !")
                            }
                        }
                    }
                }

            }
            R.id.etat_depense_travaux_linearlayout -> {
                view.tag?.let {
                    val position = view.tag as Int
                    val travaux = (recyclerView.adapter as EtatDepenseTravauxAdapter).travaux[position] as Travaux
                    // Like the budget path, a null result means no navigation and the sheet stays
                    // open.
                    ApiRequest.getEtatDepensesTravaux(
                        this, supportFragmentManager, null, numImmeuble, travaux.numero ?: "") { listeEtatDepense ->
                        listeEtatDepense?.let {

                            val intent = Intent(this, EtatDepenseActivity::class.java)
                            intent.putParcelableArrayListExtra(IntentName.ETAT_DEPENSES, listeEtatDepense)
                            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
                            startActivity(intent)
                            overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            )
                            bottomSheetDialog.dismiss()

                            Log.i(TAG, "on va vers etat dépense!")
                        }
                    }

                }
            }
            else -> {
                // Both sheet rows get the clicked item's tag so that whichever row is tapped can
                // recover the position; this needs createBottomSheetDialog to have run first.
                budgetLinearLayout.tag = view.tag
                etatDepenseTravauxLinearLayout.tag = view.tag
                bottomSheetDialog.show()
            }
        }
    }

    override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
        // Toggling replaces any active search result with the full selected list.
        if (isChecked) recyclerView.adapter = EtatDepenseTravauxAdapter(listeTravauxTermines, this@EtatDepenseTravaux)
        else recyclerView.adapter = EtatDepenseTravauxAdapter(listeTravaux, this@EtatDepenseTravaux)
        // Set after the adapter swap; the next search reads it to pick its source list.
        isTravauxTerminer = isChecked
    }

    private fun UI_Configure() {
        // The activity itself handles switch changes through onCheckedChanged.
        findViewById<SwitchCompat>(R.id.switch_button).setOnCheckedChangeListener(this)
        setupRecyclerView()
        createBottomSheetDialog()
    }

    private fun fetchData() {
        // Casting to a non-null ArrayList throws if the extra is absent, so the launching screen
        // must always supply this list.
        val listeTravaux =
            intent.getParcelableArrayListExtra<Travaux>(IntentName.ETAT_DEPENSE_TRAVAUX) as ArrayList<Travaux>
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        // The lists must be filled before UI_Configure builds the adapter over them.
        createTravaux(listeTravaux)
        UI_Configure()

        Log.i(TAG, "travaux => $listeTravaux")
    }

    private fun createTravaux(travaux: ArrayList<Travaux>) {
        listeTravauxTermines = travaux
        // Works still in progress have an empty end date
        travaux.forEach {
            // Only an end date that is exactly "" counts as in progress; an item whose dateFin is
            // null or non-empty appears only in the full list.
            if (it.dateFin != null) if (it.dateFin == "") {
                listeTravaux.add(it)
            }

        }
    }

    private fun setupRecyclerView() {
        // The switch state at setup time decides which list the first adapter shows.
        val adapter = if (findViewById<SwitchCompat>(R.id.switch_button).isChecked)
            EtatDepenseTravauxAdapter(listeTravauxTermines, this)
        else
            EtatDepenseTravauxAdapter(listeTravaux, this)
        recyclerView = findViewById(R.id.etat_depense_travaux_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    @SuppressLint("InflateParams")
    private fun createBottomSheetDialog() {

        val layout =
            LayoutInflater.from(this).inflate(R.layout.bottom_sheet_etat_depense_travaux, null)
        budgetLinearLayout = layout.findViewById(R.id.budget_linearlayout)
        etatDepenseTravauxLinearLayout = layout.findViewById(R.id.etat_depense_travaux_linearlayout)
        // Both rows call back into onClick, which tells them apart by view id.
        budgetLinearLayout.setOnClickListener(this)
        etatDepenseTravauxLinearLayout.setOnClickListener(this)
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(layout)

    }


}
