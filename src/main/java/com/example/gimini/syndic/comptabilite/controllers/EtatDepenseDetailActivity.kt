/*
 * Shows the detail of one expense state: it reads a list of EtatDepense rows and the nature number
 * and label from the launching Intent, lists the rows in a RecyclerView, and sums their amounts
 * into credit, debit and balance totals. onCreate calls fetchData, which fills the fields and then
 * calls UI_Configure, so the list and totals are built once from the Intent. Row taps arrive in
 * onClick with the row index in the view tag, and rows with a document open DocumentActivity once
 * the document URL is fetched.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.entity.EtatDepense
import com.example.gimini.syndic.comptabilite.views.EtatDepenseDetailAdapter
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class EtatDepenseDetailActivity : AppCompatActivity(), View.OnClickListener {
    val TAG: String = this::class.java.name
    private var numImmeuble: String = ""
    private var numNature: String = ""
    private var descNature: String = ""

    private var etatDepenses = arrayListOf<EtatDepense>()

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_depense_detail)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Détail état dépense"
        fetchData()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home starts ImmeubleActivity and finishes this one, rather than only going back.
        if (item.itemId == android.R.id.home) {
            this.overridePendingTransition(R.anim.nothing, R.anim.bottom_down)

            val intent = Intent(this, ImmeubleActivity::class.java)
            startActivity(intent)
            finish()

            this.overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back uses a fade-out, unlike the bottom-down animation used by the home button.
        this.overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun fetchData() {
        // The list extra must be present, because a null result makes this non-null cast throw.
        etatDepenses = intent.getParcelableArrayListExtra<EtatDepense>(IntentName.ETAT_DEPENSE_DETAIL_ECRITURES) as ArrayList<EtatDepense>
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        numNature =  intent.getStringExtra(IntentName.ETAT_DEPENSE_DETAIL_NUM_NATURE) ?: ""
        descNature =  intent.getStringExtra(IntentName.ETAT_DEPENSE_DETAIL_DESC_NATURE) ?: ""
        UI_Configure()
    }

    private fun UI_Configure() {
        // The custom title is set only when both the number and the label are non-empty; otherwise
        // the title from onCreate stays.
        if (numNature != "" && descNature != "")
             supportActionBar?.title = "Détails $numNature - ${descNature.toLowerCase().capitalize()}"

        setupRecyclerView()
        calculTotalSolde()
    }

    /**
     * The adapter shares the same etatDepenses list that onClick indexes by row position.
     */
    private fun setupRecyclerView() {
        val etatDepenseDetailAdapter = EtatDepenseDetailAdapter(etatDepenses, this)
        recyclerView = findViewById(R.id.etat_depense_detail_recycler_view)
        recyclerView.layoutManager =  LinearLayoutManager(this)
        recyclerView.adapter = etatDepenseDetailAdapter
    }

    private fun calculTotalSolde() {
        var totalCredit = 0.0
        var totalDebit = 0.0
        var sold = 0.0

        for (etatDepense in etatDepenses) {
            val montant = if (etatDepense.montant == "-0") etatDepense.montant!!.replace("-", "").toDouble() else etatDepense.montant?.toDouble()
            // Zero and negative amounts count as credit, and positive amounts count as debit; for
            // example, "-50" and "30" give a credit of -50 and a debit of 30.
            if ( montant != null && montant <=0 ) {
                // total credit
                totalCredit += montant
            } else if (montant != null && montant > 0){
                totalDebit += montant
            }
        }


        // Credit is shown without its minus sign, so -50.0 displays as "50.00€". The format uses
        // the default locale's decimal separator.
        findViewById<TextView>(R.id.total_credit_textview).text = "${String.format("%.2f", totalCredit).replace("-", "")}€"
        findViewById<TextView>(R.id.total_debit_textview).text = "${String.format("%.2f", totalDebit)}€"
        // With the figures above, the balance is 30 + (-50) = -20.
        sold = totalDebit + totalCredit

        // A positive balance goes in the debit field, and a zero or negative balance goes unsigned
        // in the credit field; the other field is cleared. For example, -20 shows "20.00€" as
        // credit.
        if (sold > 0) {
            findViewById<TextView>(R.id.solde_debit_textview).text = "${String.format("%.2f", sold)}€"
            findViewById<TextView>(R.id.solde_credit_textview).text = ""
        }else if (sold <= 0) {
            findViewById<TextView>(R.id.solde_debit_textview).text = ""
            findViewById<TextView>(R.id.solde_credit_textview).text = "${String.format("%.2f", sold).replace("-", "")}€"
        }
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag must hold the Int row index.
            val itemPosition = view.tag as Int

            val etatDepense = etatDepenses[itemPosition]

            if (etatDepense.doc != null && etatDepense.doc != "")  {
                val doc = Document(etatDepense.ext, etatDepense.libelle, etatDepense.doc,null, null)

                // The URL is observed with this activity as lifecycle owner, and a null URL opens
                // nothing.
                val urlObservable = ApiRequest.getDocument(this, supportFragmentManager, null, doc)
                urlObservable.observe(this, { url ->
                    if (url != null) {
                        val intent = Intent(this, DocumentActivity::class.java)
                        intent.putExtra(IntentName.DOCUMENT_URL, url)
                        intent.putExtra(IntentName.DOCUMENT, doc)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                })
            }



            Log.i(TAG, "etatDepense => $etatDepense")
        }
    }
}
