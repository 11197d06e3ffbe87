/*
 * Runs the building-visit and event screens under Robolectric after a syndic login with the camera
 * installed, against the backend stub. Visit tests pick a building through DemandeChoisirActivity,
 * type notes into the list of points, take photos by writing the file the capture Intent names,
 * and send the visit. They then fetch the uploaded photo from the stub's files path and compare
 * bytes. Event tests wait for the ViewPager to have tabs, move between pages, search and refresh,
 * and open intervention and quote follow-ups. Several helpers call leaveLogin again just before
 * their action.
 */
package com.example.gimini.syndic

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Intervenant
import com.example.gimini.gerance.GeranceScreens.installCamera
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.search
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.evenement.controllers.DevisActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.evenement.controllers.EvenementsFragment
import com.example.gimini.syndic.evenement.controllers.InterventionActivity
import com.example.gimini.syndic.evenement.views.EvenementPagerAdapter
import com.example.gimini.syndic.visiteImmeuble.controllers.VisiteImmeubleActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The building visit and event jobs of a syndic login against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class VisiteEvenementJobsTest {

    @Before
    fun login() {
        // Runs before every test in this order; takePhoto relies on installCamera having run.
        AppTest.providers()
        AppTest.leaveLogin("syndic")
        installCamera()
    }

    /**
     * Visit photos of building 1000001 are written to this folder, whose name ends with the
     * accountName preference (empty if missing); takePhoto writes the camera's output file here.
     */
    private fun folder() = File(RuntimeEnvironment.getApplication().filesDir,
        "VISITE_IMMEUBLE_NOUV_1000001_" + AppTest.preferences().getString("accountName", ""))

    /** Taps the building card and picks RÉSIDENCE LES TILLEULS; a saved visit is taken back ("Récupérer"). */
    private fun pickBuilding(visit: VisiteImmeubleActivity) {
        AppTest.leaveLogin("syndic")
        visit.findViewById<View>(R.id.visite_immeuble_immeuble_card_view).performClick()
        // The picker is opened from the exact Intent the visit launched. After the first building
        // is tapped, any alert shown gets its negative button pressed, and nothing happens when no
        // alert is up.
        val request = started(visit, DemandeChoisirActivity::class.java)
        val picker = open(DemandeChoisirActivity::class.java, request)
        tap(picker.findViewById(R.id.demande_choisir_recycler_view), 0, R.id.item_immeuble_card_view)
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        // The result is passed back only once the picker is finishing, so resultCode and
        // resultIntent are set.
        AppTest.waitUntil { picker.isFinishing }
        shadowOf(visit).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun row(visit: VisiteImmeubleActivity, position: Int) = GeranceScreens.row(visit.findViewById<RecyclerView>(R.id.visite_immeuble_recycler_view), position)

    /** Point labels, notes and photo names as the list shows them. */
    private fun shown(visit: VisiteImmeubleActivity) =
        (0 until visit.findViewById<RecyclerView>(R.id.visite_immeuble_recycler_view).adapter!!.itemCount).map { position ->
            val view = row(visit, position)
            // A row is a point header, a note row or a photo row; whichever of the three views the
            // row has gives its text, and firstNotNullOf throws when a row has none.
            listOf(R.id.item_visite_immeuble_header_libelle_textview, R.id.item_visite_immeuble_row_note_edit_text, R.id.item_visite_immeuble_row_photo_textview)
                .firstNotNullOf { view.findViewById<TextView>(it) }.text.toString()
        }

    private fun note(visit: VisiteImmeubleActivity, position: Int, text: String) =
        row(visit, position).findViewById<EditText>(R.id.item_visite_immeuble_row_note_edit_text).setText(text)

    private fun menu(visit: VisiteImmeubleActivity, id: Int) {
        // The login is set again right before the toolbar action runs.
        AppTest.leaveLogin("syndic")
        visit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    /** Camera icon of the note row at [position], "take a photo", and the camera writes the file it was given. */
    private fun takePhoto(visit: VisiteImmeubleActivity, position: Int): File {
        // Steps in order: the camera icon of the row, the dialog's take-a-photo entry, then the
        // ACTION_IMAGE_CAPTURE Intent it started.
        row(visit, position).findViewById<View>(R.id.item_visite_immeuble_row_note_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.prendre_photo_linearlayout).performClick()
        val camera = started(visit) { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The file name is the last segment of the EXTRA_OUTPUT Uri; a 64×48 JPEG at quality 90 is
        // written there, as a camera app would write it.
        val file = File(folder(), camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK comes back with no data Intent, so the screen has to use the file it named.
        shadowOf(visit).receiveResult(camera, Activity.RESULT_OK, null)
        return file
    }

    private fun snackbar(visit: VisiteImmeubleActivity) = visit.snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    @Test
    fun aVisitIsRecordedWithPhotosResumedLaterAndSent() {
        val visit = open(VisiteImmeubleActivity::class.java, null, drawer = true)
        pickBuilding(visit)
        assertEquals("RÉSIDENCE LES TILLEULS", text(visit, R.id.visite_immeuble_immeuble_textview))
        // Row 0 is the header of point 1 and row 1 its note; each item_menu_ajouter adds a header
        // and note pair, which puts the notes of points 2 and 3 at rows 3 and 5.
        note(visit, 1, "Boîtes aux lettres à changer")
        menu(visit, R.id.item_menu_ajouter)
        menu(visit, R.id.item_menu_ajouter)
        note(visit, 3, "Porte du hall à régler")
        note(visit, 5, "Fissure en façade")
        // The photo row follows the note it belongs to and shows the file name up to its last '-'.
        val photo = takePhoto(visit, 5)
        assertEquals(listOf("Point numéro 1", "Boîtes aux lettres à changer", "Point numéro 2", "Porte du hall à régler",
            "Point numéro 3", "Fissure en façade", photo.name.substringBeforeLast('-')), shown(visit))

        val list = visit.findViewById<RecyclerView>(R.id.visite_immeuble_recycler_view)
        // The swipe callback is read by reflection from mCallback of the last ItemTouchHelper
        // attached to the list, and onSwiped is called directly with LEFT on the first row.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        row(visit, 0)
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)

        // A new visit screen picks the same building and gets the saved visit back: point 1 is
        // gone and the others are renumbered, so "Point numéro 1" now holds the hall door note.
        val later = open(VisiteImmeubleActivity::class.java, null, drawer = true)
        pickBuilding(later)
        assertEquals(listOf("Point numéro 1", "Porte du hall à régler", "Point numéro 2", "Fissure en façade", photo.name.substringBeforeLast('-')), shown(later))

        // After sending, the building choice is reset. The photo is fetched from baseUrl with
        // "/rest/" replaced by "/files/photos/" plus its name, and must match byte for byte.
        menu(later, R.id.item_menu_envoyer)
        AppTest.waitUntil { snackbar(later).startsWith("Votre visite d'immeuble est en cours de synchronisation") }
        assertEquals("Choisissez un immeuble", text(later, R.id.visite_immeuble_immeuble_textview))
        assertArrayEquals(photo.readBytes(), URL(AppTest.baseUrl.replace("/rest/", "/files/photos/") + photo.name).readBytes())
    }

    @Test
    fun aPointWhosePhotosFailedIsNamedByItsOwnNumberAndResentBeforeTheNotes() {
        val visit = open(VisiteImmeubleActivity::class.java, null, drawer = true)
        pickBuilding(visit)
        note(visit, 1, "Rien à signaler")
        menu(visit, R.id.item_menu_ajouter)
        note(visit, 3, "Gouttière percée")
        val photo = takePhoto(visit, 3)

        // Removing the token makes sending fail; the error sheet names point 2, the point the
        // photo belongs to, by its own number.
        AppTest.preferences().edit().remove("token").commit()
        visit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_menu_envoyer, 0)
        AppTest.waitUntil { visit.bottomSheetErreurDialog.isShowing }
        assertEquals("Les photos du point numéro 2 n'ont pas pu être envoyées", visit.erreurPointText.text.toString())

        // With the login back, sendLinearLayout sends again and the photo ends up on the stub.
        AppTest.leaveLogin("syndic")
        visit.sendLinearLayout.performClick()
        AppTest.waitUntil { snackbar(visit).startsWith("Votre visite d'immeuble est en cours de synchronisation") }
        assertArrayEquals(photo.readBytes(), URL(AppTest.baseUrl.replace("/rest/", "/files/photos/") + photo.name).readBytes())
    }

    private fun events(): EvenementActivity {
        val screen = open(EvenementActivity::class.java, null, drawer = true)
        // The screen is returned only once the pager adapter count is above 0, so its tabs exist.
        AppTest.waitUntil { (screen.findViewById<ViewPager>(R.id.viewPager)?.adapter?.count ?: 0) > 0 }
        return screen
    }

    private fun page(screen: EvenementActivity, index: Int): RecyclerView {
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = index
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The list is taken from the fragment the adapter's getItem gives for that index, after
        // idling so the swipe has settled.
        return ((pager.adapter as EvenementPagerAdapter).getItem(index) as EvenementsFragment).recyclerView
    }

    @Test
    fun anEventWithoutATypeIsListedUnderToutOnly() {
        // One cached event has typeEvenement INTERV and the other has none.
        AppTest.preferences().edit().putString("listeEvenements", """[
            {"cle":"100000100001","cleEvenement":"100000100001","numImmeuble":"1000001","typeEvenement":"INTERV","dateEvenement":"20250210","gestionnaire":"JDU"},
            {"cle":"100000100009","cleEvenement":"100000100009","numImmeuble":"1000001","dateEvenement":"20250301","gestionnaire":"JDU"}]""").commit()
        val screen = events()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Only "Tout" and "Interv" appear as tabs, and the untyped event is counted on Tout, which
        // shows both events.
        assertEquals(listOf("Tout", "Interv"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(2, rows(page(screen, 0), R.id.item_evenement_cle_text_view).size)
    }

    @Test
    fun eventsAreShownByTypeSearchedAndRefreshed() {
        val screen = events()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Tab 0 lists all six events and tab 2 the two INTERV ones, each row shown as building
        // key, " - ", manager.
        assertEquals(listOf("Tout", "Devis", "Interv", "Travaux", "Urgence"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(6, rows(page(screen, 0), R.id.item_evenement_type).size)
        val interv = page(screen, 2)
        assertEquals(listOf("1000001 - JDU", "1000002 - JDU"), rows(interv, R.id.item_evenement_cle_text_view))

        // "fleuri" keeps only building 1000002, and "toiture" matches none, leaving the "Aucune
        // donnée disponible" message as the only row.
        search(screen, "fleuri")
        assertEquals(listOf("1000002 - JDU"), rows(page(screen, 2), R.id.item_evenement_cle_text_view))
        search(screen, "toiture")
        assertEquals(listOf("Aucune donnée disponible"), rows(page(screen, 2), R.id.textview_error))

        AppTest.leaveLogin("syndic")
        val fragment = (screen.findViewById<ViewPager>(R.id.viewPager).adapter as EvenementPagerAdapter).getItem(2) as EvenementsFragment
        // The adapter is cleared so that its return shows the refresh reloaded the page; both
        // INTERV rows come back, so the earlier search no longer filters it.
        fragment.recyclerView.adapter = null
        refresh(fragment.swipeRefreshLayout)
        AppTest.waitUntil { fragment.recyclerView.adapter != null }
        assertEquals(listOf("INTERV", "INTERV"), rows(fragment.recyclerView, R.id.item_evenement_type))
    }

    @Test
    fun anInterventionIsFollowedWithItsDocumentAndContractor() {
        val screen = events()
        AppTest.leaveLogin("syndic")
        // Row 0 of tab 2 opens InterventionActivity; its fields fill after loading, so the request
        // date is awaited first.
        tap(page(screen, 2), 0, R.id.item_evenement_card_view)
        val follow = open(InterventionActivity::class.java, started(screen, InterventionActivity::class.java))
        AppTest.waitUntil { text(follow, R.id.textview_demande_value) != "" }
        assertEquals("11/02/2025", text(follow, R.id.textview_demande_value))
        assertEquals("ASCLYON", text(follow, R.id.textview_realise_value))
        assertEquals("00001", text(follow, R.id.textview_cle_interv_value))
        assertEquals("Jean Dupont", text(follow, R.id.textview_soumis_value))
        // The description joins two lines with a newline.
        assertEquals("Remplacement du contacteur de porte\nAppareil remis en service", text(follow, R.id.textview_description_value))

        // The click handlers are called directly with a new View; the document URL must serve the
        // same bytes as stubs/backend/files/facture.pdf.
        follow.onClickDocument(View(follow))
        val document = started(follow, DocumentActivity::class.java)
        assertArrayEquals(File("stubs/backend/files/facture.pdf").readBytes(), URL(document.getStringExtra(IntentName.DOCUMENT_URL)).readBytes())
        follow.onClickIntervenant(View(follow))
        assertEquals("ASCLYON", started(follow, DetailsIntervenantActivity::class.java).getParcelableExtra<Intervenant>(IntentName.DETAILS_INTERVENANT)!!.cle)
    }

    @Test
    fun aQuoteEventShowsItsQuotesWithDatesAndDocuments() {
        val screen = events()
        AppTest.leaveLogin("syndic")
        // Row 0 of tab 1 is a quote event; DevisActivity receives its two quotes in the
        // EVENEMENT_SUIVI_DEVIS extra.
        tap(page(screen, 1), 0, R.id.item_evenement_card_view)
        val request = started(screen, DevisActivity::class.java)
        assertEquals(2, request.getParcelableArrayListExtra<Devis>(IntentName.EVENEMENT_SUIVI_DEVIS)!!.size)
        val quotes = open(DevisActivity::class.java, request)
        val list = quotes.findViewById<RecyclerView>(R.id.devis_recycler_view)
        // The second quote has no date or amount and shows empty strings; the first amount is
        // printed with two decimals and "€".
        assertEquals(listOf("12/03/2025", ""), rows(list, R.id.item_devis_date_value_text_view))
        assertEquals(listOf("4200.00€", ""), rows(list, R.id.item_devis_montant_value_text_view))
        assertEquals("Remise en peinture de la cage d'escalier A", text(quotes, R.id.textview_objet_value))

        // The view link of quote 0 opens document FA0002, and the contractor of quote 1 opens
        // PLOMBEX.
        tap(list, 0, R.id.item_devis_visualiser_linearlayout)
        assertEquals("FA0002", started(quotes, DocumentActivity::class.java).getParcelableExtra<com.example.gimini.entity.Document>(IntentName.DOCUMENT)!!.numero)
        tap(list, 1, R.id.item_devis_realise_value_text_view)
        assertEquals("PLOMBEX", started(quotes, DetailsIntervenantActivity::class.java).getParcelableExtra<Intervenant>(IntentName.DETAILS_INTERVENANT)!!.cle)
    }
}
