/*
 * Shows BilanDetailCompte entries in item_bilan_syndicat_details_compte cards, one per
 * RecyclerView row. Binding splits montant into debit or credit by the same rule as
 * BilanSyndicatAdapter, reformats the date, hides the document icon when doc is empty and numEtat
 * is null or empty, and uses isSoon to show the avenir label for dates after now. Elements are
 * cast when bound, so the list must hold only BilanDetailCompte; each card carries its position as
 * its tag for the shared click listener.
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
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.utility.Helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class BilanSyndicatDetailsCompteAdapter(val bilanDetailComptes: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener): RecyclerView.Adapter<BilanSyndicatDetailsCompteAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BilanSyndicatDetailsCompteAdapter.ViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_bilan_syndicat_details_compte, parent, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return bilanDetailComptes.size
    }

    override fun onBindViewHolder(holder: BilanSyndicatDetailsCompteAdapter.ViewHolder, position: Int) {
        val bilanDetailCompte = bilanDetailComptes.get(position) as BilanDetailCompte
        // "-0" becomes "0" so a zero entry never shows a minus sign.
        val montant = if(bilanDetailCompte.montant.equals("-0")) bilanDetailCompte.montant.replace("-","") else bilanDetailCompte.montant
        // A null or unparsable montant leaves both texts empty.
        val valeur = montant?.toFloatOrNull()
        holder.debit.text = ("")
        holder.credit.text = ("")
        if(valeur != null){
            // Positive goes to debit, and zero or negative goes to credit: "40" shows under debit,
            // while "-40" and "0" show under credit.
            if(valeur > 0 && bilanDetailCompte.montant != ""){
                holder.debit.text = Helper.convertFloatToStringPrecision2(montant)
                holder.credit.text = ("")
            }else if(valeur <= 0 && bilanDetailCompte.montant != ""){
                holder.debit.text = ("")
                holder.credit.text = Helper.convertFloatToStringPrecision2(montant)
            }
        }

        // Helper converts the stored yyyy-MM-dd date to the dd/MM/yy pattern for display.
        holder.date.text = Helper.formatDatePerso(bilanDetailCompte.date,"yyyy-MM-dd","dd/MM/yy")

        holder.nom.text = bilanDetailCompte.libelle

        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)

        // The document icon is hidden when the entry has neither a document nor a statement number
        holder.imageView.visibility = if((bilanDetailCompte.doc.equals("") && (bilanDetailCompte.numEtat==null || bilanDetailCompte.numEtat.equals("")))) View.GONE else View.VISIBLE

        // A null date becomes an empty string, which fails to parse, so the avenir label stays
        // hidden.
        holder.avenir.visibility = if(isSoon(bilanDetailCompte.date ?: "")) View.VISIBLE else View.GONE

    }

    /**
     * Parses the date as local midnight of that day and compares it with the current time, so
     * today's date returns false and only tomorrow or later returns true; any string the parser
     * rejects also returns false.
     */
    fun isSoon(date: String):Boolean{
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            Calendar.getInstance().time < format.parse(date)
        } catch (e: ParseException) {
            false
        }
    }

    /**
     * Holds the card and its six child views, looked up once when the row is inflated.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val card: CardView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_card_view)
        val nom: TextView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_nom_textview)
        val debit: TextView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_debit_textview)
        val credit: TextView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_credit_textview)
        val date: TextView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_date_textview)
        val avenir: TextView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_avenir_textview)
        val imageView: ImageView = itemView.findViewById(R.id.item_bilan_syndicat_details_compte_pdf_imageview)

    }

}
