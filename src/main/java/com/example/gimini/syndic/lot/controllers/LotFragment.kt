/*
 * Shows a list of lots in a fragment, optionally limited to one lot type, with a search box that
 * filters the list and a pull-to-refresh that reloads it from the server. newInstance packs the
 * lots, the type, the building number and two origin flags into arguments, and loadData reads them
 * once to fill lots with every lot of that type and searchLots with the rows on screen. The search
 * listener and the refresh callback both rebuild searchLots and swap in a new LotAdapter over it.
 * onClick looks up the tapped row in searchLots before opening DetailsLotActivity with the origin
 * flags.
 */
package com.example.gimini.syndic.lot.controllers

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.R
import com.example.gimini.entity.Lot
import com.example.gimini.syndic.lot.views.LotAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import java.util.Locale

/**
 * The fragment itself is handed to each LotAdapter as its click listener, so row taps reach
 * onClick.
 */
class LotFragment : Fragment(), View.OnClickListener {

    val TAG = "LotFragment"
    /**
     * Set from outside; it is called after each refresh that returns a non-null list, once lots
     * and searchLots already hold the new data.
     */
    var listener: RefreshLotListener? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    /**
     * Holds the first view inflated; every later onCreateView returns it instead of the new
     * inflation, so the view fields below keep pointing into it.
     */
    private var fragmentSaved: View? = null

    /**
     * All lots of this fragment's type; this is the source that search filters.
     */
    var lots = ArrayList<Parcelable>()
    /**
     * Rows currently shown and indexed by onClick; either a filtered copy of lots or, after an
     * empty query, the very same list object as lots.
     */
    var searchLots = ArrayList<Parcelable>()
    /**
     * The value TOUT, in any letter case, keeps every lot; any other value keeps only lots whose
     * typeLot equals it, ignoring case.
     */
    var typeLot = ""
    /**
     * Passed to whichever refresh request runs.
     */
    private var numImmeuble = ""
    /**
     * Chooses which request a refresh calls, and is forwarded to DetailsLotActivity.
     */
    private var isFromImmeuble = false
    private var isFromCoproprietaire=false

    companion object {
        private const val LOTS = "lots"
        private const val TYPE_LOT = "typeLot"
        private const val SEARCH_LOTS = "searchLots"
        private const val IS_FROM_IMMEUBLE = "isFromImmeuble"
        private const val IS_FROM_COPROPRIETAIRE = "isFromCoproprietaire"


        /**
         * Both list keys receive the same input list, so loadData filters from whatever list was
         * given; type and numImmeuble default to empty strings, while the two flags must be given.
         */
        fun newInstance(
            lots: ArrayList<out Parcelable>,
            type: String = "",
            numImmeuble: String = "",
            isFromImmeuble: Boolean,
            isFromCoproprietaire: Boolean
        ): LotFragment {
            val fragment = LotFragment()
            val bundle = Bundle()

            bundle.putParcelableArrayList(LOTS, lots)
            bundle.putParcelableArrayList(SEARCH_LOTS, lots)
            bundle.putString(TYPE_LOT, type)
            bundle.putString(IntentName.NUM_IMMEUBLE, numImmeuble)
            bundle.putBoolean(IS_FROM_IMMEUBLE, isFromImmeuble)
            bundle.putBoolean(IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)

            fragment.arguments = bundle




            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)


        val view = inflater.inflate(R.layout.fragment_lot, container, false)

        // la première vue créée est conservée et renvoyée ensuite
        if (fragmentSaved == null) {
            fragmentSaved = view

        }

        // Arguments are read only on a fresh creation; when recreated from saved state loadData is
        // skipped, so lots and searchLots keep whatever this instance already holds.
        if (savedInstanceState == null) {
            loadData()
        }

        // Needed so that onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true) // on dit que ce fragment contient des menus


        setupSwipeRefreshView(fragmentSaved)

        // This first adapter shows lots; onResume then replaces it with one over searchLots.
        val adapter =
            LotAdapter(
                lots,
                this
            )


        // Looked up in the saved view, not in the view just inflated.
        recyclerView = fragmentSaved!!.findViewById<View>(R.id.lot_recycler_view) as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(activity)

        recyclerView.adapter = adapter

        Log.i(TAG, "onCreateView() -> LotFragment  de ${typeLot}")

        // Only the first inflated view is ever returned, and recyclerView and swipeRefreshLayout
        // are set from it.
        return fragmentSaved
    }

    override fun onResume() {
        super.onResume()


        Log.i(TAG, "onResume() -> je suis dans on resume de ${typeLot}")

        // Each resume rebinds to searchLots, the list onClick indexes, so an active filter
        // still shows in the list.
        recyclerView.adapter = LotAdapter(searchLots, this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so the menu holds only what main_search inflates.
        menu.clear()
        inflater.inflate(R.menu.main_search, menu)
        val item = menu.findItem(R.id.menu_search)
        if (item != null) {
            val searchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning true marks submit as handled; filtering already happens on each
                    // text change.
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {

                    if (newText!!.isNotEmpty()) {
                        // A new list is built on each change, so filtering never alters lots.
                        searchLots = ArrayList()
                        val search = newText.lowercase(Locale.getDefault())

                        for (lot in lots) {
                            lot as Lot

                            // un lot est retenu si l'un de ces champs contient le texte recherché
                            val allFields = listOf(
                                lot.typeLot,
                                lot.nomCopro,
                                lot.CLE,
                                lot.numCopro
                            )
                            // Example: the query "Cave" becomes "cave", so a lot whose typeLot is
                            // "CAVE" matches, as does one whose CLE contains "cave"; null fields
                            // are skipped.
                            if (allFields.any {
                                    it != null && it
                                        .lowercase(Locale.getDefault())
                                        .contains(search)
                                }) searchLots.add(lot)
                        }
                        Log.i(TAG, "searchLots lors de recherche => ${searchLots.toString()}")

                        // The old adapter is notified first, then replaced by a new one over the
                        // rebuilt searchLots.
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = LotAdapter(searchLots, this@LotFragment)


                    } else {
                        // An empty query makes searchLots the same list as lots, so onClick then
                        // indexes lots.
                        searchLots = lots
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = LotAdapter(searchLots, this@LotFragment)

                    }
                    return true
                }
            })
        }

