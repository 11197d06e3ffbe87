/*
 * Binds a list of Travaux records to cards in a RecyclerView, one card per item. Each card shows
 * the numero and libelle, an estimated cost when it is above zero, and the vote date taken from
 * dateDebut. Its background turns green once dateFin is set. All cards share the one click
 * listener passed in, and each card's tag holds its position.
 */
package com.example.gimini.syndic.comptabilite.views

import android.graphics.Color
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Travaux
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper

class EtatDepenseTravauxAdapter(
    val travaux : ArrayList<out Parcelable>,
    val itemClickLister : View.OnClickListener,
) : RecyclerView.Adapter<EtatDepenseTravauxAdapter.ViewHolder>() {


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card : CardView = itemView.findViewById(R.id.item_etat_depense_travaux_card_view)
        val cle : TextView = itemView.findViewById(R.id.item_etat_depense_travaux_cle_textview)
        val sommeBudget: TextView = itemView.findViewById(R.id.item_etat_depense_travaux_montant_textview)
        val dateVote : TextView = itemView.findViewById(R.id.item_etat_depense_travaux_date_textview)
        val relativeLayout : RelativeLayout = itemView.findViewById(R.id.content_relativelayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_etat_depense_travaux, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return travaux.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element must be a Travaux, since the list is typed only as Parcelable and the cast
        // throws otherwise; the local name hides the list from here on.
        val travaux = travaux[position] as Travaux

        val sommeBudget = travaux.sommeBudget?.toFloat()
        // A null, zero or negative budget leaves the text empty. String.format uses the default
        // locale, so 1234.5 shows as 1234.50 in an English locale and 1234,50 in a French one.
        if (sommeBudget != null && sommeBudget > 0){
            val formattedSommeBudget = String.format("%.2f", sommeBudget)
            holder.sommeBudget.text = "Coût estimé des travaux : $formattedSommeBudget\u20AC"
        }
        else{
            holder.sommeBudget.text = ""
        }



        if (travaux.dateFin == null || travaux.dateFin == ""){
            holder.relativeLayout.setBackgroundColor(Color.WHITE)
        }
        else{
            // The colour is resolved through the application context held by RetrofitManager, not
            // the view's own context.
            holder.relativeLayout.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.greenTravaux))
        }
        holder.cle.text = travaux.numero + " - " + travaux.libelle
        holder.dateVote.text = "Voté le : " + Helper.formatDatePerso(travaux.dateDebut, "ddMMyy", "dd MMMM yyyy")
        // This is set on every bind because holders are recycled; without it, a reused card would
        // report the position it was first bound to.
        holder.card.tag = position

        holder.card.setOnClickListener(itemClickLister)
    }

}
