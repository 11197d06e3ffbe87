/*
 * Shows a list of co-owners in a RecyclerView. It also filters that list from the action-bar
 * search, reloads it on swipe-to-refresh and opens a details screen when a row is tapped. loadData
 * reads the intent extras and observes the LiveData from ApiRequest. Each result is sorted by nom
 * or cle, depending on the saved preference, and is optionally reduced to entries with a non-empty
 * cs before a new CoproprietaireAdapter is installed. Two lists are shared: coproprietaires is
 * what search filters from, and searchCoproprietaires is what the adapter shows and what onClick
 * indexes into. setupSwipeRefreshView repeats the same sort-and-filter pipeline on each pull.
 */
package com.example.gimini.syndic.coproprietaire.controllers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.syndic.coproprietaire.views.CoproprietaireAdapter
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class CoproprietairesActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from IS_FROM_IMMEUBLE; forwarded to the details screen and used to pick the fade
     * transition in onClick.
     */
    private var isFromImmeuble = false
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    val TAG = "CoproprietairesActivity"
    private var coproprietaires: ArrayList<Coproprietaire> =
        ArrayList<Coproprietaire>() //Liste de tous les copropriétaires de l'immeuble.
    /**
     * The list currently displayed; row positions from onClick index into it, so it must always
     * match the installed adapter's content.
     */
    private var searchCoproprietaires: ArrayList<Coproprietaire> = ArrayList<Coproprietaire>()
    /**
     * Empty when the extra is missing; passed to every API call and checked in onBackPressed.
     */
    private var numImmeuble = ""
    /**
     * When true, only co-owners whose cs is neither null nor empty are kept after each load.
     */
    private var isListeCs = false
    /**
     * Empties the bundle after the superclass has written into it, so none of that saved state is
     * handed back on recreation.
     */
    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_coproprietaire
        val contentFrameLayout = findViewById<View>(R.id.content_frame) as FrameLayout
        // The screen's layout is inflated into the base activity's content_frame rather than set
        // as the whole content view.
        layoutInflater.inflate(R.layout.activity_coproprietaires, contentFrameLayout)
        // A non-empty building number turns this into a child screen of the building view: drawer
        // disabled, close icon shown, and navigation leads back to ImmeubleActivity.
        if (intent.getStringExtra(IntentName.NUM_IMMEUBLE) != null && intent.getStringExtra(IntentName.NUM_IMMEUBLE) != "") {
            setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                // Starts ImmeubleActivity explicitly, then finishes this screen with a slide-down
                // exit animation.
                startActivity(Intent(this, ImmeubleActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }
        loadData()
        setupSwipeRefreshView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu?.clear()
        // The menu is cleared first so repeated calls to this method do not stack duplicate search
        // items.
        menuInflater.inflate(R.menu.main_search, menu)
        val menuItem: MenuItem? = menu?.findItem(R.id.menu_search)
        if (menuItem != null) {

            val searchView = menuItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    //search Users here
                    if (!this@CoproprietairesActivity::recyclerView.isInitialized) {
                        return true
                    }
                    // Case-insensitive substring match on nom, adresse12, adresse13 and cle; a
                    // null field never matches. For example, "dup" matches nom "DUPONT".
                    if (newText!!.isNotEmpty()) {
                        // A new list is built on each keystroke, so coproprietaires keeps the full
                        // set to filter from next time.
                        searchCoproprietaires = ArrayList()
                        for (coproprietaire in coproprietaires) {
                            if (coproprietaire.nom?.lowercase()
                                    ?.contains(newText.lowercase()) == true ||
                                coproprietaire.adresse12?.lowercase()
                                    ?.contains(newText.lowercase()) == true ||
                                coproprietaire.adresse13?.lowercase()
                                    ?.contains(newText.lowercase()) == true
                                || coproprietaire.cle?.lowercase()
                                    ?.contains(newText.lowercase()) == true
                            ) {
                                searchCoproprietaires.add(coproprietaire)
                            }
                        }
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter =
                            CoproprietaireAdapter(searchCoproprietaires, this@CoproprietairesActivity)
                    } else {
                        // An empty query restores the full list; both fields then refer to the
                        // same list object.
                        searchCoproprietaires = coproprietaires
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter =
                            CoproprietaireAdapter(searchCoproprietaires, this@CoproprietairesActivity)
                    }
                    return true
                }

                // Submitting does nothing extra, because filtering already runs on every text
                // change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun loadData() {
        // orEmpty turns a missing extra into "", which is what onBackPressed compares against.
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE).orEmpty()
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isListeCs = intent.getBooleanExtra(IntentName.IS_LISTE_CS, false)
        var sharedPreferences =
            this.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        // "1" sorts by nom; any other value, including the default "0", sorts by cle. The value is
        // read once here, so a changed preference only applies to the next creation.
        val parametrageTri =
            sharedPreferences.getString("parametrageTriCoproprietaires", "0") ?: "0"
        ApiRequest.getListeCoproprietaires(null, supportFragmentManager, null, false, numImmeuble)
            .observe(this) { coproprietairesList ->
                coproprietaires = coproprietairesList ?: ArrayList<Coproprietaire>()
                searchCoproprietaires = coproprietairesList ?: ArrayList<Coproprietaire>()
                if (parametrageTri == "1") {
                    // compareBy places entries with a null key before all others.
                    searchCoproprietaires =
                        ArrayList<Coproprietaire>(searchCoproprietaires.sortedWith(compareBy({ it.nom })))
                    coproprietaires = searchCoproprietaires
                } else {
                    searchCoproprietaires =
                        ArrayList<Coproprietaire>(searchCoproprietaires.sortedWith(compareBy({ it.cle })))
                    coproprietaires = searchCoproprietaires
                }
                if (isListeCs) {
                    // Filtering keeps the sorted order, and the sort is then applied again to the
                    // filtered list.
                    var listeCs: MutableList<Coproprietaire> = ArrayList<Coproprietaire>()
                    for (coproprietaire in coproprietaires.toList()) {
                        if(!coproprietaire.cs.isNullOrEmpty()) {
                            listeCs.add(coproprietaire)
                        }
                    }
                    if (parametrageTri == "1") {
                        listeCs =
                          ArrayList(listeCs.sortedWith(compareBy({ it.nom })))
                       } else {
                        listeCs =
                            ArrayList(listeCs.sortedWith(compareBy({ it.cle })))
                    }
                    // Separate copies, so a later search that replaces searchCoproprietaires
                    // leaves coproprietaires untouched.
                    coproprietaires = ArrayList(listeCs)
                    searchCoproprietaires = ArrayList(listeCs)
                }
                val coproprietaireAdapter = searchCoproprietaires.let { CoproprietaireAdapter(it, this) }
                // The view is looked up and assigned here, inside the observer; this is the
                // assignment the search listener's isInitialized check waits for.
                recyclerView = findViewById<RecyclerView>(R.id.coproprietaires_recycler_view)
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.adapter = coproprietaireAdapter

            }

    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")
        var sharedPreferences =
            this.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        // Read once at setup; every later refresh uses this value.
        val parametrageTri =
            sharedPreferences.getString("parametrageTriCoproprietaires", "0") ?: "0"
        swipeRefreshLayout.setOnRefreshListener {
            // Each pull calls the API again and registers a new observer on the returned LiveData,
            // bound to this activity's lifecycle.
            ApiRequest.getListeCoproprietaires(
                null,
                supportFragmentManager,
                swipeRefreshLayout,
                true,
                numImmeuble
            )
                .observe(this) { coproprietairesList ->
                    if (coproprietairesList != null) {
                        Log.i(TAG, coproprietairesList.toList().toString())
                        searchCoproprietaires = coproprietairesList
                        coproprietaires = coproprietairesList
                        if (parametrageTri == "1") {
                            searchCoproprietaires = ArrayList<Coproprietaire>(searchCoproprietaires.sortedWith(
                                compareBy({ it.nom })))
                            coproprietaires = searchCoproprietaires
                        } else {
                            searchCoproprietaires =
                                ArrayList(searchCoproprietaires.sortedWith(compareBy({ it.cle })))
                            coproprietaires = searchCoproprietaires
                        }
                        if (isListeCs) {
                            var listeCs: MutableList<Coproprietaire> = ArrayList<Coproprietaire>()
                            // Filters the raw result, then sorts listeCs by the same key, giving
                            // the same order as filtering the sorted list.
                            for (coproprietaire in coproprietairesList.toList()) {
                                if(!coproprietaire.cs.isNullOrEmpty()) {
                                    listeCs.add(coproprietaire)
                                }
                            }
                            if (parametrageTri == "1") {
                                listeCs = ArrayList(listeCs.sortedWith(compareBy({ it.nom })))
                            } else {
                                listeCs = ArrayList(listeCs.sortedWith(compareBy({ it.cle })))
                            }
                            coproprietaires = ArrayList(listeCs.toList())
                            searchCoproprietaires = ArrayList(listeCs)
                        }
                        val coproprietaireAdapter =
                            searchCoproprietaires.let { CoproprietaireAdapter(it, this) }
                        // Reuses the recyclerView and layout manager set up by the first load;
                        // only the adapter is replaced.
                        recyclerView.adapter = coproprietaireAdapter
                    }
                }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade-out exit is only applied when the screen was opened with a building number.
        if (numImmeuble != "") {
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The view tag is cast to Int and used as an index into searchCoproprietaires. It must
            // therefore be the row's position in the list the adapter currently shows.
            val copropriataire = searchCoproprietaires[view.tag as Int]
            val intent = Intent(this, DetailsCoproprietaireActivity::class.java)
            intent.putExtra(IntentName.DETAILS_COPROPRIETAIRE, copropriataire)
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            // Only set when the extra is absent (null), not when it is an empty string.
            if (this.intent.getStringExtra(IntentName.NUM_IMMEUBLE) == null) {
                intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, true)
            }
            startActivity(intent)
            // The fade transition is only applied when the screen was opened from the building
            // view.
            if (isFromImmeuble) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }
}
