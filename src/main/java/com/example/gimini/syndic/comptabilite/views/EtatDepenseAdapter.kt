/*
 * Shows expense-statement lines in a RecyclerView whose list mixes key headers with nature rows.
 * Whether an element is an EtatDepenseHeader sets its view type, which decides both the layout
 * inflated and the holder filled on bind. Each row puts its amount in a debit or credit column by
 * sign and shows a document icon when any of its entries has a document. The checked flag decides
 * whether rows are labelled with SRU nature fields or regular ones. Row cards share one click
 * listener and carry their position in the tag.
 */
package com.example.gimini.syndic.comptabilite.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.EtatDepense
import com.example.gimini.syndic.comptabilite.models.EtatDepenseHeader
import com.example.gimini.syndic.comptabilite.models.EtatDepenseSection

/**
 * The checked flag is fixed for the adapter's lifetime. When true, rows show natureSru and
 * natureSruDesc; when false, they show nature and natureDesc.
 */
class EtatDepenseAdapter(val etatDepenses: ArrayList<EtatDepenseSection>, val itemClickLister: View.OnClickListener, val checked: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_ITEM = 1
    private var TYPE_HEADER = 0

    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater : LayoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val view: View = inflater.inflate(R.layout.item_etat_depense_header, parent, false)
            ViewHolderHeader(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_etat_depense, parent, false)
            ViewHolderRow(view)
        }
    }

    override fun getItemCount(): Int {
        return etatDepenses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var section = etatDepenses[position]
        if(holder is ViewHolderHeader){
            val montant = section.montant
            // The header text is written only when montant is non-null, and a null amount leaves
            // the TextView as it is. For example, cle A, cleDesc Eau and montant 300.0 give "A -
            // Eau (300.00€)" in an English locale.
            if(montant != null){
                val viewHolder = holder as ViewHolderHeader
                viewHolder.sectionHeader.text = "${section.cle} - ${section.cleDesc} (${String.format("%.2f", montant)}€)"
            }
        }else{
            if(holder is ViewHolderRow){
                val viewHolder = holder as ViewHolderRow
                val montantNature = section.montantNature
                val ecritures = section.ecritures

                // Positive amounts go to debit. Zero and negative amounts go to credit with the
                // minus removed, so -42.5 shows as 42.50€. The other column is blanked, and a null
                // montantNature leaves both columns untouched.
                if(montantNature != null){
                    if(montantNature>0){
                        viewHolder.debit.text = "${String.format("%.2f", montantNature)}€"
                        viewHolder.credit.text = ""
                    }else if(montantNature<=0){
                        viewHolder.debit.text = ""
                        viewHolder.credit.text = "${String.format("%.2f", montantNature).replace("-","")}€"
                    }
                }

                // The icon starts hidden and is shown as soon as one entry has a non-null,
                // non-empty doc. The loop stops there, and an empty ecritures list keeps the icon
                // hidden.
                viewHolder.image.visibility = View.GONE
                for(compte :EtatDepense in ecritures){
                    if(compte.doc != null && compte.doc != ""){
                        viewHolder.image.visibility = View.VISIBLE
                        break
                    }
                    else viewHolder.image.visibility = View.GONE
                }

                if(checked){
                    viewHolder.cle.text = section.natureSru
                    viewHolder.nom.text = section.natureSruDesc
                }else {
                    viewHolder.cle.text = section.nature
                    viewHolder.nom.text = section.natureDesc
                }

                viewHolder.card.setOnClickListener(itemClickLister)
                // The tag stores the bind-time position so the click listener, which receives the
                // card, can tell which row was tapped.
                viewHolder.card.tag = position
            }

        }

    }

    private fun isPositionHeader(position: Int): Boolean {
        return etatDepenses[position] is EtatDepenseHeader
    }

    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card = itemView.findViewById(R.id.item_etat_depense_header_card_view) as CardView
        val sectionHeader = itemView.findViewById(R.id.item_etat_depense_header_section_textview) as TextView
    }

    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card = itemView.findViewById(R.id.item_etat_depense_card_view) as CardView
        val cle = itemView.findViewById(R.id.item_etat_depense_cle_textview) as TextView
        val image = itemView.findViewById(R.id.item_etat_depense_pdf_imageview) as ImageView
        val nom = itemView.findViewById(R.id.item_etat_depense_nom_textview) as TextView
        val debit = itemView.findViewById(R.id.item_etat_depense_debit_textview) as TextView
        val credit = itemView.findViewById(R.id.item_etat_depense_credit_textview) as TextView
    }

}
