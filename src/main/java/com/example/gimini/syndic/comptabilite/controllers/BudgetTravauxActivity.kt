/*
 * Shows the state of a works budget. It reads a list of instalments (Travaux), a list of account
 * entries (BilanDetailCompte), a building number, a work key and a total budget string from the
 * launching Intent. An instalment counts as already called when its date matches an entry's date;
 * the rest are still to call. Both groups become header and row sections for a RecyclerView, and
 * amounts are the budget times each instalment's percentage divided by 100. The call order is
 * fetchData, then createBudgetTravaux to fill finalArraySections, then UI_Configure, which hands
 * that list to the adapter and writes the totals.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Travaux
import com.example.gimini.syndic.comptabilite.models.BudgetTravauxHeader
import com.example.gimini.syndic.comptabilite.models.BudgetTravauxRow
import com.example.gimini.syndic.comptabilite.models.BudgetTravauxSection
import com.example.gimini.syndic.comptabilite.views.BudgetTravauxAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.IntentName

/**
 * The activity itself is the click listener given to BudgetTravauxAdapter, so clicks on the list
 * rows arrive in onClick.
 */
class BudgetTravauxActivity : AppCompatActivity(), View.OnClickListener {

    val TAG = BudgetTravauxActivity::class.java.name

    lateinit var recyclerView: RecyclerView

    var numImmeuble = ""
    /**
     * The budget is kept as text. When it is empty, every amount calculation returns 0 and the
     * total and cost views are not written.
     */
    var sommeBudget = ""
    var numTravail = ""

    var echeancesTravaux = ArrayList<Travaux>()
    var detailsCompteTravaux = ArrayList<BilanDetailCompte>()

