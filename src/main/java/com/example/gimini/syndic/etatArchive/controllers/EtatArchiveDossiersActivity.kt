/*
 * Groups archived statements into folders by type, lists the folders, and opens the documents
 * screen for a tapped folder. fetchData reads the intent extras. Only when the list is non-empty
 * does it build listeDossier with createDossier and then set up the RecyclerView and
 * pull-to-refresh. Each folder is a map, and onClick passes its "etatArchives" entry to
 * EtatArchiveDocumentsActivity as a parcelable list, together with the isFromImmeuble flag and the
 * email. A refresh fetches the archives for numImmeuble again, rebuilds listeDossier and installs
 * a new adapter on it.
 */
package com.example.gimini.syndic.etatArchive.controllers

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
import com.example.gimini.entity.EtatArchive
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.etatArchive.views.EtatArchiveDossiersAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName

class EtatArchiveDossiersActivity : AppCompatActivity(), View.OnClickListener  {
    val TAG = "EtatArchiveDossiersActivity"
    private var listeEtatArchive : ArrayList<EtatArchive> = ArrayList()
    /**
     * One map per folder, with the keys "dossier" (display label), "etatArchives" (the items of
     * that type) and "count". It is rebuilt on each refresh.
     */
    var listeDossier : ArrayList<Map<String, Any?>> = ArrayList()
    private var numImmeuble : String? = ""
    lateinit var recyclerView : RecyclerView
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    private var isFromImmeuble = false
    private var email : String? = ""

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // The bundle filled by super is emptied, so nothing the superclass saved, such as view
        // state, is restored after recreation. The screen is rebuilt from the intent extras
        // instead.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_archive_dossiers)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Dossiers")

        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up opens the building screen when this flow started from a building, otherwise
                // the co-owners list, and finish() removes this activity from the back stack.
                val intent = if (isFromImmeuble)Intent(this, ImmeubleActivity::class.java)
                else {
                    Intent(this, CoproprietairesActivity::class.java)
                }

                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        if (view.tag != null){
            val index = view.tag as Int
            val itemDossier = listeDossier[index]
            // createDossier gives every folder at least one item, so the "etatArchives" key is
            // present for any index the adapter can report.
            val listeEtatArchivesFromDossier = itemDossier["etatArchives"] as ArrayList<EtatArchive>
            Intent(this, EtatArchiveDocumentsActivity::class.java).run {
                putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES_FROM_DOSSIER,
                    listeEtatArchivesFromDossier)
                putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
                startActivity(this)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    private fun UI_Configure(){
        setupRecyclerView()
        setupSwipeRefreshView()
    }

    private fun fetchData(){
        listeEtatArchive = intent.getParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES)!!
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE)
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
        // With an empty list, neither the RecyclerView nor the swipe layout is set up. The
        // lateinit fields stay unassigned and no rows are shown.
        if (listeEtatArchive.size > 0){
            listeDossier = createDossier(listeEtatArchive)
            UI_Configure()
        }
    }

    /**
     * Builds one folder per distinct type, in order of first appearance, by scanning the whole
     * list once for each type. Example: items with types [A, B, A] give folder A with items 1 and
     * 3 and count 2, then folder B with item 2 and count 1. Items whose type is null fall into no
     * folder. The label is the raw type converted by Helper.convertEtatArchiveType.
     */
    fun createDossier(liste: ArrayList<EtatArchive>) : ArrayList<Map<String, Any?>>{
        val listeType = getDossier(liste)
        val listeDossier =  ArrayList<Map<String, Any?>>()
        listeType.indices.forEach { i ->
            var count = 0
            val listeEtatArchiveFilter = ArrayList<EtatArchive>()
            val dossier = mutableMapOf<String, Any?>()
            dossier["dossier"] = Helper.convertEtatArchiveType(listeType[i])
            liste.indices.forEach { j ->
                if (liste[j].type == listeType[i]){
                    count ++
                    listeEtatArchiveFilter.add(liste[j])
                    // The same list and the running count are stored again on each match, so the
                    // map holds the final totals once the inner loop ends.
                    dossier["etatArchives"] = listeEtatArchiveFilter
                    dossier["count"] = count
                }
            }
            listeDossier.add(dossier)
        }
        return listeDossier
    }

    /**
     * This collects the distinct non-null types of the list being grouped, in order of first
     * appearance.
     */
    private fun getDossier(liste: ArrayList<EtatArchive>) : ArrayList<String>{
        val listeType : ArrayList<String> = ArrayList()
        liste.forEach { etatArchive ->
            if (etatArchive.type != null && !listeType.contains(etatArchive.type)){
                listeType.add(etatArchive.type!!)
            }
        }
        return listeType
    }

    private fun setupRecyclerView(){
        val adapter = EtatArchiveDossiersAdapter(listeDossier, this)
        recyclerView = findViewById(R.id.etat_archive_dossier_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupSwipeRefreshView(){
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG, "on setupSwipeRefreshView")

        val num = numImmeuble
        // Pull-to-refresh is wired only when the building number is non-null and non-empty.
        // Otherwise the gesture is turned off.
        swipeRefreshLayout.isEnabled = num != null && num != ""
        if (num != null && num != ""){
            swipeRefreshLayout.setOnRefreshListener {
                // The callback replaces listeDossier and the adapter together, so onClick indexes
                // match the rows shown. A null result keeps the previous folders.
                ApiRequest.getListeArchives(null, supportFragmentManager, swipeRefreshLayout, num
                ) { res ->
                    if (res != null) {
                        Log.i(TAG, res.toList().toString())
                        listeDossier = createDossier(res)
                        recyclerView.adapter = EtatArchiveDossiersAdapter(listeDossier, this)
                    }
                }
            }
        }
    }
}
