/*
 * Shows a list of tenants and opens a tenant's details on tap. With no CLE_PROPRIETAIRE extra it
 * lists every tenant; with one, it lists the tenants fetched for that key. loadData reads the
 * intent extras and fills two lists from ApiRequest.getListeLocataires: locataires holds the
 * fetched result and searchLocataires holds what the adapter shows. Pull-to-refresh fetches again
 * with the same key, and the search box rebuilds searchLocataires from locataires on each
 * keystroke. onClick indexes searchLocataires by the card tag, so the adapter must always be built
 * from that list.
 */
package com.example.gimini.gerance.locataire.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Locataire
import com.example.gimini.gerance.detailsLocataire.controllers.DetailsLocataireActivity
import com.example.gimini.gerance.locataire.views.LocataireAdapter
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class LocatairesActivity : BaseActivity(), View.OnClickListener{

    val TAG: String = "LocatairesActivity"
    /**
     * Full fetched list; the search filter reads from it and never writes to it.
     */
    var locataires = ArrayList<Locataire>()
    /**
     * Rows currently shown, which onClick positions refer to. It is the same object as locataires
     * until a non-empty query replaces it.
     */
    var searchLocataires = ArrayList<Locataire>()

    /**
     * Empty when the screen lists every tenant; otherwise the key sent with every fetch.
     */
    private var cle: String = ""
    private var isFromLocataire = false
    private var isFromProprietaire = false

    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_locataire

        // The layout goes into the base activity's content frame. This must happen before the
        // recycler and refresh views below are looked up.
        layoutInflater.inflate(R.layout.activity_locataires, findViewById<FrameLayout>(R.id.content_frame))

        // A non-empty owner key switches the screen to a modal style, with no drawer and a close
        // icon in place of the menu icon.
        if (intent.getStringExtra(IntentName.CLE_PROPRIETAIRE) != null &&
            intent.getStringExtra(IntentName.CLE_PROPRIETAIRE) != "") {

            setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            // The origin flags read here are set by loadData later in onCreate, so they are ready
            // by the time the button can be tapped.
            toolbar.setNavigationOnClickListener {
                // The close button starts the origin list again and finishes this screen. Any origin
                // other than the tenant list leads to ProprietairesActivity.
                val intent = if (isFromLocataire) Intent(this, LocatairesActivity::class.java)
                             else if (isFromProprietaire) Intent(this, ProprietairesActivity::class.java)
                             else Intent(this, ProprietairesActivity::class.java)

                startActivity(intent)
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            }
        }
        recyclerView = findViewById(R.id.locataire_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Runs on every creation, including a recreated activity.
        loadData()
        setupSwipeRefreshView()
        title = "Locataires"
    }

    private fun loadData() {
        cle = intent.getStringExtra(IntentName.CLE_PROPRIETAIRE) ?: ""
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        // With neither origin flag set, the screen counts as opened from the tenant list, so
        // false/false becomes isFromLocataire true.
        isFromLocataire = if (!isFromLocataire && !isFromProprietaire) true else isFromLocataire

        ApiRequest
            .getListeLocataires(
                null,
                null,
                null,
                false,
                cle) {
                if (it != null) {
                    locataires = it
                    // Both names point at one list here. The search keeps that list intact because
                    // it gives searchLocataires a new ArrayList before adding to it.
                    searchLocataires = locataires

                    val adapter = LocataireAdapter(searchLocataires, this)
                    // recyclerView, found in onCreate, gets a new layout manager and adapter here.
                    recyclerView.layoutManager = LinearLayoutManager(this)
                    recyclerView.adapter = adapter
                }
            }
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")
        // Refresh uses the cle read by loadData and replaces both lists and the adapter with the
        // new result. A null result leaves the screen unchanged.
        swipeRefreshLayout.setOnRefreshListener {
            ApiRequest
                .getListeLocataires(
                    null,
                    supportFragmentManager,
                    swipeRefreshLayout,
                    true,
                    cle) {
                    if (it != null) {
                        Log.i(TAG, it.toList().toString())
                        searchLocataires = it
                        locataires = it

                        recyclerView.adapter = LocataireAdapter(searchLocataires, this)
                    }
                }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Clearing first keeps the search item from being added twice if the menu is built again.
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        val menuItem = menu?.findItem(R.id.menu_search)

        if (menuItem != null) {

            val searchView = menuItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {

                    // Matching ignores case because both the query and the fields are lowercased,
                    // so "RUE" finds an address containing "rue". A null field counts as no match.
                    if (newText!!.length > 0) {
                        searchLocataires = ArrayList()
                        val cs = newText.toLowerCase()
                        // A tenant matches when its name, address, key or postal code contains the query
                        locataires.forEach {
                            if ((it.nom?.toLowerCase()?.contains(cs) ?: false) ||
                                (it.adresseLot?.toLowerCase()?.contains(cs) ?: false) ||
                                (it.cle?.toLowerCase()?.contains(cs) ?: false) ||
                                (it.codePostalLot?.toLowerCase()?.contains(cs) ?: false))
                                searchLocataires.add(it)
                        }

                        recyclerView.adapter?.notifyDataSetChanged()
                        // A new adapter is set over the filtered list so that positions in onClick
                        // line up with searchLocataires.
                        recyclerView.adapter = LocataireAdapter(searchLocataires, this@LocatairesActivity)

                    }
                    else {
                        // An empty query shows the full list again by sharing the locataires
                        // object.
                        searchLocataires = locataires
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = LocataireAdapter(searchLocataires, this@LocatairesActivity)
                    }
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting does nothing extra, since filtering already happens as the text
                    // changes.
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // Clearing the bundle after super drops all saved state, so a recreated screen starts from
        // the intent and loadData fetches again.
        oldInstanceState.clear()
    }

    override fun onClick(v: View) {
        if (v.tag != null) {
            // The tag is taken to be the row's Int position within searchLocataires.
            val position = v.tag as Int
            val locataire = searchLocataires[position]

            val intent = Intent(this, DetailsLocataireActivity::class.java)
            intent.putExtra(IntentName.DETAILS_LOCATAIRE, locataire)
            // Both origin flags go on to the details screen along with the tenant.
            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
            intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade-out is applied only when the screen was opened for an owner key.
        if (cle != "")
            overridePendingTransition(0, android.R.anim.fade_out)
    }
}
