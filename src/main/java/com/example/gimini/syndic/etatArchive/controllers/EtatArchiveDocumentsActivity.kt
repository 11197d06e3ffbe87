/*
 * Shows one folder's archived statements in a list, lets the user filter them from the action bar
 * search field, and opens a tapped one once its URL has been fetched. onCreate calls fetchData,
 * which reads the intent extras and then builds the RecyclerView through UI_Configure and
 * setupRecyclerView. The search listener replaces searchEtatArchivesFromDossier and installs a new
 * adapter on it. onClick resolves tapped rows against that same list, so the two must stay in
 * step. The isFromImmeuble flag and email are only read from the intent here and passed on to the
 * next screen or used for Up navigation.
 */
package com.example.gimini.syndic.etatArchive.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.EtatArchive
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.etatArchive.views.EtatArchivesAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import java.util.Locale

class EtatArchiveDocumentsActivity : AppCompatActivity(), View.OnClickListener  {
    val TAG = "EtatArchiveDocumentsActivity"
    /**
     * Full list received from the intent. It is never changed after fetchData, so clearing the
     * search can restore it.
     */
    private var listeEtatArchivesFromDossier : ArrayList<EtatArchive> = ArrayList()
    /**
     * List currently shown. It starts as the same reference as the full list and is replaced by
     * each non-empty query; row indices in onClick point into this list.
     */
    private var searchEtatArchivesFromDossier : ArrayList<EtatArchive> = ArrayList()
    lateinit var recyclerView : RecyclerView
    private var isFromImmeuble = false
    private var email : String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_archive_documents)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Etat archivés")
        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                // Up leaves this screen for a new parent screen: the building screen when opened
                // from a building, otherwise the co-owners list. finish() then removes this
                // activity from the back stack.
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

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        val searchItem = menu?.findItem(R.id.menu_search)
        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Matching is a case-insensitive substring test on libelle, then on cle, and
                    // the else-if adds each item at most once. Example: the query "Bil" becomes
                    // "bil", and an item with a null libelle and cle "BIL-01" still matches
                    // through its code.
                    if (newText!!.isNotEmpty()){
                        searchEtatArchivesFromDossier = ArrayList()
                        val search = newText.lowercase(Locale.getDefault())
                        listeEtatArchivesFromDossier.forEach {
                            val nom = it.libelle?.lowercase(Locale.getDefault())
                            val code = it.cle?.lowercase(Locale.getDefault())
                            if (nom != null && nom.contains(search)){
                                searchEtatArchivesFromDossier.add(it)
                            }
                            else if (code != null && code.contains(search)) {
                                searchEtatArchivesFromDossier.add(it)
                            }
                        }
                        recyclerView.adapter?.notifyDataSetChanged()
                        // A new adapter is built on the filtered list so that row positions match
                        // searchEtatArchivesFromDossier, which onClick indexes.
                        recyclerView.adapter = EtatArchivesAdapter(searchEtatArchivesFromDossier, this@EtatArchiveDocumentsActivity)
                    }
                    else {
                        // An empty query restores the full list by reference, not by copy.
                        searchEtatArchivesFromDossier = listeEtatArchivesFromDossier
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter = EtatArchivesAdapter(searchEtatArchivesFromDossier, this@EtatArchiveDocumentsActivity)
                    }
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        if (view.tag != null){
            // The tag holds a row position, and it indexes the filtered list because that is the
            // list the current adapter shows.
            val index = view.tag as Int
            val etatArchive = searchEtatArchivesFromDossier[index]

            // The next activity is started from inside the observer, so it opens only when the
            // request delivers a non-null URL. A null result leaves the user on this screen.
            ApiRequest.getEtatArchive(this, supportFragmentManager , null, etatArchive).observe(this) {
                if (it != null) {
                    val intent = Intent(this, EtatArchiveDocumentActivity::class.java).apply {
                        putExtra(IntentName.ETAT_ARCHIVE_URL, it)
                        putExtra(IntentName.ETAT_ARCHIVE, etatArchive)
                        putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                        putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
                    }
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }
    }

    private fun UI_Configure(){
        setupRecyclerView()
    }

    private fun fetchData(){
        // The !! makes the list extra mandatory: opening this screen without it throws here.
        listeEtatArchivesFromDossier = intent.getParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES_FROM_DOSSIER)!!
        searchEtatArchivesFromDossier = listeEtatArchivesFromDossier
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
        UI_Configure()
        Log.i(TAG, "listeDocumentsFromDossier => $listeEtatArchivesFromDossier")
    }

    private fun setupRecyclerView(){
        // This is built on the full list, which still agrees with onClick indexing. Until the
        // first query, searchEtatArchivesFromDossier points to this same list.
        val adapter = EtatArchivesAdapter(listeEtatArchivesFromDossier, this)
        recyclerView = findViewById(R.id.etat_archives_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
}
