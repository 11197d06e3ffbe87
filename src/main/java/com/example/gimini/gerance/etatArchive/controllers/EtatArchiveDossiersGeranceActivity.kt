/*
 * Groups the archived documents passed in the launching intent by their dossier type and lists one
 * row per group, with its label, documents and count. onCreate calls fetchData, which reads the
 * list, owner key, email and origin flags, and only when the list is non-empty builds listeDossier
 * through createDossier and sets up the views. Tapping a row sends that group's documents, plus
 * the email and flags, to EtatArchiveDocumentsGeranceActivity. When an owner key was passed, a
 * swipe refresh reloads the documents through ApiRequest, regroups them and swaps in a new adapter
 * built on the new listeDossier.
 */
package com.example.gimini.gerance.etatArchive.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.gerance.etatArchive.views.EtatArchiveDossiersGeranceAdapter
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.etatArchive.views.EtatArchiveDossiersAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

class EtatArchiveDossiersGeranceActivity : AppCompatActivity(),
    View.OnClickListener {
    val TAG = "EtatArchiveDossiersActivity"
    private var listeEtatArchive: ArrayList<ArchiPdf> = ArrayList()
    /**
     * One LinkedHashMap per dossier type with keys dossier, etatArchives and count; row positions
     * index into this list, and a refresh replaces it whole.
     */
    internal var listeDossier: ArrayList<Map<String, Any>> =
        ArrayList()
    /**
     * Owner key from the intent; a null or empty value leaves swipe refresh disabled.
     */
    private var cleProprietaire: String? = ""
    private var email: String? = ""
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private var isFromImmeuble: Boolean = false
    private var isFromProprietaire: Boolean = false
    private var isFromCoproprietaire: Boolean = false
    private var isFromLocataire: Boolean = false

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // Emptied after super has written to it, so no saved view state comes back on recreation;
        // onCreate rebuilds everything from the intent instead.
        oldInstanceState.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_etat_archive_dossiers_gerance)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Dossiers"

        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val isFromLocataire =
                    this.intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
                val isFromProprietaire =
                    this.intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
                val isFromCoproprietaire =
                    this.intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)

                // Checked in order locataire, proprietaire, coproprietaire; with none set, the
                // screen returns to ImmeubleActivity.
                val backIntent =
                    if (isFromLocataire) Intent(this, LocatairesActivity::class.java)
                    else if(isFromProprietaire) Intent(this, ProprietairesActivity::class.java)
                    else if(isFromCoproprietaire) Intent(this, CoproprietairesActivity::class.java)
                    else Intent(this, ImmeubleActivity::class.java)

                startActivity(backIntent)
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * System back only pops this activity with a fade, whereas the home button restarts a parent
     * screen chosen from the flags.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(v: View?) {
        val position = v?.tag
        if (position != null) {
            // The unchecked cast relies on createDossier storing an ArrayList<ArchiPdf> under
            // etatArchives; that key exists in every group because each type is taken from a
            // document in the list.
            val etatArchivesFromDossier = this.listeDossier[position as Int]["etatArchives"] as ArrayList<ArchiPdf>

            var intent =
                Intent(this, EtatArchiveDocumentsGeranceActivity::class.java)
            // Read back by EtatArchiveDocumentsGeranceActivity under the same
            // LISTE_ETAT_ARCHIVES_FROM_DOSSIER key.
            intent.putParcelableArrayListExtra(
                IntentName.LISTE_ETAT_ARCHIVES_FROM_DOSSIER,
                etatArchivesFromDossier
            )
            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, this.isFromImmeuble)
            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, this.isFromProprietaire)
            intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, this.isFromCoproprietaire)
            intent.putExtra(IntentName.IS_FROM_LOCATAIRE, this.isFromLocataire)
            intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, this.email)

            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun UI_Configure() {
        // Must run before the swipe setup, whose refresh callback assigns recyclerView.adapter and
        // needs recyclerView initialised.
        setupRecyclerView()
        setupSwipeRefreshView()
    }

    private fun fetchData() {
        // The !! requires the LISTE_ETAT_ARCHIVES extra; without it creation throws.
        this.listeEtatArchive = intent!!.getParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES)!!
        this.cleProprietaire = this.intent.getStringExtra(IntentName.CLE_PROPRIETAIRE)
        this.email = this.intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
        this.isFromImmeuble = this.intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        this.isFromCoproprietaire = this.intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        this.isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        this.isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)


        // With an empty list neither the RecyclerView nor the swipe refresh is set up, so both
        // lateinit views stay unassigned.
        if (this.listeEtatArchive.size > 0) {
            this.listeDossier = this.createDossier(this.listeEtatArchive)
            UI_Configure()
        }

    }

    /**
     * Example: documents typed A, B, A give group A (two documents, count 2) then group B (one
     * document, count 1), ordered by first appearance. Documents whose dossier is null end up in
     * no group.
     */
    internal fun createDossier(
        list: ArrayList<ArchiPdf>
    ): ArrayList<Map<String, Any>> {

        // Types come from list itself, so a refresh regroups the new documents under their own types.
        var uniqueDossier = getDossier(list)
        var listeDossiers: java.util.ArrayList<Map<String, Any>> = ArrayList()

        /* for each dossier type we gather its documents and count them */
        for (i in 0 until uniqueDossier.size) {
            val etatArchives: java.util.ArrayList<ArchiPdf> = ArrayList()
            // LinkedHashMap keeps keys in insertion order: dossier first, then etatArchives and
            // count.
            val temp = LinkedHashMap<String, Any>()
            val typeDeDossier = uniqueDossier[i]
            var typeCount = 0
            // The row label is the converted type; the raw dossier value is used only for
            // matching.
            temp["dossier"] = Helper.convertEtatArchiveType(typeDeDossier)
            for (j in 0 until list.size) {
                // etatArchives and count are rewritten on each match with the same list and the
                // running total, so after the loop they hold the complete group.
                if (list[j].dossier == typeDeDossier) {
                    typeCount++
                    etatArchives.add(list[j])
                    temp["etatArchives"] = etatArchives
                    temp["count"] = typeCount
                }
            }
            listeDossiers.add(temp)
        }

        return listeDossiers
    }

    /**
     * Collects distinct non-null dossier values in first-seen order; contains is a linear scan, so
     * cost grows with documents times types.
     */
    private fun getDossier(list: ArrayList<ArchiPdf>): ArrayList<String> {
        var unique = ArrayList<String>()
        for (doc in list) {
            if (doc.dossier != null) {
                if (!unique.contains(doc.dossier)) unique.add(doc.dossier)
            }
        }
        return unique
    }

    private fun setupRecyclerView() {
        var adapter = EtatArchiveDossiersGeranceAdapter(this.listeDossier, this)
        recyclerView = findViewById(R.id.etat_archive_dossier_gerance_recycler_view) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupSwipeRefreshView() {
        swipeRefreshLayout =
            findViewById(R.id.swipe_refresh_layout_archive_dossier_gerance) as SwipeRefreshLayout
        Log.i(TAG, "on setupSwipeRefreshView")
        // Refresh is only wired when a non-empty cleProprietaire was passed. Otherwise the swipe
        // gesture is turned off.
        swipeRefreshLayout.isEnabled = this.cleProprietaire != null && this.cleProprietaire != ""
        if (this.cleProprietaire != null && this.cleProprietaire != "") {
            swipeRefreshLayout.setOnRefreshListener {
                // The owner key and the swipe layout are handed to the request; the fetched list
                // arrives in the trailing callback.
                ApiRequest.getListeArchiPdf(
                    null,
                    this.supportFragmentManager,
                    swipeRefreshLayout,
                    this.cleProprietaire!!,
                    { list ->
                        if (list != null) {
                            Log.i(TAG, list.toList().toString())
                            // listeDossier is replaced before the new adapter is attached, keeping
                            // onClick's indices aligned with the rows shown.
                            this.listeDossier = this.createDossier(list)
                            recyclerView.adapter =
                                EtatArchiveDossiersGeranceAdapter(
                                    this.listeDossier,
                                    this
                                )
                        }
                    })
            }
        }

    }
}
