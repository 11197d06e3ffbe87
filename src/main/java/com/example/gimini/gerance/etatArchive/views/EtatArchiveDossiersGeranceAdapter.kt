/*
 * Lists archive folders as cards, each showing the folder name in upper case and a file count.
 * Every row reads a map with "dossier" and "count" keys. Each card carries its adapter position as
 * its tag, so the shared click listener can find the tapped entry.
 */
package com.example.gimini.gerance.etatArchive.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R

class EtatArchiveDossiersGeranceAdapter(val listeDossier: ArrayList<Map<String, Any>>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<EtatArchiveDossiersGeranceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_etat_archive_dossier, parent, false))
    }

    override fun getItemCount(): Int = listeDossier.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val map = listeDossier[position]
        // A missing or non-String "dossier" value shows as an empty name.
        val dossier = map["dossier"] as? String
        val count = (map["count"] as? Int).toString()

        holder.name.text = dossier?.uppercase() ?: ""
        // Only counts above 1 take the plural: 3 gives "3 Fichiers", while 1 gives "1 Fichier" and
        // 0 gives "0 Fichier".
        if (count.toInt() > 1) holder.number.text = "$count Fichiers" else holder.number.text = "$count Fichier"

        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_etat_archive_dossier_card_view)
        val name: TextView = itemView.findViewById(R.id.item_etat_archive_dossier_name_text_view)
        val number: TextView = itemView.findViewById(R.id.item_etat_archive_dossier_number_text_view)
    }
}