        super.onCreateOptionsMenu(menu, inflater)

    }


    override fun onClick(view: View) {
        // Untagged views are ignored; the tag is read as the row's index into searchLots, so it
        // must match the list the current adapter shows.
        if (view.tag != null) {
            val tag = view.tag as Int
            val lot = searchLots[tag] as Lot
            val intent = Intent(activity, DetailsLotActivity::class.java)

            // The origin flags travel with the lot to DetailsLotActivity.
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)

            intent.putExtra(IntentName.DETAILS_LOT, lot)
            startActivity(intent)
        }
    }


    private fun loadData() {
        val bundle = arguments
        if (bundle != null) {
            typeLot = "${bundle.getString(TYPE_LOT)}"
            numImmeuble = bundle.getString(IntentName.NUM_IMMEUBLE)?:""
            isFromImmeuble = bundle.getBoolean(IS_FROM_IMMEUBLE)
            isFromCoproprietaire = bundle.getBoolean(IS_FROM_COPROPRIETAIRE)



            Log.i(TAG,"type du lot récupéré => ${typeLot}")

            // TOUT takes both stored lists whole; the !! requires those keys to be present, which
            // newInstance ensures.
            if (typeLot.uppercase(Locale.getDefault()) == "TOUT") {

                searchLots = bundle.getParcelableArrayList(SEARCH_LOTS)!!


                lots = bundle.getParcelableArrayList(LOTS)!!


            } else {
                // Otherwise each lot whose type matches, ignoring case, is appended to both lists;
                // every element is cast to Lot, so the arguments must hold only Lot objects.
                bundle.getParcelableArrayList<Parcelable>(SEARCH_LOTS)?.forEach { lot ->
                    lot as Lot

                    if (lot.typeLot!=null && lot.typeLot.equals(typeLot,true)) {
                        searchLots.add(lot)
                        lots.add(lot)
                    }

                }

            }
        }
    }

    /**
     * onRefresh carries no data; it only signals that a refresh finished with a non-null list.
     */
    interface RefreshLotListener {
        fun onRefresh()
    }

    private fun setupSwipeRefreshView(view: View?) {
        if (view != null) {
            // setup refresh listener which triggers new data loading
            val mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
            swipeRefreshLayout = mSwipeRefreshLayout
            Log.i(TAG, "on setupSwipeRefreshView")

            swipeRefreshLayout.setOnRefreshListener {

                // isFromImmeuble selects the syndicate list request, otherwise the per-owner one;
                // both receive numImmeuble and the refresh layout, and their callbacks do the same
                // work.
                if (isFromImmeuble)
                    ApiRequest.getListeLotsSyndicat(
                        null,
                        activity?.supportFragmentManager,
                        swipeRefreshLayout,
                        numImmeuble
                    ) { lots ->
                        if (lots != null) {

                            // The callback parameter lots shadows the field, hence this.lots; both
                            // lists are rebuilt from scratch, which drops stale rows and any
                            // active search filter.
                            searchLots = ArrayList()


                            this.lots = ArrayList()
                            if (typeLot.uppercase(Locale.getDefault()) == "TOUT") {
                                // With TOUT both fields refer to the received list itself.
                                searchLots = lots as ArrayList<Parcelable>
                                this.lots = lots

                            } else {
                                lots.forEach { lot ->
                                    if (lot.typeLot!=null && lot.typeLot.equals(typeLot,true)) {
                                        searchLots.add(lot as Parcelable)
                                        this.lots.add(lot)
                                    }

                                }
                            }

                            // The listener runs after the lists are replaced and before the
                            // adapter is rebound.
                            listener?.onRefresh()

                            val adapter = LotAdapter(
                                searchLots,
                                this
                            )
                            recyclerView.adapter = adapter

                        }


                    } else
                    ApiRequest.getListeLotsParCopro(
                        null,
                        activity?.supportFragmentManager,
                        swipeRefreshLayout,
                        numImmeuble
                    ) { lots ->
                        if (lots != null) {

                            // Same rebuild as the syndicate branch, applied to the per-owner list.
                            searchLots = ArrayList()


                            this.lots = ArrayList()
                            if (typeLot.uppercase(Locale.getDefault()) == "TOUT") {
                                searchLots = lots as ArrayList<Parcelable>
                                this.lots = lots

                            } else {
                                lots.forEach { lot ->
                                    if (lot.typeLot!=null && lot.typeLot.equals(typeLot,true)) {
                                        searchLots.add(lot as Parcelable)
                                        this.lots.add(lot)
                                    }

                                }
                            }

                            listener?.onRefresh()

                            val adapter = LotAdapter(
                                searchLots,
                                this
                            )
                            recyclerView.adapter = adapter
                        }
                    }
            }
        }
    }


}
