/*
 * Shows the intervenants saved as JSON in shared preferences and filters them as search text is
 * typed. It fetches a fresh list from the API on swipe-to-refresh and opens a detail screen when a
 * row is tapped. intervenants holds the full list and searchIntervenants holds the list given to
 * the current adapter. onClick indexes searchIntervenants, so every change to that field comes
 * with a new adapter built on the same list.
 */
package com.example.gimini.syndic.intervenant.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Intervenant
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.intervenant.views.IntervenantAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken

class IntervenantsActivity : BaseActivity(), View.OnClickListener {
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    val TAG = "IntervenantsActivity"
    private var intervenants = ArrayList<Intervenant>();
    private var searchIntervenants = ArrayList<Intervenant>();

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)

        // This clears the bundle after super has filled it, so a recreated activity gets an empty
        // bundle and rebuilds its list through loadData.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        currentActivity = R.id.nav_intervenant

        val content = findViewById<View>(R.id.content_frame) as FrameLayout
        layoutInflater.inflate(R.layout.activity_intervenants, content, true)

        // This must run before the adapter is built, because the adapter keeps the list object
        // that searchIntervenants points to at that moment. Reassigning the field later does not
        // change what that adapter shows.
        loadData()

        // The refresh listener uses recyclerView only when a refresh fires, after onCreate has
        // assigned it.
        setupSwipeRefreshView()

        val adapter = IntervenantAdapter(this.searchIntervenants, this)

        recyclerView = findViewById(R.id.intervenant_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()

        menuInflater.inflate(R.menu.main_search, menu)

        val item = menu?.findItem(R.id.menu_search)

        item?.let {
            val searchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                        // An empty query restores the full list. Any other query keeps the entries
                        // whose nom, adresse or cle contains it, ignoring case; for example, "dup"
                        // matches the nom "Dupont".
                        if (newText!!.length > 0) {
                            // mise à jour nécessaire dans l'affichage
                            // ici on doit filtrer le résultat en fonction du champ entré par l'utilisateur
                            searchIntervenants = ArrayList()
                            val searchedText: String = newText.toLowerCase()

                            intervenants.forEach {
                                if (it.nom?.toLowerCase()?.contains(searchedText) == true
                                    || it.adresse?.toLowerCase()?.contains(searchedText) == true
                                    || it.cle?.toLowerCase()?.contains(searchedText) == true) {
                                    searchIntervenants.add(it);
                                }
                            }

                            // mise à jour de l'affichage
                            recyclerView.adapter?.notifyDataSetChanged()
                            // searchIntervenants now points to a new list that the old adapter
                            // does not hold, so a new adapter is needed for the filter to show.
                            // notifyDataSetChanged on the old adapter cannot do it.
                            recyclerView.adapter = IntervenantAdapter(searchIntervenants, this@IntervenantsActivity)
                        } else {
                            // This shares the same object as intervenants rather than a copy. The
                            // next non-empty query builds a fresh list, so the full list is never
                            // filled by filtering.
                            searchIntervenants = intervenants
                            recyclerView.adapter?.notifyDataSetChanged()
                            recyclerView.adapter = IntervenantAdapter(searchIntervenants, this@IntervenantsActivity)
                        }
                        return true
                    }

            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag is cast to Int and used as an index into searchIntervenants, the list of the
            // current adapter, so a tapped row in a filtered view maps to its own entry.
            val position = view.tag as Int
            val intervenant = searchIntervenants.get(position)

            val intent = Intent(this, DetailsIntervenantActivity::class.java)
            intent.putExtra(IntentName.DETAILS_INTERVENANT, intervenant)

            startActivity(intent)
        }
    }

    private fun loadData() {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Intervenant>, so Gson
        // builds Intervenant elements rather than maps.
        val type = object : TypeToken<ArrayList<Intervenant>>() {

        }.type
        val mySharedPreference =
            MySharedPreference(RetrofitManager.instance.applicationContext)
        // A missing key gives a null string, which Gson turns into a null list. That case falls
        // back to empty lists below.
        val json = mySharedPreference.preference.getString("listeIntervenants", null)
        val listeIntervenants: ArrayList<Intervenant>? = mySharedPreference.gson.fromJson(json, type)
        Log.i(TAG, "liste intervenants => " + listeIntervenants)
        // When data was found, both fields point to the same list object.
        this.intervenants = listeIntervenants ?: ArrayList();
        this.searchIntervenants = listeIntervenants ?: ArrayList()
    }

    // rafraichissement manuel de la liste des intervenants
    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")
        swipeRefreshLayout.setOnRefreshListener {

            ApiRequest.getListeTiersComplet(
                null, supportFragmentManager, swipeRefreshLayout,
                true
            )
                .observe(this, Observer {
                    // On a non-null result, both fields take the fetched list and a new adapter
                    // replaces the old one, so any filter typed before the refresh is dropped from
                    // the display.
                    if (it != null) {
                        Log.i(TAG, it.toList().toString())

                        searchIntervenants = it
                        intervenants = it

                        recyclerView.adapter = IntervenantAdapter(searchIntervenants, this@IntervenantsActivity)

                    }
                })
        }

    }
}
