/*
 * Shows each ParametrageRow's libelle on a card and sends taps on all cards to one shared
 * listener. Each card's tag holds its adapter position so the listener can tell rows apart; segue
 * is never displayed here.
 */
package com.example.gimini.mixte.parametrage.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.mixte.parametrage.models.ParametrageRow

class ParametrageAdapter(
    val parametrageRows: ArrayList<ParametrageRow>,
    val itemClickLister: View.OnClickListener) : RecyclerView.Adapter<ParametrageAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.item_parametrage,
            parent,
            false
        ))
    }

    override fun getItemCount(): Int {
        return parametrageRows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = parametrageRows[position]
        holder.libelle.text = row.libelle

        // The tag is reset on every bind because a holder may be recycled for a different
        // position.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.item_parametrage_card_view)
        val libelle: TextView = itemView.findViewById(R.id.item_parametrage_libelle_text_view)

    }
}
