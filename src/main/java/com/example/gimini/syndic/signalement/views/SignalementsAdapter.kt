/*
 * Shows a list of reports in a RecyclerView, or a single error row when the list is empty.
 * onCreateViewHolder and getItemCount both test the list for emptiness, so an empty list gives one
 * row from the error layout, and onBindViewHolder fills only its message, chosen by the list type.
 * For each report, binding fills the key, title, owner, date, photo marker and reply badge, then
 * picks a logo, a state label and a rounded badge from the etat, diffusion and suivi fields. Each
 * card carries its position as a tag and shares the click listeners passed in, and removeAt hands
 * a report to the fragment for deletion.
 */
package com.example.gimini.syndic.signalement.views

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import com.example.gimini.entity.Signalement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.signalement.controllers.SignalementsFragment
import com.example.gimini.utility.Helper
import com.example.gimini.utility.TypeSignalement

import java.util.Locale

/**
 * signalements is read-only through the out projection, and each element is cast to Signalement
 * when it is bound or removed, so the list must hold only that type. typeSignalement is compared
 * with TypeSignalement ordinals to choose the empty-list message.
 */
class SignalementsAdapter(val signalements: ArrayList<out Parcelable>,
                          val typeSignalement: Int,
                          val itemClickListener: View.OnClickListener,
                          val onLongClickListener: View.OnLongClickListener) : RecyclerView.Adapter<SignalementsAdapter.ViewHolder>() {

    //-----------------------------------------------------------------------------------------//
    // ViewHolder
    //-----------------------------------------------------------------------------------------//

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * One holder class serves both the report layout and the error layout; cardError and
         * textError are the views the empty-list row binds.
         */
        val card: CardView = itemView.findViewById(R.id.item_signalement_card_view)
        val logo: ImageView = itemView.findViewById(R.id.item_signalement_logo_image_view)
        val titre: TextView = itemView.findViewById(R.id.item_signalement_titre_text_view)
        val cle: TextView = itemView.findViewById(R.id.item_signalement_cle_text_view)
        val coproprietaire: TextView = itemView.findViewById(R.id.item_signalement_coproprietaire_text_view)
        val date: TextView = itemView.findViewById(R.id.item_signalement_date_text_view)
        val etat: TextView = itemView.findViewById(R.id.item_signalement_etat_text_view)
        val reponse: TextView = itemView.findViewById(R.id.item_signalement_reponse_text_view)
        val photo: ImageView = itemView.findViewById(R.id.item_signalement_photo_image_view)
        val border: View = itemView.findViewById(R.id.item_signalement_border_view)
        val cardError: CardView = itemView.findViewById(R.id.item_signalement_error_card_view)
        val textError: TextView = itemView.findViewById(R.id.item_signalement_error_text_view)
    }

    //-----------------------------------------------------------------------------------------//
    // View
    //-----------------------------------------------------------------------------------------//

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout depends on the whole list, not on viewType, which is ignored: while the list
        // has items every row is a report row, and when it is empty its one row is the error row.
        val idView = if (signalements.isNotEmpty()) R.layout.item_signalement else R.layout.item_signalement_erreur
        val view = LayoutInflater.from(parent.context).inflate(idView, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // An empty list still reports one item so that the error row is shown: 0 reports give a
        // count of 1, and 3 reports give 3.
        return if (signalements.isNotEmpty()) signalements.size else 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the error text is set here. typeSignalement is matched against the enum ordinals,
        // and any other value falls back to the message about the user's co-ownerships.
        if (signalements.isEmpty()) {
            holder.textError.text = when (typeSignalement) {
                TypeSignalement.NOUVEAU.ordinal  -> "Il semblerait qu'aucun nouveau signalement n'ai été effectué."
                TypeSignalement.EN_COURS.ordinal -> "Il semblerait qu'aucun nouveau signalement ne soit en cours de traitement."
                TypeSignalement.CLOTURES.ordinal -> "Il semblerait qu'aucun nouveau signalement n'ai été cloturé."
                else                             -> "Il semblerait qu'aucun nouveau signalement n'ai été effectué sur vos copropriétés."
            }
        } else {
            // The cast throws ClassCastException if the list holds any other Parcelable type.
            val signalement = signalements[position] as Signalement
            // The separator is hidden only on the last row. With 4 reports, position 3 gets
            // INVISIBLE, which keeps its space, and positions 0 to 2 show it. It is set both ways
            // because holders are recycled.
            holder.border.visibility = if (position == signalements.size - 1) View.INVISIBLE else View.VISIBLE

            // Clé, Titre et Co-Propriétaire
            holder.cle.text = signalement.CLE ?: ""
            holder.titre.text = signalement.titre ?: ""
            // The owner name is lowercased and then capitalized, so "DUPONT JEAN" becomes "Dupont
            // jean"; a null name gives an empty string.
            holder.coproprietaire.text = signalement.nomCoproprietaire?.lowercase(Locale.getDefault())?.capitalize() ?: ""

            // Date
            val date = Helper.formatDatePerso(signalement.date, "yyyyMMdd", "dd MMM yyyy")
            holder.date.text = "Le $date"
            // Colors are resolved through the application context held by RetrofitManager, not the
            // parent view's context.
            holder.date.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorLightGray))

            // Photo
            val doc = signalement.doc ?: ""
            // The photo icon only marks that a document exists. A null doc counts as empty and is
            // hidden with GONE, which also frees its space.
            holder.photo.visibility = if (doc != "") View.VISIBLE else View.GONE

            // Réponse
            val suivi = signalement.suivi?.size ?: 0
            // Any follow-up entry shows the "répondu" badge; zero entries or a null suivi hide it.
            holder.reponse.visibility = if (suivi > 0) View.VISIBLE else View.GONE
            // A new rounded drawable with a 5 dp radius, converted to pixels, is built on every
            // bind. Its text and colors are set even when the badge is hidden.
            val reponse = GradientDrawable()
            reponse.cornerRadius = Helper.dpToPx(RetrofitManager.instance.applicationContext, 5f)
            reponse.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueLoginButton))
            holder.reponse.text = "répondu"
            holder.reponse.background = reponse
            holder.reponse.setTextColor(Color.WHITE)


            // Etat
            val etat = GradientDrawable()
            // This drawable becomes the state badge. The branches below only set its color, and it
            // is attached to the view once, after the when.
            etat.cornerRadius = Helper.dpToPx(RetrofitManager.instance.applicationContext, 5f)
            // The logo, state text and badge are cleared first, so a report whose etat or diffusion
            // is null shows no state rather than the one a recycled row last showed.
            holder.logo.setImageDrawable(null)
            holder.etat.text = ""
            holder.etat.background = null
            // A null etat skips the whole block, so the row keeps the cleared logo and text and
            // has no badge background.
            if (signalement.etat != null) {
                when {
                    // TERMINE is matched case-insensitively by uppercasing with the default
                    // locale, and it takes priority over any diffusion value.
                    signalement.etat?.uppercase(Locale.getDefault()) == "TERMINE" -> {
                        holder.logo.setImageResource(R.drawable.valide)
                        holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemGreen))
                        holder.etat.text = "cloturé"
                        holder.etat.setTextColor(Color.WHITE)
                        holder.etat.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemGreen))
                        etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemGreen))
                    }
                    else -> {
                        // With a null diffusion and a state other than TERMINE, the logo and text
                        // stay cleared and the badge gets a drawable with no color set.
                        if (signalement.diffusion != null) {
                            // The first four branches apply only when suivi has at least one
                            // entry, and they come first; the last four cover the same codes
                            // without that condition. For example, diffusion "1" with 2 follow-ups
                            // gets the reponse logo in blue and "en cours (CS)", while "1" with no
                            // follow-ups gets the valide logo in orange. Both show an orange
                            // badge.
                            when {
                                // An empty diffusion shows "nouveau" in red whether or not
                                // follow-ups exist, the same result as the empty-diffusion branch
                                // further down.
                                signalement.diffusion != null && (signalement.suivi?.size ?: 0) > 0 && signalement.diffusion == "" -> {
                                    holder.logo.setImageResource(R.drawable.nouveau)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                                    holder.etat.text = "nouveau"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                                }
                                signalement.diffusion != null && (signalement.suivi?.size ?: 0) > 0 && signalement.diffusion == "1" -> {
                                    holder.logo.setImageResource(R.drawable.reponse)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueLoginButton))
                                    holder.etat.text = "en cours (CS)"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                }
                                // Code "2" has only this follow-up branch. "2" with no follow-ups
                                // falls to else and shows "en cours" with the valide logo.
                                signalement.diffusion != null && (signalement.suivi?.size ?: 0) > 0 && signalement.diffusion == "2" -> {
                                    holder.logo.setImageResource(R.drawable.reponse)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.colorBlueLoginButton))
                                    holder.etat.text = "en cours"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                }
                                // Diffusion "0" shows "aucune diffusion" with the refuse logo and
                                // a redRefus badge, as its no-follow-up branch does.
                                signalement.diffusion != null && (signalement.suivi?.size ?: 0) > 0 && signalement.diffusion == "0" -> {
                                    holder.logo.setImageResource(R.drawable.refuse)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                                    holder.etat.text = "aucune diffusion"
                                    holder.etat.setTextColor(Color.WHITE)
                                    holder.etat.setBackgroundColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                                }
                                signalement.diffusion == "" -> {
                                    holder.logo.setImageResource(R.drawable.nouveau)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                                    holder.etat.text = "nouveau"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redSolde))
                                }
                                signalement.diffusion == "1" -> {
                                    holder.logo.setImageResource(R.drawable.valide)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                    holder.etat.text = "en cours (CS)"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                }
                                signalement.diffusion == "0" -> {
                                    holder.logo.setImageResource(R.drawable.refuse)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                                    holder.etat.text = "aucune diffusion"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redRefus))
                                }
                                else -> {
                                    // Any code not matched above lands here as "en cours" in
                                    // orange, for example "3", or "2" with no follow-ups.
                                    holder.logo.setImageResource(R.drawable.valide)
                                    holder.logo.setColorFilter(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                    holder.etat.text = "en cours"
                                    holder.etat.setTextColor(Color.WHITE)
                                    etat.setColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.systemOrange))
                                }
                            }
                        }
                    }
                }
                // The badge is attached only when etat is non-null, and it replaces any plain
                // background color set in the branches.
                holder.etat.background = etat
            }

            // Actions
            holder.card.tag = position
            holder.card.setOnClickListener(itemClickListener)
            holder.card.isLongClickable = true
            holder.card.setOnLongClickListener(onLongClickListener)
        }
    }

    /**
     * Passes the report and its index to the fragment, then tells the RecyclerView that the row at
     * this position is gone. getItemCount still reads signalements, so the list should have lost
     * that entry by then. The position must belong to a real report: with an empty list, index 0
     * throws.
     */
    fun removeAt(position: Int, fragment: SignalementsFragment) {
        fragment.supprimerSignalement(signalements[position] as Signalement, position)
        notifyItemRemoved(position)
    }
}
