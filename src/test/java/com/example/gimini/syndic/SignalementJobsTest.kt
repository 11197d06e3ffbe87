/*
 * Drives the syndic report screens under Robolectric for a login left as user MLE, then checks
 * what the screens show and what the backend stub returns afterwards. The helpers chain together:
 * list opens SignalementsActivity, page swipes its ViewPager to a tab and picks that tab's resumed
 * SignalementsFragment, shown reads the row keys of that page, card turns a key into its card
 * view, and details reaches DetailsSignalementActivity by tapping a row of tab 0. awaitDialog and
 * backend poll with AppTest.waitUntil until the awaited state appears, rather than assuming it is
 * there right after a click. Where a test changes a report, it reads it back through ApiRequest
 * and does not rely on the screen alone.
 */
package com.example.gimini.syndic

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Signalement
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.signalement.controllers.AddSuiviSignalementActivity
import com.example.gimini.syndic.signalement.controllers.DetailsSignalementActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsFragment
import com.example.gimini.syndic.signalement.models.SignalementBll
import com.example.gimini.syndic.signalement.views.SignalementsAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.TypeSignalement
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The co-owners' report jobs of a syndic login (user MLE: buildings 1000001 and 1000003) against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class SignalementJobsTest {

    @Before
    fun login() {
        // Runs before every test, calling AppTest.providers() before leaveLogin, so each test
        // begins from the same syndic session of user MLE.
        AppTest.providers()
        AppTest.leaveLogin("syndic", "MLE")
    }

    /**
     * Runs every task queued on the main looper, so posted fragment transactions, adapter updates
     * and dialogs have happened before a helper reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The report list as the drawer (no extra) or a notification (its key) opens it, left on the
     * "Nouveau" page: the first page loaded while the licence refusal signed out, and loads again
     * when swiped back to.
     */
    private fun list(intent: Intent? = null) = open(SignalementsActivity::class.java, intent, drawer = true).also { page(it, 1) }

    /** Swipes to [tab] and gives its page once loaded. */
    private fun page(list: SignalementsActivity, tab: Int): SignalementsFragment {
        // Tab positions are matched against _typeSignalement, so position 0 is the all-reports
        // page, 1 is "Nouveau" and 3 is the closed page used below; idle lets the swipe resume the
        // page before it is searched for.
        list.viewPager.currentItem = tab
        idle()
        // single fails the test if no fragment, or more than one, has this type and is resumed,
        // which catches a page that did not come up.
        return list.supportFragmentManager.fragments.filterIsInstance<SignalementsFragment>().single { it._typeSignalement == tab && it.isResumed }
    }

    /** Report keys the page shows (none when it shows its empty-list message). */
    private fun shown(page: SignalementsFragment): List<String> {
        // Idles first so that a load or change queued by the last action has reached the adapter;
        // with _signalements empty the recycler is not read at all.
        idle()
        return if (page._signalements.isEmpty()) emptyList() else rows(page.recyclerView, R.id.item_signalement_cle_text_view)
    }

    private fun card(page: SignalementsFragment, cle: String): View {
        // The row position is the key's index in what shown returns; a key that is not listed
        // gives -1, findViewHolderForAdapterPosition then yields null and the !! fails the test.
        val position = shown(page).indexOf(cle)
        return page.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.item_signalement_card_view)
    }

    /** The details of [cle] as a tap on its row in the "Tous" page opens them. */
    private fun details(cle: String): DetailsSignalementActivity {
        // A new list is opened on each call, and the row is tapped on tab 0 so that a report in
        // any state can be reached.
        val list = list()
        card(page(list, 0), cle).performClick()
        // started takes the Intent the list launched for the details screen, and open starts that
        // screen from it, as a tap in the app would.
        return open(DetailsSignalementActivity::class.java, started(list, DetailsSignalementActivity::class.java))
    }

    private fun awaitDialog(title: String): AlertDialog {
        // Only the most recent AlertDialog is checked, and its title must match exactly; the
        // dialog is returned so a caller can press its buttons, as the reply test does.
        AppTest.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == title }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The report as the backend now gives it (null once deleted). */
    private fun backend(cle: String): Signalement? {
        // Asks for the full report list with true as the last argument and nulls elsewhere; the
        // callback stores it, and waitUntil polls until it arrives.
        var answer: ArrayList<Signalement>? = null
        ApiRequest.getListeSignalementsComplet(null, null, null, true) { answer = it }
        AppTest.waitUntil { answer != null }
        // find gives null when no report has this CLE, which the deletion check relies on.
        return answer!!.find { it.CLE == cle }
    }

    @Test
    fun reportsByTabForMyBuildingsOrAllAreClosedReopenedAndDeleted() {
        val list = list()
        // Tab 0 lists the three reports of buildings 1000001 and 1000003; tabs 1 and 2 split them,
        // with 1000001R0002 alone going to tab 2.
        assertEquals(listOf("1000001R0001", "1000001R0002", "1000003R0001"), shown(page(list, 0)))
        assertEquals(listOf("1000001R0001", "1000003R0001"), shown(page(list, 1)))
        assertEquals(listOf("1000001R0002"), shown(page(list, 2)))
        val closed = page(list, 3)
        // The closed page starts empty for MLE's buildings; the limiteCheckbox click brings in
        // 1000002R0001, a closed report of building 1000002, which is outside them.
        assertEquals(emptyList<String>(), shown(closed))
        closed.limiteCheckbox.performClick()
        assertEquals(listOf("1000002R0001"), shown(closed))

        // The wider scope carries over to tab 0, which now lists four keys including 1000002R0001.
        val all = page(list, 0)
        assertEquals(listOf("1000001R0001", "1000001R0002", "1000002R0001", "1000003R0001"), shown(all))
        // A long click selects the row, and clotureLayout then acts on that selection; the dialog
        // title confirms the write before the backend is read.
        card(all, "1000003R0001").performLongClick()
        all.clotureLayout.performClick()
        awaitDialog("Signalement cloturé !")
        assertEquals("TERMINE", backend("1000003R0001")!!.etat)
        // Swiping back to tab 3 reloads it, so the newly closed report joins 1000002R0001.
        assertEquals(listOf("1000002R0001", "1000003R0001"), shown(page(list, 3)))

        val again = page(list, 0)
        // The same layout offers reopening for a report that is already closed, and reopening
        // leaves etat as an empty string, not null.
        card(again, "1000003R0001").performLongClick()
        assertEquals("Décloturer le signalement", again.clotureTextView.text.toString())
        again.clotureLayout.performClick()
        awaitDialog("Signalement décloturé !")
        assertEquals("", backend("1000003R0001")!!.etat)

        // supprimerLayout deletes the selected report; the page drops it, and backend then finds
        // no report with that key.
        card(again, "1000002R0001").performLongClick()
        again.supprimerLayout.performClick()
        awaitDialog("Signalement supprimé !")
        assertEquals(listOf("1000001R0001", "1000001R0002", "1000003R0001"), shown(again))
        assertNull(backend("1000002R0001"))
    }

    @Test
    fun detailsShowTheReportOpenItsCoOwnerBuildingAndDocumentAndSetItsDiffusion() {
        val details = details("1000001R0001")
        // The title is shown with an "Objet : " prefix and the state in lower case; the co-owner
        // line starts with the co-owner key followed by " - ".
        assertEquals("Objet : Fuite sous l'évier", text(details, R.id.details_signalement_titre_text_view))
        assertEquals("nouveau", text(details, R.id.details_signalement_etat_text_view))
        val coOwner = details.findViewById<TextView>(R.id.details_signalement_nom_coproprietaire_text_view)
        assertTrue(coOwner.text.startsWith("100000100002 - "))
        // Tapping the co-owner launches its details with a Coproprietaire extra carrying the same
        // key; the building line does the same for building 1000001.
        coOwner.performClick()
        assertEquals("100000100002", started(details, DetailsCoproprietaireActivity::class.java)
            .getParcelableExtra<Coproprietaire>(IntentName.DETAILS_COPROPRIETAIRE)!!.cle)
        details.findViewById<View>(R.id.details_signalement_immeuble_text_view).performClick()
        assertEquals("1000001", started(details, DetailsImmeubleActivity::class.java).getParcelableExtra<Immeuble>(IntentName.DETAILS_IMMEUBLE)!!.cle)
        // _url is filled after loading, and the document is tapped only once it is set.
        AppTest.waitUntil { details._url != null }
        details.findViewById<View>(R.id.details_signalement_document_image).performClick()
        val document = open(DocumentActivity::class.java, started(details, DocumentActivity::class.java))
        assertEquals("PH0001", text(document, R.id.toolbar_title))
        // its close button goes back to the details screen below, which holds the report
        document.findViewById<View>(R.id.image_button).performClick()
        // The mask keeps only the two flags, so other flags on the Intent do not change the
        // result; both flags must be set.
        val back = started(document, DetailsSignalementActivity::class.java).flags
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))

        // a co-owner absent from the offline list: shown unlinked
        AppTest.preferences().edit().remove("listeCoproprietaires").commit()
        // With the co-owner list removed from preferences, the co-owner of 1000001R0002 cannot be
        // resolved and its name stays in plain black.
        val other = details("1000001R0002")
        assertEquals(Color.BLACK, other.findViewById<TextView>(R.id.details_signalement_nom_coproprietaire_text_view).currentTextColor)
        assertEquals("2 Réponses", text(other, R.id.details_signalement_reponse_text_view))
        // Tapping the state shows the diffusion choices; diffuseTous saves diffusion "2" on the
        // backend, and the shown state becomes "en cours".
        other.findViewById<View>(R.id.details_signalement_etat_text_view).performClick()
        assertEquals(View.VISIBLE, other.diffuseCsImageView.visibility)
        other.diffuseTous.performClick()
        awaitDialog("Modification effectuée !")
        assertEquals("en cours", text(other, R.id.details_signalement_etat_text_view))
        assertEquals("2", backend("1000001R0002")!!.diffusion)
    }

    @Test
    fun repliesAddedFromTheReplyScreenAndByClosingTakeTheNextKeys() {
        val details = details("1000001R0002")
        // The button starts the reply screen for a result with request code 200, which the test
        // later feeds back to the details screen by hand.
        details.findViewById<View>(R.id.details_signalement_floating_action_button).performClick()
        val request = shadowOf(details).nextStartedActivityForResult
        assertEquals(200, request.requestCode)
        val reply = open(AddSuiviSignalementActivity::class.java, request.intent)
        reply.findViewById<EditText>(R.id.add_suivi_signalement_message_edit_text).setText("Électricien confirmé.")
        reply.findViewById<View>(R.id.add_suivi_signalement_send_button).performClick()
        // The neutral button of the confirmation dialog closes the reply screen; idle lets the
        // finish take effect.
        awaitDialog("Réponse envoyée !").getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(reply.isFinishing)
        // receiveResult delivers the reply screen's result code and Intent as onActivityResult
        // would; the count goes from 2 to 3 and the new message shows as the third row.
        shadowOf(details).receiveResult(request.intent, shadowOf(reply).resultCode, shadowOf(reply).resultIntent)
        assertEquals("3 Réponses", text(details, R.id.details_signalement_reponse_text_view))
        assertEquals("Électricien confirmé.", rows(details.recyclerView, R.id.item_suivi_signalement_message_textview)[2])

        // closing then reopening from the details adds one reply each
        details.findViewById<View>(R.id.details_signalement_select_image_view).performClick()
        // The first round closes the report; the second, with the state now "cloturé", reopens it.
        // Each round adds one reply, giving 5.
        details.clotureLayout.performClick()
        awaitDialog("Modification effectuée !")
        assertEquals("cloturé", text(details, R.id.details_signalement_etat_text_view))
        details.findViewById<View>(R.id.details_signalement_select_image_view).performClick()
        details.clotureLayout.performClick()
        AppTest.waitUntil { text(details, R.id.details_signalement_reponse_text_view) == "5 Réponses" }
        // Keys continue from the report's own: (2..6) gives 1000001R0002.002 to .006. The two
        // earlier replies are .002 and .003, the sent message is .004 at index 2, then .005 for
        // closing and .006 at index 4 for reopening.
        val suivi = backend("1000001R0002")!!.suivi!!
        assertEquals((2..6).map { "1000001R0002.00$it" }, suivi.map { it.cleSuivi })
        assertEquals("Électricien confirmé.", suivi[2].texte)
        assertTrue(suivi[4].texte!!.startsWith("Signalement réouvert le "))
    }

    @Test
    fun requestStartedFromAReportIsPreFilledWithItsBuildingCoOwnerAndPhoto() {
        val details = details("1000001R0001")
        // The photo passed to the request comes from the report's document, so the test waits for
        // _url first.
        AppTest.waitUntil { details._url != null }
        val menu = details.findViewById<Toolbar>(R.id.action_bar).menu
        // menu_envoyer shows the choices; demandeInterventionLayout starts DemandeActivity at
        // fragment 0 with the report's object, without the "Objet : " prefix, and one photo file
        // that was written to disk.
        menu.performIdentifierAction(R.id.menu_envoyer, 0)
        details.demandeInterventionLayout.performClick()
        val intervention = started(details, DemandeActivity::class.java)
        assertEquals(0, intervention.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, -1))
        assertEquals("Fuite sous l'évier", intervention.getStringExtra(IntentName.DEMANDE_TITRE))
        @Suppress("UNCHECKED_CAST")
        val photo = (intervention.getSerializableExtra(IntentName.DEMANDE_PHOTOS) as ArrayList<CustomPhoto>).single()
        assertTrue(File(photo.path!!).length() > 0)

        menu.performIdentifierAction(R.id.menu_envoyer, 0)
        // demandeAppelLayout starts it at fragment 1 and passes the report's co-owner instead.
        details.demandeAppelLayout.performClick()
        val appel = started(details, DemandeActivity::class.java)
        assertEquals(1, appel.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, -1))
        assertEquals("100000100002", appel.getParcelableExtra<Coproprietaire>(IntentName.DEMANDE_COPROPRIETAIRE)!!.cle)

        // Opening the intervention Intent for real shows the building resolved from the report, by
        // its name.
        val demande = open(DemandeActivity::class.java, intervention, drawer = true)
        idle()
        assertEquals("RÉSIDENCE LES TILLEULS", text(demande, R.id.demande_intervention_immeuble_textview))
    }

    /** NotificationSettingsTest follows a notification to the list; here the list, as home's loadSignalements opens it with the key. */
    @Test
    fun notificationOfAReportOpensItOnce() {
        // The key comes in as NOTIFICATION_CLE; tabs 0 and 1 are both shown, so the list loads
        // more than once.
        val list = list(Intent().putExtra(IntentName.NOTIFICATION_CLE, "1000001R0001"))
        assertTrue(shown(page(list, 0)).contains("1000001R0001"))
        assertTrue(shown(page(list, 1)).contains("1000001R0001"))
        // generateSequence drains every Intent the list started until nextStartedActivity returns
        // null; once only details screens are kept, exactly one must remain, for the notified key.
        val opened = generateSequence { shadowOf(list).nextStartedActivity }.filter { it.component?.className == DetailsSignalementActivity::class.java.name }.toList()
        assertEquals(listOf("1000001R0001"), opened.map { it.getParcelableExtra<Signalement>(IntentName.SIGNALEMENT_FROM_SIGNALEMENTS)!!.CLE })
    }

    /** The closed tab keeps only closed reports; one whose etat is missing is open, as the other tabs read it. */
    @Test
    fun closedTabLeavesOutReportsWithNoEtat() {
        // The cached list holds one report with no etat field and one TERMINE; the loop asks for
        // each tab in turn and waits for its callback before the next request.
        AppTest.preferences().edit().putString("listeSignalements", """[
            {"CLE":"1000001R0001","codeCopro":"100000100002","diffusion":"","suivi":[]},
            {"CLE":"1000002R0001","codeCopro":"100000200002","diffusion":"2","etat":"TERMINE","suivi":[]}]""").commit()
        val tabs = HashMap<Int, List<String?>>()
        for (type in listOf(TypeSignalement.NOUVEAU, TypeSignalement.CLOTURES)) {
            // Arguments false and true are passed as they stand; the callback maps the reports to
            // their CLE under the tab's ordinal.
            SignalementBll().getListeSignalements(false, type.ordinal, true) { tabs[type.ordinal] = it.map { s -> s.CLE } }
            AppTest.waitUntil { tabs.containsKey(type.ordinal) }
        }
        assertEquals(listOf("1000001R0001"), tabs[TypeSignalement.NOUVEAU.ordinal])
        assertEquals(listOf("1000002R0001"), tabs[TypeSignalement.CLOTURES.ordinal])
    }

    @Test
    fun aRowRecycledForAReportWithNoEtatShowsNoState() {
        // Gson leaves etat null for the second report, which has no such field.
        val reports = Gson().fromJson("""[{"CLE":"1000002R0001","date":"20250110","diffusion":"2","etat":"TERMINE","suivi":[]},
            {"CLE":"1000001R0001","date":"20250301","diffusion":"","suivi":[]}]""", Array<Signalement>::class.java).toCollection(ArrayList())
        val adapter = SignalementsAdapter(reports, TypeSignalement.TOUS.ordinal, {}, { true })
        // One holder is bound to the closed report and then reused for the other, so the second
        // bind must clear the state text and logo that the first one set.
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals("cloturé", holder.etat.text.toString())
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf("", null), listOf(holder.etat.text.toString(), holder.logo.drawable))
    }

    /** A refused write and a report without key each show a readable error. */
    @Test
    fun detailsErrorsAreShownReadably() {
        // Builds a report with the given key and the reply key "$cle.001", and opens the details
        // screen with it; for a null key the template gives "null.001".
        fun report(cle: String?) = open(DetailsSignalementActivity::class.java, Intent().putExtra(IntentName.SIGNALEMENT_FROM_SIGNALEMENTS,
            Signalement(cle, "$cle.001", "20250301", "093000000", "100000100002", "", "Essai", "1", "Texte", "", "", "", arrayListOf(), "")))
        fun snackbar(details: DetailsSignalementActivity): TextView {
            // The snackbar view exists only once a snackbar is shown, so its appearance is
            // awaited.
            AppTest.waitUntil { details.findViewById<TextView>(R.id.snackbar_text) != null }
            return details.findViewById(R.id.snackbar_text)
        }

        // For an unknown key, closing is refused and the snackbar shows the ERROR_PUT_DATASERV
        // text; its maxLines must be above 0 so the text can be seen.
        val unknown = report("1000001R0999")
        unknown.findViewById<View>(R.id.details_signalement_etat_text_view).performClick()
        unknown.clotureLayout.performClick()
        val refused = snackbar(unknown)
        assertEquals(ErrorCustomCode.ERROR_PUT_DATASERV.displayName, refused.text.toString())
        assertTrue(refused.maxLines > 0)

        // Setting the diffusion of a keyless report shows the
        // ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT text instead.
        val keyless = report(null)
        keyless.findViewById<View>(R.id.details_signalement_etat_text_view).performClick()
        keyless.diffuseTous.performClick()
        assertEquals(ErrorCustomCode.ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT.displayName, snackbar(keyless).text.toString())
    }
}
