/*
 * Lists intervenants as cards showing their names, backed directly by the list the caller passes
 * in. Both the card and its delete button send clicks to the same listener and carry the row
 * position as their tag. The listener must therefore tell a card click from a delete click by
 * which view fired, then use the tag. It can then call removeAt with that position.
 */
package com.example.gimini.syndic.demande.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Intervenant

class DemandeIntervenansAdapter(val intervenants : ArrayList<Intervenant>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DemandeIntervenansAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_demande_intervenant, parent, false)
        val context : Context = parent.context
        return ViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return intervenants.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val intervenant = intervenants[position]
        holder.titre.text = intervenant.nom
        holder.card.tag = position
        // Card and delete share one listener, so the clicked view, not the tag, tells the two
        // actions apart.
        holder.card.setOnClickListener(itemClickListener)
        holder.delete.tag = position
        holder.delete.setOnClickListener(itemClickListener)
    }

    /**
     * Every row is rebound after removal so that position tags on later rows shift down by one.
     */
    fun removeAt(position: Int) {
        intervenants.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_demande_intervenant_card_view)
        val image : ImageView = itemView.findViewById(R.id.item_demande_intervenant_image)
        val titre: TextView = itemView.findViewById(R.id.item_demande_intervenant_titre_textview)
        val delete : ImageView = itemView.findViewById(R.id.item_delete_intervenant_image)
    }



}
