/*
 * Shows a syndicate balance that the launching screen passes in as a list. It shows credit and
 * debit totals and a switch between all rows and only the rows whose amount is not zero. onCreate
 * calls fetchData, which reads the extras and runs createBilans to build both lists and the
 * totals. fetchData then calls UI_Configure, which wires the switch and builds the RecyclerView
 * from the list the switch selects. Toggling the switch swaps the adapter, and tapping a row
 * requests that row's account list and opens BilanSyndicatListeComptesActivity with it.
 */
package com.example.gimini.syndic.comptabilite.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.syndic.comptabilite.views.BilanSyndicatAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class BilanSyndicatActivity : AppCompatActivity(),View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    val TAG : String = BilanSyndicatActivity::class.java.name
    private var numImmeuble: String = ""
    /**
     * Despite its name, this ends up holding every row, because createBilans replaces it with the
     * full incoming list.
     */
    private var bilansWithZero  : ArrayList<BilanSyndicat> = ArrayList()
    /**
     * Holds the rows whose somme is neither "0" nor "-0". createBilans fills it and nothing here
     * clears it, so createBilans must run only once.
     */
    private var bilansWithoutZero : ArrayList<BilanSyndicat> = ArrayList()
    lateinit var recyclerView : RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bilan_syndicat)
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_close_white)
            setDisplayHomeAsUpEnabled(true)
            title="Bilan"
        }
        fetchData()

    }

    /**
     * Home opens ImmeubleActivity and finishes this screen, then still returns the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                overridePendingTransition(R.anim.nothing,R.anim.bottom_down)
                val i = Intent(this, ImmeubleActivity::class.java)
                startActivity(i)
                finish()
                overridePendingTransition(R.anim.nothing,R.anim.bottom_down)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0,android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
         // The row view's tag is its position, used as an index into whichever list the switch
         // selects at the time of the tap, so it must match the adapter in use.
         view.tag?.let {
            var bilanSyndicat : BilanSyndicat
            if(findViewById<SwitchCompat>(R.id.switch_button).isChecked)
                bilanSyndicat =bilansWithZero[it as Int]
            else
                bilanSyndicat =bilansWithoutZero[it as Int]
            // A null compte is sent as an empty string, and the detail screen opens only when the
            // observed result is non-null.
            ApiRequest.getDetailListeComptes(this@BilanSyndicatActivity,supportFragmentManager,null,numImmeuble,bilanSyndicat.compte ?: "").observe(this, Observer {
                it?.let {
                    val detailBilan = Intent(this, BilanSyndicatListeComptesActivity::class.java)
                    detailBilan.putParcelableArrayListExtra(IntentName.BILAN_SYNDICAT_LISTE_COMPTES , it)
                    detailBilan.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
                    detailBilan.putExtra(IntentName.BILAN_SYNDICAT_NUM_COMPTE, bilanSyndicat.compte)
                    startActivity(detailBilan)
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                }
            })
         }
    }

    /**
     * A new adapter is built on each toggle instead of updating the one already attached.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
         if (isChecked){
            recyclerView.adapter = BilanSyndicatAdapter(bilansWithZero,this)
         }else{
            recyclerView.adapter = BilanSyndicatAdapter(bilansWithoutZero,this)
         }
    }

    private fun UI_Configure(){
        findViewById<SwitchCompat>(R.id.switch_button).setOnCheckedChangeListener(this)
        setupRecyclerView()
    }

    private fun fetchData(){
        val Bilansyndicat = intent.getParcelableArrayListExtra<BilanSyndicat>(IntentName.BILAN_SYNDICAT)
        numImmeuble = intent?.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        // createBilans must run before UI_Configure, because it reassigns bilansWithZero and an
        // adapter built earlier would keep the old empty list.
        createBilans(Bilansyndicat as ArrayList<BilanSyndicat>)
        UI_Configure()
        Log.i(TAG, "bilan syndicat => $Bilansyndicat")

    }

    private fun createBilans(bilans: ArrayList<BilanSyndicat>){
        var sumCredit = 0.0
        var sumDebit = 0.0
        for(bilan in bilans){
           // "-0" is stripped to "0" before parsing. A null somme gives a null sum and is left out
           // of both totals.
           val sum = if (bilan.somme =="-0")
               bilan.somme.replace("-","").toDouble()
            else
               bilan.somme?.toDouble()
            // Zero and negative amounts count as credit and positive ones as debit; for example,
            // amounts -120.5, 40 and 0 give a credit of -120.5 and a debit of 40.
            if (sum != null && sum <= 0){
                sumCredit += sum
            }else{
                if (sum != null && sum > 0){
                    sumDebit += sum
                }
            }
            if(bilan.somme != "0" && bilan.somme != "-0"){
                bilansWithoutZero.add(bilan)
            }
        }

        bilansWithZero = bilans
        // Credit is shown without its sign: -120.5 formats as "-120.50" under the default locale
        // and displays as "120.50€".
        findViewById<TextView>(R.id.credit_textview).text = "${String.format("%.2f",sumCredit).replace("-","")}€"
        findViewById<TextView>(R.id.debit_textview).text = "${String.format("%.2f",sumDebit)}€"
    }

    private fun setupRecyclerView(){
        // The initial list follows the switch's state as inflated from the layout.
        val arrayList = if (findViewById<SwitchCompat>(R.id.switch_button).isChecked)
            BilanSyndicatAdapter(bilansWithZero,this)
        else
            BilanSyndicatAdapter(bilansWithoutZero,this)
        recyclerView = findViewById<RecyclerView>(R.id.bilan_syndicat_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = arrayList
    }


}
