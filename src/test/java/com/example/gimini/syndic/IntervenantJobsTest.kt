/*
 * Runs the contractor list and one contractor's detail screen under Robolectric. The list is
 * checked, filtered by a search, then emptied and reloaded by a pull-to-refresh. The third row is
 * then opened and its phone, fax and e-mail actions are followed to the intents they start.
 */
package com.example.gimini.syndic

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Intervenant
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.search
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.intervenant.controllers.IntervenantsActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contractor jobs (list, search, refresh, one opened, called and e-mailed) of a syndic login against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class IntervenantJobsTest {

    /**
     * JUnit runs this before the test, leaving a syndic session for the screens to load from.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic")
    }

    @Test
    fun contractorsAreListedSearchedRefreshedAndOneIsCalledAndMailed() {
        val list = open(IntervenantsActivity::class.java, null, drawer = true)
        val recycler = list.findViewById<RecyclerView>(R.id.intervenant_recycler_view)
        assertEquals(listOf("ASCLYON", "ASSURIMO", "NETPRO", "PLOMBEX"), rows(recycler, R.id.item_intervenant_cle_text_view))
        // A street word, not a name, is searched, and it leaves one contractor.
        search(list, "gambetta")
        assertEquals(listOf("PLOMBERIE EXPRESS"), rows(recycler, R.id.item_intervenant_name_text_view))

        // Logging in again and dropping the adapter make the reload visible. The test waits until
        // the refresh sets a new adapter, which holds all 4 contractors again with no search
        // filter applied.
        AppTest.leaveLogin("syndic")
        recycler.adapter = null
        refresh(list.findViewById(R.id.swipe_refresh_layout))
        AppTest.waitUntil { recycler.adapter != null }
        assertEquals(4, recycler.adapter!!.itemCount)

        // Row 2 of the reloaded list is NETPRO, the third key checked above.
        tap(recycler, 2, R.id.item_intervenant_card_view)
        val intent = started(list, DetailsIntervenantActivity::class.java)
        assertEquals("NETPRO", intent.getParcelableExtra<Intervenant>(IntentName.DETAILS_INTERVENANT)!!.cle)
        val file = open(DetailsIntervenantActivity::class.java, intent)
        assertEquals("NET PROPRETÉ", file.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("5 rue Servient - 69003 LYON", text(file, R.id.textview_adresse_value))
        assertEquals("devis@netpro.fr", text(file, R.id.textview_mail_value))

        file.findViewById<View>(R.id.collapsing_toolbar_image_button_phone).performClick()
        // The phone number is dialled as a tel: URI in its 0033 international form.
        assertEquals("tel:0033644000002", started(file) { it.action == Intent.ACTION_DIAL }.dataString)
        file.findViewById<View>(R.id.textview_fax_value).performClick()
        // The fax field also starts a dial intent with its own number.
        assertEquals("tel:0033478100003", started(file) { it.action == Intent.ACTION_DIAL }.dataString)
        file.findViewById<View>(R.id.collapsing_toolbar_image_button_email).performClick()
        // The e-mail action goes through startActivityForResult with a wrapping intent, so the
        // mail intent is read from EXTRA_INTENT. Its first recipient must be the address shown on
        // the file.
        val mail = shadowOf(file).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("devis@netpro.fr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }
}
