/*
 * Shows the contrats of a building as a searchable, refreshable list and opens their documents or
 * details on tap. loadData reads the list, the building number and the origin flag from the
 * launching Intent, then builds the RecyclerView and the pull-to-refresh. Two lists are kept:
 * listeContrats holds the full set and searchContrats holds the one shown, which the search box
 * filters and onClick indexes. A pull-to-refresh replaces both lists with the server response, and
 * it is enabled only when a building number was passed. A tapped row opens either
 * DocumentActivity, after the document URL is fetched, or DetailsIntervenantActivity, and both get
 * isFromImmeuble.
 */
package com.example.gimini.syndic.contrat.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.entity.Intervenant
import com.example.gimini.syndic.contrat.views.ContratsAdapter
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import java.util.Locale

class ContratsActivity : AppCompatActivity(), View.OnClickListener {
    val TAG = "ContratsActivity"

    lateinit var recyclerView : RecyclerView
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    /**
     * This stays empty when the Intent carries no building number, and that disables
     * pull-to-refresh.
     */
    private var numImmeuble: String = ""
    private var isFromImmeuble = false
    /**
     * This list is the one on screen, and the one onClick indexes by position. listeContrats keeps
     * the full list, from the intent or from the last refresh.
     */
    private var searchContrats = ArrayList<Intervenant>()
    private var listeContrats = ArrayList<Intervenant>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contrats)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Contrats"
        loadData()
    }


    /**
     * The home button, shown as a close icon, goes to ImmeubleActivity and finishes this screen
     * with a slide-down exit; the super result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            startActivity(Intent(this, ImmeubleActivity::class.java))
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        val item = menu?.findItem(R.id.menu_search)
        if (item != null) {
            val searchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Matching is case-insensitive on nom or cle, so the query "asc" keeps an item
                    // whose cle is ASC01 or whose nom is Ascenseurs; an item with both fields null
                    // never matches.
                    if (newText!!.isNotEmpty()){
                        searchContrats = arrayListOf()
                        listeContrats.forEach {
                            if (it.nom?.lowercase(Locale.getDefault())?.contains(newText.lowercase(Locale.getDefault())) == true ||
                                it.cle?.lowercase(Locale.getDefault())?.contains(newText.lowercase(Locale.getDefault())) == true ){
                                searchContrats.add(it)
                            }
                        }
                        recyclerView.adapter?.notifyDataSetChanged()
                        // searchContrats now refers to a new list, so a fresh ContratsAdapter is
                        // set over it.
                        recyclerView.adapter = ContratsAdapter(searchContrats, this@ContratsActivity)
                    }
                    else{
                        // Clearing the query makes both names point to the same list object, not a
                        // copy.
                        searchContrats = listeContrats
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = ContratsAdapter(searchContrats, this@ContratsActivity)
                    }
                    return true
                }

            })
        }
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Plain back keeps the default navigation and only swaps in a fade-out exit.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        // Views without a tag are ignored; a tag must be an Int position into searchContrats, the
        // list currently shown, so it stays valid after filtering.
        if (view.tag != null){
            val position : Int = view.tag as Int
            val contrat = searchContrats[position]
            view.let {
                when (it.id){
                    R.id.item_contrat_pdf_image -> {
                        // The document is described only by the contrat's ext, metier and numDoc;
                        // the two other fields are left null.
                        val document = Document(contrat.ext, contrat.metier, contrat.numDoc, null, null)
                        ApiRequest.getDocument(this, supportFragmentManager, null, document)
                            .observe(this) { documentUrl ->
                                if (documentUrl != null) {
                                    val intent = Intent(this, DocumentActivity::class.java)
                                    intent.putExtra(IntentName.DOCUMENT_URL, documentUrl)
                                    intent.putExtra(IntentName.DOCUMENT, document)
                                    intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                    startActivity(intent)
                                    overridePendingTransition(
                                        android.R.anim.fade_in,
                                        android.R.anim.fade_out
                                    )
                                }
                            }

                    }

                    R.id.item_contrat_card_view -> {
                        val intent = Intent(this, DetailsIntervenantActivity::class.java)
                        intent.putExtra(IntentName.DETAILS_INTERVENANT, contrat)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }
            }
        }
    }


    private fun configure_UI() {
            setupRecyclerView()
            setupSwipeRefreshView()
    }

    /**
     * This must run before configure_UI, because setupRecyclerView builds the adapter from
     * searchContrats and setupSwipeRefreshView reads numImmeuble.
     */
    private fun loadData() {
        // The list extra must be present, since a null result would fail the non-null cast.
        searchContrats = intent.getParcelableArrayListExtra<Intervenant>(IntentName.LISTE_CONTRATS) as ArrayList<Intervenant>
        listeContrats = intent.getParcelableArrayListExtra<Intervenant>(IntentName.LISTE_CONTRATS) as ArrayList<Intervenant>
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)

        Log.i(TAG, "toto")

        configure_UI()
    }


    private fun setupRecyclerView(){

        val adapter = ContratsAdapter(searchContrats, this)
        recyclerView = findViewById(R.id.contrats_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

        Log.i(TAG, "on setupSwipeRefreshView")
        // Refresh is possible only with a building number, because the reload request is made for
        // that number.
        swipeRefreshLayout.isEnabled = numImmeuble != ""
        if (numImmeuble != ""){
            // Lorsque PullToRefresh, recharge la liste des contrats
            swipeRefreshLayout.setOnRefreshListener {
                ApiRequest.getListeContratsAvecTiers(null, supportFragmentManager, swipeRefreshLayout, numImmeuble) { response ->
                    if (response != null) {
                        Log.i(TAG, response.toList().toString())
                        // Both lists are replaced, so a later search or clear uses the refreshed
                        // contrats.
                        searchContrats = response
                        listeContrats = response
                        // The new adapter shows the whole response, even if a search query is
                        // still typed in.
                        recyclerView.adapter = ContratsAdapter(searchContrats, this)
                    }
                }
            }
        }

    }
}