    /**
     * This must be filled by createBudgetTravaux before setupRecyclerView runs, because the
     * adapter receives this list reference.
     */
    var finalArraySections = ArrayList<BudgetTravauxSection>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budget_travaux)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Situation des travaux")

        // All loading and binding run synchronously here, after setContentView, because
        // calculTotaux and setupRecyclerView look up views in that layout.
        fetchData()

    }

    /**
     * The Up arrow restarts ImmeubleActivity and finishes this screen. The slide-down transition
     * is set both before startActivity and after finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                startActivity(Intent(this, ImmeubleActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View) {
        // Only views that carry a tag react, whatever the tag's value. Navigation also needs at
        // least one account entry.
        if (view.tag != null) {
            if (detailsCompteTravaux.size > 0) {
                val intent = Intent(this, BilanSyndicatDetailsCompteActivity::class.java)
                intent.putParcelableArrayListExtra(
                    IntentName.BILAN_SYNDICAT_DETAILS_COMPTE,
                    detailsCompteTravaux
                )
                intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                intent.putExtra(IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE, numTravail)
                startActivity(intent)
                overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun UI_Configure() {
        setupRecyclerView()
        calculTotaux()
    }

    private fun fetchData() {
        // Both list extras are required. If either is missing, the non-null cast fails and
        // onCreate throws.
        echeancesTravaux =
            intent.getParcelableArrayListExtra<Travaux>(IntentName.BUDGET_TRAVAUX_LISTE_ECHEANCES) as ArrayList<Travaux>

        detailsCompteTravaux =
            intent.getParcelableArrayListExtra<BilanDetailCompte>(IntentName.BUDGET_TRAVAUX_DETAIL_COMPTE_TRAVAUX) as ArrayList<BilanDetailCompte>

        // Missing string extras fall back to "", which later calculations treat as "no value".
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""

        numTravail = intent.getStringExtra(IntentName.BUDGET_TRAVAUX_CLE_TRAVAIL) ?: ""

        sommeBudget = intent.getStringExtra(IntentName.BUDGET_TRAVAUX_SOMME_BUDGET) ?: ""

        createBudgetTravaux()

        UI_Configure()
    }

    private fun createBudgetTravaux() {
        val arraySections = ArrayList<BudgetTravauxSection>()
        val budgetAppeler = ArrayList<Travaux>()
        val budgetAAppeler = ArrayList<Travaux>()


        if (echeancesTravaux.size > 0) {
            // On regarde celle qui n'ont pas encore ete appele
            for (echeance in echeancesTravaux) {
                // Every instalment starts in the to-call list as a copy. Matched instalments are
                // then removed from it by position, not by equality.
                budgetAAppeler.add(echeance.copy())
            }
            if (detailsCompteTravaux.size > 0) {

                for (i in 0 until echeancesTravaux.size) {

                    for (detail in detailsCompteTravaux) {
                        // An instalment is called when its date equals any entry's date. The break
                        // stops at the first matching entry, so an instalment is moved only once.
                        if (echeancesTravaux[i].date == detail.date) {
                            val travailAppeler = echeancesTravaux[i]
                            // The index is shifted left by one for each instalment already moved.
                            // Example: with instalments A, B, C where A and B match, A is removed
                            // at 0-0=0, leaving [B, C], and B is removed at 1-1=0. The called list
                            // keeps the original object, not the copy.
                            budgetAAppeler.removeAt(i - budgetAppeler.size)
                            budgetAppeler.add(travailAppeler)
                            break
                        }
                    }
                    // The search stops once the number of called instalments equals the number of
                    // entries, since every entry is then assumed to be used.
                    if (budgetAppeler.size == detailsCompteTravaux.size) {
                        //arret de la boucle car on a trouvé tous les correspondants
                        break
                    }
                }
            }
        }

        // Each header carries its whole group and the group total. Its rows are numbered from 1.
        if (budgetAppeler.size > 0) {
            arraySections.add(
                BudgetTravauxHeader(
                    "",
                    "Echéances déjà appelées :",
                    "",
                    "",
                    budgetAppeler,
                    calculMontantAppele(budgetAppeler),
                    ArrayList(),
                    ""
                )
            )
            budgetAppeler.forEachIndexed { index, travaux ->
                arraySections.add(
                    BudgetTravauxRow(
                        (index + 1).toString(),
                        "",
                        travaux.pourcentage ?: "",
                        travaux.date ?: "",
                        budgetAppeler,
                        calculMontantEcritures(travaux.pourcentage),
                        detailsCompteTravaux,
                        ""
                    )
                )
            }
        }
        if (budgetAAppeler.size > 0) {
            arraySections.add(
                BudgetTravauxHeader(
                    "",
                    "Echéances à appeler :",
                    "",
                    "",
                    budgetAAppeler,
                    calculMontantRestant(budgetAAppeler),
                    ArrayList(),
                    ""
                )
            )
            // Numbering continues after the called rows. Example: with 2 called instalments, the
            // first to-call row is numbered "3".
            budgetAAppeler.forEachIndexed { index, travaux ->
                arraySections.add(
                    BudgetTravauxRow(
                        (index + budgetAppeler.size + 1).toString(),
                        "",
                        travaux.pourcentage ?: "",
                        travaux.date ?: "",
                        budgetAAppeler,
                        calculMontantEcritures(travaux.pourcentage),
                        detailsCompteTravaux,
                        ""
                    )
                )
            }
        }
        finalArraySections = arraySections
    }

    /**
     * Example: a budget of "10000" and a percentage of "25" give 10000 × 0.25 = 2500.0. A null or
     * empty percentage, or an empty budget, gives 0. Non-numeric text makes toFloat throw.
     */
    private fun calculMontantEcritures(pourcentage: String?): Float {
        var montantEcriture: Float = 0F
        if (pourcentage != null && pourcentage != "" && sommeBudget != "") {
            montantEcriture = (sommeBudget.toFloat() * (pourcentage.toFloat().div(100)))
        }
        return montantEcriture
    }

    /**
     * Sums the amounts of the called instalments. The sum is 0 for an empty list.
     */
    private fun calculMontantAppele(budgetAppeler: ArrayList<Travaux>): Float {
        var montantTotal: Float = 0F
        for (echeance in budgetAppeler) {
            montantTotal += calculMontantEcritures(echeance.pourcentage)
        }
        return montantTotal
    }

    /**
     * Sums the amounts of the instalments still to call, in the same way as calculMontantAppele.
     */
    private fun calculMontantRestant(budgetAAppeler: ArrayList<Travaux>): Float {
        var montantTotal: Float = 0F
        for (echeance in budgetAAppeler) {
            montantTotal += calculMontantEcritures(echeance.pourcentage)
        }
        return montantTotal
    }

    /**
     * Totals cover every instalment, called or not, and are computed as Double. Example:
     * percentages 30 and 70 on a budget of 10000 show "100.00%" and "10000.00€". The text views
     * are written inside the loop, so if no instalment has a percentage they keep their layout
     * text.
     */
    private fun calculTotaux() {
        var totalPourcentage = 0.0
        var totalMointant = 0.0

        for (echeance in echeancesTravaux) {
            if (echeance.pourcentage != null && echeance.pourcentage != "" && sommeBudget != "") {
                val pourcentage = echeance.pourcentage.toDouble()
                val montantEcriture = sommeBudget.toDouble()
                totalPourcentage += echeance.pourcentage.toDouble()
                totalMointant =
                    totalMointant.plus((montantEcriture * (pourcentage.div(100))))

                findViewById<TextView>(R.id.total_pourcentage_textview).text =
                    String.format("%.2f", totalPourcentage) + "%"
                findViewById<TextView>(R.id.total_montant_textview).text =
                    String.format("%.2f", totalMointant) + "€"
            }

        }
        // The estimated cost is shown only when a budget was passed. String.format uses the
        // default locale, so the decimal separator can be a comma.
        if (sommeBudget != "") {
            findViewById<TextView>(R.id.cout_estime_textview).text =
                String.format("%.2f", sommeBudget.toFloat()) + "€"
        }
    }

    private fun setupRecyclerView() {
        // The activity is passed to the adapter as the click listener, which connects row taps to
        // onClick.
        val budgetTravauxAdapter = BudgetTravauxAdapter(finalArraySections, this)

        recyclerView = findViewById(R.id.budget_travaux_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = budgetTravauxAdapter
    }
}
