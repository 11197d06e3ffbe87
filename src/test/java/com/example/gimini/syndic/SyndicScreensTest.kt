/*
 * Opens the building, co-owner and contractor lists with Robolectric after a syndic login, taps
 * the first row of each, and checks that the details screen built from the launched Intent shows
 * that record's fields. Each list is first checked for its swipe-to-refresh layout and its item
 * count. Each details screen is started with the exact Intent the list launched, so the test
 * follows the same path as a tap in the app.
 */
package com.example.gimini.syndic

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Immeuble
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.intervenant.controllers.IntervenantsActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The building, co-owner and contractor screens open on what a syndic login leaves (stubs/backend data). */
@RunWith(RobolectricTestRunner::class)
class SyndicScreensTest {

    @Before
    fun login() {
        // Runs before every test, providers first, then the syndic login whose data the counts
        // below depend on.
        AppTest.providers()
        AppTest.leaveLogin("syndic")
    }

    @Test
    fun buildingListOpensTheFileOfABuilding() {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        val list = Robolectric.buildActivity(ImmeubleActivity::class.java).setup().get()

        assertNotNull(list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val recycler = list.findViewById<RecyclerView>(R.id.immeuble_recycler_view)
        // This login has three buildings; the first row is 1000001, as the Intent check below
        // shows.
        assertEquals(3, recycler.adapter!!.itemCount)
        tap(recycler, 0, R.id.item_immeuble_card_view)

        val intent = started(list, DetailsImmeubleActivity::class.java)
        assertEquals("1000001", intent.getParcelableExtra<Immeuble>(IntentName.DETAILS_IMMEUBLE)!!.cle)
        // The details screen reads its building from the DETAILS_IMMEUBLE extra; the name goes in
        // the collapsing toolbar title and the address in the subtitle.
        val details = Robolectric.buildActivity(DetailsImmeubleActivity::class.java, intent).setup().get()
        assertEquals("RÉSIDENCE LES TILLEULS", details.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("4 avenue des Tilleuls", text(details, R.id.collapsing_toolbar_subtitle))
        assertEquals("JDU", text(details, R.id.textview_gestionnaire_value))
        assertEquals("01/01/2025", text(details, R.id.textview_debut_exercice_value))
        // The details list has eleven rows, while the building's life list only needs an adapter
        // attached.
        assertEquals(11, details.findViewById<RecyclerView>(R.id.recycler_view_details_immeuble).adapter!!.itemCount)
        assertNotNull(details.findViewById<RecyclerView>(R.id.recycler_view_vie_immeuble).adapter)
    }

    @Test
    fun coOwnerListOpensTheFileOfACoOwner() {
        val list = Robolectric.buildActivity(CoproprietairesActivity::class.java).setup().get()

        assertNotNull(list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val recycler = list.findViewById<RecyclerView>(R.id.coproprietaires_recycler_view)
        // This login has nine co-owners; tapping row 0 opens the file of 100000100001.
        assertEquals(9, recycler.adapter!!.itemCount)
        tap(recycler, 0, R.id.item_coproprietaire_card_view)

        val intent = started(list, DetailsCoproprietaireActivity::class.java)
        val details = Robolectric.buildActivity(DetailsCoproprietaireActivity::class.java, intent).setup().get()
        assertEquals("M. BERNARD Louis", details.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("100000100001", text(details, R.id.textview_cleCopro_value))
        // The building line is the building key, " - " and the nomImmeuble of the co-owner passed
        // in; when that is null, nothing follows the dash.
        assertEquals("1000001 - ${intent.getParcelableExtra<com.example.gimini.entity.Coproprietaire>(IntentName.DETAILS_COPROPRIETAIRE)!!.nomImmeuble ?: ""}",
            text(details, R.id.textview_immeuble_value))
        assertEquals("0611000001", text(details, R.id.textview_mobile_value))
        assertEquals("louis.bernard@exemple.fr", text(details, R.id.textview_mail_value))
        // The co-owner's action list has five entries.
        assertEquals(5, details.findViewById<RecyclerView>(R.id.recycler_view_details_coproprietaire_action).adapter!!.itemCount)
    }

    @Test
    fun contractorListOpensTheFileOfAContractor() {
        val list = Robolectric.buildActivity(IntervenantsActivity::class.java).setup().get()

        assertNotNull(list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val recycler = list.findViewById<RecyclerView>(R.id.intervenant_recycler_view)
        // This login has four contractors; row 0 is ASCLYON, whose address joins street and
        // postcode-city with " - ".
        assertEquals(4, recycler.adapter!!.itemCount)
        tap(recycler, 0, R.id.item_intervenant_card_view)

        val details = Robolectric.buildActivity(DetailsIntervenantActivity::class.java, started(list, DetailsIntervenantActivity::class.java)).setup().get()
        assertEquals("ASCENSEURS DU LYONNAIS", details.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("ASCLYON", text(details, R.id.textview_cle_value))
        assertEquals("22 rue de la Part-Dieu - 69003 LYON", text(details, R.id.textview_adresse_value))
        assertEquals("0644000001", text(details, R.id.textview_mobile_value))
        assertEquals("401000001", text(details, R.id.textview_code_comptable_value))
    }
}
