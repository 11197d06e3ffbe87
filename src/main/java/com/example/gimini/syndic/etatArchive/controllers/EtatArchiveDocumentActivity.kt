/*
 * Shows one archived state document received through the intent and lets the user mail it. jpg,
 * jpeg and png links load straight into a WebView, and any other link loads through the embedded
 * Google Docs viewer. The send button downloads the file on a worker thread into app-private
 * storage, named by the archive key, then opens an ACTION_SEND chooser with a FileProvider URI. A
 * downloaded copy is reused until a cancelled chooser deletes it.
 */
package com.example.gimini.syndic.etatArchive.controllers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.example.gimini.R
import com.example.gimini.entity.EtatArchive
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.IntentName
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

@Suppress("DEPRECATION", "SameParameterValue")
class EtatArchiveDocumentActivity : AppCompatActivity() {

    val TAG = "EtatArchiveDocumentActivity"
    /**
     * Stays empty until fetchData reads the intent; UI_Configure and composeEmail do nothing while
     * it is empty or archive is null.
     */
    private var url: String = ""
    private var archive: EtatArchive? = null
    /**
     * Chooses the screen the close button opens; false when the extra is absent.
     */
    private var isFromImmeuble: Boolean = false
    private var email: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_etat_archive_document)

        // Setup runs on every creation, including when restoring from saved state.
        setupWebview()
        // fetchData may load the page at once, so the WebView client and settings must already be
        // in place. setupToolbar follows because it only wires the title and send button once
        // archive is set.
        fetchData()
        setupToolbar()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays a fade-out exit with no enter animation for the screen being returned to.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled chooser deletes the cached copy, so the next send downloads it again.
        if (archive != null && resultCode == RESULT_CANCELED) {
            getFileStreamPath(archive?.cle.toString()).delete()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Configuration de l'interface utilisateur
     */
    private fun UI_Configure() {
        if (url != "" && archive != null) {
            // Leaving ":" and "/" unescaped keeps the link readable as a URL, while characters
            // such as ? and & are escaped so they cannot split the outer query string.
            var url = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(this.url, ":/")}"

            // The extension is the text after the last dot, lowercased. A link ending in
            // "plan.PNG" gives "png" and loads directly; a link with no dot yields the whole
            // string and goes through the viewer.
            if (this.url.substringAfterLast(".").lowercase(Locale.getDefault()) == "jpg" || this.url.substringAfterLast(".").lowercase(Locale.getDefault()) == "jpeg" || this.url.substringAfterLast(".").lowercase(Locale.getDefault()) == "png")
                url = this.url

            findViewById<WebView>(R.id.webview).loadUrl(url)
            findViewById<WebView>(R.id.webview).invalidate()
        }
    }

    private fun fetchData() {
        val url = intent.getStringExtra(IntentName.ETAT_ARCHIVE_URL)
        val archive: EtatArchive? = intent.getParcelableExtra(IntentName.ETAT_ARCHIVE)

        // Both extras are required; if either is missing, nothing loads and the toolbar gets no
        // title or send action.
        if (url != null && archive != null) {
            this.url = url
            this.archive = archive
            UI_Configure()
        }

        this.isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        this.email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
    }

    /**
     * Configuration de la barre d'outils
     */
    private fun setupToolbar() {
        val myToolbar: Toolbar = findViewById(R.id.custom_toolbar)

        findViewById<ImageButton>(R.id.image_button).setOnClickListener {
            // Starts the parent screen explicitly and finishes this one, instead of popping the
            // back stack.
            val intent = when (isFromImmeuble) {
                true -> Intent(this, ImmeubleActivity::class.java)
                false -> Intent(this, CoproprietairesActivity::class.java)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
        }

        if (archive != null) {
            findViewById<TextView>(R.id.toolbar_title).text = archive!!.cle

            findViewById<TextView>(R.id.toolbar_title).setOnClickListener {
                Log.i(TAG, "onclick title")
                findViewById<WebView>(R.id.webview).scrollTo(0, 0)
            }

            findViewById<Button>(R.id.button_envoyer).setOnClickListener {
                composeEmail()
            }
        }

        setSupportActionBar(myToolbar)
    }

    /**
     * Télécharger le document puis proposer son envoi par mail
     */
    private fun composeEmail() {
        if (url != "" && archive != null) {
            // The download runs on a worker thread and its result is handled on the UI thread.
            // Relaxing the policy keeps StrictMode from rejecting network access.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            // The button stays disabled until the worker posts back, so a second tap cannot start
            // another download into the same file.
            findViewById<Button>(R.id.button_envoyer).isEnabled = false
            Thread {
                val isSuccess = downloadFile(archive?.cle.toString(), url)
                runOnUiThread {
                    findViewById<Button>(R.id.button_envoyer).isEnabled = true
                    checkValidity(isSuccess, archive?.cle.toString())
                }
            }.start()
        }
    }

    /**
     * Configuration du Webview
     */
    private fun setupWebview() {
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webview).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webview).settings.displayZoomControls = false
        findViewById<WebView>(R.id.webview).setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)

        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Returning true after loading the URL here keeps every followed link inside this
            // WebView rather than handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A finished page with an empty title is reloaded, which retries a viewer page
                // that came back blank.
                if (view?.title == "" && view != null)
                    view.reload()
            }
        }
    }

    /**
     * Télécharger un fichier au format pdf
     *
     * @name String
     * @link String
     */
    private fun downloadFile(name: String, link: String): Boolean {
        val file = getFileStreamPath(name)
        // A file saved by an earlier send is reused without touching the network.
        if (file.exists()) {
            return true
        }
        try {
            val _url = URL(link)
            val connection = _url.openConnection()
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Accept", "application/pdf")
            connection.connect()
            // The first connection only reads the declared size; the body is then read through a
            // fresh stream from openStream.
            val secC = connection.contentLength
            (connection as? HttpURLConnection)?.disconnect()
            val buffer = BufferedInputStream(_url.openStream())
            try {
                // The buffer holds the whole body when the length is known. An unknown length of
                // -1 falls back to DEFAULT_BUFFER_SIZE, 8192 bytes, read in chunks.
                val data = ByteArray(if (secC > 0) secC else DEFAULT_BUFFER_SIZE)
                var count: Int

                val output: FileOutputStream = openFileOutput(name, MODE_PRIVATE)
                try {
                    // read returns -1 at the end of the stream; each pass writes only the count
                    // bytes just read.
                    while (buffer.read(data).also { count = it } >= 0) {
                        output.write(data, 0, count)
                    }
                    output.flush()
                } finally {
                    output.close()
                }
            } finally {
                buffer.close()
            }

            return true
        } catch (e: Exception) {
            // Deleting the partial file keeps the exists check above from later reporting a
            // truncated copy as a success.
            file.delete()
            e.printStackTrace()
            Log.e(TAG, "downloadPdf2() exception $e")
        }

        return false
    }

    /**
     * Valider la validité du téléchargement
     * @isSuccess Boolean
     * @name String?
     */
    private fun checkValidity(isSuccess: Boolean, name: String?) {
        // Runs on the UI thread, posted there by composeEmail, so the chooser and the Toast can be
        // shown here.
        if (isSuccess) {
            openMailer(name)
        } else {
            Toast.makeText(this, "Une erreur est survenue, veuillez ré" +
                    "essayer.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Ouvrir une fenetre pour choisir l'application à utiliser afin d'envoyer un mail
     * @name String?
     */
    private fun openMailer(name: String?) {
        try {
            val file = getFileStreamPath(name)
            val filePath = file.absolutePath
            val uri = Uri.fromFile(file)
            val path = Uri.parse("file://$filePath")
            // The content URI lets the receiving app read a file in private storage. getUriForFile
            // throws if the manifest's provider paths do not cover the file, and the catch turns
            // that into an error Toast.
            val contentUri = FileProvider.getUriForFile(
                this, getString(R.string.file_provider_authority), file
            )

            val email = Intent(Intent.ACTION_SEND)
            email.putExtra(Intent.EXTRA_SUBJECT, archive?.libelle ?: "")
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf(this.email ?: ""))
            email.type = "*/*"
            email.putExtra(Intent.EXTRA_STREAM, contentUri)

            // Launched for a result so that onActivityResult can see a cancellation.
            startActivityForResult(Intent.createChooser(email, "Choisissez une application..."), 0)
            Log.i(TAG, "openFile() file => " + file.absolutePath)

        } catch (e: Exception) {
            Log.e(TAG, "openFile() exception $e")
            Toast.makeText(this, "Une erreur est survenue, veuillez réessayer.", Toast.LENGTH_SHORT).show()
        }
    }
}
