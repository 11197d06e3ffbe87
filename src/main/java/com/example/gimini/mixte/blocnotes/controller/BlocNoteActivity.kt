/*
 * Shows a note received through the launching intent as an HTML page in a WebView, with the close
 * icon in the action bar acting as back. onCreate reads the extra before building the UI, because
 * setupUI renders whatever getData stored.
 */
package com.example.gimini.mixte.blocnotes.controller

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.example.gimini.R
import com.example.gimini.entity.BlocNote

class BlocNoteActivity : AppCompatActivity() {

    private var blocNote: BlocNote? = null
    lateinit var webviewHtml: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bloc_note)
        title = "Notes"
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // getData must run before setupUI; in the reverse order the WebView would load while
        // blocNote is still null and show an empty page.
        getData()
        setupUI()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            // The close icon behaves like back, and the call still falls through to super.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getData() {
        blocNote = intent.getParcelableExtra("note")
    }

    private fun setupUI() {
        webviewHtml = findViewById(R.id.webview)
        // A missing extra or a null blocnote loads an empty page rather than failing.
        webviewHtml.loadDataWithBaseURL(null, blocNote?.blocnote?.toString() ?: "", "text/html", "utf-8", null)
    }
}
