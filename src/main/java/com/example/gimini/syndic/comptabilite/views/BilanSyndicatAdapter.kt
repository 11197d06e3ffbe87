/*
 * Binds BilanSyndicat entries into item_bilan_syndicat cards for a RecyclerView. The list is typed
 * as Parcelable and each element is cast when bound, so any other element type throws
 * ClassCastException. Every card carries its adapter position as its tag and gets the one shared
 * click listener, which can read that tag to find the clicked entry.
 */
package com.example.gimini.syndic.comptabilite.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.utility.Helper

import java.util.ArrayList

class BilanSyndicatAdapter(val bilanSyndicats: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener): RecyclerView.Adapter<BilanSyndicatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BilanSyndicatAdapter.ViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_bilan_syndicat, parent, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return bilanSyndicats.size
    }

    override fun onBindViewHolder(holder: BilanSyndicatAdapter.ViewHolder, position: Int) {
        val bilanSyndicat = bilanSyndicats.get(position) as BilanSyndicat

        // A somme of exactly "-0" loses its minus sign so it shows as a plain zero; any other
        // string, null included, passes through unchanged.
        val solde = if(bilanSyndicat.somme.equals("-0")) bilanSyndicat.somme.replace("-","") else bilanSyndicat.somme
        val valeur = solde?.toFloatOrNull()
        // Both texts start empty, so a null or unparsable somme shows no debit and no credit.
        holder.debit.text = ("")
        holder.credit.text = ("")
        if(valeur != null){
            // Positive values fill the debit column, and zero or negative values fill the credit
            // column, with the sign kept in the string passed to Helper: "12.5" goes to debit,
            // while "-3" and "0" go to credit.
            if(valeur > 0 && bilanSyndicat.somme != ""){
                holder.debit.text = Helper.convertFloatToStringPrecision2(solde)
                holder.credit.text = ("")
            }else if(valeur <= 0 && bilanSyndicat.somme != ""){
                holder.debit.text = ("")
                holder.credit.text = Helper.convertFloatToStringPrecision2(solde)
            }
        }



        holder.cle.text = bilanSyndicat.compte
        holder.nom.text = bilanSyndicat.nom
        // The tag is set again on every bind because a recycled card can move to a different
        // position.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }

    /**
     * Looks up the five views once per inflated row, so binding does no further view searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        val card: CardView = itemView.findViewById(R.id.item_bilan_syndicat_card_view)
        val nom: TextView = itemView.findViewById(R.id.item_bilan_syndicat_nom_textview)
        val debit: TextView = itemView.findViewById(R.id.item_bilan_syndicat_debit_textview)
        val credit: TextView = itemView.findViewById(R.id.item_bilan_syndicat_credit_textview)
        val cle: TextView = itemView.findViewById(R.id.item_bilan_syndicat_cle_textview)

    }

}
