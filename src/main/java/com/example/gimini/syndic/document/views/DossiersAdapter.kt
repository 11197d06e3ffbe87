/*
 * Binds folder rows from maps, reading the folder name under "dossier" and its file count under
 * "count". Every card gets the same click listener, with its row position as the tag.
 */
package com.example.gimini.syndic.document.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import java.util.Locale

class DossiersAdapter(val listeDossier: ArrayList<Map<String, Any?>>,
                            val itemClickListener: View.OnClickListener)
    : RecyclerView.Adapter<DossiersAdapter.ViewHolder>() {

    class ViewHolder : RecyclerView.ViewHolder {
        val card: CardView = itemView.findViewById(R.id.item_dossier_card_view)
        val name: TextView = itemView.findViewById(R.id.item_dossier_name_text_view)
        val number: TextView = itemView.findViewById(R.id.item_dossier_number_text_view)

        constructor(itemView: View) : super(itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dossier, parent, false))
    }

    override fun getItemCount(): Int {
        return listeDossier.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val s = listeDossier[position]
        val nom: String? = s["dossier"] as? String
        // A count that is missing or is not an Int casts to null, and toString then gives the text
        // "null", so the row reads "null Fichiers".
        val count: String = (s["count"] as? Int).toString()

        holder.name.text = nom?.uppercase(Locale.getDefault()) ?: ""
        holder.number.text = "$count Fichiers"
        // The tag is stored on every bind because recycled holders change position.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }
}
