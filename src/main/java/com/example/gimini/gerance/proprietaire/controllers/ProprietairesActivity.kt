/*
 * Lists property owners loaded from JSON kept in shared preferences under "listeProprietaires".
 * The list can be filtered from a search field in the menu and reloaded from the API with a
 * pull-to-refresh. proprietaires always holds the full list, and searchPropritaires holds the rows
 * currently shown. Click positions index into searchPropritaires, so each time that field is
 * reassigned a new adapter is built around it. Clicking a row first asks the API about regrouping,
 * then opens the owner's details screen.
 */
package com.example.gimini.gerance.proprietaire.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Proprietaire
import com.example.gimini.gerance.detailsProprietaire.controllers.DetailsProprietaireActivity
import com.example.gimini.gerance.proprietaire.views.ProprietaireAdapter
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ProprietairesActivity : BaseActivity() , View.OnClickListener {
    val TAG: String = "ProprietairesActivity"
    private var proprietaires = ArrayList<Proprietaire>()
    private var searchPropritaires = ArrayList<Proprietaire>()
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    
    override fun onSaveInstanceState(oldInstanceState : Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // Clearing the bundle after super means a recreated activity gets back none of these
        // entries, and onCreate reloads the list from preferences.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_proprietaire
        // The screen's layout is inflated into the base activity's content_frame, so it must
        // happen before any findViewById below.
        layoutInflater.inflate(R.layout.activity_proprietaires, findViewById(R.id.content_frame))
        loadData()
        setupSwipeRefreshView()
        // loadData runs first so the adapter wraps the loaded list instead of the initial empty
        // one.
        val adapter = ProprietaireAdapter(searchPropritaires, this)
        recyclerView = findViewById(R.id.proprietaire_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        title = "Propriétaires"
    }
    
    override fun onCreateOptionsMenu(menu : Menu?) : Boolean {
        menu ?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        val searchItem = menu ?.findItem(R.id.menu_search)
        if (searchItem != null)
        (searchItem.actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText : String?) : Boolean = if (newText!!.isNotEmpty()) {
                // A fresh list is created rather than clearing the old one, because
                // searchPropritaires can be the same object as proprietaires, and clearing it
                // would wipe the full list.
                searchPropritaires = ArrayList()
                val newTextToLowerCase = newText.toLowerCase()
                proprietaires.forEach {
                    val name = it.nom
                    val adresse = it.adresse
                    val cle = it.cle
                    // The match is a case-insensitive substring test on nom, adresse or cle, and
                    // null fields are skipped. For example, "du" matches an owner named "Dupont".
                    if ((name != null && name.toLowerCase().contains(newTextToLowerCase)) || (adresse != null && adresse.toLowerCase().contains(newTextToLowerCase)) || (cle != null && cle.toLowerCase().contains(newTextToLowerCase))) {
                        searchPropritaires.add(it)
                    }
                }
                recyclerView.adapter ?.notifyDataSetChanged()
                // A new adapter is needed because the previous one still holds the old list
                // reference.
                recyclerView.adapter = ProprietaireAdapter(searchPropritaires, this@ProprietairesActivity)
                true
            } else {
                // An empty query shows the full list by sharing the same instance, which is why
                // the filter branch above never mutates its list.
                searchPropritaires = proprietaires
                recyclerView.adapter ?.notifyDataSetChanged()
                recyclerView.adapter = ProprietaireAdapter(searchPropritaires, this@ProprietairesActivity)
                true
            }
            
            // Submitting does nothing extra, because filtering already happens on every change.
            override fun onQueryTextSubmit(query : String?) : Boolean = true
        })
        return super.onCreateOptionsMenu(menu)
    }
    
    override fun onClick(v : View) {
        if (v.tag != null) {
            // The tag is read as an index into searchPropritaires, the list currently displayed,
            // not the full list.
            val position = v.tag as Int
            val proprietaire = searchPropritaires[position]
            val intent = Intent(this, DetailsProprietaireActivity::class.java)
            intent.putExtra(IntentName.DETAILS_PROPRIETAIRE, proprietaire)
            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, true)
            // The details screen starts only inside this callback, after the regroup lookup
            // returns. IS_REGROUP is added only when a result came back, and a null cle is sent as
            // an empty string.
            ApiRequest.getIsRegroup(this, supportFragmentManager, null, proprietaire.cle ?: ""){
                if (it != null){
                    intent.putExtra(IntentName.IS_REGROUP, it)
                }
                startActivity(intent)
            }

        }
    }

    private fun loadData() {
        // Using a TypeToken keeps the ArrayList<Proprietaire> element type for Gson, which would
        // otherwise lose it to erasure.
        val listProprietaireType : Type = object : TypeToken<ArrayList<Proprietaire> >() {}.type
        val listProprietaire: ArrayList<Proprietaire>? = RetrofitManager.instance.applicationContext.let{
            val preference = MySharedPreference(it)
            // If the key is missing, the stored string is null, Gson returns null, and the lines
            // below fall back to empty lists.
            preference.gson.fromJson(preference.preference.getString("listeProprietaires", null), listProprietaireType)
        }
        proprietaires = listProprietaire ?: ArrayList()
        // Both fields start as the same instance.
        searchPropritaires = listProprietaire ?: ArrayList()
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")
        swipeRefreshLayout.setOnRefreshListener {
            ApiRequest.getListeProprietaires(null, supportFragmentManager, swipeRefreshLayout, true){
                // A null response leaves the current lists and adapter untouched. Otherwise both
                // fields take the fetched list, and any active filter is dropped.
                it ?.let {
                    Log.i(TAG, it.toList().toString())
                    proprietaires  = it
                    searchPropritaires = it
                    recyclerView.adapter = ProprietaireAdapter(searchPropritaires, this@ProprietairesActivity)
                }
            }
        }
    }
}
