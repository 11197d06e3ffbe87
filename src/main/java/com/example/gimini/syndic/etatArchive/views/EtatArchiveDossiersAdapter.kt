/*
 * Shows a list of folder maps as cards, each with the folder name in upper case and a file count
 * read from the "dossier" and "count" keys. One click listener serves every card. Each card's tag
 * holds its row position, so the listener can find the matching map in listeDossier.
 */
package com.example.gimini.syndic.etatArchive.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import java.util.Locale

class EtatArchiveDossiersAdapter(
    val listeDossier: ArrayList<Map<String, Any?>>,
    val itemClickListener: View.OnClickListener
): RecyclerView.Adapter<EtatArchiveDossiersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_etat_archive_dossier, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listeDossier.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dossier = listeDossier[position]
        val nom = dossier["dossier"] as? String
        // A missing "count" entry, or one that is not an Int, gives null from the safe cast, and
        // toString turns that into the text "null".
        val number = (dossier["count"] as? Int).toString()

        // A missing or non-String "dossier" value shows as an empty name instead of failing.
        holder.name.text = nom?.uppercase(Locale.getDefault()) ?: ""
        holder.number.text = "$number Fichiers"

        // The tag is reset on every bind because holders are recycled, so a reused card reports
        // its current position. For example, a holder first bound at 0 and rebound at 7 reports 7.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_etat_archive_dossier_card_view)
        val name: TextView = itemView.findViewById(R.id.item_etat_archive_dossier_name_text_view)
        val number: TextView = itemView.findViewById(R.id.item_etat_archive_dossier_number_text_view)
    }
}
