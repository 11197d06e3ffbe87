/*
 * Fills a RecyclerView with one card per follow-up entry of a claim, casting each Parcelable item
 * to SuiviSinistre. The date and the point number are not separate fields: both are cut out of the
 * entry's key. A tag decides whether the "en cours" label shows, and each card carries its
 * position as the tag read by the shared listener.
 */
package com.example.gimini.syndic.sinistre.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.utility.Helper

import java.util.ArrayList

class SuiviSinistreAdapter(val suiviSinistres: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener): RecyclerView.Adapter<SuiviSinistreAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_suivi_sinistre, parent, false))
    }

    override fun getItemCount(): Int {
        return suiviSinistres.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suiviSinistre = suiviSinistres[position] as SuiviSinistre
        // The key holds a yyMMdd date at the start of its last 9 chars and the point number in its last 2
        val strDate = suiviSinistre.cle?.takeLast(9)
        // takeLast returns the whole string when the key has fewer than 9 chars, so the key needs
        // at least 6 chars for substring(0, 6) not to throw; a null key gives a null date.
        val suiviDate = if(suiviSinistre.cle != null && strDate != null) strDate.substring(0, 6) else null
        val point = suiviSinistre.cle?.takeLast(2)
        val sdate = Helper.formatDatePerso(suiviDate, "yyMMdd", "dd MMM yyyy")
        holder.date.text = sdate
        // Only an empty tag hides the label; any other tag value shows it.
        if(suiviSinistre.tag != ""){
            holder.enCours.visibility = View.VISIBLE
        }else{
            holder.enCours.visibility = View.GONE
        }
        holder.point.text = point ?: ""
        // The text is lowercased and then capitalized, every "å" is removed, and a null
        // description shows as empty text.
        holder.description.text = suiviSinistre.description?.toLowerCase()?.capitalize()?.replace("å", "") ?: ""
        // The position stored as the card's tag is what lets the shared listener find the clicked
        // entry in suiviSinistres.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_suivi_sinistre_card_view)
        val description: TextView = itemView.findViewById(R.id.item_suivi_sinistre_description_text_view)
        val enCours: TextView = itemView.findViewById(R.id.item_suivi_sinistre_encours_text_view)
        val date: TextView = itemView.findViewById(R.id.item_suivi_sinistre_date_text_view)
        val point: TextView = itemView.findViewById(R.id.item_suivi_sinistre_point_text_view)
    }
}
