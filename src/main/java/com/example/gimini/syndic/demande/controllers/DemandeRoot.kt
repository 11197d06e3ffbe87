/*
 * Hosts the three request tabs in a ViewPager. newInstance packs the building, starting tab,
 * co-owner, title, message and photos into arguments. Once the view exists, createTabs unpacks
 * them, builds one page fragment per entry of _scopes and adds each to a DemandePagerAdapter on
 * the child fragment manager. It then attaches the adapter to the pager, selects the starting tab
 * and links the TabLayout. The intervention and quote pages receive the photos, and the second
 * page receives the co-owner instead.
 */
package com.example.gimini.syndic.demande.controllers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Immeuble
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.demande.views.DemandePagerAdapter
import com.google.android.material.tabs.TabLayout

class DemandeRoot : Fragment() {

    val TAG = "DemandeRoot"
    /**
     * These are the tab labels, and each label's position selects the page type (0 intervention, 1
     * DemandeEvenementFragmentFinal, 2 quote), so reordering them swaps the content of the tabs.
     */
    private var _scopes: ArrayList<String> = arrayListOf("Demande d'intervention", "Demande d'appel",
        "Demande de devis")
    private lateinit var tabsAdapter: DemandePagerAdapter

    companion object {
        private const val IMMEUBLE = "immeuble"
        private const val CURRENT_FRAGMENT_INDEX = "currentFragmentIndex"
        private const val COPROPRIETAIRE = "coproprietaire"
        private const val TITRE = "titre"
        private const val MESSAGE = "message"
        private const val ARRAY_PHOTOS = "arrayPhotos"

        fun newInstance(
            immeuble: Immeuble?,
            currentFragmentIndex: Int = 0,
            coproprietaire: Coproprietaire?,
            titre: String,
            message: String,
            arrayPhotos: ArrayList<CustomPhoto>

        ): DemandeRoot {
            val fragment = DemandeRoot()
            val bundle = Bundle()
            bundle.putParcelable(IMMEUBLE, immeuble)
            bundle.putInt(CURRENT_FRAGMENT_INDEX, currentFragmentIndex)
            bundle.putParcelable(COPROPRIETAIRE, coproprietaire)
            bundle.putString(TITRE, titre)
            bundle.putString(MESSAGE, message)
            // The ArrayList is stored through putSerializable; createTabs reads it back with
            // getSerializable.
            bundle.putSerializable(ARRAY_PHOTOS, arrayPhotos)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_demande_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called from onViewCreated because createTabs uses view!!, which is set only after
        // onCreateView has returned.
        this.createTabs()
    }

    // Set tabs
    private fun createTabs() {

        // Without arguments, no pages are built, tabsAdapter is never initialized and the pager
        // has no adapter.
        if (arguments != null) {
            val immeuble = arguments!!.getParcelable<Immeuble>(IMMEUBLE)
            val currentFragmentIndex =
                arguments!!.getInt(CURRENT_FRAGMENT_INDEX)
            val coprop = arguments!!.getParcelable<Coproprietaire?>(COPROPRIETAIRE)
            val titre = arguments!!.getString(TITRE) ?: ""
            val message = arguments!!.getString(MESSAGE) ?: ""
            // A null value becomes an empty list, but a stored value of another type makes the
            // cast throw instead of falling back.
            val photos = (arguments!!.getSerializable(ARRAY_PHOTOS)
                    as ArrayList<CustomPhoto>?) ?: ArrayList<CustomPhoto>()

            // Pages are added through the child FragmentManager of DemandeRoot.
            tabsAdapter = DemandePagerAdapter(childFragmentManager)
            for (title in _scopes) {
                Log.i(TAG, "createTabs title => $title")

                // indexOf returns the first match, so with three distinct titles the iterations
                // map to 0, 1 and 2 in order.
                when (_scopes.indexOf(title)) {
                    0 -> {
                        val fragment = DemandeInterventionFragment.newInstance(
                            immeuble = immeuble,
                            currentFragmentIndex = currentFragmentIndex,
                            titre = titre,
                            message = message,
                            arrayPhotos =  photos
                        )
                        tabsAdapter.addFragmentPage(fragment, title)
                    }
                    1 -> {
                        val fragment = DemandeEvenementFragmentFinal.newInstance(
                            immeuble = immeuble,
                            currentFragmentIndex = currentFragmentIndex,
                            titre = titre,
                            message = message,
                            coproprietaire =  coprop
                        )
                        tabsAdapter.addFragmentPage(fragment, title)
                    }
                    2 -> {
                        val fragment = DemandeDevisFragment.newInstance(
                            immeuble = immeuble,
                            currentFragmentIndex = currentFragmentIndex,
                            titre = titre,
                            message = message,
                            arrayPhotos =  photos
                        )
                        tabsAdapter.addFragmentPage(fragment, title)
                    }
                }

            }
            view!!.findViewById<ViewPager>(R.id.viewPager).adapter = tabsAdapter
            // Set after the adapter so that the index refers to the pages just added; ViewPager
            // clamps an index past the end, so 5 opens page 2.
            view!!.findViewById<ViewPager>(R.id.viewPager).currentItem = currentFragmentIndex
            // The TabLayout builds its tabs from the pager's adapter, so it must be linked after
            // the adapter is set.
            view!!.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
        }
    }
}
