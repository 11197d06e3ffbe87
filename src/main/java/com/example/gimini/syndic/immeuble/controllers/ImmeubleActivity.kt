/*
 * Shows a list of buildings read as JSON from shared preferences, filters it from a search box in
 * the menu, and reloads it from the network on pull-to-refresh. Two list fields are kept:
 * immeubles holds the full set and searchImmeubles holds what is displayed, and click positions
 * index into searchImmeubles. Because each adapter keeps the list it was built with, every
 * reassignment of searchImmeubles is followed by installing a new ImmeubleAdapter.
 */
package com.example.gimini.syndic.immeuble.controllers

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Immeuble
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.immeuble.views.ImmeubleAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Locale

class ImmeubleActivity : BaseActivity(), View.OnClickListener {
    val TAG = "ImmeubleActivity"
    /**
     * Full set of buildings, used as the source for every search; after loading, it is often the
     * same object as searchImmeubles.
     */
    private var immeubles = ArrayList<Immeuble>()
    /**
     * List currently bound to the adapter; the indexes used in onClick refer to this list.
     */
    private var searchImmeubles = ArrayList<Immeuble>()

    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // Empties the bundle after super has written into it, so none of that saved state reaches
        // the next onCreate.
        oldInstanceState.clear()
    }

    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_immeuble

        // Inflates the screen into the content_frame container from BaseActivity's layout rather
        // than calling setContentView.
        layoutInflater.inflate(R.layout.activity_immeuble, findViewById<FrameLayout>(R.id.content_frame))
        // Must run before the adapter is built, since the adapter takes the searchImmeubles
        // reference as it stands at that moment.
        loadData()
        setupSwipeRefreshView()

        val immeubleAdapter = ImmeubleAdapter(searchImmeubles, this)
        recyclerView = findViewById(R.id.immeuble_recycler_view)

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = immeubleAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)

        val searchItem = menu?.findItem(R.id.menu_search)

        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // A non-empty query matches a building if any non-null text field contains it,
                    // ignoring case; for example "RUE" becomes "rue" and matches an adresse of "12
                    // rue Haute".
                    if (newText.length > 0) {
                        // Makes a new list instead of clearing the old one, because
                        // searchImmeubles may be the same object as immeubles, and clearing it
                        // would empty the full set.
                        searchImmeubles = ArrayList()
                        val course = newText.toLowerCase()
                        immeubles.forEach {
                            if (
                                (it.nom != null && it.nom!!.lowercase().contains(course))||
                                (it.adresse != null && it.adresse!!.lowercase().contains(course)) ||
                                (it.cle != null && it.cle!!.lowercase().contains(course)) ||
                                (it.gestionn != null && it.gestionn!!.lowercase(Locale.getDefault()).contains(course)) ||
                                (it.assistant != null && it.assistant!!.lowercase(Locale.getDefault()).contains(course)) ||
                                (it.comptable != null && it.comptable!!.lowercase(Locale.getDefault()).contains(course)) ||
                                (it.codePostal != null && it.codePostal!!.lowercase().contains(course))
                            ) {
                                searchImmeubles.add(it)
                            }
                        }

                        recyclerView.adapter?.notifyDataSetChanged()
                        // The new adapter, bound to the newly filtered list, is what makes the
                        // results appear.
                        recyclerView.adapter = ImmeubleAdapter(searchImmeubles, this@ImmeubleActivity)

                    } else {
                        // An empty query shows everything by pointing searchImmeubles at the full
                        // list itself.
                        searchImmeubles = immeubles

                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = ImmeubleAdapter(searchImmeubles, this@ImmeubleActivity)
                    }

                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag is expected to be an Int position into searchImmeubles; any other tag type
            // throws ClassCastException here.
            val position = view.tag as Int
            val immeuble = searchImmeubles[position]

            val intent = Intent(this, DetailsImmeubleActivity::class.java)
            // The Immeuble is passed as an extra, so it must be Serializable or Parcelable.
            intent.putExtra(IntentName.DETAILS_IMMEUBLE, immeuble)
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
            startActivity(intent)
        }
    }

    /*----------------------------------------------------------------------------------------------
    *                                               Utilitaires
    -----------------------------------------------------------------------------------------------*/

    private fun loadData() {
        // TypeToken keeps the generic ArrayList<Immeuble> type, which Gson needs to build typed
        // elements.
        val type: Type = object : TypeToken<ArrayList<Immeuble>>() {}.type

        val context = RetrofitManager.instance.applicationContext
        val sharedPref = MySharedPreference(context)
        val jsonString = sharedPref.preference.getString("listeImmeubles", null)
        // If nothing is stored under "listeImmeubles", the JSON string is null, Gson returns null,
        // and the fallbacks below produce empty lists.
        val listImmeubles = sharedPref.gson.fromJson<ArrayList<Immeuble>>(jsonString, type)

        immeubles = listImmeubles ?: ArrayList<Immeuble>()
        // Both fields end up pointing to the same loaded list.
        searchImmeubles = listImmeubles ?: ArrayList<Immeuble>()
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

        Log.i(TAG, "on setupSwipeRefreshView")
        swipeRefreshLayout.setOnRefreshListener {
            // Each pull-to-refresh creates a new LiveData and observes it for the activity's
            // lifetime.
            val liveData = ApiRequest.getListeSyndicat(null, supportFragmentManager, swipeRefreshLayout, true)
            liveData.observe(this) { listeImmeubles ->
                when {
                    // A null result leaves the current lists and adapter as they are.
                    listeImmeubles != null -> {
                        Log.i(TAG, listeImmeubles.toList().toString())

                        // Both fields take the fresh list, so any search text still in the box is
                        // not applied to the new data.
                        searchImmeubles = listeImmeubles
                        immeubles = listeImmeubles

                        recyclerView.adapter = ImmeubleAdapter(searchImmeubles, this)
                    }
                }
            }
        }
    }
}
