/*
 * Lists one day's appointments in a RecyclerView with a date header on top. Position 0 is always
 * the header, and positions 1 to n show dayAgendas[position - 1], so the adapter reports one item
 * more than the list holds. Every row card shares one click listener and carries its list index in
 * its tag, so the listener can find the clicked Agenda. A row's colours come from its status, with
 * done taking precedence over important.
 */
package com.example.gimini.mixte.agenda.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Agenda
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.capitalizeWords
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class AgendaAdapter(val dayAgendas: ArrayList<Agenda>, val itemClickLister: View.OnClickListener, val selectedDate: LocalDate?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_HEADER = 0
    private val TYPE_ROW = 1

    /**
     * Only position 0 gets the header type, and every other position gets the row type.
     */
    override fun getItemViewType(position: Int): Int {
        if (isPositionHeader(position)) return TYPE_HEADER
        return TYPE_ROW
    }

    /**
     * Inflates the header layout or the row layout to match the view type returned above.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val vh = if (viewType == TYPE_HEADER) {
            val v = inflater.inflate(R.layout.item_agenda_header, parent, false)
            ViewHolderHeader(v)
        } else {
            val v = inflater.inflate(R.layout.item_agenda, parent, false)
            ViewHolderRow(v)
        }
        return vh
    }

    // one extra item for the date header
    override fun getItemCount(): Int {
        return dayAgendas.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AgendaAdapter.ViewHolderHeader) {

            // ofPattern without a Locale formats the month name in the default locale. A null
            // selectedDate leaves the header empty.
            val frFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")
            holder.date.text = selectedDate?.format(frFormatter) ?: ""

        } else if (holder is AgendaAdapter.ViewHolderRow) {

            // Removes the header's slot from the position, so position 1 maps to index 0.
            val positionn = position - 1

            val agenda = dayAgendas[positionn]
            // A null or empty typeTache falls back to "RDV".
            val libelleDisplayed = if (agenda.typeTache.isNullOrEmpty().not()) agenda.typeTache else "RDV"
            holder.type.text = (libelleDisplayed + " - " + "${agenda.utilisateur ?: ""}")
            // Both the lowercase and the uppercase markers become line breaks, and then the text
            // is trimmed. A null title shows as empty.
            holder.titre.text = agenda.titre?.replace("_rc_", "\n")
                ?.replace("_RC_", "\n")
                ?.trim() ?: ""
            // A value such as "1415" shows as "14:15". With no start time, the row shows
            // "journée".
            if (agenda.rdvHeure.isNullOrEmpty().not())
                holder.horaire.text = "${agenda.rdvHeure?.substring(0, 2)}:${agenda.rdvHeure?.takeLast(2)}"
            else
                holder.horaire.text = "journée"

            // Unlike the details screen, there is no fallback sentence here. An empty
            // tacheConcerne still yields " concerné : " followed by the code.
            holder.concerne.text =
                "${capitalizeWords(agenda.tacheConcerne?.lowercase(Locale.getDefault()) ?: "")} concerné : ${agenda.code ?: ""}"
            // Every branch sets both cards, because a recycled holder would otherwise keep the
            // colours from its previous row. A row marked both done and important turns green.
            if (agenda.traite == "1") {
                // The colour is resolved through the application context held by
                // RetrofitManager.instance.
                holder.round.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.systemGreen
                ))
                holder.horaireCv.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.systemGreen
                ))
            } else if (agenda.important == "1") {
                holder.round.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.redNotification
                ))
                holder.horaireCv.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.redNotification
                ))
            } else {
                holder.round.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.jauneTimci
                ))
                holder.horaireCv.setCardBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext,
                    R.color.jauneTimci
                ))
            }
            holder.card.setOnClickListener(itemClickLister)
            // The tag holds the index into dayAgendas, not the adapter position, so the listener
            // must read the tag and not the holder's position.
            holder.card.tag = positionn
        }
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    /**
     * Holds the header's date text and its card.
     */
    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.item_agenda_header_date_textview)
        val card: CardView = itemView.findViewById(R.id.item_agenda_header_card_view)
    }

    /**
     * Caches the row's views once per inflated item, so binding does no view lookups.
     */
    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_agenda_row_card_view)
        val round: CardView = itemView.findViewById(R.id.item_agenda_row_round_card_view)
        val type: TextView = itemView.findViewById(R.id.item_agenda_row_type_textview)
        val titre: TextView = itemView.findViewById(R.id.item_agenda_row_titre_textview)
        val concerne: TextView = itemView.findViewById(R.id.item_agenda_row_concerne_textview)
        val horaire: TextView = itemView.findViewById(R.id.item_agenda_row_horaire_textview)
        val horaireCv: CardView = itemView.findViewById(R.id.item_agenda_row_horaire_card_view)
    }
}
