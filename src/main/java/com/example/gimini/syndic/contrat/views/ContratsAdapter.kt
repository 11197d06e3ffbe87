/*
 * Binds each Intervenant of contrats to an item_contrat card that shows its cle, metier and start
 * date, plus a PDF icon only when numDoc is non-empty. The card and the icon both carry the row
 * position in their tag and share the one itemClickListener, which reads the tag to know which
 * contract was tapped.
 */
package com.example.gimini.syndic.contrat.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Intervenant
import com.example.gimini.utility.Helper

/**
 * Classe [ContratsAdapter] représentant l'adapter pour le recycler view de la liste des
 * contrats des coproprietaires
 */
class ContratsAdapter(
    val contrats: ArrayList<Intervenant>,
    val itemClickListener: View.OnClickListener
):
    RecyclerView.Adapter<ContratsAdapter.ViewHolder>() {

    /**
     * Inflates with attachToRoot false, because the RecyclerView attaches the row itself;
     * attaching here as well would make the parent reject the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_contrat, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = contrats.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes contrats directly, so the list must stay in step with what the
        // adapter was last notified of, or a bind can pick the wrong contract or go out of range.
        val contrat = contrats[position]

        holder.cle.text = contrat.cle
        holder.metier.text = contrat.metier
        holder.date.text = "Débuté le : ${Helper.formatDatePerso(contrat.dateDebut, "ddMMyy", "dd/MM/yyyy") }"

        // Null and empty numDoc are both treated as no document. The else branch matters because a
        // recycled holder may still show the icon as VISIBLE from an earlier row.
        if (contrat.numDoc != null && contrat.numDoc != "") {
            holder.imagePdf.visibility = View.VISIBLE
            // The tag is rewritten on every bind, so a recycled view always reports the position
            // it currently shows.
            holder.imagePdf.tag = position
            holder.imagePdf.setOnClickListener(itemClickListener)
        } else {
            holder.imagePdf.visibility = View.GONE
        }

        // The card and the icon give the listener the same position, so only the clicked View
        // itself tells the two apart.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }

    /**
     * Classe [ViewHolder] de [ContratsAdapter]
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lookups run once per holder, not on every bind.
         */
        val card    : CardView  = itemView.findViewById(R.id.item_contrat_card_view)
        val cle     : TextView  = itemView.findViewById(R.id.item_contrat_cle_text_view)
        val metier  : TextView  = itemView.findViewById(R.id.item_contrat_metier_text_view)
        val date    : TextView  = itemView.findViewById(R.id.item_contrat_date_text_view)
        val imagePdf: ImageView = itemView.findViewById(R.id.item_contrat_pdf_image)
    }
}
