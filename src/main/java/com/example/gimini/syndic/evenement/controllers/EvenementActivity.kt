/*
 * Shows the list of events, optionally narrowed to one building whose number arrives in the
 * launching intent. onCreate inflates the layout into the base content frame, switches the toolbar
 * to close mode when a building number is present, and then calls loadData. loadData reads the
 * intent extras into the two fields and observes the API result. Each result is handed to an
 * EvenementRoot fragment.
 */
package com.example.gimini.syndic.evenement.controllers

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Evenement
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

class EvenementActivity : BaseActivity() {

    var evenements = arrayListOf<Evenement>()

    val TAG = "EvenementActivity"

    private var numImmeuble: String = ""
    private var isFromImmeuble: Boolean = false

    /**
     * Clearing the bundle after super means nothing saved here survives recreation, so the
     * fragment is rebuilt from loadData's fresh request.
     */
    public override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // Drop the saved state so nothing is restored when the activity is recreated.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_evenement
        layoutInflater.inflate(
            R.layout.activity_evenement,
            findViewById<FrameLayout>(R.id.content_frame)
        )
        // Both null and empty strings count as no building, and the activity keeps its normal
        // drawer navigation in that case.
        if (intent.getStringExtra(IntentName.NUM_IMMEUBLE) != null && intent.getStringExtra(
                IntentName.NUM_IMMEUBLE
            ) != ""
        ) {
            setDrawerEnabled(false)

            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val toolbar = findViewById(R.id.toolbar) as Toolbar
            setSupportActionBar(toolbar)

            // With a building number, closing the screen starts ImmeubleActivity and finishes this
            // one, using a slide-down exit animation.
            toolbar.setNavigationOnClickListener {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                startActivity(Intent(this, ImmeubleActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }
        loadData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // numImmeuble is only filled in loadData, so this fade applies only when the screen was
        // opened for a building.
        if (numImmeuble != "") {
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }

    private fun configure_UI() {
        setupView()
    }

    private fun setupView() {
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            EvenementRoot.newInstance(evenements, numImmeuble, isFromImmeuble)
        ).commit()
    }

    private fun loadData() {
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)

        // The building number, or an empty string, is passed through as the filter for the
        // request.
        ApiRequest.getListeUrgencesComplet(null, supportFragmentManager, null, false, numImmeuble)
            .observe(this) {
                // Every emission replaces the list and commits a new EvenementRoot, so a later
                // result replaces the earlier fragment.
                evenements = it ?: arrayListOf()
                configure_UI()
            }
    }
}
