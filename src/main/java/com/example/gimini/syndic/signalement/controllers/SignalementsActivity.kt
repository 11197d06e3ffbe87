/*
 * Fetches the reports through ApiRequest and shows them in four tabs. onCreate inflates the layout
 * into the base activity's content frame. When a building number is passed in the intent, it
 * switches to a close-button toolbar. It then calls fetchData, whose callback calls UI_Configure
 * to build the pager and tabs. The aucuneLimiteSignalement flag is read and written through
 * SignalementInterface, and its value is handed to each tab's fragment when the tabs are built.
 */
package com.example.gimini.syndic.signalement.controllers

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Signalement
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.signalement.models.SignalementInterface
import com.example.gimini.syndic.signalement.views.SignalementViewPagerAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.TypeSignalement
import com.google.android.material.tabs.TabLayout

class SignalementsActivity : BaseActivity(), SignalementInterface {
    val TAG = "SignalementsActivity"

    private var signalements = ArrayList<Signalement>()
    private var isFromImmeuble = false
    private var numImmeuble = ""
    /**
     * Notification key from the intent; it is empty when none was passed.
     */
    var cle = ""

    lateinit var tabsLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_signalement
        layoutInflater.inflate(R.layout.activity_signalements, findViewById<FrameLayout>(R.id.content_frame))

        // Reads the extra directly because numImmeuble is only set later, in fetchData; a missing
        // or empty building number keeps the normal drawer navigation.
        if (intent.getStringExtra(IntentName.NUM_IMMEUBLE) != null && intent.getStringExtra(IntentName.NUM_IMMEUBLE) != "")
        {
            setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            // close: go back to the building screen
            toolbar.setNavigationOnClickListener {

                // Opens the building screen and finishes this one; the transition slides this
                // screen down.
                startActivity(Intent(this, ImmeubleActivity::class.java))
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }

        fetchData()
    }
    
    override fun onBackPressed() {
        super.onBackPressed()

        // numImmeuble is set in fetchData, so this is true only when the screen was opened with a
        // building number.
        if (numImmeuble != "")
        {
            // pick the close transition
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }

    private fun fetchData() {

        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE) ?: ""
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)

        cle = intent.getStringExtra(IntentName.NOTIFICATION_CLE) ?: ""

        // The activity is passed as context along with the building number, which is empty when
        // none was given.
        ApiRequest.getListeSignalementsComplet(this, null, null, false, numImmeuble) { result ->
            when {
                result != null && result.size > 0 -> {
                    signalements = result
                }
            }

            // Runs whether or not the result was empty, so the tabs are always built; on a null or
            // empty result, signalements keeps its empty initial list.
            UI_Configure()
        }
    }

    /**
     * Read by getData and set by sendData; each fragment receives the value this holds when
     * setupTabs runs.
     */
    var aucuneLimiteSignalement: Boolean = false

    override fun getData(): Boolean {
        return aucuneLimiteSignalement
    }

    override fun sendData(message: Boolean) {
        aucuneLimiteSignalement = message
    }

    private fun UI_Configure() {
        // tabs
        setupTabs()
    }

    private fun setupTabs() {

        viewPager = findViewById<ViewPager>(R.id.signalements_viewpager)
        tabsLayout = findViewById<TabLayout>(R.id.signalements_tabs)
        tabsLayout.setBackgroundColor(Color.WHITE)
        tabsLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.colorBlueClickable))
        tabsLayout.setTabTextColors(
            ContextCompat.getColor(this, R.color.colorLightGray),
            ContextCompat.getColor(this, R.color.colorBlueClickable)
        )

        var adapter = SignalementViewPagerAdapter(supportFragmentManager)
        // The adapter order is the tab order: Tous, Nouveau, En cours, Clotures. The ordinal is
        // matched against TypeSignalement ordinals in SignalementBll.
        // Only "Tous" gets the notification key, so its report opens once.
        adapter.addFragment(SignalementsFragment.newInstance(TypeSignalement.TOUS.ordinal, aucuneLimiteSignalement, cle = cle), "Tous")
        adapter.addFragment(SignalementsFragment.newInstance(TypeSignalement.NOUVEAU.ordinal, aucuneLimiteSignalement), "Nouveau")
        adapter.addFragment(SignalementsFragment.newInstance(TypeSignalement.EN_COURS.ordinal, aucuneLimiteSignalement), "En cours")
        adapter.addFragment(SignalementsFragment.newInstance(TypeSignalement.CLOTURES.ordinal, aucuneLimiteSignalement), "Clotures")
        viewPager.adapter = adapter

        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter must be set
        // on the pager first.
        tabsLayout.setupWithViewPager(viewPager)
        // selection tab par default
        tabsLayout.selectTab(tabsLayout.getTabAt(0))
    }
}
