/*
 * Displays a list of co-owners in a RecyclerView, inflating item_coproprietaire for each row and
 * filling the name, address, key and background from the Coproprietaire at that position. One
 * OnClickListener is shared by every card. Each card carries its position as its tag, so that
 * listener can tell which row was clicked from the view it receives. The adapter only reads the
 * list and never changes it.
 */
package com.example.gimini.syndic.coproprietaire.views

import android.graphics.Color
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper

class CoproprietaireAdapter(val coproprietaires: ArrayList<out Parcelable>,
                            val itemClickLister: View.OnClickListener) : RecyclerView.Adapter<CoproprietaireAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once, when the holder is created, so that binding does not repeat
     * findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card: CardView = itemView.findViewById(R.id.item_coproprietaire_card_view)
        val icon: ImageView = itemView.findViewById(R.id.item_coproprietaire_image)
        val name: TextView = itemView.findViewById(R.id.item_coproprietaire_name_text_view)
        val adresse: TextView = itemView.findViewById(R.id.item_coproprietaire_adresse_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_coproprietaire_cle_text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coproprietaire, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = coproprietaires.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is typed as Parcelable, so each element must really be a Coproprietaire or this
        // cast throws ClassCastException.
        val coproprietaire: Coproprietaire = coproprietaires[position] as Coproprietaire

        // Adds a separator after a non-empty first address line, so "Bât A" becomes "Bât A - ". A
        // null or empty line gives nothing, and only the second line shows.
        var adresse12 = if (coproprietaire.adresse12 != null && coproprietaire.adresse12 != "") "${coproprietaire.adresse12} - " else ""


        holder.icon.setImageResource(R.drawable.coproprietaire)
        holder.name.text = coproprietaire.nom
        // A null result from removeDuplicateSpace is shown as an empty string rather than the text
        // "null".
        holder.adresse.text = "$adresse12${Helper.removeDuplicateSpace(coproprietaire.adresse13) ?: ""}"
        holder.cle.text = coproprietaire.cle
        // The shared click listener reads this tag to know which position was clicked. It is set
        // again on every bind because holders are recycled.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
        // Members of the conseil syndical are highlighted
        if (coproprietaire.cs != null && coproprietaire.cs != ""){
            holder.card.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,R.color.colorBlueMembreCs))
        }else{
            // The card is set back to white because a recycled card may still carry the highlight
            // from an earlier row.
            holder.card.setBackgroundColor(Color.WHITE)
        }
    }
}
