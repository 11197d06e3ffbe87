/*
 * Shows the syndicate balance entries passed in through the launching intent, totals their amounts
 * into two labels, and lets a switch choose between all entries and only the non-zero ones.
 * onCreate calls fetchData, which reads the intent extras, fills both lists in createBilans and
 * only then calls UI_Configure to wire the switch and build the RecyclerView, since
 * setupRecyclerView reads those lists. Tapping a row looks up its entry in whichever list the
 * switch shows and fetches that account's detail lines. For account 4130 it adds co-owner account
 * data to those lines, then opens BilanSyndicatDetailsCompteActivity with them.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.syndic.comptabilite.views.BilanSyndicatAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

/**
 * The activity is its own switch listener and is passed as the listener argument to every
 * BilanSyndicatAdapter it creates.
 */
class BilanSyndicatListeComptesActivity : AppCompatActivity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    val TAG = BilanSyndicatListeComptesActivity::class.java.name

    lateinit var recyclerView: RecyclerView
    /**
     * Account prefix from the intent, empty if missing; it is joined to each entry's compte to
     * name the detail account, so "41" and "30" give "4130".
     */
    var numCompte = ""
    var numImmeuble = ""
    /**
     * Both lists are filled once in createBilans; a row position is only valid for the list the
     * switch currently selects.
     */
    private var bilansWithZero = ArrayList<BilanSyndicat>()
    private var bilansWithoutZero = ArrayList<BilanSyndicat>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bilan_syndicat_liste_comptes)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        fetchData()

    }

    /**
     * The home button opens ImmeubleActivity and finishes this one, then still returns the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                startActivity(
                    Intent(
                        this,
                        ImmeubleActivity::class.java
                    )
                )
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the default exit animation with a fade-out.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    /**
     * Rows without a tag are ignored. The list is picked from the live switch state so the tag
     * position indexes the same list the adapter was built from.
     */
    override fun onClick(view: View) {
        if (view.tag != null) {
            val position = view.tag as Int
            val bilansSyndicats = if (findViewById<SwitchCompat>(R.id.switch_button).isChecked) {
                bilansWithZero
            } else {
                bilansWithoutZero
            }

            val bilan = bilansSyndicats[position]
            val numCompteDetails = numCompte + bilan.compte

            // The observer acts only on a non-null result; a null one opens nothing.
            ApiRequest.getDetailCompte(
                this,
                supportFragmentManager,
                null,
                numImmeuble,
                numCompteDetails
            )
                .observe(this) { bilans ->
                    bilans?.let { bilansLocaux ->

                        val intent = Intent(
                            this,
                            BilanSyndicatDetailsCompteActivity::class.java
                        )

                        // This lookup uses the building number plus the entry's own compte, not
                        // numCompteDetails.
                        ApiRequest.getCompteCoproprietaire(
                            null,
                            null,
                            null,
                            numImmeuble + bilan.compte
                        ) {
                            var bilanDetailCompteList = bilansLocaux
                            it?.let { comptes ->
                                // For account 4130, copy the statement type and number from entries matching by date, label and amount
                                if (numCompte == "4130" && bilansLocaux.size > 0) {
                                    // Every detail line is added whether or not it matched. When
                                    // several account entries match the same line, the last one
                                    // wins because each match overwrites the previous.
                                    val bilanDetailCompteListFinal = ArrayList<BilanDetailCompte>()

                                    for (bilanDetailCompte in bilanDetailCompteList) {
                                        for (compte in comptes) {
                                            // Account dates arrive as yyyyMMdd and are reformatted
                                            // to yyyy-MM-dd so they can be compared with the
                                            // detail line's date string.
                                            val date = Helper.formatDatePerso(
                                                compte.date,
                                                "yyyyMMdd",
                                                "yyyy-MM-dd"
                                            )

                                            if (bilanDetailCompte.date == date && bilanDetailCompte.libelle == compte.libelle && bilanDetailCompte.montant == compte.montant) {
                                                // This changes the detail objects themselves, so
                                                // bilansLocaux sees the copied values too.
                                                bilanDetailCompte.typeEtat = compte.typeEtat
                                                bilanDetailCompte.numEtat = compte.numEtat
                                            }
                                        }
                                        bilanDetailCompteListFinal.add(bilanDetailCompte)
                                    }

                                    if (bilanDetailCompteListFinal.size > 0) {
                                        bilanDetailCompteList = bilanDetailCompteListFinal
                                    }
                                }
                            }

                            intent.putParcelableArrayListExtra(
                                IntentName.BILAN_SYNDICAT_DETAILS_COMPTE,
                                bilanDetailCompteList
                            )
                            intent.putExtra(IntentName.NUM_IMMEUBLE, numImmeuble)
                            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, true)
                            intent.putExtra(
                                IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE,
                                numCompteDetails
                            )
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
        }
    }

    /**
     * Rebuilds the adapter instead of updating the list, so the shown rows always match the list
     * onClick will index.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            recyclerView.adapter = BilanSyndicatAdapter(bilansWithZero, this)
        } else {
            recyclerView.adapter = BilanSyndicatAdapter(bilansWithoutZero, this)
        }
    }

    /**
     * Must run after fetchData has set numCompte, or the title is just "Bilan ".
     */
    private fun UI_Configure() {
        supportActionBar?.title = "Bilan " + numCompte
        findViewById<SwitchCompat>(R.id.switch_button).setOnCheckedChangeListener(this)
        setupRecyclerView()
    }

    private fun fetchData() {
        // The !! throws if the launching intent lacks this list.
        val bilansSyndicats =
            intent.getParcelableArrayListExtra<BilanSyndicat>(IntentName.BILAN_SYNDICAT_LISTE_COMPTES)!!

        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        numCompte = intent.getStringExtra(IntentName.BILAN_SYNDICAT_NUM_COMPTE) ?: ""

        createBilans(bilansSyndicats)
        UI_Configure()
        Log.i(TAG, "bilan syndicat => $bilansSyndicats")
    }

    /**
     * Sums the amounts and splits off the non-zero entries. For sommes "-12.5", "0", "30" and
     * "-0", the debit total is -12.5 and the credit total is 30. Only "-12.5" and "30" go into
     * bilansWithoutZero, and the labels read "12.50€" and "30.00€".
     */
    private fun createBilans(bilans: ArrayList<BilanSyndicat>) {
        var totalMontantDebit = 0.0
        var totalMontantCredit = 0.0
        for (bilan in bilans) {
            // "-0" loses its sign before parsing. A null somme gives null and counts in neither
            // total, and a non-numeric string makes toDouble throw.
            val sommeFloat = (if (bilan.somme == "-0") {
                bilan.somme.replace("-", "")
                    .toDouble()
            } else {
                bilan.somme?.toDouble()
            })

            // Zero counts as debit, adding nothing to it.
            if (sommeFloat != null && sommeFloat <= 0) {
                totalMontantDebit += sommeFloat
            } else if (sommeFloat != null && sommeFloat > 0) {
                totalMontantCredit += sommeFloat
            }

            // Only the exact strings "0" and "-0" are dropped, so a somme such as "0.00" stays in
            // the list.
            if (bilan.somme != "0" && bilan.somme != "-0")
                bilansWithoutZero.add(bilan)
        }

        // This keeps a reference to the intent's own list rather than a copy.
        bilansWithZero = bilans
        // The non-positive total, with its minus sign removed, goes into credit_textview. Both
        // totals are formatted with the default locale.
        findViewById<TextView>(R.id.credit_textview).text =
            String.format("%.2f", totalMontantDebit).replace("-", "") + "€"
        findViewById<TextView>(R.id.debit_textview).text =
            String.format("%.2f", totalMontantCredit) + "€"
    }

    private fun setupRecyclerView() {
        // The switch's state at startup decides the first adapter, keeping it consistent with the
        // list onClick reads.
        val adapter = if (findViewById<SwitchCompat>(R.id.switch_button).isChecked) {
            BilanSyndicatAdapter(
                bilansWithZero,
                this
            )
        } else {
            BilanSyndicatAdapter(
                bilansWithoutZero,
                this
            )
        }
        recyclerView = findViewById(R.id.bilan_syndicat_liste_comptes_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
}
