/*
 * Shows the details of one appointment that the launching Intent passes in as a parcelable Agenda.
 * onCreate inflates the layout, then fetchData reads the extra and calls UI_Configure, which sets
 * the screen title and then setupView. setupView binds every text view and fills it from the
 * stored _agenda. The layout must be set before setupView runs, because it looks up views by id.
 */
package com.example.gimini.mixte.agenda.controllers

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.gimini.R
import com.example.gimini.entity.Agenda
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.capitalizeWords
import java.util.Locale

class DetailsTacheAgendaActivity : AppCompatActivity() {

    lateinit var titreTextView: TextView
    lateinit var libelleTextView: TextView
    lateinit var dateTextView: TextView
    lateinit var heureTextView: TextView
    lateinit var traiteTextView: TextView
    lateinit var importantTextView: TextView
    lateinit var concerneTextView: TextView
    val TAG = "DetailsTacheAgendaActivity"

    /**
     * Set once from the Intent in fetchData; stays null when the extra is missing.
     */
    var _agenda: Agenda? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_tache_agenda)
        fetchData()
    }

    private fun UI_Configure() {
        title = "Détails du rendez-vous"
        setupView()
    }


    private fun fetchData() {
        // Yields null when the Intent has no extra under this key, and setupView then skips all
        // filling.
        _agenda = intent.getParcelableExtra(IntentName.AGENDA_FROM_AGENDA)
        UI_Configure()
    }


    private fun setupView() {
        // These lookups only find views because onCreate has already called setContentView.
        libelleTextView = findViewById(R.id.details_tache_agenda_libelle_textview)
        importantTextView = findViewById(R.id.details_tache_agenda_important_textview)
        titreTextView = findViewById(R.id.details_tache_agenda_titre_textview)
        dateTextView = findViewById(R.id.details_tache_agenda_date_textview)
        heureTextView = findViewById(R.id.details_tache_agenda_heure_textview)
        traiteTextView = findViewById(R.id.details_tache_agenda_traite_textview)
        concerneTextView = findViewById(R.id.details_tache_agenda_concerne_textview)

        // With no agenda, every text view keeps its layout default and both status labels keep
        // their layout visibility.
        _agenda?.let { agenda ->
            libelleTextView.text =
                ((if (agenda.libelleTache != "") agenda.libelleTache
                else "Type de rendez-vous non renseigné") + " - " + "${agenda.utilisateur ?: ""}")
            // "_rc_" marks a line break in the stored text
            titreTextView.text = (if (agenda.titre.isNullOrEmpty()) "Aucune description pour ce rendez-vous."
            else agenda.titre?.replace("_rc_", "\n")).toString().trim()

            // Both values are read as four-digit hour-minute text, with the first two characters
            // as hours and the last two as minutes. For example, a start of "0930" and a duration
            // of "0130" show " à 09:30" and "pour une durée de 01h30".
            if (agenda.rdvHeure.isNullOrEmpty().not() && agenda.rdvDuree.isNullOrEmpty().not()) {
                val heDebut = agenda.rdvHeure?.substring(0, 2) ?: ""
                val mnDebut = agenda.rdvHeure?.takeLast(2) ?: ""
                val heFin =agenda.rdvDuree?.substring(0, 2) ?: ""
                val mnFin = agenda.rdvDuree?.takeLast(2) ?: ""
                // dateJsepas is parsed with the pattern yyyyMMdd and shown as weekday, day,
                // abbreviated month and year.
                dateTextView.text = Helper.formatDatePerso(agenda.dateJsepas, "yyyyMMdd","EEEE d MMM yyyy").toString() + " à $heDebut:$mnDebut"
                heureTextView.text = "pour une durée de $heFin" + "h" + mnFin
            } else {
                // If either the start or the duration is empty, the date is shown without a time
                // and the appointment counts as all-day.
                dateTextView.text = Helper.formatDatePerso(agenda.dateJsepas, "yyyyMMdd","EEEE d MMM yyyy").toString()
                heureTextView.text = "toute la journée"
            }

            // The concerned kind is lowercased and then passed through capitalizeWords, and the
            // code is appended after it.
            concerneTextView.text =
                if (agenda.tacheConcerne.isNullOrEmpty().not()) "${
                    capitalizeWords(agenda.tacheConcerne?.lowercase(Locale.getDefault()) ?: "")
                } concerné : ${agenda.code ?: ""}"
                else "Aucune personne ou entité n'est concernée par ce rendez-vous."
            // The flags are strings, and only "1" shows the label. INVISIBLE keeps the label's
            // space in the layout.
            if (agenda.traite == "1") traiteTextView.visibility = View.VISIBLE
            else traiteTextView.visibility = View.INVISIBLE
            if (agenda.important == "1") importantTextView.visibility = View.VISIBLE
            else importantTextView.visibility = View.INVISIBLE
        }

    }

}
