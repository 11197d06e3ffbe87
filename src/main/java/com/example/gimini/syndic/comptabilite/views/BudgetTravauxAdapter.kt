/*
 * Displays a works-budget list in a RecyclerView that mixes header rows and detail rows in one
 * list of BudgetTravauxSection. The runtime class of each element sets its view type, so
 * onCreateViewHolder inflates the header or row layout and onBindViewHolder fills the matching
 * holder. A row is highlighted when one of its entries has the same date as the row. Every row
 * card sends clicks to the single listener passed in and stores its position in the card tag.
 */
package com.example.gimini.syndic.comptabilite.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.comptabilite.models.BudgetTravauxHeader
import com.example.gimini.syndic.comptabilite.models.BudgetTravauxSection
import com.example.gimini.utility.Helper
import java.text.NumberFormat
import java.util.Locale

class BudgetTravauxAdapter(
    val budgetTravaux: ArrayList<BudgetTravauxSection>,
    val itemClickLister: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_ITEM = 1
    private var TYPE_HEADER = 0

    /**
     * Elements that are BudgetTravauxHeader map to TYPE_HEADER (0) and all others to TYPE_ITEM
     * (1). onCreateViewHolder relies on these two values to pick the layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater : LayoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val view: View = inflater.inflate(R.layout.item_budget_travaux_header, parent, false)
            ViewHolderHeader(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_budget_travaux_row, parent, false)
            ViewHolderRow(view)
        }
    }

    override fun getItemCount(): Int {
        return budgetTravaux.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = budgetTravaux[position]

        if (holder is ViewHolderHeader) {
            val viewHolder = holder as ViewHolderHeader
            viewHolder.libelle.text = section.libelle
            // String.format uses the device default locale, so 1234.5 shows as 1234.50€ in an
            // English locale and as 1234,50€ in a French one.
            viewHolder.montant.text = "${String.format("%.2f", section.montant)}€"
        } else {
            if (holder is ViewHolderRow) {
                val viewHolder = holder as ViewHolderRow
                viewHolder.date.text = Helper.formatDatePerso(section.date, "yyyy-MM-dd", "dd/MM/yy")
                viewHolder.montant.text = "${String.format("%.2f", section.montant)}€"
                viewHolder.libelle.text = section.index

                // Holders are recycled, so the cell first gets back the background saved when the
                // holder was created. Without this, a yellow highlight set for an earlier row
                // would stay on this one.
                viewHolder.cell.background = viewHolder.defaultBackground?.newDrawable()
                // Each entry whose date equals the section date relabels the row as "index - entry
                // libelle" and turns it yellow. With several matches, the last match's libelle is
                // the one shown.
                if(section.ecritures!=null && section.ecritures!!.size > 0){
                    for(compte: BilanDetailCompte in section.ecritures!!){
                        if(section.date == compte.date){
                            viewHolder.libelle.text = "${section.index} - ${compte.libelle}"
                            viewHolder.cell.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.yellowRow))
                        }
                    }
                }
                if(section.pourcentage != null){
                    // The value is converted to Float and formatted with French conventions and
                    // two to five decimals. For example, 12.5 gives 12,50% and 3.141592 gives
                    // 3,14159%.
                    val value: Float = section.pourcentage!!.toFloat()
                    val nf: NumberFormat = NumberFormat.getInstance(Locale.FRENCH)
                    nf.minimumFractionDigits = 2
                    nf.maximumFractionDigits = 5
                    val textPourcentage: String = nf.format(value)
                    viewHolder.pourcentage.text =  "${textPourcentage}%"
                } else {
                    // The text is cleared explicitly so a recycled row does not keep the
                    // percentage of its previous item.
                    viewHolder.pourcentage.text = ""
                }

                viewHolder.card.setOnClickListener(itemClickLister)
                // The tag holds the position at bind time, so the shared listener, which receives
                // the card, can tell which row was clicked.
                viewHolder.card.tag = position
            }
        }
    }

    private fun isPositionHeader(position: Int): Boolean {
        return budgetTravaux[position] is BudgetTravauxHeader
    }

    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card = itemView.findViewById(R.id.item_budget_travaux_header_card_view) as CardView
        val libelle = itemView.findViewById(R.id.item_budget_travaux_libelle_textview) as TextView
        val montant = itemView.findViewById(R.id.item_budget_travaux_montant_textview) as TextView
    }

    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView){
        val card = itemView.findViewById(R.id.item_budget_travaux_row_card_view) as CardView
        val cell = itemView.findViewById<LinearLayout>(R.id.item_budget_travaux_row_cell)
        /**
         * This is the constant state of the layout's original background, captured once per holder
         * so onBindViewHolder can build a fresh copy. It is null when the cell has no background,
         * and in that case the reset leaves the cell with no background.
         */
        val defaultBackground = cell.background?.constantState
        val date = itemView.findViewById(R.id.item_budget_travaux_row_date_textview) as TextView
        val pourcentage = itemView.findViewById(R.id.item_budget_travaux_row_pourcentage_textview) as TextView
        val montant = itemView.findViewById(R.id.item_budget_travaux_row_montant_textview) as TextView
        val libelle = itemView.findViewById(R.id.item_budget_travaux_row_libelle_textview) as TextView
    }
}
