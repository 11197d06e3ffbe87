/*
 * Lists the claims passed in by the starting intent and filters them live from a search box on
 * their CLE or typeOrigine. Tapping a card opens its details. Pulling to refresh reloads the
 * claims from the API, but only when a building number was given. The shown list, searchSinistres,
 * and the full list, listeSinistres, are shared by the search, click and refresh code. loadData
 * must read the extras before configure_UI builds the views, because the refresh setup reads
 * numImmeuble.
 */
package com.example.gimini.syndic.sinistre.controllers

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.R
import com.example.gimini.entity.Sinistre
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.sinistre.views.SinistreAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class SinistresActivity : AppCompatActivity(), View.OnClickListener {
    val TAG = "SinistresActivity"

    /**
     * An empty value means no building is known and turns swipe-to-refresh off.
     */
    private var numImmeuble = ""

    /**
     * Holds the rows on screen; click handlers look up a row by position in this list, so it must
     * match the adapter's current list.
     */
    var searchSinistres = ArrayList<Sinistre>()
    /**
     * The unfiltered list that every search starts from.
     */
    var listeSinistres = ArrayList<Sinistre>()

    private var isFromImmeuble = false

    //** views
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sinistres)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Sinistres"

        loadData()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up starts a new ImmeubleActivity and finishes this one, and the item still
            // goes on to the default handling.
            startActivity(
                Intent(
                    this@SinistresActivity,
                    ImmeubleActivity::class.java
                )
            )
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is cleared before inflating so the search item is not added twice when the menu
        // is rebuilt.
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        val item = menu?.findItem(R.id.menu_search)
        item?.let { searchItem ->
            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A non-empty query builds a new list, leaving listeSinistres untouched; the
                    // match is case-insensitive, so "ab" finds a CLE of "XAB1".
                    if (newText!!.length > 0) {
                        searchSinistres = ArrayList()
                        val _newText = newText.toLowerCase()
                        listeSinistres.forEach() {
                            if ((it.CLE != null && it.CLE.toLowerCase().contains(_newText)) ||
                                (it.typeOrigine != null && it.typeOrigine.toLowerCase().contains(_newText))
                            ) {
                                searchSinistres.add(it)
                            }
                        }
                        recyclerView.getAdapter()?.notifyDataSetChanged()
                        // A new adapter is bound so the filtered list shows and click positions
                        // follow the filtered order.
                        recyclerView.adapter = SinistreAdapter(searchSinistres, this@SinistresActivity)
                    } else {
                        // An empty query points searchSinistres at the same list object as
                        // listeSinistres, not a copy.
                        searchSinistres = listeSinistres
                        recyclerView.getAdapter()?.notifyDataSetChanged()
                        recyclerView.adapter = SinistreAdapter(searchSinistres, this@SinistresActivity)
                    }
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    override fun onClick(view: View) {
        // The view's tag must hold the row's position as an Int; views without a tag are ignored,
        // and only the card id opens details.
        view.tag?.let { tag ->
            val position = tag as Int
            val sinistre = searchSinistres[position]

            when (view.id) {
                R.id.item_sinistre_card_view -> {
                    loadDetailsSinistre(view)
                }
            }
        }
    }

    //** UI CONFIGURATION **
    private fun configure_UI() {
        setupRecyclerView()
        setupSwipeRefreshView()
    }

    //** DATA **
    private fun loadData() {
        // Reinitialiser les donnees
        searchSinistres = intent.getParcelableArrayListExtra<Sinistre>(IntentName.LISTE_SINISTRES) as ArrayList<Sinistre>
        listeSinistres = intent.getParcelableArrayListExtra<Sinistre>(IntentName.LISTE_SINISTRES) as ArrayList<Sinistre>
        // A missing building number becomes the empty string, which later turns refresh off.
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(
            IntentName.IS_FROM_IMMEUBLE,
            false
        )
        // This runs after the extras are read, so the views see the loaded lists and numImmeuble.
        configure_UI()
    }

    private fun loadDetailsSinistre(view: View) {
        view.tag?.let { tag ->
            val position = tag as Int
            val sinistre = searchSinistres[position]

            val intent = Intent(this@SinistresActivity, DetailsSinistreActivity::class.java)
            // The details screen gets the selected claim, the building number and the origin flag.
            intent.putExtra(IntentName.DETAILS_SINISTRE, sinistre)
            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
            intent.putExtra(
                IntentName.IS_FROM_IMMEUBLE,
                isFromImmeuble
            )
            startActivity(intent)
        }
    }

    //** SETUP VIEWS **
    private fun setupRecyclerView() {
        val adapter = SinistreAdapter(searchSinistres, this)
        recyclerView = findViewById<RecyclerView>(R.id.sinistres_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.let { itSwipeRefreshLayout ->
            itSwipeRefreshLayout.isEnabled = numImmeuble != ""
            if (numImmeuble != "") {
                itSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
                    // On success both fields take the same new list, which drops any active
                    // filter; a null result leaves the current lists and adapter as they are.
                    ApiRequest.getListeSinistres(
                        null,
                        supportFragmentManager, swipeRefreshLayout, numImmeuble
                    ) { listeSinistres ->
                        listeSinistres?.let { itListeSinistres ->
                            this.searchSinistres = itListeSinistres
                            this.listeSinistres = itListeSinistres
                            recyclerView.adapter =
                                SinistreAdapter(this.searchSinistres, this@SinistresActivity)
                        }
                    }
                })
            }
        }
    }
}
