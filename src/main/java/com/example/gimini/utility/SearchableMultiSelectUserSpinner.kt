/*
 * Mirrors the Coproprietaire picker for Utilisateur entries. A search box filters the
 * UtilisateursAdapter, and row toggles set isSelected on the matching item of the caller's
 * utilisateurItems. The done button collects every flagged user, whether visible or filtered out,
 * and hands the list to SelectionCompleteUserListener. Flags are set directly on the passed
 * objects, so they remain set after the dialog closes.
 */
package com.example.gimini.utility

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Utilisateur
import com.example.gimini.mixte.accueil.views.UtilisateursAdapter

class SearchableMultiSelectUserSpinner {

    companion object {

        fun show(
            context: Context,
            title: String,
            doneButtonText: String,
            utilisateurItems: List<Utilisateur>,
            utilisateurItemsSelect: ArrayList<Utilisateur>,
            selectionCompleteUserListener: SelectionCompleteUserListener
        ) {
            val builder = AlertDialog.Builder(context)
            val inflater = LayoutInflater.from(context)
            val v = inflater.inflate(R.layout.searchable_list_layout, null)

            builder.setView(v)
            builder.setTitle(title)
            val searchView = v.findViewById<SearchView>(R.id.searchView)
            val mRecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
            val mLayoutManager = LinearLayoutManager(context)

            val mAdapter = UtilisateursAdapter(
                context,
                utilisateurItems,
                utilisateurItemsSelect,
                utilisateurItems,
                object : UtilisateursAdapter.ItemClickListener{
                    override fun onItemClicked(item: Utilisateur?, position: Int, value: Boolean) {
                        for (i in 0 until utilisateurItems.size){
                            // The adapter may pass a null item, and the safe call keeps that from
                            // throwing. Items are matched by cle instead of by position, so the
                            // full list gets updated correctly even while filtered.
                            if (utilisateurItems[i].cle == item?.cle){
                                utilisateurItems[i].isSelected = value
                                break
                            }
                        }
                    }
                }
            )

            // Turning off the item animator lets rows update directly when filtering or toggling.
            mRecyclerView.itemAnimator = null
            mRecyclerView.layoutManager = mLayoutManager
            mRecyclerView.adapter = mAdapter

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String): Boolean
                {
                    // Submitting the query adds nothing, since the list is filtered on each
                    // change.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean
                {
                    // Each change to the text, even an empty one, refilters the adapter.
                    mAdapter.filter.filter(newText)
                    return false
                }

            })

            // The listener is called only from this button, even when nothing is selected. The
            // order of the result follows utilisateurItems.
            builder.setPositiveButton(doneButtonText) { dialog, _ ->
                dialog.dismiss()
                val selectedUtilisateurs = ArrayList<Utilisateur>()
                for (utilisateur in utilisateurItems){
                    if (utilisateur.isSelected)
                        selectedUtilisateurs.add(utilisateur)
                }
                selectionCompleteUserListener.onCompleteUserSelection(selectedUtilisateurs)
            }

            builder.show()

        }

    }

}
