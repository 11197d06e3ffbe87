package com.example.gimini.syndic.document.controllers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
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
import com.example.gimini.entity.Document
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.signalement.controllers.DetailsSignalementActivity
import com.example.gimini.utility.IntentName
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale

class DocumentActivity : AppCompatActivity() {
    val TAG = "DocumentActivity"

    private var isFromImmeuble: Boolean = false
    private var isFromSignalement: Boolean = false
    private var isFromLocataire: Boolean = false
    private var isFromCoproprietaire: Boolean = false
    private var isFromProprietaire: Boolean = false
    private var email: String? = ""
    // Stockage de mon lien vers l'url de mon document
    private var url = ""
    // Lorsque j'aurais besoin d'afficher le nom et le numéro d'un document en particulier
    private var document:Document? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        // Configuration à chaque création, y compris après une rotation
        // The webview is configured before fetchData loads the url into it. setupToolbar runs
        // last because it reads document and the isFrom flags that fetchData sets.
        setupWebview()
        // On récupère le contenu
        fetchData()
        // On définit les composants au niveau de l'UI.
        setupToolbar()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (document != null) {
            // Suppression du fichier que je viens de partager et que je voulais cacher
            if (resultCode == RESULT_CANCELED) {
                // This name must match the one composeEmail passes to downloadFile. The file is
                // removed only when the chooser returns RESULT_CANCELED; any other result keeps
                // it, and the next send reuses it without downloading.
                getFileStreamPath("${document?.numero}.${document?.ext}").delete()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun UI_Configure() {
        if (url != "" && document != null) {
            // Only jpg, jpeg and png load directly. Every other extension, pdf included, is shown
            // through the Google Docs embedded viewer.
            val link = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url, ":/")}"

            // On vérifie d'abord si jamais il s'agit d'une image
            if (url.substringAfterLast(".", url).lowercase(Locale.getDefault()) == "jpg" || url.substringAfterLast(
                    ".",
                    url
                ).lowercase(Locale.getDefault()) == "jpeg"
            ) {
                // C'est une image on la charge de manière normal
                findViewById<WebView>(R.id.webview).loadUrl(url)
            } else if (url.substringAfterLast(".", url).lowercase(Locale.getDefault()) == "png") {
                // On charge de manière normal de puisque nous avons une image
                findViewById<WebView>(R.id.webview).loadUrl(url)
            } else {
                // On en occurence avec un pdf
                findViewById<WebView>(R.id.webview).loadUrl(link)
            }

            findViewById<WebView>(R.id.webview).invalidate()
        }
    }

    private fun fetchData() {
        // Je récupère d'abord le lien vers mon document sur le storage
        val link = intent.getStringExtra(IntentName.DOCUMENT_URL)
        val receivedDocument = intent.getParcelableExtra<Document>(IntentName.DOCUMENT)

        // url and document are set together or not at all. UI_Configure, setupToolbar and
        // composeEmail all do nothing when either is missing.
        if (link != null && receivedDocument != null) {
            url = link
            document = receivedDocument

            // Après avoir récupéré mon lien, je vais pouvoir l'injecter dans mon
            // Webview
            this.UI_Configure()
        }

        // Pour vérifier si je viens de l'activité immeuble, signalement, coproprietaire, proprietaire ou locataire
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isFromSignalement = intent.getBooleanExtra(IntentName.IS_FROM_SIGNALEMENT, false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        // Récupération de l'email gue coproprietaire
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
    }

    private fun setupToolbar() {
        // Je configure d'abord la toolbar
        val custom_toolbar = findViewById<Toolbar>(R.id.custom_toolbar)

        val imageButton: ImageButton = findViewById(R.id.image_button)
        imageButton.setOnClickListener {
            // The first true flag wins, in this order: locataire, proprietaire, coproprietaire,
            // signalement. Immeuble is the fallback, even when no flag was passed.
            if (isFromLocataire) {
                val intent = Intent(this@DocumentActivity, LocatairesActivity::class.java)
                startActivity(intent)
                finish()

                // suppression de la transition
                overridePendingTransition(0, R.anim.bottom_down)
            } else if (isFromProprietaire) {
                val intent = Intent(this@DocumentActivity, ProprietairesActivity::class.java)
                startActivity(intent)
                finish()

                // suppression de la transition
                overridePendingTransition(0, R.anim.bottom_down)
            } else if (isFromCoproprietaire) {
                val intent = Intent(this@DocumentActivity, CoproprietairesActivity::class.java)
                startActivity(intent)
                finish()

                // suppression de la transition
                overridePendingTransition(0, R.anim.bottom_down)
            } else if (isFromSignalement) {
                val intent = Intent(this@DocumentActivity, DetailsSignalementActivity::class.java)
                // back to the details screen below, which still holds its report
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()

                // suppression de la transition
                overridePendingTransition(0, R.anim.bottom_down)
            } else {
                val intent = Intent(this@DocumentActivity, ImmeubleActivity::class.java)
                startActivity(intent)
                finish()

                // suppression de la transition
                overridePendingTransition(0, R.anim.bottom_down)
            }
        }

        // Without a document, the title stays unset and the send button has no listener.
        if (document != null) {
            val toolbarTitle: TextView = findViewById(R.id.toolbar_title)
            toolbarTitle.text = document!!.numero

            val toolbarSubTitle: TextView = findViewById(R.id.toolbar_title)
            toolbarSubTitle.setOnClickListener {
                Log.i(TAG, "onclick title, x => ${findViewById<WebView>(R.id.webview).x} et y => ${findViewById<WebView>(R.id.webview).contentHeight}")
                findViewById<WebView>(R.id.webview).scrollTo(0, 0)
            }

            // Bouton de validation
            val validationButton: Button = findViewById(R.id.button_envoyer)
            validationButton.setOnClickListener { composeEmail() }
        }

        setSupportActionBar(custom_toolbar)
    }

    private fun composeEmail() {
        if (url != "" && document != null) {
            // Pour éviter le stickStrictThread
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder().permitAll().build()
            )

            val fileName = "${document?.numero}.${document?.ext}"
            val fileUrl = url
            findViewById<Button>(R.id.button_envoyer).isEnabled = false
            Thread {
                // Téléchargement sur mon stockage interne
                val success =
                    downloadFile(fileName, fileUrl)

                // Vérification du succès du téléchargement
                runOnUiThread {
                    findViewById<Button>(R.id.button_envoyer).isEnabled = true
                    checkValidity(success, fileName)
                }
            }.start()
        }
    }

