/*
 * Builds a tabbed screen of lots: one tab per distinct lot type, led by a "Tout" tab, each holding
 * a LotFragment inside a LotPagerAdapter that is bound to the ViewPager and TabLayout. It must be
 * created through newInstance so its arguments exist. onViewCreated runs setupTabs, which fills
 * _scopes, and then createTabs, which reads _scopes to build the pages.
 */
package com.example.gimini.syndic.lot.controllers

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.gimini.R
import com.example.gimini.entity.Lot
import com.example.gimini.syndic.lot.views.LotPagerAdapter
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class LotRoot : Fragment() {

        /**
         * Tab titles in display order. The list is kept across view recreation, so setupTabs fills
         * it only on the first pass.
         */
        private val _scopes = ArrayList<String>()
        /**
         * Replaced on every createTabs call and tied to childFragmentManager, so the page
         * fragments are children of this fragment.
         */
        private lateinit var tabsAdapter: LotPagerAdapter
        private var isFromImmeuble: Boolean = false
        private var isFromCoproprietaire = false
        val TAG = "LotRoot"


        companion object {
            private const val LOTS = "lots"
            private const val SEARCH_LOTS = "searchLots"
            private const val NUM_IMMEUBLE = "numImmeuble"
            private const val IS_FROM_IMMEUBLE = "isFromImmeuble"
            private const val IS_FROM_COPROPRIETAIRE = "isFromCoproprietaire"

            /**
             * The same list is stored under both LOTS and SEARCH_LOTS.
             */
            fun newInstance(lots: ArrayList<out Parcelable>,
                            numImmeuble: String = "",
                            isFromImmeuble: Boolean,
                            isFromCoproprietaire: Boolean): LotRoot {
                val fragment = LotRoot()
                val args = Bundle()
                args.putParcelableArrayList(LOTS, lots)
                args.putParcelableArrayList(SEARCH_LOTS, lots)
                args.putString(NUM_IMMEUBLE, numImmeuble)
                args.putBoolean(IS_FROM_IMMEUBLE, isFromImmeuble)
                args.putBoolean(IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_lot_root, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            setupTabs()
        }

        private fun setupTabs() {
            if (arguments != null) {
                // counts the scopes added on this pass
                var nbrTypeVide = 0
                // Later passes find _scopes already filled and leave nbrTypeVide at zero.
                if (_scopes.size == 0) {
                    val lots = arguments!!.getParcelableArrayList<Parcelable>(LOTS) as ArrayList<Lot>
                    for (lot in lots) {
                        // Types are lowercased and then capitalized, so "CAVE" and "cave" both
                        // become a single "Cave" scope. Lots with a null type get no tab.
                        if (lot.typeLot != null && !_scopes.contains(lot.typeLot?.toLowerCase(Locale.getDefault())?.capitalize())) {
                            _scopes.add(lot.typeLot!!.toLowerCase(Locale.getDefault())?.capitalize()!!)
                            nbrTypeVide += 1
                        }
                    }
                }
                // This is true only when every entry came from this pass, which stops a second
                // "Tout" on view recreation. Example: types "PARKING", "cave" and "Cave" give 2 ==
                // 2, which yields ["Tout", "Cave", "Parking"]. With no typed lots, 0 == 0 gives
                // just ["Tout"].
                if (nbrTypeVide == _scopes.size){
                    _scopes.sort()
                    _scopes.add(0, "Tout")
                }
                Log.i(TAG, "scopes => " + _scopes)
                createTabs()
            }
        }

        private fun createTabs() {
            if (arguments != null){
                val lots = arguments!!.getParcelableArrayList<Parcelable>(LOTS) as ArrayList<Lot>
                val numImmeuble = arguments!!.getString(NUM_IMMEUBLE) ?: ""
                val isFromImmeuble = arguments!!.getBoolean(IS_FROM_IMMEUBLE)
                val isFromCoproprietaire = arguments!!.getBoolean(IS_FROM_COPROPRIETAIRE)

                tabsAdapter = LotPagerAdapter(childFragmentManager)
                for (title in _scopes) {
                    Log.i(TAG, "createTabs title => $title")
                    val fragment = LotFragment.newInstance(lots, title, numImmeuble, isFromImmeuble, isFromCoproprietaire)
                    // The match ignores case. Only the "Tout" page gets a listener, and that
                    // listener only logs.
                    if (title.toUpperCase(Locale.getDefault()) == "TOUT") {
                        fragment.listener = object : LotFragment.RefreshLotListener{
                            override fun onRefresh() {
                                Log.i(TAG, "on refresh la scope bar car on est dans TOUT")
                            }
                        }
                    }
                    tabsAdapter.addFragmentPage(fragment, title)
                }
                // view is non-null here because createTabs runs from onViewCreated. The TabLayout
                // takes its labels from getPageTitle.
                view!!.findViewById<ViewPager>(R.id.viewPager).setAdapter(tabsAdapter)
                view!!.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
            }
        }
    }
