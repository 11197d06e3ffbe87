/*
 * Shows the lots handed over by the launching screen. loadData reads the building number, two
 * origin flags and a parcelable lot list from the intent, then configure_UI puts a LotRoot built
 * from them into the fragment container. The origin flag also picks which screen the Up button
 * reopens.
 */
package com.example.gimini.syndic.lot.controllers

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.gimini.R
import com.example.gimini.entity.Lot
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.IntentName

class LotActivity : AppCompatActivity() {

    private var isFromCoproprietaire = false
    private var isFromImmeuble = false
    private var numImmeuble  = ""

    var lots = arrayListOf<Lot>()
    val TAG = "LotActivity"

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)

        // Emptying the bundle after super drops the saved fragment state, so a recreated activity
        // builds a fresh LotRoot from the intent instead of restoring the old one.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lot)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val contentFrameLayout = findViewById<View>(R.id.content_frame) as FrameLayout
        layoutInflater.inflate(R.layout.activity_lot, contentFrameLayout)

        loadData()
        title = "Lots"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home ->{
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                // isFromImmeuble wins; every other case, including both flags false, opens
                // CoproprietairesActivity.
                startActivity(if (isFromImmeuble) Intent(this, ImmeubleActivity::class.java) else Intent(this, CoproprietairesActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)

    }

    private fun configure_UI() {
        setupView()
    }

    private fun setupView() {

        // replace keeps only one LotRoot in the container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, LotRoot.newInstance(lots, numImmeuble, isFromImmeuble, isFromCoproprietaire))
            .commit()
    }

    private fun loadData() {

        // Missing extras fall back to an empty string, false and an empty list, so LotRoot always
        // gets non-null arguments.
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE)?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false)
        lots = intent.getParcelableArrayListExtra<Lot>(IntentName.LISTE_LOTS)?: arrayListOf()

        // Runs only after all four fields are set, because LotRoot.newInstance reads them at that
        // moment.
        configure_UI()
    }
}
