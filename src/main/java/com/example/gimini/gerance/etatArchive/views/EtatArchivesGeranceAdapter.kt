/*
 * Lists archived PDF documents as cards with the document name, a last-modified date and a fixed
 * PDF icon. Each card is tagged with its position in listeArchives and wired to the single
 * listener given at construction. That listener reads the tag to find the tapped ArchiPdf.
 */
package com.example.gimini.gerance.etatArchive.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.utility.Helper

class EtatArchivesGeranceAdapter(val listeArchives: ArrayList<ArchiPdf>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<EtatArchivesGeranceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EtatArchivesGeranceAdapter.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_etat_archive, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.item_etat_archive_card_view)
        val name: TextView = itemView.findViewById(R.id.item_etat_archive_name_text_view)
        val date: TextView = itemView.findViewById(R.id.item_etat_archive_date_text_view)
        val image: ImageView = itemView.findViewById(R.id.item_etat_archive_image)
    }

    override fun onBindViewHolder(holder: EtatArchivesGeranceAdapter.ViewHolder, position: Int) {

        val archiPdf = listeArchives[position]

        // A null name shows as an empty string, so a recycled row never keeps an earlier title.
        holder.name.text = archiPdf.nom ?: ""
        // The stored date goes to Helper.formatDatePerso with its input pattern "yyyy-MM-dd" and
        // the display pattern "dd MMMM yyyy".
        holder.date.text = "Dernière modification le : ${Helper.formatDatePerso(archiPdf.date, "yyyy-MM-dd", "dd MMMM yyyy")}"
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
        // The icon is set on every bind, so all rows show the same PDF image.
        holder.image.setImageResource(R.drawable.pdf_icon)
    }

    override fun getItemCount(): Int {
        return listeArchives.size
    }
}
