/*
 * Shows a list of Document objects handed over by the launching intent, lets the user filter it
 * from a search bar and opens a tapped document. fetchData reads the list and the origin flags,
 * then builds the RecyclerView, so recyclerView exists before the search listener uses it. Two
 * lists are kept, the full one and the filtered one, and onClick looks up positions in the
 * filtered one. A tap fetches the document URL through ApiRequest.getDocument; PDFs go to an
 * external viewer chooser, and other files, or PDFs when no viewer is found, go to
 * DocumentActivity with the origin flags and email passed along.
 */
package com.example.gimini.syndic.document.controllers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.document.views.DocumentsAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale

class DocumentsActivity : AppCompatActivity(), View.OnClickListener {
    lateinit var recyclerView: RecyclerView
    val TAG = "DocumentsActivity"

    /**
     * Full list from the intent, replaced in fetchData; search results are always drawn from it
     * and it is never filtered in place.
     */
    private var listeDocumentsFromDossier = ArrayList<Document>()

    /**
     * List the visible adapter is built on and the one onClick indexes into; it points to the same
     * instance as the full list until a non-empty query replaces it with a new ArrayList.
     */
    private var searchListeDocumentsFromDossier = ArrayList<Document>()

    /**
     * Origin flags and email are read in fetchData and only passed on to DocumentActivity.
     */
    private var isFromImmeuble = false
    private var isFromCoproprietaire = false
    private var isFromLocataire = false
    private var isFromProprietaire = false
    /**
     * Becomes null when the launching intent carries no email extra.
     */
    private var email: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true) // Activer le retour sur la page précédente
        supportActionBar?.title = "Documents"

        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The flags are read again from the intent here and shadow the fields; the when
                // picks the first true one, so with both locataire and coproprietaire set the user
                // goes to LocatairesActivity, and with none set to ImmeubleActivity.
                val isFromLocataire =
                    intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
                val isFromProprietaire =
                    intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
                val isFromCoproprietaire =
                    intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
                val intent = when {
                    isFromLocataire -> Intent(this, LocatairesActivity::class.java)
                    isFromProprietaire -> Intent(
                        this,
                        ProprietairesActivity::class.java
                    )
                    isFromCoproprietaire -> Intent(
                        this,
                        CoproprietairesActivity::class.java
                    )
                    else -> {
                        Intent(this, ImmeubleActivity::class.java)
                    }
                }
                // Revenir à la page précédente
                startActivity(intent)
                // The parent screen is started fresh and this one is closed, so the back stack
                // does not keep the document list.
                finish()
                overridePendingTransition(0, R.anim.bottom_down)
            }
        }
        // Every item, home included, still goes to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        /*--connect the menu with the main page search icon--*/
        menu?.clear()
        menuInflater.inflate(R.menu.main_search, menu)
        /*--set the text listener--*/
        val item = menu?.findItem(R.id.menu_search)

        if (item != null) {
            // The cast throws if the menu item's action view is not a SearchView.
            val searchView = item.actionView as SearchView
            /*--set the listener on search bar --*/
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting does nothing extra because filtering already runs on every
                    // keystroke.
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    if (newText.isNotEmpty()) {
                        // A fresh list is needed because, after an empty query, the search list is
                        // the same object as the full list, and adding to it would corrupt the
                        // source.
                        searchListeDocumentsFromDossier = ArrayList()
                        val search: String = newText.lowercase()

                        /*--filter through the selected data based on the search--*/
                        listeDocumentsFromDossier.forEach {
                            // Matching is case-insensitive and tries nom, then ext, then numero; a
                            // null field counts as no match, so a query "PDF" becomes "pdf" and
                            // keeps a document whose ext is "pdf" even if its name differs.
                            var documentFound =
                                it.nom?.lowercase()?.contains(search) == true
                            if (!documentFound) {
                                documentFound =
                                    it.ext?.lowercase()?.contains(search) == true
                            }
                            if (!documentFound) {
                                documentFound =
                                    it.numero?.lowercase()?.contains(search) == true
                            }

                            if (documentFound) {
                                searchListeDocumentsFromDossier.add(it)
                            }

                        }
                        // The old adapter is notified, then replaced by one built on the new list,
                        // so rows and onClick positions refer to the same data.
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter =
                            DocumentsAdapter(searchListeDocumentsFromDossier, this@DocumentsActivity)

                    } else {
                        // An empty query restores the full list by reference rather than by copy.
                        searchListeDocumentsFromDossier = listeDocumentsFromDossier
                        recyclerView.adapter?.notifyDataSetChanged()
                        recyclerView.adapter =
                            DocumentsAdapter(searchListeDocumentsFromDossier, this@DocumentsActivity)
                    }
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // The superclass call finishes the activity; the transition set afterwards replaces the
        // default exit animation.
        super.onBackPressed()
        // Pour désactiver l'animation lors de l'appuie du bouton retour du smartphone
        overridePendingTransition(0, android.R.anim.fade_out)
    }


    override fun onClick(view: View) {
        // Views without a tag are ignored; otherwise the tag must hold an Int row position.
        if (view.tag != null) {
            val position = view.tag as Int
            // Positions refer to the filtered list, so a tap during a search opens the document
            // shown on that row.
            val document = searchListeDocumentsFromDossier[position]

            // The LiveData is observed with this activity as lifecycle owner; null values are
            // skipped, so nothing opens until a URL arrives.
            val liveData =
                ApiRequest.getDocument(this, supportFragmentManager, null, document)
            liveData.observe(this) {
                if (it != null) {
                    // The extension is the text after the last dot, compared in lowercase: a URL
                    // ending in "facture.PDF" gives "pdf" and opens the chooser, and a URL with no
                    // dot yields the whole string and goes to DocumentActivity.
                    val extension: String = it.substringAfterLast(".")
                    val extensionToLower = extension.lowercase(Locale.getDefault())
                    when (extensionToLower) {
                        "pdf" -> {
                            openPdfViewer(it, document)
                        }
                        else -> {
                            // DocumentActivity gets the URL, the document and every origin flag
                            // plus the email so it can route back the same way.
                            val intent = Intent(this, DocumentActivity::class.java)
                            intent.putExtra(IntentName.DOCUMENT_URL, it)
                            intent.putExtra(IntentName.DOCUMENT, document)
                            intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                            intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                            intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
                            intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                            intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only sets up the RecyclerView; it is called from fetchData once the list has been read.
     */
    private fun UI_Configure() {
        setupRecyclerView()
    }

    private fun fetchData() {
        // If the extra is absent, the null cannot be cast and onCreate throws.
        listeDocumentsFromDossier =
            intent.getParcelableArrayListExtra<Document>(IntentName.LISTE_DOCUMENTS_FROM_DOSSIER) as ArrayList<Document>
        // Both fields start as the same instance, so onClick works before any search.
        searchListeDocumentsFromDossier = listeDocumentsFromDossier
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)

        // Must run after the list is read, because the adapter is built from it.
        UI_Configure()

        Log.i(TAG, "listeDocumentsFromDossier => $listeDocumentsFromDossier")
    }

    /*--method to setup recyclerView--*/
    private fun setupRecyclerView() {
        // The activity is passed as the second argument; it implements View.OnClickListener, whose
        // onClick reads the tapped row's tag.
        val adapter = DocumentsAdapter(listeDocumentsFromDossier, this)
        recyclerView = findViewById(R.id.document_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /*--method that opens a PDF document using an external application--*/
    fun openPdfViewer(url: String?, document: Document) {
        try {
            // The PDF URL is wrapped in a chooser so the user picks the viewing app.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(url), "application/pdf")
            startActivity(Intent.createChooser(intent, "Choisissez une application..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "Il semblerait que vous n'ayez pas d'application pour lire un document PDF, veuillez en installer une. Si le problème persiste, merci de nous contacter.",
                Toast.LENGTH_SHORT
            ).show()
            // Fallback when no activity is found: after the toast, the document opens in
            // DocumentActivity with the same extras as the non-PDF path.
            val intentRedirection = Intent(this, DocumentActivity::class.java)
            intentRedirection.putExtra(IntentName.DOCUMENT_URL, url)
            intentRedirection.putExtra(IntentName.DOCUMENT, document)
            intentRedirection.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            intentRedirection.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
            intentRedirection.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
            intentRedirection.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
            intentRedirection.putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
            startActivity(intentRedirection)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Opens a connection to the URL on the calling thread and returns the reported content length
     * in bytes, or -1 when it is unknown or any exception occurs.
     */
    fun getFileSizeOfUrl(url: String): Long {
        var result = -1L
        var urlConnection: URLConnection? = null

        try {
            val sourceUrl = URL(url)

            urlConnection = sourceUrl.openConnection()
            urlConnection!!.connect()

            // On API 24 and above contentLengthLong is used; older versions read the
            // content-length header and parse it, so a missing or non-numeric header gives -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = urlConnection.contentLengthLong
            } else {
                result = urlConnection.getHeaderField("content-length")?.toLongOrNull() ?: -1
            }

        } catch (e: Exception) {
            // size stays unknown (-1)
        } finally {
            (urlConnection as? HttpURLConnection)?.disconnect()
        }
        // After the finally block disconnects an HTTP connection, the size is returned, still -1
        // if nothing was read.
        return result
    }
}
