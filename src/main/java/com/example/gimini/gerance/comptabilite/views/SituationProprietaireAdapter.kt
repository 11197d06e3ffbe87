/*
 * Binds a list of owner account-statement entries to cards in a RecyclerView. Each bind formats
 * the entry's amounts and date through Helper, shows a document icon when the entry has a
 * document, and shows an "avenir" label when its date is still ahead. It also tags each card with
 * its position so that the one shared click listener can tell which entry was tapped.
 */
package com.example.gimini.gerance.comptabilite.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.SituationProprietaire
import com.example.gimini.utility.Helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SituationProprietaireAdapter(val situationProprietaires: ArrayList<SituationProprietaire>, val itemClickLister: View.OnClickListener
) : RecyclerView.Adapter<SituationProprietaireAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card : CardView = itemView.findViewById(R.id.item_situation_proprietaire_card_view)
        val nom : TextView = itemView.findViewById(R.id.item_situation_proprietaire_nom_textview)
        val debit : TextView = itemView.findViewById(R.id.item_situation_proprietaire_debit_textview)
        val credit : TextView = itemView.findViewById(R.id.item_situation_proprietaire_credit_textview)
        val date : TextView = itemView.findViewById(R.id.item_situation_proprietaire_date_textview)
        val avenir : TextView = itemView.findViewById(R.id.item_situation_proprietaire_avenir_textview)
        val imageView : ImageView = itemView.findViewById(R.id.item_situation_proprietaire_pdf_imageview)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_situation_proprietaire, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return situationProprietaires.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val situationProprietaire : SituationProprietaire = situationProprietaires[position]
        // Minus signs are stripped from credits so they display unsigned: "-120.5" becomes
        // "120.5". A null credit or debit becomes "" before it is formatted.
        val crd = situationProprietaire.credits?.replace("-", "") ?: ""
        val deb = situationProprietaire.debits ?: ""

        holder.credit.text = Helper.convertFloatToStringPrecision2(crd)
        holder.debit.text = Helper.convertFloatToStringPrecision2(deb)
        holder.date.text = Helper.formatDatePerso(situationProprietaire.date, "yyyy-MM-dd", "dd/MM/yy")
        holder.nom.text = situationProprietaire.designation

        // The shared listener reads this tag to find the tapped row. It is set again on every bind
        // because holders are recycled across positions.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)

        val imageView = holder.imageView
        imageView.visibility = if (situationProprietaire.document != "") View.VISIBLE else View.GONE

        val avenir = holder.avenir
        // A null date is passed as "", which fails to parse, so the label stays hidden.
        avenir.visibility = if (isSoon(situationProprietaire.date ?: "")) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when the date, read as yyyy-MM-dd, lies after the current moment. The
     * parsed value is midnight of that day, so an entry dated today returns false. An unparsable
     * string returns false.
     */
    fun isSoon(date: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        val currentDate = cal.time
        val endingDate = try { sdf.parse(date) } catch (e: ParseException) { return false }
        return currentDate.compareTo(endingDate) < 0
    }

}
