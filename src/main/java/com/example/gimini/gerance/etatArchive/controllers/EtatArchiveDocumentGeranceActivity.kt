/*
 * Displays one archived document in a WebView and lets the user email it. fetchData reads the URL
 * and the ArchiPdf from the launching Intent; when both are present, UI_Configure loads images
 * directly and other files through the Google Docs embedded viewer. The send button downloads the
 * file on a worker thread into app-private storage, and openMailer then shares it through a
 * FileProvider URI in a chooser. If the user cancels, onActivityResult deletes that copy. The back
 * button starts a list screen chosen from the origin flags passed in the Intent.
 */
package com.example.gimini.gerance.etatArchive.controllers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.IntentName

import android.widget.TextView

import java.io.BufferedInputStream
import java.net.URL
import java.net.URLConnection

class EtatArchiveDocumentGeranceActivity : AppCompatActivity() {
    val TAG = "EtatArchiveDocumentActivity"
    /**
     * Stays "" and archive stays null unless the Intent carries both; UI_Configure, the title and
     * send handlers, and composeEmail then do nothing.
     */
    private var url = ""
    private var archive : ArchiPdf? = null
    private var isFromImmeuble = false
    private var isFromCoproprietaire = false
    private var isFromProprietaire = false
    private var isFromLocataire = false
    /**
     * Recipient put in the mail Intent. A missing extra leaves it null, and openMailer then sends
     * an empty address.
     */
    private var email: String? = ""

