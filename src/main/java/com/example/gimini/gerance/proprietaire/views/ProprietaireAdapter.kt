/*
 * Shows a list of Proprietaire records as item_proprietaire rows in a RecyclerView.
 * onCreateViewHolder inflates a row, ViewHolder keeps its views, and onBindViewHolder fills them
 * from the record at each position. All cards share the one click listener given to the
 * constructor.
 */
package com.example.gimini.gerance.proprietaire.views

import android.annotation.SuppressLint
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Proprietaire
import com.example.gimini.utility.Helper
import com.example.gimini.utility.capitalizeWords
import java.util.ArrayList

class ProprietaireAdapter(val proprietaires:ArrayList<out Parcelable>, val itemClickLister :View.OnClickListener):
    RecyclerView.Adapter<ProprietaireAdapter.ViewHolder>(){
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val card :CardView =itemView.findViewById(R.id.item_proprietaire_card_view)
        val icon :ImageView =itemView.findViewById(R.id.item_proprietaire_image)
        val name :TextView =itemView.findViewById(R.id.item_proprietaire_name_text_view)
        val adresse :TextView =itemView.findViewById(R.id.item_proprietaire_adresse_text_view)
        val cle :TextView =itemView.findViewById(R.id.item_proprietaire_cle_text_view)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Passing false inflates with the parent's layout params but leaves attaching the row to
        // the RecyclerView.
        val proprietaireView=layoutInflater.inflate(R.layout.item_proprietaire,parent,false)
        return ViewHolder(proprietaireView)
    }

    override fun getItemCount(): Int = proprietaires.size
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every element must be a Proprietaire, because any other Parcelable makes this cast throw
        // when its row is bound.
        val proprietaire=proprietaires[position] as Proprietaire
        var codePostal = ""
        // A null or empty postal code leaves codePostal empty, so the address line ends with one
        // trailing space and no dash.
        if(proprietaire.codePostalLot!=null && proprietaire.codePostalLot !=""){
            codePostal="- ${Helper.removeDuplicateSpace(proprietaire.codePostalLot?.lowercase().capitalizeWords())}"
        }
        holder.icon.setImageResource(R.drawable.coproprietaire)
        // A null name shows as empty text instead of "null".
        holder.name.text=proprietaire.nom?.lowercase()?.capitalizeWords() ?: ""
        holder.adresse.text="${Helper.removeDuplicateSpace(proprietaire.adresseLot?.lowercase()?.capitalizeWords() )} $codePostal"

        holder.cle.text=proprietaire.cle
        // The position is read back by the click listener to find the item
        holder.card.tag=position
        // A card rebound to a new position gets its tag overwritten, so the listener reads the
        // current position.
        holder.card.setOnClickListener(itemClickLister)
    }
}
