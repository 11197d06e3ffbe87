/*
 * Displays the home list in a RecyclerView, mixing header cells and row cells. The view type of
 * each position depends on whether its AccueilSection is an AccueilHeader, and onCreateViewHolder
 * inflates the matching layout. Rows get their image, their label and a count badge fed by the
 * signalements list. Every row card shares one click listener, which finds the tapped entry
 * through the card's tag.
 */
package com.example.gimini.mixte.accueil.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Signalement
import com.example.gimini.mixte.accueil.models.AccueilHeader
import com.example.gimini.mixte.accueil.models.AccueilSection
import com.example.gimini.mixte.accueil.models.AccueilSectionEnum

class AccueilAdapter(
    val accueilSections: ArrayList<AccueilSection>,
    val signalements: ArrayList<Signalement>,
    val itemClickLister: View.OnClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    /**
     * Headers and rows use separate layouts; any entry that is not an AccueilHeader, including an
     * AccueilRow, gets TYPE_ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.item_accueil_header, parent, false)
            return ViewHolderHeader(view)
        } else {
            val view = inflater.inflate(R.layout.item_accueil_row, parent, false)
            return ViewHolderRow(view)
        }
    }

    override fun getItemCount(): Int {
        return accueilSections.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val accueilSection: AccueilSection = accueilSections[position]

        if(holder is ViewHolderHeader) {
            holder.sectionHeader.text = accueilSection.libelle
        } else if(holder is ViewHolderRow) {
            // A recycled holder may still show a previous row's image, so a null imageId clears
            // the image instead of leaving it.
            accueilSection.imageId?.let {
                holder.image.setImageResource(it)
            } ?: holder.image.setImageDrawable(null)
            holder.libelle.text = accueilSection.libelle

            val countSignalement = signalements.size
            // The badge shows only on the row whose segue matches SIGNALEMENTS, and only when the
            // list is non-empty; for example, three signalements make that row show 3, and every
            // other row hides its badge.
            if(countSignalement > 0 && accueilSection.segue == AccueilSectionEnum.SIGNALEMENTS.segue) {
                holder.count.visibility = View.VISIBLE
            } else {
                holder.count.visibility = View.GONE
            }

            holder.count.text = countSignalement.toString()

            holder.card.setOnClickListener(itemClickLister)
            // The tag holds the adapter position, so the shared listener can look up
            // accueilSections[tag].
            holder.card.tag = position
        }
    }

    /**
     * The type is decided by the entry's class, not by its place in the list.
     */
    private fun isPositionHeader(position: Int): Boolean {
        return accueilSections[position] is AccueilHeader
    }

    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_accueil_header_card_view)
        val sectionHeader: TextView = itemView.findViewById(R.id.item_accueil_header_section_textview)
    }

    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_accueil_row_card_view)
        val image: ImageView = itemView.findViewById(R.id.item_accueil_row_image)
        val libelle: TextView = itemView.findViewById(R.id.item_accueil_row_libelle_textview)
        val count: TextView = itemView.findViewById(R.id.item_accueil_row_count_textview)
    }
}
