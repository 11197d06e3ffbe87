/*
 * Shows Intervenant records as cards in a RecyclerView, each with name, tidied address and key.
 * Items arrive as Parcelable and are cast to Intervenant when bound. All cards share one click
 * listener and carry their position as tag, so the listener can find the clicked item. Cards whose
 * key matches an entry in selectedIntervenants turn yellow, others white.
 */
package com.example.gimini.syndic.intervenant.views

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
import com.example.gimini.entity.Intervenant
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper

class IntervenantAdapter(
    val intervenants: ArrayList<out Parcelable>,
    val itemClickLister: View.OnClickListener,
    val selectedIntervenants: ArrayList<Intervenant> = ArrayList(),
) : RecyclerView.Adapter<IntervenantAdapter.ViewHolder>() {

    /**
     * Indices into intervenants whose key matched a list passed to setHighlightedItems.
     */
    private val highlightedItems = ArrayList<Int>()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_intervenant_card_view)
        val icon: ImageView = itemView.findViewById(R.id.item_intervenant_image)
        val name: TextView = itemView.findViewById(R.id.item_intervenant_name_text_view)
        val adresse: TextView = itemView.findViewById(R.id.item_intervenant_adresse_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_intervenant_cle_text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntervenantAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView: View = inflater.inflate(R.layout.item_intervenant, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = intervenants.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws ClassCastException if the list holds any other Parcelable type.
        val intervenant: Intervenant = intervenants[position] as Intervenant
        holder.icon.setImageResource(R.drawable.intervenant)
        holder.name.text = intervenant.nom
        holder.adresse.text = Helper.removeDuplicateSpace(intervenant.adresse)
        holder.cle.text = intervenant.cle
        // The shared listener reads this tag to learn which position was clicked.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
        //marque selected items
        for (i in 0 until selectedIntervenants.size) {
            if (selectedIntervenants[i].cle == intervenant.cle) {
                holder.card.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.yellowRow))
                break
            }
            holder.card.setBackgroundColor(Color.WHITE)
        }
    }

    /**
     * Appends matching indices without clearing earlier ones. The parameter hides the
     * constructor's selectedIntervenants, so the colours set in onBindViewHolder are unaffected.
     */
    fun setHighlightedItems(selectedIntervenants: ArrayList<Intervenant>) {
        if (selectedIntervenants.size > 0 && intervenants.size > 0) {
            intervenants.forEachIndexed { index, p ->
                val item = p as Intervenant
                if (selectedIntervenants.any { it.cle == item.cle }) {
                    highlightedItems.add(index)
                }
            }
        }
    }
}
