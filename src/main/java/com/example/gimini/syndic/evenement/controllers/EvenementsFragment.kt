/*
 * Shows a list of events in a RecyclerView, with a search box in the options menu and
 * pull-to-refresh. newInstance packs the list and settings into the arguments, loadData copies
 * them into evenements (the full list for the chosen type) and searchEvenements (the list on
 * screen), and the adapter is built over searchEvenements. Searching rebuilds searchEvenements
 * from evenements, and a refresh reloads both from ApiRequest and then calls the listener. onClick
 * reads a position from the clicked view's tag and indexes searchEvenements, so that index must
 * follow whichever list the current adapter was built on.
 */
package com.example.gimini.syndic.evenement.controllers

import android.content.Intent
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
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.R
import com.example.gimini.entity.Evenement
import com.example.gimini.syndic.evenement.views.EvenementAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import java.util.Locale
import java.util.Objects

class EvenementsFragment : Fragment(), View.OnClickListener {
    // First inflated view
    private var fragmentSaved: View? = null
    /**
     * Called after a swipe refresh has replaced both lists, and before the new adapter is set.
     */
    var listener: RefreshEvenementListener? = null
    /**
     * Passed on as an extra to each activity this fragment opens.
     */
    private var isFromImmeuble = false
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    interface RefreshEvenementListener {
        fun onRefresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_evenement, container, false)

        // Arguments are read on first creation, and by a new instance restored from saved state.
        if (savedInstanceState == null || fragmentSaved == null) {
            // Each run resets both lists from the arguments, so data loaded by an earlier refresh
            // is replaced.
            loadData()
        }

        setHasOptionsMenu(true)

        setupSwipeRefreshView(v)

        // The fragment itself is given as the click listener; onClick expects an Int position in
        // the clicked view's tag.
        val adapter = EvenementAdapter(searchEvenements, this)

        recyclerView = v!!.findViewById(R.id.evenement_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // Only the first inflated view is kept, so a later onCreateView on the same instance with
        // saved state skips loadData.
        if (fragmentSaved == null) {
            fragmentSaved = v
        }

        Log.i("EvenementsFragment", "onCreateView() -> EvenementsFragment " + " de " + typeEvenement)
        return v
    }

