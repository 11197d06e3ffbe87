/*
 * Shows the entries of one account passed in by the caller, with totals for the opening amount
 * (aNouveau), credit, debit and the resulting balance, and lets a row open its document. fetchData
 * reads the extras and takes numCompte from the first four characters of the account number. It
 * then calls UI_Configure, which builds the list and runs calculAnouveau before calculSolde,
 * because the balance adds the opening amount stored in sommeAnouveau. Tapping a row whose PDF
 * icon is visible fetches either an archived state or a document through ApiRequest. It then opens
 * the matching viewer and passes isFromImmeuble along.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.Document
import com.example.gimini.entity.EtatArchive
import com.example.gimini.syndic.comptabilite.views.BilanSyndicatDetailsCompteAdapter
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDocumentActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class BilanSyndicatDetailsCompteActivity : AppCompatActivity(), View.OnClickListener{

    val TAG : String = BilanSyndicatDetailsCompteActivity::class.java.name
    private var bilansDetailCompte : ArrayList<BilanDetailCompte> = ArrayList()
    private var numImmeuble : String = ""
    private var numDetailsCompte : String = ""
    private var numCompte : String = ""
    /**
     * Holds the opening amount, which calculAnouveau sets and calculSolde reads. It stays 0 until
     * calculAnouveau runs.
     */
    private var sommeAnouveau = 0.0f
    /**
     * Chooses where the close button returns: ImmeubleActivity when true, CoproprietairesActivity
     * otherwise. It is false when the extra is absent.
     */
    private var isFromImmeuble = false
    lateinit var recyclerView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bilan_syndicat_details_compte)
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_close_white)
            setDisplayHomeAsUpEnabled(true)
        }
        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                overridePendingTransition(R.anim.nothing,R.anim.bottom_down)
                startActivity(if ( isFromImmeuble)
                    Intent(this, ImmeubleActivity::class.java)
                else
                     Intent(this, CoproprietairesActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing,R.anim.bottom_down)
                // Consumes the home event here instead of passing it on to the superclass.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0,android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
         view.tag?.let {
            // The tag holds the row position. This local shadows the field with the single
            // selected entry.
            val bilansDetailCompte = bilansDetailCompte[it as Int]
            val icon = view.findViewById<ImageView>(R.id.item_bilan_syndicat_details_compte_pdf_imageview)
            // Tapping a row whose PDF icon is not visible does nothing.
            if (icon.visibility == View.VISIBLE ) {
                // Rows of account 4130 open an archived state through getEtatArchive. Note that
                // libelle is passed as type and typeEtat as libelle. Every other
                // account opens a document by its doc code and extension.
                when(numCompte){
                    "4130"->{
                        val etatArchive = EtatArchive(cle = bilansDetailCompte.numEtat, libelle = bilansDetailCompte.typeEtat, date = bilansDetailCompte.date, type = bilansDetailCompte.libelle)
                        ApiRequest.getEtatArchive(this@BilanSyndicatDetailsCompteActivity,supportFragmentManager,null, etatArchive).observe(this@BilanSyndicatDetailsCompteActivity, Observer {
                            it?.let {
                                val documentIntent = Intent(this, EtatArchiveDocumentActivity::class.java)
                                documentIntent.putExtra(IntentName.ETAT_ARCHIVE_URL, it)
                                documentIntent.putExtra(IntentName.ETAT_ARCHIVE, etatArchive)
                                documentIntent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                startActivity(documentIntent)
                                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                            }
                        })
                    }
                    else ->{
                        // Only ext, libelle (as nom) and doc (as numero) identify the document;
                        // dossier and date are left null.
                        val document = Document(ext = bilansDetailCompte.ext, nom = bilansDetailCompte.libelle, numero = bilansDetailCompte.doc, dossier = null, date = null)
                        ApiRequest.getDocument(this@BilanSyndicatDetailsCompteActivity,supportFragmentManager,null,document).observe(this@BilanSyndicatDetailsCompteActivity, Observer {
                            it?.let {
                                val documentIntent = Intent(this, DocumentActivity::class.java)
                                documentIntent.putExtra(IntentName.DOCUMENT_URL, it)
                                documentIntent.putExtra(IntentName.DOCUMENT, document)
                                documentIntent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                                startActivity(documentIntent)
                                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                            }
                        })
                    }
                }
            }
         }
    }

    private fun UI_Configure(){
        // The title shows the last five characters of the account number, so "413000123" gives
        // "Détails 00123". An empty number gives just "Détails ".
        supportActionBar?.title = "Détails ${if(numDetailsCompte != "") numDetailsCompte.takeLast(5) else ""}"
        setupRecyclerView()
        // calculAnouveau must run first, because calculSolde adds sommeAnouveau, which would
        // otherwise still be 0.
        calculAnouveau(bilansDetailCompte)
        calculSolde(bilansDetailCompte)
    }

    private fun fetchData(){
        bilansDetailCompte = intent.getParcelableArrayListExtra<BilanDetailCompte>(IntentName.BILAN_SYNDICAT_DETAILS_COMPTE) as ArrayList<BilanDetailCompte>
        numImmeuble = intent?.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        numDetailsCompte = intent?.getStringExtra(IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        // These four characters select the branch taken on click, so an account number beginning
        // "4130" opens archived states.
        numCompte = if(numDetailsCompte != "") numDetailsCompte.substring(0,4) else ""
        UI_Configure()
        Log.i(TAG, "bilan detail compte => $bilansDetailCompte")
    }

    private fun calculSolde(bilansDetailCompte : ArrayList<BilanDetailCompte>){
        var sumSolde = 0.0
        var sumDebitSolde = 0.0
        for (solde in bilansDetailCompte){
            // "-0" is parsed as 0 and null amounts are skipped. Zero and negative amounts add to
            // the credit sum and positive ones to the debit sum.
            val sum = if (solde.montant =="-0")
                solde.montant.replace("-","").toDouble()
            else
                solde.montant?.toDouble()
            if (sum != null && sum <= 0){
                sumSolde += sum
            }else{
                if (sum != null && sum > 0){
                    sumDebitSolde += sum
                }
            }
        }
        findViewById<TextView>(R.id.total_credit_textview).text = "${String.format("%.2f",sumSolde).replace("-","")}€"
        findViewById<TextView>(R.id.total_debit_textview).text = "${String.format("%.2f",sumDebitSolde)}€"

        // The balance combines both sums with the opening amount. For example, amounts -50 and 30
        // with aNouveau "20" give 30 - 50 + 20 = 0, shown unsigned in the credit column.
        var solde = sumDebitSolde+sumSolde+sommeAnouveau

        // A zero or negative balance goes in the credit column without its sign and blanks the
        // debit column. A positive balance does the reverse.
        if(solde <= 0){
            findViewById<TextView>(R.id.solde_credit_textview).text = "${String.format("%.2f",solde).replace("-","")}€"
            findViewById<TextView>(R.id.solde_debit_textview).text = ""
        }
        else{
            findViewById<TextView>(R.id.solde_credit_textview).text = ""
            findViewById<TextView>(R.id.solde_debit_textview).text = "${String.format("%.2f",solde)}€"
        }

    }

    private fun calculAnouveau(bilansDetailCompte : ArrayList<BilanDetailCompte>){
        var sumSolde = 0.0f
        for (solde in bilansDetailCompte){
            // Each non-empty aNouveau replaces the previous value instead of adding to it, so the
            // last such row in the list sets the opening amount. With no such row the amount stays
            // 0 and is shown as a credit of 0.00€.
            if(solde.aNouveau != null && solde.aNouveau != ""){
                sumSolde =  solde.aNouveau.toFloat()
            }
        }
        if(sumSolde <= 0){
            findViewById<TextView>(R.id.anouveau_credit_textview).text = "${String.format("%.2f",sumSolde).replace("-","")}€"
            findViewById<TextView>(R.id.anouveau_debit_textview).text = ""
            }

        else{
            findViewById<TextView>(R.id.anouveau_credit_textview).text = ""
            findViewById<TextView>(R.id.anouveau_debit_textview).text = "${String.format("%.2f",sumSolde)}€"
        }

        sommeAnouveau = sumSolde
    }

    private fun setupRecyclerView(){
        val arrayList = BilanSyndicatDetailsCompteAdapter(bilansDetailCompte,this)
        recyclerView = findViewById<RecyclerView>(R.id.bilan_syndicat_details_compte_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = arrayList
    }
    /**
     * Rounds by scaling by 10^decimals, rounding to the nearest whole number with Math.rint (ties
     * go to the even value) and scaling back. For example, 1.236 with 2 decimals becomes 123.6,
     * then 124.0, then 1.24.
     */
    fun Double.round(decimals: Int): Double {
        var bd = this
        var power = 1.0
        for (i in 0 until decimals) {
            power *= 10.0
        }
        bd *= power
        bd = Math.rint(bd)
        return bd / power
    }


}
