/*
 * Shows a searchable list of co-owners with checkboxes. mValues is the full list and filteredList
 * is what is displayed; the Filter replaces filteredList with the names that match without regard
 * to case, then refreshes the whole list. Each bind restores the checkbox from the item's
 * isSelected flag, from notifIntervention and from listeCoproSelect. Checkbox changes go to the
 * ItemClickListener with the item's index in mValues rather than its displayed position. Items
 * whose notifIntervention is "1" are forced to checked, disabled and highlighted, while items with
 * a non-empty cs are only highlighted, and binding writes isSelected back onto the shared
 * Coproprietaire objects.
 */
package com.example.gimini.syndic.coproprietaire.views

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper

import java.util.Locale

/**
 * mValues is the unfiltered source used by the filter and for index lookup. filteredList must
 * start as the list to display and is replaced by publishResults. listeCoproSelect holds the items
 * that must appear checked.
 */
class CoproprietairesAdapter(internal var context: Context,
                             private val mValues: List<Coproprietaire>,
                             private val listeCoproSelect: ArrayList<Coproprietaire>,
                             private var filteredList: List<Coproprietaire>,
                             clickListener: ItemClickListener
)  : RecyclerView.Adapter<CoproprietairesAdapter.ViewHolder>(), Filterable {

    private var itemClickListener: ItemClickListener = clickListener

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView){
        var nomCoproTextView = mView.findViewById<TextView>(R.id.item_coproprietaire_name_text_view)
        var adresseCoproTextView = mView.findViewById<TextView>(R.id.item_coproprietaire_adresse_text_view)
        var cleCoproTextView = mView.findViewById<TextView>(R.id.item_coproprietaire_cle_text_view)
        var icon = mView.findViewById<ImageView>(R.id.item_coproprietaire_image)
        var checkBox = mView.findViewById<CheckBox>(R.id.item_coproprietaire_checkbox)
        var card = mView.findViewById<CardView>(R.id.item_coproprietaire_card_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coproprietaires, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val coproprietaire = filteredList[position]

        var adresse12 = if (coproprietaire.adresse12 != null && coproprietaire.adresse12 != "") "${coproprietaire.adresse12} - " else ""

        val cleList = ArrayList<String>()
        for (l in mValues)
            cleList.add(l.nom.toString())

        // The previous listener is removed first because the holder may be recycled. Otherwise the
        // isChecked assignments below would report this row's state through the old row's
        // callback.
        holder.checkBox.setOnCheckedChangeListener(null)

        holder.nomCoproTextView.text = coproprietaire.nom
        holder.cleCoproTextView.text = coproprietaire.cle
        holder.adresseCoproTextView.text = "$adresse12${Helper.removeDuplicateSpace(coproprietaire.adresse13) ?: ""}"
        holder.icon.setImageResource(R.drawable.coproprietaire)
        val selected = coproprietaire.isSelected
        coproprietaire.isSelected = selected
        holder.checkBox.isChecked = selected && coproprietaire.notifIntervention != "1"
        // A notifIntervention of "1" disables the checkbox; any other value, null included, leaves
        // it enabled.
        holder.checkBox.isEnabled = coproprietaire.notifIntervention != "1"

        // Tapping the card toggles the checkbox, and that change then goes through the
        // checked-change listener set below.
        holder.card.setOnClickListener {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
        }

        // Members notified by mail stay selected and cannot be unchecked
        holder.card.setBackgroundColor(if (coproprietaire.notifIntervention == "1") {
            holder.checkBox.isEnabled = false
            holder.checkBox.isChecked = true
            coproprietaire.isSelected = true
            ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.colorBlueMembreCs)
            // Replaces the toggle listener set above, so tapping a locked card only shows a red
            // snackbar.
            holder.card.setOnClickListener {
                Helper.showSnackbar(holder.card, "Les membres du conseil syndical configurés pour recevoir les notifications par mail ne peuvent pas être désactivés", Color.RED, null).show()
            }
            // This last expression of the branch is the colour that is actually passed to
            // setBackgroundColor.
            ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.colorBlueMembreCs)
        }else{
            // Otherwise cs decides the colour: a non-empty value highlights the card, while null
            // or empty resets it to white for recycled cards.
            if (coproprietaire.cs != null && coproprietaire.cs != ""){
                ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.colorBlueMembreCs)
            }else{
                Color.WHITE
            }
        })

        // Finds the item's index in mValues by comparing cle with case sensitivity. With duplicate
        // keys the last match wins, and with no match ref stays 0. For example, an item with cle
        // "B2" at index 5 of mValues gives ref 5 even when it is row 0 of a filtered list.
        var ref: Int = 0;
        for (l in 0 until mValues.size){
            if (mValues[l].cle.equals(coproprietaire.cle, false)){
                ref = l
            }
        }

        // When it fires, the callback reads filteredList at the bound position and passes the
        // mValues index ref and the new checked state.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            itemClickListener.onItemClicked(
                filteredList[position],
                ref, isChecked)
        }

        // Items already in listeCoproSelect, matched by cle, are checked. Because the listener is
        // attached by now, a box that was unchecked also calls onItemClicked with true.
        for (l in listeCoproSelect){
            if (l.cle == coproprietaire.cle){
                holder.checkBox.isChecked = true
                coproprietaire.isSelected = true
            }
        }
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun getFilter(): Filter {
        return object: Filter(){
            /**
             * An empty query restores the full list. Otherwise both the names and the query are
             * lower-cased, and a name is kept when it contains the query, so "dup" matches
             * "DUPONT".
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val result = if (charSequence.isEmpty()) {
                    mValues
                } else{
                    val resultList = ArrayList<Coproprietaire>()
                    for (element in mValues){
                        if (element.nom!!.toLowerCase(Locale.ROOT).contains(charSequence.toString().lowercase(Locale.getDefault()))){
                            resultList.add(element)
                        }
                    }
                    resultList
                }
                return FilterResults().apply {
                    values = result
                }
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Replaces the displayed list and rebinds every row, since the change is not
                // tracked item by item.
                filteredList = filterResults.values as ArrayList<Coproprietaire>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * position is the index in the unfiltered mValues, not the adapter position of the row.
     */
    interface ItemClickListener {
        fun onItemClicked(item: Coproprietaire, position: Int, isChecked : Boolean)
    }

}
