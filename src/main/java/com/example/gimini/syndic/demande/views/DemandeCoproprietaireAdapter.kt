/*
 * Shows a list of co-owners as cards, each with a name, a fixed tinted icon and a delete button.
 * The adapter works directly on the list it is given, so removals change the caller's list too.
 * Each row's delete button stores its position in its tag and reports clicks to one shared
 * listener. That listener can read the tag and pass it to removeAt.
 */
package com.example.gimini.syndic.demande.views

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire

class DemandeCoproprietaireAdapter(val coproprietaires : ArrayList<Coproprietaire>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DemandeCoproprietaireAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_demande_coproprieraire, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return coproprietaires.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val coproprietaire = coproprietaires[position]
        holder.titre.text = coproprietaire.nom
        // Every row shows the same drawable, filtered to opaque black, whatever the co-owner.
        holder.image.setImageResource(R.drawable.coproprietaire)
        holder.image.setColorFilter(Color.argb(255, 0, 0, 0));
        // The tags hold adapter positions, which is how the shared listener tells rows apart.
        holder.card.tag = position
        holder.delete.tag = position
        holder.delete.setOnClickListener(itemClickListener)
    }

    /**
     * After a removal, rows below it still carry their old position tags, so notifyDataSetChanged
     * rebinds every row to refresh them.
     */
    fun removeAt(position: Int) {
        coproprietaires.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_demande_coproprietaire_card_view)
        val image : ImageView = itemView.findViewById(R.id.item_demande_coproprietaire_image)
        val titre: TextView = itemView.findViewById(R.id.item_demande_coproprietaire_titre_textview)
        val delete : ImageView = itemView.findViewById(R.id.item_delete_coproprietaire_image)
    }

}
