/*
 * Shows a list of DetailsImmeubleAction items in a RecyclerView, each as a card with an image and
 * a label. onCreateViewHolder inflates the item layout and caches its views in a ViewHolder, and
 * onBindViewHolder fills those views from the item at the row's position. Every card shares the
 * one click listener passed in at construction. Each card's tag holds its position, so that
 * listener can read from the clicked view which row was tapped.
 */
package com.example.gimini.syndic.detailsImmeuble.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.syndic.detailsImmeuble.models.DetailsImmeubleAction

import java.util.ArrayList

class DetailsImmeublesActionAdapter (val detailsImmeubleAction: ArrayList<DetailsImmeubleAction>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DetailsImmeublesActionAdapter.ViewHolder>()  {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.cardview_immeuble_action)
        val image = itemView.findViewById<ImageView>(R.id.imageview_immeuble_action)
        val libelle = itemView.findViewById<TextView>(R.id.textview_immeuble_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_details_immeuble_action, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return detailsImmeubleAction.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only binds positions below getItemCount, which is the list size, so this
        // index stays within the list.
        val detailsImmeubleActionHelper = detailsImmeubleAction[position]

        // A null imageId clears the ImageView, so a reused holder does not keep showing the
        // image from a previous row.
        if(detailsImmeubleActionHelper.imageId != null)
            holder.image.setImageResource(detailsImmeubleActionHelper.imageId)
        else
            holder.image.setImageDrawable(null)
        holder.libelle.text = detailsImmeubleActionHelper.libelle.orEmpty()
        // Set on every bind because holders are recycled; without it a reused card would report an
        // earlier row's position.
        holder.card.tag = position;
        holder.card.setOnClickListener(this.itemClickListener)
    }

}
