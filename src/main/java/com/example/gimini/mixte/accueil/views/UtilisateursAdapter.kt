/*
 * Shows a checkable, searchable list of users in a RecyclerView. The full list mValues stays
 * fixed, while filteredList holds what is shown; getFilter matches the query against each user's
 * key and swaps the result into filteredList. Binding restores the check state from isSelected and
 * from listeUserSelect. Each check change is reported to ItemClickListener with the user, its
 * index in the full list and the new state.
 */
package com.example.gimini.mixte.accueil.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Utilisateur

import java.util.Locale

class UtilisateursAdapter(
    internal var context: Context, mValues: List<Utilisateur>,
    listeUserSelect: ArrayList<Utilisateur>, filteredList: List<Utilisateur>,
    clickListener: ItemClickListener
) : RecyclerView.Adapter<UtilisateursAdapter.ViewHolder>(), Filterable {
    /**
     * The full unfiltered list, used for filtering and for the index passed to the listener.
     */
    private val mValues: List<Utilisateur>
    /**
     * What is currently displayed; it starts as the constructor's list and is replaced by each
     * filter result.
     */
    private var filteredList: List<Utilisateur>
    private val listeUserSelect: ArrayList<Utilisateur>
    private var itemClickListener: ItemClickListener

    init {
        this.mValues = mValues
        this.filteredList = filteredList
        this.listeUserSelect = listeUserSelect
        this.itemClickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_coproprietaires, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val utilisateur: Utilisateur = filteredList[position]
        val listName: MutableList<String> = ArrayList()
        for (user in mValues) listName.add(user.nom.toString())
        // Drops the listener left from a previous bind, so the setChecked calls below do not
        // report to itemClickListener for the wrong user.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.nomUserTextView.setText(utilisateur.nom)
        holder.cleUserTextView.setText(utilisateur.cle)
        holder.icon.setImageResource(R.drawable.coproprietaire)
        holder.checkBox.setChecked(utilisateur.isSelected)
        // Tapping the card toggles the box, which fires the check listener just like a direct tap.
        holder.card.setOnClickListener({ holder.checkBox.setChecked(!holder.checkBox.isChecked()) })
        // Position of this user in the unfiltered list
        var productPosition: Int = 0
        // Finds the user's index in mValues by key, keeping the last match, or 0 when none
        // matches; for example, keys [A, B, C] filtered to [C] give position 0 here but a
        // productPosition of 2.
        var iteration: Int = 0
        val size: Int = mValues.size
        while (iteration < size) {
            if (mValues[iteration].cle.equals(utilisateur.cle)) productPosition = iteration
            iteration++
        }
        // filteredList[position] is read when the box changes, not at bind time.
        holder.checkBox.setOnCheckedChangeListener({ button, isChecked ->
                itemClickListener.onItemClicked(filteredList[position], productPosition, isChecked)
            })
        // This runs after the listener is attached, so a user in listeUserSelect whose box was
        // unchecked gets reported as checked. isSelected is also set to true, so later binds keep
        // the box checked.
        for (userBuildingSelect in listeUserSelect) if (userBuildingSelect.cle == utilisateur.cle) {
            holder.checkBox.setChecked(true)
            utilisateur.isSelected = true
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query gives the full list; otherwise the filter keeps the users whose key
             * contains the query, ignoring case, and drops users with a null key.
             */
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString: String = charSequence.toString()
                //affectation par défaut de liste source
                val result: List<Utilisateur> = if (charString.length == 0) mValues else {
                    val fitteredList: MutableList<Utilisateur> = ArrayList()
                    //faire les comparaison sur la liste contenant les element filtré
                    for (world in mValues) if (world.cle?.lowercase()
                            ?.contains(charString.lowercase(Locale.getDefault())) == true
                    ) fitteredList.add(world)
                    fitteredList
                }
                val filterResults: FilterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            //affecter la liste contenant les elements filtré au contenu de l'adapter
            //notiffier que les donnée ont chager
            protected override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // This runs on the UI thread after performFiltering finishes in the background;
                // the full refresh rebinds every row against the new list.
                filteredList = filterResults.values as List<Utilisateur>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var cleUserTextView = mView.findViewById<TextView>(R.id.item_coproprietaire_name_text_view)
        var nomUserTextView = mView.findViewById<TextView>(R.id.item_coproprietaire_adresse_text_view)
        var icon = mView.findViewById<ImageView>(R.id.item_coproprietaire_image)
        var checkBox = mView.findViewById<CheckBox>(R.id.item_coproprietaire_checkbox)
        var card = mView.findViewById<CardView>(R.id.item_coproprietaire_card_view)

    }

    /**
     * Receives each check change with the user, its index in mValues and the new state.
     */
    interface ItemClickListener {
        fun onItemClicked(item: Utilisateur?, position: Int, isChecked: Boolean)
    }
}