    private fun setupWebview() {
        // Configuration du webView
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webview).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webview).settings.displayZoomControls = false
        findViewById<WebView>(R.id.webview).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Returning true after loading into the same view keeps every followed link inside
            // this webview instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    view?.loadUrl(url)
                }
                // Je retourne true car l'url est déjà chargée dans ce même webview
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The page is reloaded only when it finishes with an empty title.
                if (view?.title.equals("")) {
                    // Information supplémentaire : il semble qu'à la première ouverture
                    // le webview a tendance à ne pas trop bien charger
                    // mais en le rechargeant, il se met bien à charger
                    view?.reload()
                    Log.i(TAG, "On recharge aller aller")
                }
            }
        }
    }

    private fun downloadFile(string: String, link: String): Boolean {
        // On commence par vérifier l'existence de notre fichier
        if (getFileStreamPath(string).exists()) {
            return true
        }

        try {
            val requestedUrl = URL(link)
            val conn: URLConnection =
                requestedUrl.openConnection()
            // Configuration de la requête
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept", "application/pdf");
            conn.connect()

            // Lecture du contenu de notre source
            val len: Int = conn.contentLength
            (conn as? HttpURLConnection)?.disconnect()
            // Taille inconnue (-1) ou nulle : on utilise un tampon fixe
            val buf = ByteArray(if (len > 0) len else 8192)
            BufferedInputStream(requestedUrl.openStream()).use { inputStream ->
                openFileOutput(string, Context.MODE_PRIVATE).use { fileOutputStream: FileOutputStream ->
                    // read returns -1 at end of stream. Each write uses numread, so a partly filled buffer
                    // writes only the bytes just read.
                    while (true) {
                        val numread = inputStream.read(buf)
                        if (numread < 0)
                            break
                        fileOutputStream.write(buf, 0, numread)
                    }

                    // nettoyage
                    fileOutputStream.flush()
                }
            }
            return true
        } catch (ex: Exception) {
            // Any failure during the download is logged and reported as false, which makes
            // checkValidity show the retry toast.
            Log.e(TAG, "downloadPdf2() exception $ex")
            getFileStreamPath(string).delete()
        }
        return false
    }

    private fun checkValidity(success: Boolean, string: String) {
        // Vérification du succès
        if (success) {
            // Ouverture du menu d'envoi.
            openMailer(string)
        } else {
            Toast.makeText(this,
                "Une erreur est survenue, veuillez réessayer.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openMailer(string: String) {
        // On commence par récupérer un fileProvider avec notre fichier
        try {
            val pdfFile = getFileStreamPath(string)
            val path: String = pdfFile.absolutePath
            var pdfUri = Uri.fromFile(pdfFile)

            // create the intent with the file as data
            pdfUri = Uri.parse("file://$path")
            // The authority must match the FileProvider declared for the app, and the file must
            // sit in a path that provider exposes, or getUriForFile throws.
            pdfUri = FileProvider.getUriForFile(
                this,
                getString(R.string.file_provider_authority),
                pdfFile
            )
            val emailIntent = Intent(Intent.ACTION_SEND)
            val nom: String = document?.nom ?: ""
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, nom)
            // A missing address becomes a single empty recipient, so the chooser still opens.
            val extra_email = arrayOf(email ?: "")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, extra_email)
            // The wildcard type lets any app that accepts ACTION_SEND appear in the chooser,
            // whatever the file extension.
            emailIntent.type = "*/*"
            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri)
            val emailed = Intent.createChooser(emailIntent, "Choisissez une application...")
            startActivityForResult(emailed, RESULT_CANCELED)

            Log.i(TAG, "openFile() file => ${pdfFile.absolutePath}")
        } catch (ex: Exception) {
            Log.e(TAG, "openFile() exception $ex")
            Toast.makeText(this, "Une erreur est survenue, veuillez réessayer.", Toast.LENGTH_SHORT).show()
        }
    }

}
