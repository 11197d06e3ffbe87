/*
 * Binds a list of owner actions to card rows in a RecyclerView, with one click listener shared by
 * every card. Each bind stores the row position as the card's tag, so the shared listener can find
 * the tapped row through the clicked view's tag. ViewHolder looks up the child views once per
 * inflated row, and onBindViewHolder then only fills them in.
 */
package com.example.gimini.syndic.detailsCoproprietaire.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.syndic.detailsCoproprietaire.models.DetailsCoproprietaireAction

import java.util.ArrayList

class DetailsCoproprietaireActionAdapter(
    val detailsCoproprietaireAction: ArrayList<DetailsCoproprietaireAction>,
    val itemClickListener: View.OnClickListener
): RecyclerView.Adapter<DetailsCoproprietaireActionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_details_coproprietaire_action, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Reads the list size on each call, so the row count follows the list as it stands at that
        // moment.
        return detailsCoproprietaireAction.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val coproAction = detailsCoproprietaireAction[position]

        // With a null imageId the image view is cleared.
        if (coproAction.imageId != null)
            holder.image.setImageResource(coproAction.imageId)
        else
            holder.image.setImageDrawable(null)

        // Null texts become empty strings so a reused holder never keeps the previous row's text;
        // the image is cleared above for the same reason.
        holder.libelle.text = coproAction.libelle ?: ""
        holder.description.text = coproAction.description ?: ""

        /** ajouter les évènement au viewHolder **/
        holder.card.setTag(position)
        holder.card.setOnClickListener(itemClickListener)
    }

    /**
     * Finds the card, image and two text views once, when the row is inflated, so later binds only
     * assign values.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val card                = itemView.findViewById<CardView>(R.id.cardview_coproprietaire_action)
        val image               = itemView.findViewById<ImageView>(R.id.item_details_coproprietaire_action_image)
        val libelle             = itemView.findViewById<TextView>(R.id.item_details_coproprietaire_action_libelle_text_view)
        val description         = itemView.findViewById<TextView>(R.id.item_details_coproprietaire_action_description_text_view)

    }

}
