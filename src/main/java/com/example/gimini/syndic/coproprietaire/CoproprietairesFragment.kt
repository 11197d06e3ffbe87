/*
 * Shows the co-owner list passed in the fragment arguments in a RecyclerView, filters it from the
 * toolbar search, and reloads it on swipe-to-refresh through ApiRequest. Two lists are kept:
 * coproprietaires is the full set and searchCoproprietaires is the one given to the adapter.
 * onClick indexes searchCoproprietaires with the row position read from the view tag, so every
 * adapter is rebuilt on the current searchCoproprietaires. Creating the fragment through
 * newInstance fills both lists; without arguments both stay empty. Each onCreateView also adds one
 * to the login counter kept in MySharedPreference.
 */
package com.example.gimini.syndic.coproprietaire

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.syndic.coproprietaire.views.CoproprietaireAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.MySharedPreference

import java.util.Locale

/**
 * Classe [CoproprietairesFragment] pour afficher la liste des coproprietaires
 */
class CoproprietairesFragment: Fragment(),
    View.OnClickListener {

    val TAG = "CoproprietairesFragment"

    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The displayed list, which onClick indexes. After refresh or an emptied search it is the same
     * object as coproprietaires; a non-empty search makes it a new list.
     */
    private var searchCoproprietaires: ArrayList<Parcelable> = ArrayList()
    /**
     * The unfiltered source that every search scans.
     */
    private var coproprietaires: ArrayList<Parcelable> = ArrayList()

    /**
     * loadData must run before the adapter is built, because the adapter takes the
     * searchCoproprietaires reference that exists at construction time.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // On récupère les données
        loadData()

        // On constuit la vue et on récupère les différents éléments
        val v = inflater.inflate(R.layout.fragment_coproprietaire, container, false)

        // on dit à l'activité que le fragment possède un menu.
        setHasOptionsMenu(true)

        // The refresh listener only uses recyclerView when a pull happens, which is after this
        // method has assigned it below.
        setupSwipeRefreshView(v)

        // On construit l'adapter
        val adapter = CoproprietaireAdapter(searchCoproprietaires, this)
        recyclerView = v.findViewById(R.id.coproprietaires_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // incrémentation du nombre de connexion
        val sharedPref = activity?.let { MySharedPreference(it) }
        // The count changes only while the fragment is attached to an activity. Every call of
        // onCreateView, including each recreation of the view, adds one.
        if (sharedPref != null) {
            var loginCount = sharedPref.loginCount
            Log.i(TAG, "loginCount récupéré => $loginCount")
            // For example, a stored 4 is logged as 4, then 5 is written back and logged.
            loginCount ++
            sharedPref.loginCount = loginCount
            Log.i(TAG, "loginCount set => $loginCount")
        }

        return v
    }

    /**
     * Fonction [CoproprietairesFragment.onCreateOptionsMenu]
     * Permet de charger le menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only the main_search items, whatever other menus had added.
        menu.clear()
        inflater.inflate(R.menu.main_search, menu)

        // Setup view
        val item = menu.findItem(R.id.menu_search)

        if(item != null) {

            // On construit le searchView
            val searchView = item.actionView as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{

                override fun onQueryTextChange(p0: String?): Boolean {
                    // A non-empty query builds a filtered list, and an empty query restores the
                    // full list.
                    if (p0!!.isNotEmpty()) {

                        // A fresh list is needed because searchCoproprietaires may be the same
                        // object as coproprietaires; adding to the shared object would grow the
                        // full list too.
                        searchCoproprietaires = ArrayList()

                        // on récupère  p0 en minuscule
                        val locale = Locale.getDefault()
                        // For example, typing "Dup" gives "dup", which matches a nom "Dupont" or
                        // any cle or nomImmeuble that contains "dup".
                        val query = p0.toLowerCase(locale)

                        // recherche la requête dans le nom, l'immeuble ou la clé
                        coproprietaires.forEach { parcelable ->
                            val itCoproprietaire = parcelable as Coproprietaire
                            // Null fields are skipped. Because the three tests are joined with or,
                            // each co-owner is added at most once, even when several fields match.
                            if(
                                (itCoproprietaire.nom != null && itCoproprietaire.nom!!.lowercase(locale).contains(query)) ||
                                (itCoproprietaire.nomImmeuble != null && itCoproprietaire.nomImmeuble!!.lowercase(locale).contains(query)) ||
                                (itCoproprietaire.cle != null && itCoproprietaire.cle!!.lowercase(locale).contains(query))
                            ) {
                                searchCoproprietaires.add(itCoproprietaire)
                            }
                        }
                        Log.i(TAG, "searchCoproprietaires lors de recherche => $searchCoproprietaires")
                        recyclerView.adapter?.notifyDataSetChanged()
                        // The old adapter still holds the previous list reference, so the new list
                        // only appears once this new adapter is set.
                        recyclerView.adapter = CoproprietaireAdapter(searchCoproprietaires, this@CoproprietairesFragment)
                    } else {
                        // Sharing the object is harmless, because the filtering branch assigns a
                        // new list before adding anything.
                        searchCoproprietaires = coproprietaires
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = CoproprietaireAdapter(searchCoproprietaires, this@CoproprietairesFragment)
                    }
                    return true
                }
                // Submit does nothing extra, since filtering already runs on every text change.
                override fun onQueryTextSubmit(p0: String?): Boolean  = true
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Fonction [CoproprietairesFragment.onClick] : listener
     * pour le click sur un coproprietaire
     */
    override fun onClick(view :View) {
        // Views without a tag are ignored. The tag is cast to Int and used as a position.
        if(view.tag != null) {
            val position = view.tag as Int
            // The position refers to searchCoproprietaires, the list the current adapter was built
            // on.
            val selectedCoproprietaire = searchCoproprietaires[position] as Coproprietaire
            Toast.makeText(activity, "Coproprietaire selectionné : ${selectedCoproprietaire.nom}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fonction [CoproprietairesFragment.loadData] : charge
     * les données receptionnées par le bundle
     */
    private fun loadData() {
        // When arguments exist, both keys must be present or the !! throws; newInstance always
        // puts both.
        if(arguments != null) {
            searchCoproprietaires = requireArguments().getParcelableArrayList(SEARCH_COPROPIETAIRES)!!
            coproprietaires = requireArguments().getParcelableArrayList(COPROPIETAIRES)!!
        }
    }

    /**
     * Fonction [CoproprietairesFragment.setupSwipeRefreshView] :
     * le swipe refresh view listener
     */
    private fun setupSwipeRefreshView(view: View?) {
        if(view != null) {
            swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
            Log.i(TAG, "on setupSwipeRefreshView")
            swipeRefreshLayout.setOnRefreshListener {
                // The fragment is the lifecycle owner for observe. The fetched list is only
                // handled while the fragment is at least started.
                ApiRequest.getListeCoproprietaires(null, activity?.supportFragmentManager, swipeRefreshLayout, true).observe(this) {
                    coproprietairesList ->
                        if(coproprietairesList != null) {
                            Log.i(TAG, coproprietairesList.toList().toString())
                            // Both lists become the fetched one, so the display shows the full
                            // list even if search text is still entered.
                            searchCoproprietaires = coproprietairesList as ArrayList<Parcelable>
                            coproprietaires = searchCoproprietaires
                            recyclerView.adapter = CoproprietaireAdapter(searchCoproprietaires, this)
                        }
                    }
                }
            }
        }

    companion object {
        private const val COPROPIETAIRES = "coproprietaires"
        private const val SEARCH_COPROPIETAIRES = "searchCoproprietaires"
        /**
         * The same list goes under both keys, so the first display is unfiltered.
         */
        fun newInstance(coproprietaires: ArrayList<out Parcelable>): CoproprietairesFragment {
            val fragment = CoproprietairesFragment()

            val bundle = Bundle()
            bundle.putParcelableArrayList(COPROPIETAIRES, coproprietaires)
            bundle.putParcelableArrayList(SEARCH_COPROPIETAIRES, coproprietaires)

            fragment.arguments = bundle
            return fragment
        }
    }
}
