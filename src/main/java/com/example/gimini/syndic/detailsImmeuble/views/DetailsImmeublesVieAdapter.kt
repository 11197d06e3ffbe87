/*
 * Drives a RecyclerView whose rows inflate the same card layout as the action list, with every
 * click going to one shared listener given at construction. getItemCount reports at least one row,
 * so position 0 is bound even when the list is empty. Binding only tags the card with its position
 * and attaches the listener. The image, label, error text and progress bar found in the holder are
 * not set here.
 */
package com.example.gimini.syndic.detailsImmeuble.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R

import java.util.ArrayList

class DetailsImmeublesVieAdapter (val detailsImmeublesVie: ArrayList<DetailsImmeublesVieAdapter>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DetailsImmeublesVieAdapter.ViewHolder>()  {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.cardview_immeuble_action)
        val image = itemView.findViewById<ImageView>(R.id.imageview_immeuble_action)
        val libelle = itemView.findViewById<TextView>(R.id.textview_immeuble_action)
        val textError = itemView.findViewById<TextView>(R.id.textview_error)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.indeterminateBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_details_immeuble_action, parent, false)
        return ViewHolder(view)
    }

    // Always at least one row, even when the list is empty
    override fun getItemCount(): Int {
        return if (detailsImmeublesVie.size > 0) detailsImmeublesVie.size else 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With an empty list this still runs once, for position 0, because getItemCount returns 1,
        // so that single card is tagged 0 too.
        holder.card.tag = position;
        holder.card.setOnClickListener(this.itemClickListener)
    }

}
