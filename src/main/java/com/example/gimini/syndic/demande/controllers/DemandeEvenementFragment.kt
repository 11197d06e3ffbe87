/*
 * Shows one request page holding a vertical list of photos. newInstance stores the building and a
 * tab index as arguments. onCreateView reads them back through loadData, inflates the layout and
 * binds the fragment's photo list to a DemandePhotosAdapter, with this fragment acting as the
 * click listener. Each onCreateView inflates a fresh view and keeps it in fragmentSaved.
 */
package com.example.gimini.syndic.demande.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Immeuble
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.demande.views.DemandePhotosAdapter

class DemandeEvenementFragment : Fragment(), View.OnClickListener {

    lateinit var recyclerViewPhotos: RecyclerView
    private var photos: ArrayList<CustomPhoto> = ArrayList<CustomPhoto>()
    private var currentFragmentIndex = 0
    private var fragmentSaved: View? = null
    val TAG = "DemandeEvenementFragment"

    private var immeuble: Immeuble? = null

    // Interface
    interface RefreshEvenementListener {
        fun onRefresh()
    }


    companion object {
        private const val IMMEUBLE = "immeuble"
        private const val CURRENT_FRAGMENT_INDEX = "currentFragmentIndex"

        /**
         * When the caller leaves out currentFragmentIndex, it defaults to 1 here, and loadData
         * also falls back to 1 if the key is missing.
         */
        fun newInstance(
            immeuble: Immeuble?,
            currentFragmentIndex: Int = 1

        ): DemandeEvenementFragment {
            val fragment = DemandeEvenementFragment()
            val bundle = Bundle()
            // A null building is stored as-is, and loadData then reads back null.
            bundle.putParcelable(IMMEUBLE, immeuble)
            bundle.putInt(CURRENT_FRAGMENT_INDEX, currentFragmentIndex)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The superclass result is ignored. This layout is inflated with attachToRoot set to
        // false, so the fragment manager attaches it to the container.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_demande_evenement, container, false)

        // Arguments are read on every creation, including recreation from saved state.
        if (arguments != null) {
            // loadData checks arguments again, and its !! calls rely on that check.
            this.loadData()
        }
        // Photos adapter
        val adapter = DemandePhotosAdapter(this.photos, this)
        recyclerViewPhotos = view.findViewById(R.id.demande_photos_recycler_view) as RecyclerView
        // LinearLayoutManager lays the photos out vertically by default.
        recyclerViewPhotos.layoutManager = LinearLayoutManager(this.activity)
        recyclerViewPhotos.adapter = adapter

        // The most recently inflated view, with the adapter attached to it, is kept and returned.
        this.fragmentSaved = view

        return fragmentSaved
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onClick(view: View) {

    }

    private fun loadData() {
        if (arguments != null) {
            this.immeuble = arguments!!.getParcelable(IMMEUBLE)
            this.currentFragmentIndex = arguments!!.getInt(CURRENT_FRAGMENT_INDEX, 1)
        }
    }

}
