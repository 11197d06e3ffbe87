/*
 * Fills a RecyclerView with one card per claim from a list of Parcelable items, each cast to
 * Sinistre when it is bound. The ViewHolder looks up the card's views once, and onBindViewHolder
 * writes a title naming both parties, the date and the key. Every card shares one click listener
 * and carries its position as its tag.
 */
package com.example.gimini.syndic.sinistre.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Sinistre
import com.example.gimini.utility.Helper

import java.util.ArrayList

/**
 * Any item that is not a Sinistre makes onBindViewHolder throw a ClassCastException.
 */
class SinistreAdapter(val sinistres: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener): RecyclerView.Adapter<SinistreAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
       return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sinistre, parent, false))
    }

    override fun getItemCount(): Int {
        return sinistres.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sinistre = sinistres[position] as Sinistre
        // A "Copropriétaire" with a non-empty name is shown by that name; in every other case the
        // type itself is shown.
        var slesse: String? = ""
        if(sinistre.typeLese != null && sinistre.typeLese.equals("Copropriétaire") && sinistre.nomLese != null && !sinistre.nomLese.equals("")){
            slesse = sinistre.nomLese
        }else{
            slesse = sinistre.typeLese
        }
        var sorigin: String? = ""
        if(sinistre.typeOrigine != null && sinistre.typeOrigine.equals("Copropriétaire") && sinistre.nomOrigin != null && !sinistre.nomOrigin.equals("")){
            sorigin = sinistre.nomOrigin
        }else{
            sorigin = sinistre.typeOrigine
        }
        holder.icon.setImageResource(R.drawable.sinistre)
        // Both labels are lowercased and then capitalized, so "SYNDIC" becomes "Syndic".
        holder.name.text = "Sinistre entre « ${slesse?.toLowerCase()?.capitalize() } » et « ${sorigin?.toLowerCase()?.capitalize()} »"
        // Helper.formatDatePerso gets the input pattern ddMMyy and the output pattern dd MMMM
        // yyyy, so 150324 is meant to read as day 15, the full month name, and 2024.
        holder.date.text = "Constaté le ${Helper.formatDatePerso(sinistre.dateSin, "ddMMyy", "dd MMMM yyyy")}"
        holder.cle.text = sinistre.CLE
        // The tag holds the adapter position, which lets the shared listener tell which card was
        // clicked.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_sinistre_card_view)
        val icon: ImageView = itemView.findViewById(R.id.item_sinistre_image)
        val name: TextView = itemView.findViewById(R.id.item_sinistre_name_text_view)
        val date: TextView = itemView.findViewById(R.id.item_sinistre_date_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_sinistre_cle_text_view)
    }
}
