/*
 * Turns a list of events into tabbed pages, one per distinct event type, led by a "Tout" tab.
 * newInstance stores the events and building options in the arguments. onViewCreated calls
 * setupTabs, which derives the tab titles into _scopes, then createTabs, which builds one
 * EvenementsFragment per title and binds the ViewPager to the TabLayout. refreshTabs repeats the
 * same steps from the event list cached as JSON in shared preferences, replacing the existing
 * pages.
 */
package com.example.gimini.syndic.evenement.controllers

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.gimini.R
import com.example.gimini.entity.Evenement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.evenement.views.EvenementPagerAdapter
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import java.util.Locale

class EvenementRoot : Fragment() {

    val TAG = "EvenementRoot"

    private lateinit var tabsAdapter: EvenementPagerAdapter

    /**
     * Ordered tab titles, shared by setupTabs, createTabs and refreshTabs. It is kept on the
     * fragment instance, so it can still be filled when the view is created again.
     */
    private var _scopes = arrayListOf<String>()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_evenement_root,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupTabs()
    }

    private fun createTabs() {
        // Without arguments no tabs are built at all. If the arguments lack the event list, a
        // NullPointerException is thrown instead.
        val args = arguments ?: return
        val evenements =
            args.getParcelableArrayList<Parcelable>(EVENEMENTS) ?: throw NullPointerException()
        val numImmeuble = args.getString(Companion.NUM_IMMEUBLE) ?: ""
        val isFromImmeuble = args.getBoolean(IS_FROM_IMMEUBLE)
        tabsAdapter = EvenementPagerAdapter(childFragmentManager)

        for (t in _scopes) {

            Log.i(TAG, "createTabs title => $t")

            val evenementsFragment =
                EvenementsFragment.newInstance(
                    evenements,
                    t,
                    numImmeuble,
                    isFromImmeuble,
                )
            // The uppercase comparison makes the "Tout" title match. Here its listener only logs.
            if (t.toUpperCase(Locale.getDefault()) == "TOUT") {
                evenementsFragment.listener = object :
                    EvenementsFragment.RefreshEvenementListener {
                    override fun onRefresh() {
                        Log.i(TAG, "on refresh la scope bar car on est dans TOUT")
                    }
                }
            }
            tabsAdapter.addFragmentPage(
                evenementsFragment,
                t
            )
        }
        // The adapter is attached only after every page has been added, and the TabLayout takes
        // its tab titles from it.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = tabsAdapter
        requireView().findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
    }

    private fun setupTabs() {

        val args = arguments ?: return
        args.also {
            var fillScopes = 0
            // Titles are collected only on the first pass. On a later view creation the stored
            // titles are reused and fillScopes stays 0.
            if (_scopes.size == 0) {
                val evenements =
                    requireArguments().getParcelableArrayList<Parcelable>(
                        EVENEMENTS
                    ) ?: throw NullPointerException()

                for (i in evenements) {
                    val evenement = i as Evenement
                    // Types are lowercased and then capitalized, so "URGENCE" and "urgence" both
                    // give "Urgence" and yield a single tab. Events with no type add no tab.
                    if (evenement.typeEvenement != null && !_scopes.contains(
                            evenement.typeEvenement?.toLowerCase(
                                Locale.getDefault()
                            )?.capitalize()
                        )
                    ) {
                        fillScopes++
                        _scopes.add(
                            evenement.typeEvenement!!.toLowerCase(Locale.getDefault()).capitalize()
                        )
                    }
                }
            }
            // The "Tout" tab is only added when every scope was collected in this pass
            if (fillScopes == _scopes.size) {
                // Sorting before inserting at index 0 keeps "Tout" first. For example, ["Travaux",
                // "Avarie"] becomes ["Tout", "Avarie", "Travaux"]. With an empty list both counts
                // are 0, so only "Tout" is shown.
                _scopes.sort()
                _scopes.add(0, "Tout")
            }
            Log.i(TAG, "scopes => $_scopes")

            createTabs()
        }

    }

    private fun refreshTabs() {
        // The type token lets Gson rebuild a generic ArrayList<Evenement> from the JSON stored
        // under "listeEvenements". With no stored value the result is null and the let block is
        // skipped.
        val listType = object : TypeToken<ArrayList<Evenement?>?>() {}.type
        val context = RetrofitManager.instance.getApplicationContext()
        val preference = MySharedPreference(context)
        val value = preference.preference.getString(
            "listeEvenements",
            null
        )
        val evenements: ArrayList<Evenement>? = preference.gson.fromJson(value, listType)

        evenements?.let { it ->

            var fillScopes = 0
            // Resetting the list makes the size check below always pass, so the titles are rebuilt
            // from the cached events each time.
            _scopes = ArrayList()
            if (_scopes.size == 0) {
                for (i in it) {
                    if (!_scopes.contains(
                            i!!.typeEvenement?.toLowerCase(
                                Locale.getDefault()
                            )?.capitalize()
                        )
                    ) {
                        fillScopes++
                        _scopes.add(
                            i.typeEvenement!!.toLowerCase(Locale.getDefault()).capitalize()
                        )
                    }
                }
            }
            if (fillScopes == _scopes.size) {
                _scopes.sort()
                _scopes.add(0, "Tout")
            }

            // Old pages are removed first, so the rebuilt titles do not stack on top of the
            // previous tabs.
            tabsAdapter.removeAllFragmentPage()
            for (t in _scopes) {
                Log.i(TAG, "refreshTabs create title => $t")
                val evenementsFragment = EvenementsFragment.newInstance(it, t)
                if (t.toUpperCase(Locale.getDefault()) == "TOUT") {
                    evenementsFragment.listener = object :
                        EvenementsFragment.RefreshEvenementListener {
                        override fun onRefresh() {
                            Log.i(TAG, "on refresh la scope bar car on est dans TOUT")
                            // The new "Tout" page's refresh runs this method again, and that run
                            // installs the same listener on the next "Tout" page it creates.
                            refreshTabs()
                        }
                    }
                }
                tabsAdapter.addFragmentPage(
                    evenementsFragment,
                    t
                )
            }
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter = tabsAdapter
            requireView().findViewById<TabLayout>(R.id.tabs)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        }

    }

    /**
     * Argument keys shared by newInstance, createTabs and setupTabs.
     */
    companion object {
        private const val EVENEMENTS = "evenements"
        private const val SEARCH_EVENEMENTS = "searchEvenements"
        private const val NUM_IMMEUBLE = "numImmeuble"
        private const val IS_FROM_IMMEUBLE = "isFromImmeuble"
        /**
         * The same event list is stored under both EVENEMENTS and SEARCH_EVENEMENTS. The building
         * number defaults to an empty string and the flag defaults to false.
         */
        fun newInstance(
            evenements: ArrayList<out Parcelable>,
            numImmeuble: String = "",
            isFromImmeuble: Boolean = false
        ): EvenementRoot {
            val fragment =
                EvenementRoot()
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                EVENEMENTS,
                evenements
            )
            bundle.putParcelableArrayList(
                SEARCH_EVENEMENTS,
                evenements
            )
            bundle.putString(
                NUM_IMMEUBLE,
                numImmeuble
            )
            bundle.putBoolean(
                IS_FROM_IMMEUBLE,
                isFromImmeuble
            )
            fragment.arguments = bundle
            return fragment
        }
    }
}
