/*
 * Lists the individual entries of an expense line in a RecyclerView, with one layout per item.
 * Each bind casts the element to EtatDepense, splits its string amount into a debit or credit
 * column by sign, shows or hides a document icon and reformats the date. All cards share one click
 * listener and store their position in the tag.
 */
package com.example.gimini.syndic.comptabilite.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.EtatDepense
import com.example.gimini.utility.Helper

/**
 * The list is typed only as Parcelable, but every element is cast to EtatDepense on bind, so an
 * element of any other type throws ClassCastException.
 */
class EtatDepenseDetailAdapter(val etatDepenses: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener) : RecyclerView.Adapter<EtatDepenseDetailAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_etat_depense_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return etatDepenses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var depense = etatDepenses[position] as EtatDepense
        // The string -0 becomes 0 because toFloat would give -0.0, which String.format shows as
        // -0.00€ in the credit column.
        var montantDepense : String? = (if(depense.montant=="-0") depense.montant.replace("-","") else depense.montant)
        // A null or empty amount leaves both columns empty. A non-numeric string makes
        // toFloat() throw NumberFormatException.
        holder.debit.text = ""
        holder.credit.text = ""
        if(montantDepense != null && montantDepense != ""){
            val montant = montantDepense.toFloat()
            // Positive values fill debit. Zero and negative values fill credit and, unlike in
            // EtatDepenseAdapter, keep their sign, so -12.3 shows as -12.30€.
            if(montant>0 && depense.montant != ""){
                holder.debit.text = "${String.format("%.2f", montant)}€"
                holder.credit.text = ""
            }
            else if(montant<=0 && depense.montant != ""){
                holder.debit.text = ""
                holder.credit.text = "${String.format("%.2f", montant)}€"
            }
        }

        // The document icon shows only when doc is non-null and non-empty. Both branches set
        // visibility because holders are recycled.
        if(depense.doc != null && depense.doc != ""){
            holder.image.visibility = View.VISIBLE
        }
        else holder.image.visibility = View.GONE

        // The raw date is passed along with the input pattern yyyy-MM-dd and the output pattern
        // dd/MM/yy.
        holder.date.text = Helper.formatDatePerso(depense.date, "yyyy-MM-dd", "dd/MM/yy")
        holder.libelle.text = depense.libelle ?: ""
        // The tag holds the bind-time position so the shared listener can identify the clicked
        // card.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.item_etat_depense_detail_card_view)
        val date = itemView.findViewById<TextView>(R.id.item_etat_depense_detail_date_textview)
        val libelle = itemView.findViewById<TextView>(R.id.item_etat_depense_detail_libelle_textview)
        val image = itemView.findViewById<ImageView>(R.id.item_etat_depense_detail_pdf_imageview)
        val debit = itemView.findViewById<TextView>(R.id.item_etat_depense_detail_debit_textview)
        val credit = itemView.findViewById<TextView>(R.id.item_etat_depense_detail_credit_textview)
    }

}