    /**
     * Looked up on every access rather than cached, so these must only be read after
     * setContentView.
     */
    private val webview: WebView get() = findViewById(R.id.webview)
    private val toolbar_title_gerance: TextView get() = findViewById(R.id.toolbar_title_gerance)
    private val button_envoyer_gerance: View get() = findViewById(R.id.button_envoyer_gerance)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_archive_document_gerance)

        // These steps run on every creation, including re-creation from a saved state.
        setupWebview()
        // setupWebview runs first because fetchData may load the URL at once. setupToolbar runs
        // after fetchData because it only wires the title and send button once archive has been
        // set.
        fetchData()
        setupToolbar()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On cancel, deletes the private file saved by composeEmail (number.extension).
        if(archive != null) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    // Any other result keeps the file, so a later send finds it and skips the
                    // download.
                    val file = getFileStreamPath("${archive!!.numero}.${archive!!.extension}")
                    file.delete()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun UI_Configure(){
        if(url != "" && archive != null) {
            // Uri.encode leaves ':' and '/' unescaped while encoding the rest of the document URL
            // for the viewer's url parameter.
            var preload = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url, ":/")
            // Decided by the text after the last dot, ignoring case: "scan.JPG" loads as is, while
            // "releve.pdf" goes through the viewer.
            if (url.substringAfterLast(".").lowercase() == "jpg" || url.substringAfterLast(".").lowercase() == "jpeg" || url.substringAfterLast(".").lowercase() == "png")
                preload = url
            webview.loadUrl(preload)
            webview.invalidate()
        }
    }

    private fun fetchData(){
        val url = intent.getStringExtra(IntentName.ETAT_ARCHIVE_URL)
        val archive = intent.getParcelableExtra<ArchiPdf>(IntentName.ETAT_ARCHIVE)

        if(url != null && archive != null){
            this.url = url
            this.archive = archive
            UI_Configure()
        }

        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE);
    }

    private fun setupToolbar(){
        val toolbar: Toolbar = findViewById(R.id.custom_toolbar_gerance)

        //Back imageButton
        val imageButton = findViewById<ImageButton>(R.id.image_button_gerance)
        imageButton.setOnClickListener {
            // Checked in this order, so when several flags are true LocatairesActivity wins, then
            // ProprietairesActivity, then CoproprietairesActivity. With no flag set,
            // ImmeubleActivity opens.
            val i = when {
                isFromLocataire -> {
                    Intent(this, LocatairesActivity::class.java)
                }
                isFromProprietaire -> {
                    Intent(this, ProprietairesActivity::class.java)
                }
                isFromCoproprietaire -> {
                    Intent(this, CoproprietairesActivity::class.java)
                }
                else -> {
                    Intent(this, ImmeubleActivity::class.java)
                }
            }
            startActivity(i)
            // This screen is finished after starting the target, so it does not stay on the back
            // stack.
            finish()
            overridePendingTransition(0, R.anim.bottom_down)
        }

        if (archive != null){
            //Set Title
            toolbar_title_gerance.text = archive!!.numero

            // Tapping the title scrolls the document back to the top.
            toolbar_title_gerance.setOnClickListener(View.OnClickListener {
                Log.i(TAG, "onclick title")
                webview.scrollTo(0, 0)
            })

            button_envoyer_gerance.setOnClickListener(View.OnClickListener {
                composeEmail()
            })
        }

        setSupportActionBar(toolbar)
    }

    private fun composeEmail(){
        // Does nothing until fetchData has stored both a URL and an archive.
        if( url != "" && archive != null){
            // Relaxes the thread policy; the download below runs on a worker thread
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
            val name = "${archive!!.numero}.${archive!!.extension}"
            val link = url
            // Disabled until the worker thread reports back, so repeated taps cannot start
            // overlapping downloads of the same file.
            button_envoyer_gerance.isEnabled = false
            Thread {
                val ok = downloadFile(name, link)
                // checkValidity touches views and shows a Toast, so it is posted back to the main
                // thread.
                runOnUiThread {
                    button_envoyer_gerance.isEnabled = true
                    checkValidity(ok, name)
                }
            }.start()

        }
    }

    private fun setupWebview(){
        webview.settings.domStorageEnabled = true
        webview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webview.settings.loadsImagesAutomatically = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webview.settings.javaScriptEnabled = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.webViewClient = object : WebViewClient(){
            // Every link is loaded inside this WebView. Returning true stops the WebView from
            // handling the same navigation itself a second time.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && view != null)
                    view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A finished page with an empty title is reloaded, retrying a load that produced
                // no titled page.
                if(view?.title == "" && view != null)
                    view.reload()
            }
        }
    }

    private fun downloadFile(name: String, link: String): Boolean{
        // The file is named numero.extension in the app's private files directory. If it already
        // exists from an earlier send, it is reused without being fetched again.
        val file = getFileStreamPath("$name")
        if(file.exists()) {
            return true
        }
        return try {
            val url = URL(link)
            val c: URLConnection = url.openConnection()
            c.setRequestProperty("Accept-Encoding", "identity")
            c.setRequestProperty("Accept", "application/pdf")
            c.connect()

            BufferedInputStream(url.openStream()).use { input ->
                val data = ByteArray(8192)
                var count: Int
                openFileOutput(name, MODE_PRIVATE).use { output ->

                    while (input.read(data).also { count = it } >= 0) {
                        // Writes each chunk read into the 8192-byte buffer; the loop ends when
                        // read returns -1 at the end of the stream.
                        output.write(data, 0, count)
                    }

                    output.flush()
                }
            }

            Log.i(TAG, "ok download")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "downloadPdf2() exception " + e)
            // A failed transfer removes any partial file, so the exists check above will not treat
            // it as complete next time.
            file.delete()
            false
        }
    }

    /**
     * true opens the mail chooser; false shows a retry message.
     */
    private fun checkValidity(b: Boolean, name: String){
        when(b) {
            true -> {
                openMailer(name)
            }

            else -> {
                Toast.makeText(this, "Une erreur est survenue, veuillez réessayer.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openMailer(name: String)
    {
        try {
            val file = getFileStreamPath(name)
            val path = file.absolutePath
            // The file is private to the app, so other apps reach it only through this content URI
            // under the FileProvider authority from resources.
            val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file)

            val i = Intent(Intent.ACTION_SEND)
            i.putExtra(Intent.EXTRA_SUBJECT, "${archive?.nom}")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(email ?: ""))
            i.type = "*/*"
            i.putExtra(Intent.EXTRA_STREAM, uri)


            // Started for a result so that onActivityResult can remove the file when the chooser
            // is cancelled.
            startActivityForResult(Intent.createChooser(i,"Choisissez une application..."), 0)
            Log.i(TAG, "openFile() file => " + file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "openFile() exception " + e)
            Toast.makeText(this, "Une erreur est survenue, veuillez réessayer.", Toast.LENGTH_SHORT).show()
        }
    }

}