    override fun onResume() {
        super.onResume()
        Log.i("EvenementsFragment", "onResume() -> je suis dans on resume de $typeEvenement")
        // A new adapter is built over the current searchEvenements, without the third argument
        // used for search results.
        recyclerView.adapter = EvenementAdapter(searchEvenements, this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu before inflating the search menu, so only the
        // search item remains.
        menu.clear()
        inflater.inflate(R.menu.main_search, menu)
        val searchItem = menu.findItem(R.id.menu_search)

        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    // A non-empty query rebuilds the filtered list, and an empty query restores
                    // the full one.
                    if (s!!.length > 0) {
                        searchEvenements = ArrayList()
                        // Both the term and each field are lowercased, so matching ignores case:
                        // "dev" matches a typeEvenement of "DEVIS".
                        val term = s.toLowerCase(Locale.getDefault())

                        // Keep the events where any text field contains the search term
                        for (item in evenements) {
                            if ((item as Evenement).typeEvenement != null && item.typeEvenement!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.dateEvenement != null && item.dateEvenement!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.numImmeuble != null && item.numImmeuble!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.description != null && item.description!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.gestionnaire != null && item.gestionnaire!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.nomImmeuble != null && item.nomImmeuble!!.toLowerCase(Locale.getDefault()).contains(term)
                                ||item.cleTiers != null && item.cleTiers!!.toLowerCase(Locale.getDefault()).contains(term)) {
                                searchEvenements.add(item)
                            }
                        }

                        Log.i("EvenementsFragment", "searchEvenements lors de recherche => " + searchEvenements.toString())

                        // The old adapter is notified first, then replaced by a new adapter over
                        // the new list.
                        if (recyclerView.adapter != null) {
                            Objects.requireNonNull<RecyclerView.Adapter<*>>(recyclerView.getAdapter())
                                .notifyDataSetChanged()
                        }
                        recyclerView.adapter = EvenementAdapter(searchEvenements, this@EvenementsFragment, true)
                    } else {
                        // Here searchEvenements and evenements refer to the same list object.
                        searchEvenements = evenements
                        if (recyclerView.adapter != null) {
                            Objects.requireNonNull<RecyclerView.Adapter<*>>(recyclerView.getAdapter())
                                .notifyDataSetChanged()
                        }
                        recyclerView.adapter = EvenementAdapter(searchEvenements, this@EvenementsFragment)
                    }
                    return true
                }

            })
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(v: View) {
        if (v.tag != null) {
            // The position indexes searchEvenements, so it refers to the filtered list while a
            // search is active.
            val position = v.tag as Int
            val evenement = searchEvenements[position] as Evenement

            if (evenement.typeEvenement != null) {
                // The type is uppercased, so "interv" and "Interv" both take the INTERV branch,
                // and any type other than INTERV or DEVIS shows a toast.
                when (evenement.typeEvenement!!.toUpperCase(Locale.getDefault())) {
                    "INTERV" -> {
                        val intent = Intent(context, InterventionActivity::class.java)
                        intent.putExtra(IntentName.EVENEMENT_SUIVI_INTERVENTION, evenement as Parcelable)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                        startActivity(intent)

                        // activity can be null while the fragment is not attached. The fade
                        // transition applies to the activity just started.
                        if (activity != null) {
                            activity!!.overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            )
                        }
                    }
                    "DEVIS" -> ApiRequest.getSuiviDevis(
                        activity, activity?.supportFragmentManager, null, evenement.numImmeuble ?: "", evenement.cleEvenement ?: "") { listDevis ->
                            if (listDevis != null) {
                                // The devis screen opens only when the request's callback returns
                                // a non-null list. A null numImmeuble or cleEvenement is sent as
                                // an empty string.
                                val intent = Intent(context, DevisActivity::class.java)
                                intent.putExtra(IntentName.EVENEMENT_SUIVI_URGENCE, evenement as Parcelable)
                                intent.putExtra(IntentName.EVENEMENT_SUIVI_DEVIS, listDevis)
                                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                startActivity(intent)

                                if (activity != null) {
                                    activity!!.overridePendingTransition(
                                        android.R.anim.fade_in,
                                        android.R.anim.fade_out
                                    )
                                }
                            }
                        }
                    else -> Toast.makeText(activity, "Cette fonctionnalité arrivera très prochainement...", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadData() {
        if (arguments != null) {
            // If the key is missing, toString() on null gives the text "null", which takes the
            // else branch below.
            typeEvenement = arguments!!.getString(TYPE_EVENEMENT).toString()
            numImmeuble = arguments!!.getString(IntentName.NUM_IMMEUBLE)?: ""
            isFromImmeuble = arguments!!.getBoolean(IS_FROM_IMMEUBLE)

            Log.i("EvenementsFragment", "type de l'évènement récupéré => $typeEvenement")
            // "TOUT" keeps the lists exactly as passed. Any other type keeps only events whose
            // typeEvenement equals the uppercased type: "interv" becomes "INTERV", and an event
            // typed "Interv" would not match.
            when (typeEvenement.toUpperCase(Locale.getDefault())) {
                "TOUT" -> {
                    // newInstance stores the same list under both keys.
                    searchEvenements = arguments!!.getParcelableArrayList<Parcelable>(SEARCH_EVENEMENTS) as ArrayList<Parcelable>
                    evenements = arguments!!.getParcelableArrayList<Parcelable>(EVENEMENTS) as ArrayList<Parcelable>
                }
                else -> if (arguments!!.getParcelableArrayList<Parcelable>(SEARCH_EVENEMENTS) != null) {
                    val listEvenement =
                        arguments!!.getParcelableArrayList<Parcelable>(SEARCH_EVENEMENTS) as ArrayList<Parcelable>
                    // Two separate lists holding the same items, so a search can reassign
                    // searchEvenements while evenements keeps the full set.
                    searchEvenements = ArrayList()
                    evenements = ArrayList()
                    for (item in listEvenement) {
                        val evenement = item as Evenement
                        if (evenement.typeEvenement == typeEvenement.toUpperCase(
                                Locale.getDefault()
                            )
                        ) {
                            searchEvenements.add(evenement)
                            evenements.add(evenement)
                        }
                    }
                }
            }
        }
    }

    /**
     * On a pull, the full list for numImmeuble is requested and observed with the fragment as
     * lifecycle owner. The result is filtered by the same type rule as loadData.
     */
    private fun setupSwipeRefreshView(v: View?) {
        if (v != null) {
            swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout)
            Log.i("EvenementsFragment", "on setupSwipeRefreshView")
            swipeRefreshLayout.setOnRefreshListener {
                ApiRequest.getListeUrgencesComplet(null, activity?.supportFragmentManager,
                    swipeRefreshLayout, true, numImmeuble)
                    .observe(this@EvenementsFragment, Observer { listEvenements ->
                        if (listEvenements != null) {
                            // Both lists are rebuilt only when the result is non-null, so a null
                            // result leaves the current data on screen.
                            searchEvenements = ArrayList()
                            evenements = ArrayList()
                            when (typeEvenement.toUpperCase(Locale.getDefault())) {
                                "TOUT" -> {
                                    // With "TOUT", both fields point to the same returned list.
                                    searchEvenements = listEvenements as ArrayList<Parcelable>
                                    evenements = listEvenements as ArrayList<Parcelable>
                                }
                                else -> for (item in listEvenements) {
                                    if (item.typeEvenement == typeEvenement.toUpperCase(Locale.getDefault())) {
                                        searchEvenements.add(item)
                                        evenements.add(item)
                                    }
                                }
                            }

                            if (listener != null) {
                                listener!!.onRefresh()
                            }

                            // The new adapter is built without the search flag, so a refresh shows
                            // the newly loaded list for the type, not the earlier search results.
                            recyclerView.adapter =
                                EvenementAdapter(searchEvenements, this@EvenementsFragment)
                        }
                    })
            }
        }
    }

    companion object {
        private const val TYPE_EVENEMENT = "typeEvenement"
        private const val EVENEMENTS = "evenements"
        private const val SEARCH_EVENEMENTS = "searchEvenements"
        private const val IS_FROM_IMMEUBLE = "isFromImmeuble"

        /**
         * The same list goes under both EVENEMENTS and SEARCH_EVENEMENTS. With the default empty
         * type, loadData takes the non-"TOUT" branch and filters the list by type.
         */
        fun newInstance(evenements: ArrayList<out Parcelable>, type: String = "", numImmeuble: String = "", isFromImmeuble: Boolean = false): EvenementsFragment {
            val fragment = EvenementsFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(EVENEMENTS, evenements)
            bundle.putParcelableArrayList(SEARCH_EVENEMENTS, evenements)
            bundle.putString(TYPE_EVENEMENT, type)
            bundle.putString(IntentName.NUM_IMMEUBLE, numImmeuble)
            bundle.putBoolean(IS_FROM_IMMEUBLE, isFromImmeuble)
            fragment.arguments = bundle
            return fragment

        }
    }

    val TAG = "EvenementsFragment"

    /**
     * Full list for the current type. Searches read from it and never change it.
     */
    private var evenements = ArrayList<Parcelable>()
    /**
     * List shown by the adapter and indexed by onClick.
     */
    private var searchEvenements = ArrayList<Parcelable>()
    /**
     * Set from the arguments. Its uppercased form selects "TOUT" or a filter by type.
     */
    private var typeEvenement = ""
    /**
     * Building number sent with every refresh request.
     */
    private var numImmeuble = ""
}
