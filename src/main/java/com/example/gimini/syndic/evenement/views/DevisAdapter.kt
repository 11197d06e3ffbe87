/*
 * RecyclerView adapter that turns a list of Devis into cards showing a key, a formatted date and
 * an amount. One caller-supplied click listener is attached to the card, the key text and, when a
 * document exists, the view link. Each of these carries the row position in its tag, so the
 * listener can find the matching Devis.
 */
package com.example.gimini.syndic.evenement.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Devis
import com.example.gimini.utility.Helper
import java.util.ArrayList

class DevisAdapter(val devis: ArrayList<Devis>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DevisAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_devis_card_view)

        val cleTiersSection: TextView = itemView.findViewById(R.id.item_devis_cleTiers_section_text_view)

        val realisePar: TextView = itemView.findViewById(R.id.item_devis_realise_value_text_view)
        val date: TextView = itemView.findViewById(R.id.item_devis_date_value_text_view)
        val montant: TextView = itemView.findViewById(R.id.item_devis_montant_value_text_view)

        val visualiserLayout: LinearLayout = itemView.findViewById(R.id.item_devis_visualiser_linearlayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_devis, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return devis.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The local name shadows the list property; from here on devis is the single row item.
        val devis = devis[position]

        // Keeps only the part after the last dot of numero, so "A.B.42" shows "42"; a value with
        // no dot is shown whole, and null or empty gives empty text.
        val cleTiers = devis.numero?.let { if (it != "") it.substringAfterLast(".") else "" } ?: ""
        holder.cleTiersSection.text = cleTiers

        // Reformats from yyyy-MM-dd to dd/MM/yyyy; null or empty gives empty text without calling
        // the helper.
        val date = devis.dateDevis?.let { if (it != "") Helper.formatDatePerso(it, "yyyy-MM-dd", "dd/MM/yyyy") else ""} ?: ""
        holder.date.text = date

        // Appends the euro sign to the raw amount, so "120" becomes "120€".
        val montant = devis.montant?.let { if (it != "") it + "€" else "" } ?: ""
        holder.montant.text = montant

        val cle = devis.numero?.let { if (it != "") it.substringAfterLast(".") else "" } ?: ""
        holder.realisePar.text = cle
        // The position tag is how the shared listener tells which row was clicked.
        holder.realisePar.tag = position
        holder.realisePar.setOnClickListener(itemClickListener)

        // The view link shows only when numeroDoc is non-empty; otherwise it is GONE and takes no
        // space.
        if (!devis.numeroDoc.isNullOrEmpty()) {
            holder.visualiserLayout.visibility = View.VISIBLE
            holder.visualiserLayout.tag = position
            holder.visualiserLayout.setOnClickListener(itemClickListener)
        } else {
            holder.visualiserLayout.visibility = View.GONE
        }

        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }
}
