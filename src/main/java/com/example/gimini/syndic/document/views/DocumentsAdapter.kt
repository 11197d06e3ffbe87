/*
 * Binds a list of Document entities to RecyclerView rows built from item_document. Each row shows
 * the upper-cased name, a formatted modification date and an icon chosen by file extension. Every
 * card shares one click listener and carries its row position as a tag, so that listener can tell
 * the rows apart.
 */
package com.example.gimini.syndic.document.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.utility.Helper
import java.util.Locale

class DocumentsAdapter(val listeDocuments: ArrayList<Document>,
                            val itemClickListener: View.OnClickListener)
    : RecyclerView.Adapter<DocumentsAdapter.ViewHolder>() {

    class ViewHolder : RecyclerView.ViewHolder {
        val card: CardView = itemView.findViewById(R.id.item_document_card_view)
        val name: TextView = itemView.findViewById(R.id.item_document_name_text_view)
        val date: TextView = itemView.findViewById(R.id.item_document_date_text_view)
        val image: ImageView = itemView.findViewById(R.id.item_document_image)

        constructor(itemView: View) : super(itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_document, parent, false))
    }

    override fun getItemCount(): Int {
        return listeDocuments.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val s: Document = listeDocuments[position]

        // A null name shows as empty text; otherwise the name is upper-cased with the device
        // locale.
        holder.name.text = s.nom?.uppercase(Locale.getDefault()) ?: ""
        holder.date.text = "Dernière modification le : " + Helper.formatDatePerso(s.date, "yyyy-MM-dd", "dd MMMM yyyy")
        // The tag is reset on every bind because recycled holders move between positions; a stale
        // tag would point the shared listener at the wrong document.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)

        // Lowercasing first lets "PDF" and "pdf" match the same branch; a null or unlisted
        // extension, such as "txt", falls through to the unknown icon.
        when (s.ext?.lowercase(Locale.getDefault())) {
            "pdf" -> holder.image.setImageResource(R.drawable.pdf_icon)
            "jpg" -> holder.image.setImageResource(R.drawable.jpg_icon)
            "jpeg" -> holder.image.setImageResource(R.drawable.jpeg_icon)
            "png" -> holder.image.setImageResource(R.drawable.png_icon)
            "xlsx" -> holder.image.setImageResource(R.drawable.excel_icon)
            "xls" -> holder.image.setImageResource(R.drawable.excel_icon)
            "docx" -> holder.image.setImageResource(R.drawable.word_icon)
            "doc" -> holder.image.setImageResource(R.drawable.word_icon)
            else -> holder.image.setImageResource(R.drawable.unknown)
        }
    }
}
