/*
 * Builds the screen for a new request. onCreate inflates the request layout into the base
 * activity's content frame and adapts the toolbar when a building number or the report flag is
 * present. loadData then copies the intent extras into fields and setupView passes them to a
 * DemandeRoot placed in the fragment container. The fields are set only in loadData and read once
 * by setupView, so loadData must come after inflation and before the fragment is built. onDestroy
 * deletes the files in the app's external pictures directory unless the activity is only being
 * recreated.
 */
package com.example.gimini.syndic.demande.controllers

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Immeuble
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.IntentName
import java.io.File

class DemandeActivity : BaseActivity() {

    /**
     * An empty string means no building number was received; onBackPressed checks this value.
     */
    private var numImmeuble : String = ""
    private var isFromImmeuble: Boolean = false
    private var immeuble : Immeuble? = null
    /**
     * Index of the tab to open first, passed down through DemandeRoot; 0 when the extra is absent.
     */
    private var currentFragmentIndex: Int = 0
    private var _coproprietaire: Coproprietaire? = null
    private var _titre: String = ""
    private var _message: String = ""
    private var _arrayPhotos: ArrayList<CustomPhoto> = ArrayList<CustomPhoto>()

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        // The bundle is emptied after the superclass has saved into it, so fragment state is
        // dropped; a recreated activity rebuilds DemandeRoot from the intent extras through
        // loadData.
        oldInstanceState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.currentActivity = R.id.nav_intervention
        layoutInflater.inflate(
            R.layout.activity_demande,
            findViewById<View>(R.id.content_frame) as FrameLayout
        )

        // Only a non-null, non-empty building number disables the drawer and turns the up button
        // into a close icon that reopens ImmeubleActivity and finishes this one.
        if (intent.getStringExtra(IntentName.NUM_IMMEUBLE) != null &&
            intent.getStringExtra(IntentName.NUM_IMMEUBLE) != ""
        ) {
            this.setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                // The same slide-down animation is requested both before and after startActivity
                // and finish.
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                val intent = Intent(this, ImmeubleActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }

        // When the activity is opened from a report, the close button calls the base class back
        // handling directly, so the fade transition in this class's onBackPressed is skipped. If
        // both conditions hold, this listener replaces the one set above.
        if(intent.getBooleanExtra(IntentName.IS_FROM_SIGNALEMENT, false)){

            this.setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                super.onBackPressed()
            }

        }

        // Runs last because setupView needs the fragment container from the layout inflated above.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Remove the pictures left in the app's external pictures directory, unless the screen is
        // only being rebuilt for a configuration change and still holds the request
        val dir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (!isChangingConfigurations && dir != null && dir.isDirectory()) {
            val children: Array<String> = dir.list()
            // Each entry in the pictures directory is deleted one by one.
            for (i in children.indices) {
                File(dir, children[i]).delete()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade-out is used only when a building number was received.
        if(numImmeuble != "") {
            overridePendingTransition(0,android.R.anim.fade_out)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --- UI ---
    // ---------------------------------------------------------------------------------------------

    private fun configure_UI() {
        setupView()
    }

    private fun setupView() {
        val demandeFragment = DemandeRoot.newInstance(this.immeuble,
            this.currentFragmentIndex, this._coproprietaire, this._titre, this._message, this._arrayPhotos)

        // Replaces any fragment already in the container; it runs once for each onCreate.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, demandeFragment)
            .commit()
    }

    // ---------------------------------------------------------------------------------------------
    // --- DATA ---
    // ---------------------------------------------------------------------------------------------

    private fun loadData() {
        // Missing strings become "" and a missing photo list becomes an empty list, so the fields
        // that are not nullable always hold a value.
        this.numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        this.isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE,false)
        this.immeuble = intent.getParcelableExtra(IntentName.IMMEUBLE)
        this.currentFragmentIndex = intent.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 0)
        // The safe cast yields null when the extra is absent or is another Parcelable type.
        this._coproprietaire = intent.getParcelableExtra<Parcelable>(IntentName.DEMANDE_COPROPRIETAIRE) as? Coproprietaire
        this._titre = intent.getStringExtra(IntentName.DEMANDE_TITRE) ?: ""
        this._message = intent.getStringExtra(IntentName.DEMANDE_MESSAGE) ?: ""
        // The cast checks only that the extra is an ArrayList, not its element type; anything else
        // falls back to an empty list.
        this._arrayPhotos = (intent.getSerializableExtra(IntentName.DEMANDE_PHOTOS)
                    as? ArrayList<CustomPhoto>) ?: ArrayList<CustomPhoto>()
        this.configure_UI()
    }
}
