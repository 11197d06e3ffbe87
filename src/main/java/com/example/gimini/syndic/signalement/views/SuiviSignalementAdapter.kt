/*
 * Shows the follow-up entries of a report as list rows. Each bind gives the icon a translucent
 * rounded background and turns the raw date and time strings into one readable line. It also swaps
 * line-break markers in the text for real newlines and hides the divider under the last row.
 */
package com.example.gimini.syndic.signalement.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.SuiviSignalement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.Helper

import android.graphics.drawable.GradientDrawable

/**
 * Rows follow the list's order and count, so the caller must call the notify methods after it
 * changes the list.
 */
class SuiviSignalementAdapter(val suiviSignalements: ArrayList<SuiviSignalement>) :
    RecyclerView.Adapter<SuiviSignalementAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_suivi_signalement,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return suiviSignalements.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val signalement = suiviSignalements[position]
        // The 22.5 dp radius is converted to pixels with the application context, so the corners
        // look the same size on any screen density.
        val cornerRadius =
            Helper.dpToPx(RetrofitManager.instance.getApplicationContext(), 22.5f).toFloat()
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(
            ContextCompat.getColor(
                RetrofitManager.instance.getApplicationContext(),
                R.color.colorBlueClickable
            )
        )
        // Alpha is on a 0–255 scale, so 51 makes the blue fill about 20% opaque.
        drawable.setAlpha(51)
        // Each of the four corners takes an x/y pair, so eight equal values give evenly rounded
        // corners.
        drawable.cornerRadii =
            floatArrayOf(
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius
            )

        holder.image.background = drawable

        // Every non-digit is stripped, so "12:34:56" becomes "123456"; a null value falls back to
        // the fixed digits on the right.
        var dateToFormat = signalement.date?.replace("[^0-9]".toRegex(), "") ?: "20000101"
        var heureToFormat = signalement.heure?.replace("[^0-9]".toRegex(), "") ?: "000000"

        try {
            // Time digits must number at least six: "12:34" leaves "1234", substring throws and
            // the catch below blanks the date line.
            val heureToFormat1 = heureToFormat.substring(0,6)
            // Joining the two digit strings with a space gives the "yyyyMMdd HHmmss" shape that
            // the time formatter parses next.
            val dateHeureFormated =
                dateToFormat + " " + heureToFormat1
            val date =
                Helper.formatDatePerso(
                    dateToFormat,
                    "yyyyMMdd",
                    "dd MMM yyyy"
                )
            val heure = Helper.formatDateTimePerso(
                dateHeureFormated,
                "yyyyMMdd HHmmss",
                "HH:mm"
            )
            holder.date.text = "$date à $heure"
        } catch (e: Exception) {
            holder.date.text = ""
        }

        holder.nom.setTextColor(
            ContextCompat.getColor(
                RetrofitManager.instance.getApplicationContext(),
                R.color.colorBlueClickable
            )
        )

        // Both the "<r>" and "_CRLF_" markers become newlines, and null text shows as empty.
        holder.message.text = signalement.texte?.replace("<r>", "\n")?.replace("_CRLF_", "\n") ?: ""

        // Views are recycled, so the else branch must turn the divider back on for any reused view
        // that once held the last row.
        if (position == suiviSignalements.count() - 1) {
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView        = itemView.findViewById(R.id.item_suivi_signalement_cardview)
        val image: ImageButton    = itemView.findViewById(R.id.item_suivi_signalement_image)
        val nom: TextView         = itemView.findViewById(R.id.item_suivi_signalement_nom_textview)
        val date: TextView        = itemView.findViewById(R.id.item_suivi_signalement_date_textview)
        val message: TextView     = itemView.findViewById(R.id.item_suivi_signalement_message_textview)
        val separator: View       = itemView.findViewById(R.id.item_suivi_signalement_separator)
    }
}
