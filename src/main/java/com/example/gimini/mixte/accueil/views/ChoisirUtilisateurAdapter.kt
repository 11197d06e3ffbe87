/*
 * Lists users to pick from in a RecyclerView and highlights the one whose key matches the key
 * stored under "utilisateurKey" in shared preferences. Each card gets its position as a tag and
 * the shared click listener, which reads the tag to find the chosen user.
 */
package com.example.gimini.mixte.accueil.views

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Utilisateur
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.MySharedPreference

class ChoisirUtilisateurAdapter(
    val utilisateurs: ArrayList<Utilisateur>,
    val itemClickLister: View.OnClickListener
) : RecyclerView.Adapter<ChoisirUtilisateurAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_choisir_utilisateur, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return utilisateurs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val utilisateur = utilisateurs[position]
        // A null key or name shows as empty text, so a recycled view does not keep the old values.
        holder.cle.text = utilisateur.cle ?: ""
        holder.name.text = utilisateur.nomComplet ?: ""

        // The stored key is read again on every bind, so once it changes, rebinding the list moves
        // the highlight.
        val applicationContext: Context = RetrofitManager.instance.applicationContext
        val cle = MySharedPreference(applicationContext).preference
            .getString("utilisateurKey", null)

        // Highlight the currently selected user
        if (cle != null && cle == utilisateur.cle)
            // Both branches set a color, so a recycled card never keeps the yellow of another
            // user.
            holder.card.setBackgroundColor(
                ContextCompat.getColor(
                    RetrofitManager.instance.applicationContext,
                    R.color.yellowRow
                )
            )
        else
            holder.card.setBackgroundColor(
                Color.WHITE
            )

        // The tag is the position in utilisateurs, which itemClickLister reads back.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.item_choisir_utilisateur_card_view)
        val name = itemView.findViewById<TextView>(R.id.item_choisir_utilisateur_nom_text_view)
        val cle = itemView.findViewById<TextView>(R.id.item_choisir_utilisateur_cle_text_view)
    }
}
