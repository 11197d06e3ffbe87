/*
 * Shows photos taken from files as cropped thumbnails with a short title and a delete button.
 * Entries with a non-empty path are loaded through Picasso. Entries with no path get a blank image
 * and an empty title. The card and the delete button both carry the row position in their tag for
 * one shared listener. removeAt deletes the photo's file as well as its entry, and swap replaces
 * the whole list.
 */
package com.example.gimini.syndic.demande.views

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.utility.Helper
import com.squareup.picasso.Picasso
import java.io.File

class DemandePhotosAdapter(val photos : ArrayList<CustomPhoto>, val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<DemandePhotosAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo = photos[position]
        // A null or empty path gives a null uri, which selects the blank-row branch below.
        val uri : Uri? = (if(photo.path != null && photo.path != "") {
            Uri.fromFile(File(photo.path!!))
        }else{
            null
        })
        holder.delete.tag = position
        holder.delete.setOnClickListener(itemClickListener)
        if(uri != null) {
            try {
                Picasso.get().load(File(photo.path!!)).fit().centerCrop().into(holder.image)
                // The name is cut at its last hyphen, then at its last dot: "facture-12.jpg"
                // becomes "facture", and "photo.jpg" with no hyphen becomes "photo".
                holder.titre.text = (photo.name?.substringBeforeLast('-')?.substringBeforeLast('.') ?: "")
            }catch(e: Exception){
                e.printStackTrace()
                Log.e("DemandePhotosAdapter", "$Unit")
            }
        } else {
            // A recycled holder may still have a load pending from an earlier row, so that load is
            // cancelled before the image is cleared.
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageDrawable(null)
            holder.titre.text = ""
        }
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)
    }

    /**
     * The file is removed through Helper before the entry is dropped. A null path throws here.
     */
    fun removeAt(position: Int) {
        Helper.removeFileFromPath(photos[position].path!!)
        photos.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    /**
     * The adapter's list is cleared and refilled in place, so its reference stays the same.
     */
    fun swap(datas: ArrayList<CustomPhoto>) {
        photos.clear()
        photos.addAll(datas)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context : Context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_demande_photo, parent, false)
        return ViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return photos.size
    }


    class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_demande_photo_card_view)
        val image : ImageView = itemView.findViewById(R.id.item_demande_photo_image)
        val titre: TextView = itemView.findViewById(R.id.item_demande_photo_titre_textview)
        val delete : ImageView = itemView.findViewById(R.id.item_delete_photo_image)
    }

}
