/*
 * Shows each EtatArchive as a card with its label in upper case, its date reformatted for display,
 * and a fixed PDF icon. Every card shares one click listener. Each card's tag is set to its row
 * position, so the listener can pick the matching archive from listeArchives, which it must read
 * in the same order.
 */
package com.example.gimini.syndic.etatArchive.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.EtatArchive
import com.example.gimini.utility.Helper
import java.util.Locale

class EtatArchivesAdapter(
    val listeArchives: ArrayList<EtatArchive>,
    val itemClickListener: View.OnClickListener
): RecyclerView.Adapter<EtatArchivesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_etat_archive, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listeArchives.size
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val archive = listeArchives[position]

        // A null libelle shows as an empty string.
        holder.name.text = archive.libelle?.uppercase(Locale.getDefault()) ?: ""

        // The archive date is passed to Helper.formatDatePerso with the input pattern yyyy-MM-dd
        // and the output pattern dd MMMM yyyy. The result goes after a fixed French prefix.
        holder.date.text = "Dernière modification le : ${Helper.formatDatePerso(archive.date, "yyyy-MM-dd", "dd MMMM yyyy")}"

        // Storing the position on each bind keeps the tag right after a holder is recycled to
        // another row.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)

        // Every row gets the same drawable whatever the archive holds.
        holder.image.setImageResource(R.drawable.pdf_icon)
    }

    /**
     * The four views are looked up once per holder, not on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_etat_archive_card_view)
        val name: TextView = itemView.findViewById(R.id.item_etat_archive_name_text_view)
        val date: TextView = itemView.findViewById(R.id.item_etat_archive_date_text_view)
        val image: ImageView = itemView.findViewById(R.id.item_etat_archive_image)
    }

}
