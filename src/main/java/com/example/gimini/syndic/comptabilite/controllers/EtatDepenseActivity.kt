/*
 * Shows a building's expense statement as a list of key headers and nature rows, with a total
 * balance and the period covered. Raw EtatDepense entries come from the intent, the saved state or
 * ApiRequest, and all three paths go through createEtatDepense. It groups the entries into
 * sections, then calculTotalSolde writes the balance and calls UI_Configure, which rebuilds the
 * adapter and the period label. previousExercice and nextExercice move dateDebutExercice by one
 * year within one year of the initial period, then reload through getEtatDepenses. The switch only
 * re-creates the adapter with its checked state, and tapping a row opens EtatDepenseDetailActivity
 * with that row's entries.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.EtatDepense
import com.example.gimini.syndic.comptabilite.models.EtatDepenseHeader
import com.example.gimini.syndic.comptabilite.models.EtatDepenseRow
import com.example.gimini.syndic.comptabilite.models.EtatDepenseSection
import com.example.gimini.syndic.comptabilite.views.EtatDepenseAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as click listener for list items and as change listener for the switch, so the adapter and
 * switch receive this activity rather than separate listener objects.
 */
class EtatDepenseActivity : AppCompatActivity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned in setupRecyclerView; onCheckedChanged replaces its adapter, which works because
     * the switch can only change once the UI has been configured.
     */
    lateinit var recyclerView: RecyclerView
    val TAG = EtatDepenseActivity::class.java.name

    /**
     * Offset in years of the displayed period from the one received at start: -1, 0 or 1. The
     * navigation methods keep it in that range, and createEtatDepense picks the action bar title
     * from it.
     */
    private var index: Int = 0
    private var numImmeuble: String = ""
    /**
     * Start of the displayed financial year as "ddMMyy", e.g. "010123" for 1 January 2023; ""
     * disables navigation and the period label.
     */
    private var dateDebutExercice: String = ""
    /**
     * Raw entries last given to createEtatDepense; they are what onSaveInstanceState stores, since
     * the sections are rebuilt from them.
     */
    private var etatDepenses: ArrayList<EtatDepense> = ArrayList<EtatDepense>()
    /**
     * Flattened header/row list backing the adapter; onClick reads a section from it by the tapped
     * view's tag.
     */
    private var finalEtatDepenses: ArrayList<EtatDepenseSection> = ArrayList<EtatDepenseSection>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_depense)

        // Data is fetched from the intent on first creation. When the activity is recreated, the
        // shown exercise and its entries are restored from the saved state.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Etat des dépenses"
        if(savedInstanceState == null) {
            fetchData()
        }
        else {
            // The building number is not saved in the bundle, so it is read again from the intent
            // that still started this activity.
            numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
            index = savedInstanceState.getInt("index")
            dateDebutExercice = savedInstanceState.getString("dateDebutExercice") ?: ""
            // Rebuilding from the saved raw entries avoids a network request; the title follows
            // the restored index.
            createEtatDepense(savedInstanceState.getParcelableArrayList<EtatDepense>("etatDepenses") ?: ArrayList<EtatDepense>())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved with the date so a recreated activity shows the same year and its N-1/N+1 title
        // instead of returning to the initial period.
        outState.putInt("index", index)
        outState.putString("dateDebutExercice", dateDebutExercice)
        outState.putParcelableArrayList("etatDepenses", etatDepenses)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up goes explicitly to ImmeubleActivity and finishes this screen, rather than relying on
        // the back stack; the result of super is still returned.
        if(item.itemId == android.R.id.home) {
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            startActivity(Intent(this, ImmeubleActivity::class.java))
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        if(view.tag != null) {
            // The tag is read as a position in finalEtatDepenses. A header section carries the
            // empty entry list it was built with, so only rows pass entries to the detail screen.
            val tag: Int = view.tag as Int
            val etatDepenseSection: EtatDepenseSection = finalEtatDepenses[tag]
            val intentDetail = Intent(this, EtatDepenseDetailActivity::class.java)
            intentDetail.putParcelableArrayListExtra(IntentName.ETAT_DEPENSE_DETAIL_ECRITURES, etatDepenseSection.ecritures)
            intentDetail.putExtra(IntentName.ETAT_DEPENSE_DETAIL_NUM_NATURE, etatDepenseSection.nature)
            intentDetail.putExtra(IntentName.ETAT_DEPENSE_DETAIL_DESC_NATURE, etatDepenseSection.natureDesc)
            intentDetail.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
            startActivity(intentDetail)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The adapter is rebuilt with the same sections; only the flag from the switch changes.
        recyclerView.adapter = EtatDepenseAdapter(finalEtatDepenses, this, isChecked)
    }

    /**
     * Run after every load from calculTotalSolde, so each new data set gets a fresh adapter and a
     * recomputed period label.
     */
    private fun UI_Configure() {
        val switch_button: SwitchCompat = findViewById(R.id.switch_button)
        switch_button.setOnCheckedChangeListener(this)

        setupRecyclerView()
        // After navigation this rewrites the label the navigation method just set, from the
        // updated dateDebutExercice; both give the same range, e.g. "010122" shows 01/01/2022 to
        // 31/12/2022.
        setupAffichageDateExercice()
    }

    private fun setupAffichageDateExercice() {
        // With no financial year (""), as for a work's expenses, no label is drawn and no error shown.
        if (dateDebutExercice == "") return
        var date1: Date? = null
        var date2: Date? = null
        // java.time is only used from API 26; older devices use SimpleDateFormat and Calendar for
        // the same calculation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Period.of(1, 0, 0) is one year and Period.of(0, 0, 1) one day, so the end is the
            // start plus a year minus a day: "010123" gives 01/01/2023 to 31/12/2023.
            val nbMonths :Period = Period.of(1, 0, 0)
            val nbDays :Period = Period.of(0, 0, 1)
            // With "yy", DateTimeFormatter puts two-digit years in 2000–2099.
            val pattern :DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyy", Locale.getDefault())
            val pattern2 :DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())
            try {
                val localDate1: LocalDate? = LocalDate.parse(dateDebutExercice, pattern)
                val localDate2: LocalDate? = localDate1?.plus(nbMonths)?.minus(nbDays)
                findViewById<TextView>(R.id.date_debut_exercice_textview).text = ("Dépenses du " +

                        pattern2.format(localDate1)).plus(" au " +
                        pattern2.format(localDate2));
            }
            catch (e: Exception) {
                Toast.makeText(this, "Une erreur est survenue lors de la récupération la date de début d'exercice.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            // SimpleDateFormat resolves "yy" relative to the current date, within 80 years before
            // and 20 after, so the century can differ from the java.time branch.
            val sdf = SimpleDateFormat("ddMMyy", Locale.getDefault());
            val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                date1 = sdf.parse(dateDebutExercice);
            } catch (e: Exception) {
                Toast.makeText(this, "Une erreur est survenue lors de la récupération la date de début d'exercice.", Toast.LENGTH_LONG).show();
            }
            // After a parse failure date1 stays null, so no label is set and only the toast is
            // shown.
            if (date1 != null) {
                val calendar = Calendar.getInstance();
                calendar.time = date1;
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DATE, -1);
                date2 = calendar.time;
            }
            if (date2 != null) {
                findViewById<TextView>(R.id.date_debut_exercice_textview).text =
                    "Dépenses du " + formatter.format(date1) +
                            " au " + formatter.format(date2);
            }
        }
    }

    private fun fetchData() {
        // Entries arrive already loaded from the calling screen, so the first display needs no
        // request here.
        val etatDepenseArray: ArrayList<EtatDepense> = intent.getParcelableArrayListExtra<EtatDepense>(IntentName.ETAT_DEPENSES) as ArrayList<EtatDepense>
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        // A missing start date becomes "". Previous/next navigation then does nothing, and no
        // period label is drawn.
        dateDebutExercice = intent.getStringExtra(IntentName.ETAT_DEPENSE_DATE_DEBUT_EXERCICE) ?: ""

        createEtatDepense(etatDepenseArray)
    }

    private fun getEtatDepenses() {
        // The callback may receive null; then nothing is rebuilt and the previously shown sections
        // stay on screen.
        ApiRequest.getEtatDepenses(this, supportFragmentManager, null, numImmeuble, dateDebutExercice) {
            if(it != null) {
                createEtatDepense(it)
            }
        }
    }

    private fun setupRecyclerView() {
        // The adapter starts with the switch's current state, so the display mode survives a
        // reload.
        val adapter = EtatDepenseAdapter(finalEtatDepenses, this, findViewById<SwitchCompat>(R.id.switch_button).isChecked)

        recyclerView = findViewById(R.id.etat_depense_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun createEtatDepense(_etatDepenses: ArrayList<EtatDepense>) {
        // Any index other than -1, 0 or 1 would leave the title unchanged, but the navigation
        // bounds keep it in that range.
        when (index) {
            -1 -> {
                supportActionBar?.title = "Etat des dépenses (N-1)"
            }
            0 -> {
                supportActionBar?.title = "Etat des dépenses"
            }
            1 -> {
                supportActionBar?.title = "Etat des dépenses (N+1)"
            }
        }
        this.etatDepenses = _etatDepenses
        val sectionArray: ArrayList<EtatDepenseSection> = ArrayList<EtatDepenseSection>()
        var header: EtatDepenseHeader
        var row: EtatDepenseRow
        // Position of the header of the current key group; it stays 0 for the first group, whose
        // header is at index 0.
        var intRowPosition = 0
        if(_etatDepenses.size > 0) {
            // Grouping compares each entry only with the previous one, so the list must arrive
            // sorted by cle then nature. A key that reappears after another key starts a second
            // header.
            for (i in _etatDepenses.indices) {
                // montant and montantNature hold the same value; the header sums it over the whole
                // key, and each row sums it over one nature.
                val montant: Float? = _etatDepenses[i].montant?.toFloat()
                val montantNature: Float? = _etatDepenses[i].montant?.toFloat()
                val etatDepense = _etatDepenses[i]
                // --- Si on se trouve au début de la liste, on crée un EtatDepenseHeader et un EtatDepenseRow ---
                if(i == 0) {
                    // Both sections start with placeholder values and an empty entry list, and the
                    // fields are overwritten just below.
                    header = EtatDepenseHeader("", "", 0f, "", "", "", "", 0f, ArrayList<EtatDepense>())
                    row = EtatDepenseRow("", "", 0f, "", "", "", "", 0f, ArrayList<EtatDepense>())
                    // --- On affecte les valeurs aux entités ---
                    header.montant = montant!!
                    header.cle = _etatDepenses[i].cle!!
                    header.cleDesc = _etatDepenses[i].cleDesc!!
                    row.montant = montant
                    row.cle = _etatDepenses[i].cle!!
                    row.cleDesc = _etatDepenses[i].cleDesc!!
                    header.nature = _etatDepenses[i].nature!!
                    header.natureDesc = _etatDepenses[i].natureDesc!!
                    header.natureSru = _etatDepenses[i].natureSru!!
                    header.natureSruDesc = _etatDepenses[i].natureSruDesc!!
                    header.montantNature = montantNature
                    row.nature = _etatDepenses[i].nature!!
                    row.natureDesc = _etatDepenses[i].natureDesc!!
                    row.natureSru = _etatDepenses[i].natureSru!!
                    row.natureSruDesc = _etatDepenses[i].natureSruDesc!!
                    row.montantNature = montantNature
                    val ecritures1: ArrayList<EtatDepense> = ArrayList<EtatDepense>()
                    ecritures1.add(etatDepense)
                    row.ecritures = ecritures1
                    // --- On ajoute les valeurs à la liste ---
                    sectionArray.add(header)
                    sectionArray.add(row)
                }
                else {
                    // A new key opens a header plus a first row. Example: (A,1,10), (A,1,5),
                    // (A,2,3), (B,1,7) gives header A 18, row A/1 15 with two entries, row A/2 3,
                    // header B 7, row B/1 7.
                    if(_etatDepenses[i].cle != _etatDepenses[i-1].cle) {
                        header = EtatDepenseHeader("", "", 0f, "", "", "", "", 0f, ArrayList<EtatDepense>())
                        row = EtatDepenseRow("", "", 0f, "", "", "", "", 0f, ArrayList<EtatDepense>())
                        // --- On affecte les valeurs aux entités ---
                        header.montant = montant!!
                        header.cle = _etatDepenses[i].cle!!
                        header.cleDesc = _etatDepenses[i].cleDesc!!
                        row.montant = montant
                        row.cle = _etatDepenses[i].cle!!
                        row.cleDesc = _etatDepenses[i].cleDesc!!
                        header.nature = _etatDepenses[i].nature!!
                        header.natureDesc = _etatDepenses[i].natureDesc!!
                        header.natureSru = _etatDepenses[i].natureSru!!
                        header.natureSruDesc = _etatDepenses[i].natureSruDesc!!
                        header.montantNature = montantNature
                        row.nature = _etatDepenses[i].nature!!
                        row.natureDesc = _etatDepenses[i].natureDesc!!
                        row.natureSru = _etatDepenses[i].natureSru!!
                        row.natureSruDesc = _etatDepenses[i].natureSruDesc!!
                        row.montantNature = montantNature
                        val ecritures2: ArrayList<EtatDepense> = ArrayList<EtatDepense>()
                        ecritures2.add(etatDepense)
                        row.ecritures = ecritures2
                        // --- On ajoute les valeurs à la liste ---
                        sectionArray.add(header)
                        // Recorded before the row is added, so it points at the header and not at
                        // the row.
                        intRowPosition = (sectionArray.size -1)
                        sectionArray.add(row)
                    }
                    else {
                        // Same key: the entry's amount is added to the group header found through
                        // intRowPosition, whatever its nature.
                        sectionArray[intRowPosition].montant = (if (sectionArray[intRowPosition].montant != null) sectionArray[intRowPosition].montant!!.plus(
                            montant!!
                        ) else null)
                        if(_etatDepenses[i].nature != _etatDepenses[i-1].nature) {
                            // Within the same key, a new nature adds only a row. Its montant keeps
                            // the placeholder 0f, as only montantNature carries the amount.
                            row = EtatDepenseRow("", "", 0f, "", "", "", "", 0f, ArrayList<EtatDepense>())
                            // --- On affecte les valeurs aux entités ---
                            row.cle = _etatDepenses[i].cle!!
                            row.cleDesc = _etatDepenses[i].cleDesc!!
                            row.nature = _etatDepenses[i].nature!!
                            row.natureDesc = _etatDepenses[i].natureDesc!!
                            row.natureSru = _etatDepenses[i].natureSru!!
                            row.natureSruDesc = _etatDepenses[i].natureSruDesc!!
                            row.montantNature = montantNature
                            val ecritures3: ArrayList<EtatDepense> = ArrayList<EtatDepense>()
                            ecritures3.add(etatDepense)
                            row.ecritures = ecritures3
                            // --- On ajoute les valeurs à la liste ---
                            sectionArray.add(row)
                        }
                        else {
                            // --- Même nature : on cumule le montant et l'écriture sur la dernière ligne ---
                            sectionArray[sectionArray.size - 1].montantNature = (if (sectionArray[sectionArray.size - 1].montantNature != null) sectionArray[sectionArray.size - 1].montantNature!!.plus(
                                montantNature!!
                            ) else null)
                            // The entry is appended to the last row, which is the one of this
                            // nature because entries of the same key and nature are consecutive.
                            sectionArray[sectionArray.size - 1].ecritures.add(etatDepense)
                        }
                    }
                }
            }
        }
        Log.i(TAG, "sectionArray => $sectionArray")
        // Replaced before the adapter is rebuilt in UI_Configure, so clicks and the switch see the
        // new sections.
        finalEtatDepenses = sectionArray
        calculTotalSolde(sectionArray)
    }

    /**
     * Only rows are summed, because each header's montant duplicates its rows' amounts. Negative
     * and positive montantNature values are added separately, then combined into one balance.
     */
    private fun calculTotalSolde(finalEtatDepenses: ArrayList<EtatDepenseSection>) {
        var ecartDebitMax: Float = 0.0f
        var ecartCreditMax: Float = 0.0f
        finalEtatDepenses.forEach { etatDepenseSection ->
            if (etatDepenseSection is EtatDepenseRow) {
                etatDepenseSection.montantNature?.let {
                    if(it <= 0.0f) {
                        ecartDebitMax += it
                    }
                    else if(it > 0.0f) {
                        ecartCreditMax += it
                    }
                }
            }
        }
        // Example: rows -20 and 5 give -15, which shows as "15.00€" in the credit field. The
        // format uses the default locale, so the decimal separator may be a comma.
        val ecartMax: Float = ecartDebitMax+ecartCreditMax
        // A zero balance goes to the credit field as "0.00€", leaving the debit field empty.
        if(ecartMax <= 0.0f) {
            findViewById<TextView>(R.id.credit_textview).text = String.format("%.2f", ecartMax).replace("-", "") + "€"
            findViewById<TextView>(R.id.debit_textview).text = ""
        }
        else {
            findViewById<TextView>(R.id.credit_textview).text = ""
            findViewById<TextView>(R.id.debit_textview).text = String.format("%.2f", ecartMax) + "€"
        }
        // Called last so the labels are set before the list and period label are rebuilt; every
        // load path reaches the UI through here.
        UI_Configure()
    }

    /**
     * Called from the layout with the tapped view. It moves one year back only while index stays
     * at least -1, so at most one year before the initial period.
     */
    fun previousExercice(view: View) {
        if(dateDebutExercice != "") {
            if((index-1) >= -1) {
                index -= 1
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nbMonths :Period = Period.of(1, 0, 0)
                    val nbDays :Period = Period.of(0, 0, 1)
                    val pattern :DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyy", Locale.getDefault())
                    val pattern2 :DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())
                    try {
                        val localDate1: LocalDate? = LocalDate.parse(dateDebutExercice, pattern)
                        // New start is one year earlier, and the end is the day before the old
                        // start: "010123" becomes "010122", shown as 01/01/2022 to 31/12/2022.
                        val localDate2: LocalDate? = localDate1?.minus(nbMonths)
                        val localDate3: LocalDate? = localDate1?.minus(nbDays)
                        // The new start is stored before the request so getEtatDepenses asks for
                        // the new year and the relabel in UI_Configure agrees.
                        dateDebutExercice = localDate2?.format(pattern) ?: ""
                        findViewById<TextView>(R.id.date_debut_exercice_textview).text = ("Dépenses du " +
                                pattern2.format(localDate2)).plus(" au " +
                                pattern2.format(localDate3));
                        getEtatDepenses()
                    }
                    catch (e: Exception) {
                        Toast.makeText(this, "Une erreur est survenue lors du changement de la date de début d'exercice, veuillez réessayer.", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    var date : Date? = null
                    val format = SimpleDateFormat("ddMMyy", Locale.getDefault());
                    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    try {
                        date = format.parse(dateDebutExercice);
                    } catch (e: Exception) {
                        Toast.makeText(this, "Une erreur est survenue lors du changement de la date de début d'exercice, veuillez réessayer.", Toast.LENGTH_LONG).show();
                        Log.e(TAG, "erreur date => " + e.message)
                    }
                    if (date != null) {
                        val calendar1 = Calendar.getInstance();
                        val calendar2 = Calendar.getInstance();
                        calendar1.time = date;
                        calendar2.time = date;
                        // calendar1 gives the new start a year back; calendar2 gives the end as
                        // the day before the current start, as in the java.time branch.
                        calendar1.add(Calendar.YEAR, -1);
                        val date1: Date = calendar1.time
                        calendar2.add(Calendar.DATE, -1)
                        val date2: Date = calendar2.time
                        dateDebutExercice = format.format(date1)
                        findViewById<TextView>(R.id.date_debut_exercice_textview).text = "Dépenses du " + formatter.format(date1) + " au " +
                                    formatter.format(date2);
                        getEtatDepenses()
                    }
                }
            }
        }
    }

    /**
     * Mirror of previousExercice: one year forward, only while index stays at most 1.
     */
    fun nextExercice(view: View) {
        if(dateDebutExercice != "") {
            if((index+1) <= 1) {
                index += 1
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nbMonths : Period = Period.of(1, 0, 0)
                    val nbDays : Period = Period.of(0, 0, 1)
                    val pattern : DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyy", Locale.getDefault())
                    val pattern2 : DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())
                    try {
                        val localDate1: LocalDate? = LocalDate.parse(dateDebutExercice, pattern)
                        val localDate2: LocalDate? = localDate1?.plus(nbMonths)
                        // The end is two years after the old start minus a day, i.e. the new start
                        // plus a year minus a day: "010123" gives 01/01/2024 to 31/12/2024.
                        val localDate3: LocalDate? = localDate1?.plus(nbMonths)?.plus(nbMonths)?.minus(nbDays)
                        dateDebutExercice = localDate2?.format(pattern) ?: ""
                        findViewById<TextView>(R.id.date_debut_exercice_textview).text = ("Dépenses du " +
                                pattern2.format(localDate2)).plus(" au " +
                                pattern2.format(localDate3));
                        getEtatDepenses()
                    }
                    catch (e: Exception) {
                        Toast.makeText(this, "Une erreur est survenue lors du changement de la date de début d'exercice, veuillez réessayer.", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    var date : Date? = null
                    val format = SimpleDateFormat("ddMMyy", Locale.getDefault());
                    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    try {
                        date = format.parse(dateDebutExercice);
                    } catch (e: Exception) {
                        Toast.makeText(this, "Une erreur est survenue lors du changement de la date de début d'exercice, veuillez réessayer.", Toast.LENGTH_LONG).show();
                    }
                    if (date != null) {
                        val calendar1 = Calendar.getInstance();
                        val calendar2 = Calendar.getInstance();
                        calendar1.time = date;
                        calendar2.time = date;
                        calendar1.add(Calendar.YEAR, 1);
                        val date1: Date = calendar1.time
                        // Two years then minus one day from the old start yields the last day of
                        // the new financial year.
                        calendar2.add(Calendar.YEAR, 2);
                        calendar2.add(Calendar.DATE, -1)
                        val date2: Date = calendar2.time
                        dateDebutExercice = format.format(date1)
                        findViewById<TextView>(R.id.date_debut_exercice_textview).text = "Dépenses du " + formatter.format(date1) + " au " +
                                formatter.format(date2);
                        // Reloads the entries for the new start date; the sections, balance and
                        // label are then rebuilt through createEtatDepense.
                        getEtatDepenses()
                    }
                }
            }
        }
    }
}
