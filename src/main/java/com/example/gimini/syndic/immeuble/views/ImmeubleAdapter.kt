/*
 * Shows buildings as RecyclerView cards, inflating item_immeuble for each row and keeping its five
 * views in a ViewHolder. onBindViewHolder casts the element at the given position to Immeuble and
 * fills in the name, address and key. Every card stores its adapter position as its tag and shares
 * the one click listener, so the listener reads the tag to find which row was tapped.
 */
package com.example.gimini.syndic.immeuble.views

import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Immeuble

class ImmeubleAdapter(
    val immeubles: ArrayList<out Parcelable>,
    val itemClickLister: View.OnClickListener
) : RecyclerView.Adapter<ImmeubleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_immeuble, parent, false)
        return ViewHolder(viewItem)
    }

    override fun getItemCount(): Int {
        return immeubles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val immeuble = immeubles[position] as Immeuble
        Log.i("TEST_IMMEUBLE", "à la position $position")
        holder.icon.setImageResource(R.drawable.immeuble)
        holder.name.text = immeuble.nom
        holder.adresse.text = immeuble.adresse
        holder.cle.text = immeuble.cle
        // The tag is set again on every bind because a recycled holder may now show a different
        // position.
        holder.card.tag = position // le tag est la position
        holder.card.setOnClickListener(itemClickLister)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_immeuble_card_view)
        val icon: ImageView = itemView.findViewById(R.id.item_immeuble_image)
        val name: TextView = itemView.findViewById(R.id.item_immeuble_name_text_view)
        val adresse: TextView = itemView.findViewById(R.id.item_immeuble_adresse_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_immeuble_cle_text_view)
    }
}
