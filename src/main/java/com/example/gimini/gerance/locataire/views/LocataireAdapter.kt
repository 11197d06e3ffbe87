/*
 * Displays tenants in a RecyclerView, one item_locataire row per list entry. Every entry must be a
 * Locataire, because each one is cast on bind. Name and address are lowercased and
 * word-capitalized before display. Each card's tag holds its row position, and all cards share one
 * click listener, so that listener can map a clicked card back to its index in locataires.
 */
package com.example.gimini.gerance.locataire.views

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Locataire
import com.example.gimini.utility.Helper
import com.example.gimini.utility.capitalizeWords

class LocataireAdapter(val locataires: ArrayList<out Parcelable>, val itemClickLister: View.OnClickListener) :
        RecyclerView.Adapter<LocataireAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once, when the row is created, so rebinding a recycled row does not
     * search the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_locataire_card_view)
        val icon: ImageView = itemView.findViewById(R.id.item_locataire_image)
        val name: TextView = itemView.findViewById(R.id.item_locataire_name_text_view)
        val adresse: TextView = itemView.findViewById(R.id.item_locataire_adresse_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_locataire_cle_text_view)

    }

    // Connecter la classe au fichier item_locataire.xml grâce à son rôle ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup , viewType : Int) : ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_locataire, parent, false)
        return ViewHolder(view)
    }

    // Retournez la taille de votre jeu de données (invoquée par le gestionnaire de mise en page)
    override fun getItemCount() = locataires.size

    // Remplacer le contenu de la vue (invoqué par le gestionnaire de présentation)
    override fun onBindViewHolder(holder: ViewHolder , position : Int) {
        var ville = ""
        // The list is typed as Parcelable, so any element that is not a Locataire throws
        // ClassCastException here.
        val locataire = locataires[position] as Locataire
        // The " - city" suffix is added only when codePostalLot is neither null nor empty;
        // otherwise ville stays empty and the address text just ends with a space.
        if (locataire.codePostalLot != null && locataire.codePostalLot != "")
        ville = "- ${Helper.removeDuplicateSpace(locataire.codePostalLot.toLowerCase().capitalizeWords())}"

        holder.icon.setImageResource(R.drawable.coproprietaire)
        // A null nom shows an empty name rather than the text "null".
        holder.name.text = (locataire.nom ?. toLowerCase() ?. capitalizeWords()) ?: ""
        holder.adresse.text = ("${Helper.removeDuplicateSpace(locataire.adresseLot ?. toLowerCase() ?. capitalizeWords())} $ville")
        holder.cle.text = locataire.cle
        // Storing the position lets the shared listener find out which row was clicked.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickLister)
    }
}
