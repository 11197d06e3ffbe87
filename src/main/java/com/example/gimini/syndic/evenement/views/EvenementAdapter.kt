/*
 * Shows a list of events as RecyclerView cards, or a single placeholder row when the list is
 * empty. getItemCount and getItemViewType use the same size test to pick the layout,
 * onCreateViewHolder inflates it, and onBindViewHolder fills either the placeholder or an event
 * card. The ViewHolder caches the type label's original colours so that a recycled row can be
 * reset before a type colour is applied.
 */
package com.example.gimini.syndic.evenement.views

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.Typeface
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Evenement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper
import java.util.Locale

/**
 * isLoaded only matters while evenements is empty: when true, the placeholder shows a no-data
 * message and hides its progress bar; when false, the placeholder stays as inflated.
 */
class EvenementAdapter(val evenements: ArrayList<out Parcelable>,
                       val itemClickListener: View.OnClickListener,
                       var isLoaded: Boolean = true) :
    RecyclerView.Adapter<EvenementAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // LayoutInflater helps to access our layouts
        val layoutInflater = LayoutInflater.from(parent.context)
        // The layout is picked by viewType, which is the layout id for data rows or the placeholder.
        val view: View = layoutInflater.inflate(
            viewType, parent, false
            )
        return ViewHolder(
            view
        )
    }

    /**
     * An empty list still reports one item so that the placeholder row appears: 0 events gives a
     * count of 1, and 3 events gives 3.
     */
    override fun getItemCount(): Int {return if (evenements.size > 0) evenements.size else 1}

    /**
     * The layout id itself serves as the view type, which onCreateViewHolder passes straight to
     * inflate.
     */
    override fun getItemViewType(position: Int): Int =
        if (evenements.size > 0) R.layout.item_evenement else R.layout.item_erreur


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (evenements.size == 0) {
            if (isLoaded) {
                holder.textError.text = "Aucune donnée disponible"
                holder.progressBar.visibility = View.INVISIBLE

            }
            // Returning here keeps the cast and the event bindings below away from the placeholder
            // row.
            return
        }
        // The list is typed as Parcelable, so any element that is not an Evenement makes this cast
        // throw ClassCastException.
        val currentEvenement = evenements[position] as Evenement

        //the value to prevent null values from throwing a NullPointerException
        val gestionnaire = currentEvenement.gestionnaire ?: ""
        val description = currentEvenement.description ?: ""
        // Converts dateEvenement from the yyyyMMdd pattern to dd/MM/yy.
        val dateCree = Helper.formatDatePerso(
            currentEvenement.dateEvenement,
            "yyyyMMdd",
            "dd/MM/yy"
        )

        // binders
        holder.type.text = currentEvenement.typeEvenement?.toUpperCase(Locale.getDefault()) ?: ""
        holder.dateTiers.text = "Créé le : $dateCree" + "\npour " + (currentEvenement.cleTiers ?: "")
        // A non-null cle must be at least seven characters long or substring throws; cle
        // ABCDEFGHIJ with gestionnaire G gives "ABCDEFG - G", and a null cle gives " - G".
        holder.cle.text = (currentEvenement.cle?.substring(0, 7) ?: "") + " - " + gestionnaire

        //the nom immeuble (value to prevent null values from throwing a NullPointerException)
        val nomImmeuble = currentEvenement.nomImmeuble ?: ""

        // code which makes first part of string bold
        val spannableDescString = SpannableString(nomImmeuble)
        val spannableDescBuilder = SpannableStringBuilder()
        // The span runs from 0 to the name's length and is exclusive at both ends, so the text
        // appended after it stays normal weight.
        spannableDescString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            nomImmeuble.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The description is lowercased before the _crlf_ markers become line breaks, so name N
        // with description A_crlf_B shows "N - a" with "b" on the next line.
        spannableDescBuilder.append(spannableDescString).append(" - ")
            .append(
                description.toLowerCase(Locale.getDefault()).replace("_crlf_", "\n")
                    .replace("_CRLF_", "\n")
            )

        holder.description.setText(spannableDescBuilder, TextView.BufferType.SPANNABLE)
        // The row position is stored as the card's tag because the shared listener receives only
        // the clicked view.
        holder.card.tag = position
        holder.card.setOnClickListener(itemClickListener)

        // Only the listed types get a background and white text; any other type keeps the
        // layout's default colours.
        holder.type.background = holder.typeBackground?.newDrawable()
        holder.type.setTextColor(holder.typeTextColors)
        // Upper-casing makes the match ignore case, and a null type skips the block. Each branch
        // needs RetrofitManager.instance to be set, or the !! throws.
        currentEvenement.typeEvenement?.toUpperCase(Locale.getDefault())?.let {
            when (it) {
                "TRAVAUX" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeTravaux
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "INTERV" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeInterv
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "APPEL" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeAppel
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "MUTATION" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeMutation
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "DEVIS" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeDevis
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "SINISTRE" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeSinistre
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "CONTRAT" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeContrat
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "PROCE" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeProce
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }
                "COMPTA" -> {
                    holder.type.setBackgroundColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance!!.applicationContext,
                            R.color.typeCompta
                        )
                    )
                    holder.type.setTextColor(Color.WHITE)
                }

            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.item_evenement_card_view)
        val type: TextView = itemView.findViewById(R.id.item_evenement_type)
        /**
         * This value is first read at the reset step, before any setBackgroundColor on this
         * holder, so it keeps the layout's original background. newDrawable then builds a fresh
         * drawable from it on each bind.
         */
        val typeBackground: Drawable.ConstantState? by lazy { type.background?.constantState }
        /**
         * This value is first read before setTextColor(Color.WHITE) can run on this holder, so it
         * keeps the layout's original colours.
         */
        val typeTextColors: ColorStateList by lazy { type.textColors }
        val dateTiers: TextView = itemView.findViewById(R.id.item_evenement_dateTiers_text_view)
        val description: TextView = itemView.findViewById(R.id.item_evenement_description_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_evenement_cle_text_view)
        val textError: TextView = itemView.findViewById(R.id.textview_error)
        val progressBar: ProgressBar = itemView.findViewById(R.id.indeterminateBar)
    }
}
