/*
 * Shows each lot as a clickable card in a RecyclerView. Each card has a label built from the lot's
 * key and type, a reformatted acquisition date, the copro name and an icon chosen from the type.
 * Every card shares the one listener passed in, which can read the clicked position from the
 * card's tag.
 */
package com.example.gimini.syndic.lot.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Lot
import com.example.gimini.utility.Helper
import java.util.Locale

/**
 * Each element of lots must be a Lot, because onBindViewHolder casts it.
 */
class LotAdapter(val lots: ArrayList<out Parcelable>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<LotAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card = itemView.findViewById<CardView>(R.id.item_lot_card_view)
        val type = itemView.findViewById<TextView>(R.id.item_lot_type_text_view)
        val dateAcquis = itemView.findViewById<TextView>(R.id.item_lot_date_text_view)
        val nomCopro = itemView.findViewById<TextView>(R.id.item_lot_nomcopro_text_view)
        val image = itemView.findViewById<ImageView>(R.id.item_lot_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val contactView = LayoutInflater.from(parent.context).inflate(R.layout.item_lot, parent, false)

        return ViewHolder(contactView)
    }

    override fun getItemCount(): Int {
        return lots.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lot = lots[position] as Lot

        val nomCoproText = lot.nomCopro ?: ""
        val numImmeuble = lot.typeLot ?: ""
        val cle = lot.CLE ?: ""
        // Keeps at most the last four characters of CLE. Example: CLE "AB001234" with typeLot
        // "Cave" shows "1234 - Cave", and a null CLE shows " - Cave".
        val finalType = cle.takeLast(4) + " - " + numImmeuble
        val initialDate = lot.dateAcquis
        // Passes the source pattern "ddMMyy" and the display pattern "dd MMMM yyyy" to
        // Helper.formatDatePerso.
        val prolDate = Helper.formatDatePerso(initialDate, "ddMMyy", "dd MMMM yyyy")

        holder.type.text = finalType
        holder.nomCopro.text = nomCoproText
        holder.dateAcquis.text = prolDate

        // The position is reset on every bind because holders are reused. Without it, the shared
        // listener would read a stale lot index.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)

        // set image
        when (lot.typeLot?.toUpperCase(Locale.getDefault())) {
            "CAV", "CAVE" -> holder.image.setImageResource(R.drawable.ss)
            "PARKING", "GARAGE" -> holder.image.setImageResource(R.drawable.garage)
            "STUDIO" -> holder.image.setImageResource(R.drawable.chambre)
            "BOUTIQUE", "APPARTEMENT" -> holder.image.setImageResource(R.drawable.appartment)
            else -> holder.image.setImageResource(R.drawable.lot)
        }
    }
}
