/*
 * Shows the archived documents of one folder, received as a parcelable list in the launching
 * intent, and opens a chosen document once its PDF has been fetched. onCreate calls fetchData,
 * which reads the list, the email and the four origin flags from the intent and then builds the
 * RecyclerView. The adapter is created from the list fetchData has just set, so the intent must be
 * read first. onClick maps a clicked view's tag back to a list index, requests the PDF through
 * ApiRequest and forwards the result together with every origin flag.
 */
package com.example.gimini.gerance.etatArchive.controllers

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.gerance.etatArchive.views.EtatArchivesGeranceAdapter
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class EtatArchiveDocumentsGeranceActivity : AppCompatActivity(),
    View.OnClickListener {
    val TAG = "EtatArchiveDocumentsActivity"
    /**
     * Set only by fetchData from the intent extra; the adapter is built on this list, so its
     * positions are the indices onClick uses.
     */
    private var listeEtatArchivesFromDossier: ArrayList<ArchiPdf> = ArrayList()
    private var searchEtatArchivesFromDossier: ArrayList<ArchiPdf> = ArrayList()
    private var email: String? = ""
    lateinit var recyclerView: RecyclerView
    /**
     * Origin flags read in fetchData and forwarded unchanged on each document click.
     */
    private var isFromImmeuble: Boolean = false
    private var isFromProprietaire: Boolean = false
    private var isFromCoproprietaire: Boolean = false
    private var isFromLocataire: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_etat_archive_documents_gerance)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Etat archivés"

        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Re-read from the intent rather than the fields; locataire wins over
                // proprietaire, and any other combination restarts ImmeubleActivity.
                val isFromLocataire = this.intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
                val isFromProprietaire = this.intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)

                val backIntent =
                    if (isFromLocataire) Intent(this, LocatairesActivity::class.java)
                    else if(isFromProprietaire) Intent(this, ProprietairesActivity::class.java)
                    else Intent(this, ImmeubleActivity::class.java)
                startActivity(backIntent)
                // finish removes this screen so the restarted parent takes its place; the exit
                // animation set right after applies to this transition.
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun UI_Configure() {
        setupRecyclerView()
    }

    private fun fetchData() {
        // The !! requires the caller to supply this extra; a missing list throws while the
        // activity is being created.
        this.listeEtatArchivesFromDossier =
            intent!!.getParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES_FROM_DOSSIER)!!
        // Same ArrayList reference, not a copy, so indexing it in onClick returns the row the
        // adapter displays.
        this.searchEtatArchivesFromDossier = this.listeEtatArchivesFromDossier
        this.email = this.intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
        this.isFromImmeuble = this.intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        this.isFromCoproprietaire = this.intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        this.isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        this.isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)

        UI_Configure()
    }

    private fun setupRecyclerView() {
        var adapter = EtatArchivesGeranceAdapter(this.listeEtatArchivesFromDossier, this)
        recyclerView = findViewById(R.id.etat_archives_gerance_recycler_view) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onClick(v: View?) {
        // The tag is expected to hold the row's Int position; a null view or tag is ignored, and a
        // non-Int tag fails the cast.
        val position = v?.tag
        if (position != null) {
            var etatArchiCourant = this.searchEtatArchivesFromDossier[position as Int]

            // A new observer bound to this activity's lifecycle is added on each click; its value
            // becomes the document URL extra.
            ApiRequest.getArchiPdf(this, supportFragmentManager, null, etatArchiCourant)
                .observe(this, Observer {
                    // A null result produces no navigation.
                    if (it != null) {
                        var intent =
                            Intent(this, EtatArchiveDocumentGeranceActivity::class.java)
                        intent.putExtra(IntentName.ETAT_ARCHIVE_URL, it)
                        intent.putExtra(IntentName.ETAT_ARCHIVE, etatArchiCourant)
                        intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, this.isFromImmeuble)
                        intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, this.isFromProprietaire)
                        intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, this.isFromCoproprietaire)
                        intent.putExtra(IntentName.IS_FROM_LOCATAIRE, this.isFromLocataire)

                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                })
        }
    }
}
