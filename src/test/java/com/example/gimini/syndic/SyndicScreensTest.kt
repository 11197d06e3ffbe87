package com.example.gimini.syndic

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Immeuble
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.intervenant.controllers.IntervenantsActivity
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The building, co-owner and contractor screens open on the data a syndic login leaves. */
@RunWith(RobolectricTestRunner::class)
class SyndicScreensTest {

    private val gson = Gson()
    private val immeubleJson = """{"cle":"0001234","nom":"Les Tilleuls","adresse":"12 rue Verte","codePostal":"75011",
        "gestionn":"DUPONT","comptable":"MARTIN","assistant":"DURAND","debutEx":"010124","nbrLots":"42"}"""
    private val coproprietairesJson = """[{"cle":"0001234000B2","nom":"BERNARD","nomImmeuble":"Les Tilleuls","mail":"",
        "portable":"0601020304","cs":""},{"cle":"0001234000A1","nom":"ARNAUD","nomImmeuble":"Les Tilleuls","cs":"1"}]"""

    private fun preferences() = MySharedPreference(RuntimeEnvironment.getApplication()).preference

    @Before
    fun login() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        preferences().edit()
            .putString("token", "jeton")
            .putString("accountType", "SYNDIC")
            .putString("accountName", "Cabinet")
            .putBoolean("isConnected", true)
            .putString("listeImmeubles", "[$immeubleJson]")
            .putString("listeCoproprietaires", coproprietairesJson)
            .putString("offlineModeCoproprietaires", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            .putString("listeIntervenants", """[{"cle":"F0042","nom":"Plomberie Martin","adresse":"3 quai Sud",
                "codePostal":"69002","telPortable":"0611223344","mail":"contact@plomberie.example","codeComptable":"401PLO"}]""")
            .apply()
    }

    @Test
    fun buildingListShowsTheCachedBuildingsAndOpensOne() {
        val activity = Robolectric.buildActivity(ImmeubleActivity::class.java).setup().get()

        assertNotNull(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val list = activity.findViewById<RecyclerView>(R.id.immeuble_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.item_immeuble_card_view).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsImmeubleActivity::class.java.name, started.component!!.className)
        assertEquals("0001234", started.getParcelableExtra<Immeuble>(IntentName.DETAILS_IMMEUBLE)!!.cle)
    }

    @Test
    fun buildingFileShowsItsInformationAndActions() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailsImmeubleActivity::class.java)
            .putExtra(IntentName.DETAILS_IMMEUBLE, gson.fromJson(immeubleJson, Immeuble::class.java))
        val activity = Robolectric.buildActivity(DetailsImmeubleActivity::class.java, intent).setup().get()

        assertEquals("Les Tilleuls", activity.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("DUPONT", activity.findViewById<TextView>(R.id.textview_gestionnaire_value).text.toString())
        assertEquals("01/01/2024", activity.findViewById<TextView>(R.id.textview_debut_exercice_value).text.toString())
        assertEquals(11, activity.findViewById<RecyclerView>(R.id.recycler_view_details_immeuble).adapter!!.itemCount)
        assertNotNull(activity.findViewById<RecyclerView>(R.id.recycler_view_vie_immeuble))
    }

    @Test
    fun coOwnerListShowsTheCachedOwnersSortedByKey() {
        val activity = Robolectric.buildActivity(CoproprietairesActivity::class.java).setup().get()

        assertNotNull(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val list = activity.findViewById<RecyclerView>(R.id.coproprietaires_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ARNAUD", first.findViewById<TextView>(R.id.item_coproprietaire_name_text_view).text.toString())
    }

    @Test
    fun coOwnerFileShowsContactAndActions() {
        val coproprietaire = gson.fromJson(coproprietairesJson, Array<Coproprietaire>::class.java)[0]
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailsCoproprietaireActivity::class.java)
            .putExtra(IntentName.DETAILS_COPROPRIETAIRE, coproprietaire)
        val activity = Robolectric.buildActivity(DetailsCoproprietaireActivity::class.java, intent).setup().get()

        assertEquals("BERNARD", activity.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("0001234000B2", activity.findViewById<TextView>(R.id.textview_cleCopro_value).text.toString())
        assertEquals("0001234 - Les Tilleuls", activity.findViewById<TextView>(R.id.textview_immeuble_value).text.toString())
        assertEquals("0601020304", activity.findViewById<TextView>(R.id.textview_mobile_value).text.toString())
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.recycler_view_details_coproprietaire_action).adapter!!.itemCount)
    }

    @Test
    fun contractorListOpensAContractorFile() {
        val activity = Robolectric.buildActivity(IntervenantsActivity::class.java).setup().get()

        assertNotNull(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout))
        val list = activity.findViewById<RecyclerView>(R.id.intervenant_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.item_intervenant_card_view).performClick()

        val started = shadowOf(activity).nextStartedActivity
        val details = Robolectric.buildActivity(DetailsIntervenantActivity::class.java, started).setup().get()
        assertEquals("Plomberie Martin", details.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("F0042", details.findViewById<TextView>(R.id.textview_cle_value).text.toString())
        assertEquals("3 quai Sud - 69002", details.findViewById<TextView>(R.id.textview_adresse_value).text.toString())
        assertEquals("401PLO", details.findViewById<TextView>(R.id.textview_code_comptable_value).text.toString())
    }
}
