/*
 * Shows a list of buildings in a RecyclerView that the user can filter with a search box and
 * reload by pulling down. Two lists are kept: immeubles holds every building, and searchImmeubles
 * holds what the current adapter displays. Both are read from the fragment arguments set by
 * newInstance, filtered in onQueryTextChange, and replaced together on refresh. onClick uses
 * positions in searchImmeubles, so it always refers to the list on screen. Each time the view is
 * created, a login counter in shared preferences is also increased by one.
 */
package com.example.gimini.syndic.immeuble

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
import com.example.gimini.entity.Immeuble
import com.example.gimini.syndic.immeuble.views.ImmeubleAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.MySharedPreference

import java.util.Locale

/**
 * Passed as the click listener to every ImmeubleAdapter it creates, so taps on list items come
 * back to onClick.
 */
class ImmeublesFragment : Fragment(), View.OnClickListener {
    /**
     * Full list used as the source for filtering; a search only reads it and never changes its
     * contents.
     */
    private var immeubles: ArrayList<Parcelable> = ArrayList()
    /**
     * List shown by the adapter; after an empty search or a refresh it is the same object as
     * immeubles, not a copy.
     */
    private var searchImmeubles: ArrayList<Parcelable> = ArrayList()
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    val TAG = "ImmeublesFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //récupération des données
        val view = inflater.inflate(R.layout.fragment_immeuble, container, false)
        // Must run before the adapter is built, because the adapter keeps the list object it
        // receives; loadData replaces the field with a new list.
        this.loadData()
        // Without this, onCreateOptionsMenu is not called and no search box appears.
        setHasOptionsMenu(true)

        setupSwipeRefreshView(view)

        //récupération du recyclerview

        val adapter = ImmeubleAdapter(this.searchImmeubles, this)
        recyclerView = view.findViewById(R.id.immeuble_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        //Compteur de connexions dans la shared preference
        val sharedPref = activity?.let { MySharedPreference(it) }
        // Skipped when the fragment has no activity. Otherwise a stored count of 3 is saved back
        // as 4 each time this view is created.
        if (sharedPref != null) {
            val loginCount = sharedPref.loginCount
            Log.i(TAG, "loginCount récupéré => $loginCount")
            //Sauvegarde de nouveau dans la shared preference
            val newLoginCount = loginCount + 1
            sharedPref.loginCount = newLoginCount
            Log.i(TAG, "loginCount set => $newLoginCount")
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes menu items already present so that only the search menu is shown.
        menu.clear()
        inflater.inflate(R.menu.main_search, menu)


        // Filtre la liste à chaque saisie dans la SearchView
        val searchItem = menu.findItem(R.id.menu_search)
        if (searchItem != null) {
            val searchView = searchItem.getActionView() as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Returning true consumes the submit; filtering already happens on each change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                //Recherche dans la liste d'immeuble
                override fun onQueryTextChange(searchText: String?): Boolean {
                    // A building is kept when its name, address or key contains the text, ignoring
                    // case. For example, "rue" matches the address "12 Rue Haute".
                    if (searchText!!.length > 0) {
                        // A new list, so the full list is left unchanged.
                        this@ImmeublesFragment.searchImmeubles = ArrayList()
                        val regex = searchText.lowercase(Locale.getDefault())
                        this@ImmeublesFragment.immeubles.forEach { item ->
                            item as Immeuble
                            val titre = item.nom
                            val addrese = item.adresse
                            val key = item.cle
                            if ((titre != null && titre.lowercase(Locale.getDefault()).contains(regex)) ||
                                (addrese != null && addrese.lowercase(Locale.getDefault()).contains(regex)) ||
                                (key != null && key.lowercase(Locale.getDefault()).contains(regex))
                            ) {
                                this@ImmeublesFragment.searchImmeubles.add(item)
                            }
                        }
                        Log.i(TAG, "searchImmeuble lors de recherche => ${searchImmeubles.toString()}")
                        recyclerView.adapter?.notifyDataSetChanged()
                        // A new adapter is needed because the old one still points to the list it
                        // was given.
                        recyclerView.adapter = ImmeubleAdapter(this@ImmeublesFragment.searchImmeubles, this@ImmeublesFragment)
                    }
                    else
                    {
                        // Empty text shows everything again by sharing the full list object.
                        this@ImmeublesFragment.searchImmeubles = this@ImmeublesFragment.immeubles
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = ImmeubleAdapter(this@ImmeublesFragment.searchImmeubles, this@ImmeublesFragment)

                    }
                    return true
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag is read as an Int position in searchImmeubles, which matches the filtered
            // list currently shown.
            val immeuble = searchImmeubles[view.tag as Int] as Immeuble
            Toast.makeText(activity, "Immeuble selectionné : ${immeuble.nom}", Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun loadData() {
        // With no arguments, both lists stay empty.
        arguments?.let {
            @Suppress("UNCHECKED_CAST")
            searchImmeubles = it.getParcelableArrayList<Parcelable>(SEARCH_IMMEUBLES) as ArrayList<Parcelable>
            @Suppress("UNCHECKED_CAST")
            immeubles = arguments!!.getParcelableArrayList<Parcelable>(IMMEUBLES) as ArrayList<Parcelable>
        }
    }

    private fun setupSwipeRefreshView(view: View?) {
        // With no view, no refresh listener is set up.
        if (view == null) return

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")

        // Set the refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            // Fetches the list again; the result comes back through the observed response, not as
            // a return value.
            val response =
                ApiRequest.getListeSyndicat(null, activity?.supportFragmentManager, swipeRefreshLayout, true)
            response.observe(this, Observer {
                if (it != null) {
                    Log.i(TAG, it.toList().toString())
                    // A non-null result replaces both lists with the fetched one and clears any
                    // filter shown until the next search.
                    this.searchImmeubles = it as ArrayList<Parcelable>
                    this.immeubles = this.searchImmeubles
                    recyclerView.adapter = ImmeubleAdapter(searchImmeubles, this)
                }
                // Stops the spinner even when the response is null.
                swipeRefreshLayout.isRefreshing = false
            })
        }
    }

    companion object{
        private val IMMEUBLES = "immeubles"
        private val SEARCH_IMMEUBLES = "searchImmeubles"

        /**
         * The same list is stored under both keys, so the fragment first shows every building,
         * unfiltered.
         */
        fun newInstance(immeubles: ArrayList<out Parcelable>) =
            ImmeublesFragment().apply {
                arguments = Bundle().apply {
                     putParcelableArrayList(IMMEUBLES, immeubles)
                     putParcelableArrayList(SEARCH_IMMEUBLES, immeubles)
                }
            }
    }
}
