/*
 * Builds the request, report, building-visit and event activities straight from
 * Robolectric.buildActivity and checks their first layout: tab counts and titles, default texts,
 * and that key views and adapters exist. Nothing is filled in or sent. Every test depends on
 * login() having left a syndic session for user JDU.
 */
package com.example.gimini.syndic

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsActivity
import com.example.gimini.syndic.visiteImmeuble.controllers.VisiteImmeubleActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The request, report, building visit and event screens open on the preferences a syndic login leaves. */
@RunWith(RobolectricTestRunner::class)
class RequestReportVisitEventScreensTest {

    /**
     * JUnit runs this before each test, so every screen opens on the same providers and login.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic", "JDU")
    }

    /**
     * The intent targets DemandeActivity with the tab index, as DemandeJobsTest's drawer launch
     * does, but here it is built directly.
     */
    private fun openDemande(index: Int): DemandeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DemandeActivity::class.java)
            .putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, index)
        val activity = Robolectric.buildActivity(DemandeActivity::class.java, intent).setup().get()
        // Idling the main looper runs posted work, such as the pager moving to the index, before
        // the asserts read the current item.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(index, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // Every index opens the same three-tab screen; only the selected tab changes.
        assertEquals(3, activity.findViewById<TabLayout>(R.id.tabs).tabCount)
        return activity
    }

    @Test
    fun requestScreenOpensEachOfItsThreeTabs() {
        // Each call builds a separate activity, and the text and views checked belong to that one
        // tab's form.
        val intervention = openDemande(0)
        assertEquals("Choisissez un immeuble",
            intervention.findViewById<TextView>(R.id.demande_intervention_immeuble_textview).text.toString())
        assertNotNull(intervention.findViewById<CardView>(R.id.demande_intervention_intervenant_card_view))
        assertNotNull(intervention.findViewById<SwitchCompat>(R.id.demande_intervention_sms_switch_button))

        val appel = openDemande(1)
        assertNotNull(appel.findViewById<CardView>(R.id.demande_evenement_realise_card_view))
        assertNotNull(appel.findViewById<TextView>(R.id.demande_evenement_destine_textview))

        val devis = openDemande(2)
        assertNotNull(devis.findViewById<CardView>(R.id.demande_devis_intervenant_card_view))
        assertNotNull(devis.findViewById<RecyclerView>(R.id.demande_photos_recycler_view))
    }

    @Test
    fun reportScreenShowsFourStatusTabsAndItsList() {
        val activity = Robolectric.buildActivity(SignalementsActivity::class.java).setup().get()
        // The looper is idled so the tabs and the list adapter, set by posted work, exist before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = activity.findViewById<TabLayout>(R.id.signalements_tabs)
        // The four status tabs appear in this order, with "Clotures" written without an accent.
        assertEquals(listOf("Tous", "Nouveau", "En cours", "Clotures"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertNotNull(activity.findViewById<AppCompatCheckBox>(R.id.fragment_signalements_limite_checkbox))
        assertNotNull(activity.findViewById<RecyclerView>(R.id.fragment_signalements_recyclerview).adapter)
    }

    @Test
    fun buildingVisitScreenAsksForABuilding() {
        // No looper idling is done here; the default building text and the list must already be
        // present once setup() returns.
        val activity = Robolectric.buildActivity(VisiteImmeubleActivity::class.java).setup().get()

        assertEquals("Choisissez un immeuble",
            activity.findViewById<TextView>(R.id.visite_immeuble_immeuble_textview).text.toString())
        assertNotNull(activity.findViewById<RecyclerView>(R.id.visite_immeuble_recycler_view))
    }

    @Test
    fun eventScreenShowsOneTabPerEventTypeAndTheEvents() {
        val activity = Robolectric.buildActivity(EvenementActivity::class.java).setup().get()
        // This screen adds its TabLayout later, so the test waits for the view itself before
        // reading the tabs.
        AppTest.waitUntil { activity.findViewById<TabLayout>(R.id.tabs) != null }

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // There is one tab per event type, plus "Tout" first, five in all.
        assertEquals(listOf("Tout", "Devis", "Interv", "Travaux", "Urgence"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The list shows 6 events under the syndic login.
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.evenement_recycler_view).adapter!!.itemCount)
    }
}
