/*
 * Opens the file of an owner, a tenant, a building and a co-owner under the mixte login, each on
 * an item loaded from the backend. On each file it taps the "Bloc note" action, builds the notes
 * screen from the intent that tap started, and returns the HTML the screen loaded into its
 * WebView. The load helper turns a callback request into a list by waiting for the callback.
 */
package com.example.gimini.mixte

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.gerance.GeranceScreens.descendants
import com.example.gimini.gerance.GeranceScreens.row
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.detailsLocataire.controllers.DetailsLocataireActivity
import com.example.gimini.gerance.detailsProprietaire.controllers.DetailsProprietaireActivity
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notes of an owner, a tenant, a building and a co-owner (mixte login, which sees both sides). */
@RunWith(RobolectricTestRunner::class)
class BlocNoteTest {

    /**
     * Runs before each test; the mixte login is left with no user argument.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("mixte")
    }

    /** Opens [screen] on [extra] = [item], taps its "Bloc note" action and gives the HTML the notes screen shows. */
    private fun note(screen: Class<out Activity>, extra: String, item: Parcelable, actionsId: Int): String {
        // The item travels as a Parcelable extra under the key that this detail screen reads.
        val details = Robolectric.buildActivity(screen, Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, item)).setup().get()
        val actions = details.findViewById<RecyclerView>(actionsId)
        row(actions, 0) // lays the actions out
        // The action is found by its text, because "Bloc note" sits at a different position in
        // each screen's action list.
        var row = descendants(actions).first { it is TextView && it.text.toString() == "Bloc note" }
        // Climbs from the label to the first ancestor with a click listener, the view that handles
        // the tap; this fails with an exception if no ancestor has one.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val notes = Robolectric.buildActivity(BlocNoteActivity::class.java, started(details, BlocNoteActivity::class.java)).setup().get()
        assertEquals("Notes", notes.title)
        // Reads the data of the WebView's last loadDataWithBaseURL call, which is the HTML of the
        // note.
        return shadowOf(notes.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
    }

    /**
     * The request is given a callback that stores its list; the helper waits until the list is set
     * and then returns it.
     */
    private fun <T> load(request: ((ArrayList<T>?) -> Unit) -> Unit): ArrayList<T> {
        var list: ArrayList<T>? = null
        request { list = it }
        AppTest.waitUntil { list != null }
        return list!!
    }

    @Test
    fun theNotesOfAnOwnerATenantABuildingAndACoOwnerOpenFromTheirFiles() {
        // The true argument forces a load from the backend.
        val owner = load { callback -> ApiRequest.getListeProprietaires(null, null, null, true, callback) }.first { it.cle == "PR00001" }
        assertEquals("<p>Préfère être contacté par courriel.</p>",
            note(DetailsProprietaireActivity::class.java, IntentName.DETAILS_PROPRIETAIRE, owner, R.id.recycler_view_details_proprietaire_action))

        // The tenants request takes one more argument, an empty string, before its callback.
        val tenant = load { callback -> ApiRequest.getListeLocataires(null, null, null, true, "", callback) }.first { it.cle == "PR0000101" }
        assertEquals("<p>Bail renouvelable en août 2025.</p>",
            note(DetailsLocataireActivity::class.java, IntentName.DETAILS_LOCATAIRE, tenant, R.id.recycler_view_details_locataire_action))

        val building = load { callback -> ApiRequest.getListeSyndicat(null, null, null, true, callback) }.first { it.cle == "1000001" }
        assertEquals("<p>Code portail : <b>A1234</b></p><p>Gardien présent le matin.</p>",
            note(DetailsImmeubleActivity::class.java, IntentName.DETAILS_IMMEUBLE, building, R.id.recycler_view_details_immeuble))

        val coOwner = load { callback -> ApiRequest.getListeCoproprietaires(null, null, null, true, "", callback) }.first { it.cle == "100000100001" }
        assertEquals("<p>Président du conseil syndical.</p>",
            note(DetailsCoproprietaireActivity::class.java, IntentName.DETAILS_COPROPRIETAIRE, coOwner, R.id.recycler_view_details_coproprietaire_action))
    }
}
