/*
 * Robolectric tests that drive the login screen, the licence refusal that follows a successful
 * login, the home screen's tiles, the user chooser and the move of saved visit data, together with
 * top-level helpers that the gérance tests also import. Each test starts from AppTest.providers()
 * in setUp, builds its screens with Robolectric.buildActivity and reads results from started
 * intents, the latest alert dialog and the shared preferences returned by AppTest.preferences().
 * Started intents pile up on the application's shadow, so awaitStarted drains that queue until the
 * wanted class appears. openBehindLicence lets a drawer screen's licence sign-out run before the
 * test looks at it, then sets the login preferences again.
 */
package com.example.gimini

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.entity.Utilisateur
import com.example.gimini.gerance.GeranceScreens
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.accueil.controllers.ChoisirUtilisateurActivity
import com.example.gimini.mixte.agenda.controllers.AgendaActivity
import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.intervenant.controllers.IntervenantsActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsActivity
import com.example.gimini.syndic.visiteImmeuble.controllers.VisiteImmeubleActivity
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.IntentName

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

/** The texts shown under [view]. */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays [list] out on a tall screen and returns the view of each row. */
internal fun rows(list: RecyclerView): List<View> = (0 until list.adapter!!.itemCount).map { GeranceScreens.row(list, it) }

/**
 * Returns the first row that has a TextView whose whole text equals [text]; it does not match
 * substrings, and first throws NoSuchElementException when no row has that text.
 */
internal fun row(list: RecyclerView, text: String): View = rows(list).first { text in texts(it) }

/** The next screen of class [target] the app starts; others started on the way (the sign-out of a drawer screen) are passed over. */
internal fun awaitStarted(target: Class<*>): Intent {
    // Declared outside the waited lambda so that a match found on one check survives to the
    // return, and later checks stop draining the queue.
    var found: Intent? = null
    AppTest.waitUntil {
        // Each nextStartedActivity call removes one intent from the application's queue, so
        // intents for other classes are thrown away, and a null ends this pass until the next
        // check.
        while (found == null) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            // Matches on the component's class name; intents with no component, such as a dial or
            // a chooser, never match.
            if (next.component?.className == target.name) found = next
        }
        found != null
    }
    // If the wait returns with no match, found!! throws NullPointerException.
    return found!!
}

/** Taps the positive button of the dialog the screen shows last and lets its work run. */
internal fun confirmLatestDialog() {
    // The dialog returned is the most recently created one and is used without a null check, so
    // calling this before any dialog has been shown throws.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Running the main looper's queued tasks lets the click handler and anything it posts finish
    // before the caller checks the results.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The latest dialog's message once [expected] accepts it, or when the wait ends: an earlier step's
 * dialog stays the latest until the one the step opens is shown.
 */
internal fun awaitDialogMessage(expected: (String) -> Boolean): String? {
    // Reads the message through the dialog's shadow and gives null while no dialog has been shown.
    fun latest() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }
    // runCatching swallows any failure of the wait, so the caller still gets the current latest
    // message and can assert on it with a readable mismatch.
    runCatching { AppTest.waitUntil { latest()?.let(expected) == true } }
    return latest()
}

/**
 * Creates a drawer screen as the app does, waits for the licence refusal that signs it out, then
 * leaves [login]'s preferences again, as tests begin behind the licence check.
 */
internal fun <T : Activity> openBehindLicence(type: Class<T>, login: String, utilisateurKey: String? = null, intent: Intent? = null): ActivityController<T> {
    // The first call gives the screen [login]'s preferences to start from; the second call, after
    // the sign-out, restores them for the test's own checks.
    AppTest.leaveLogin(login, utilisateurKey)
    // setup() takes the activity through create, start, postCreate, resume and visible before the
    // licence wait.
    val controller = Robolectric.buildActivity(type, intent).setup()
    // The test goes on only once the activity is finishing, which is the sign-out that the licence
    // refusal causes.
    AppTest.waitUntil { controller.get().isFinishing }
    AppTest.leaveLogin(login, utilisateurKey)
    return controller
}

/**
 * setUp calls AppTest.providers() before every test and is the only shared preparation; each test
 * sets up everything else itself through preferences and the activities it builds.
 */
@RunWith(RobolectricTestRunner::class)
class StartLoginHomeTest {

    @Before
    fun setUp() {
        AppTest.providers()
    }

    /**
     * Builds a fresh login screen, fills both fields and clicks the connect button, then returns
     * at once, so callers either idle the main looper or wait for a dialog before they read
     * results.
     */
    private fun login(identifiant: String, password: String): ConnexionActivity {
        val activity = Robolectric.buildActivity(ConnexionActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.connexion_identifiant_text_input_edit_text).text = identifiant
        activity.findViewById<TextView>(R.id.connexion_password_text_input_edit_text).text = password
        activity.findViewById<View>(R.id.connexion_button).performClick()
        return activity
    }

    @Test
    fun loginWithEmptyFieldsShowsTheRedSnackbar() {
        // An empty password alone triggers the empty-fields check, even though the identifiant is
        // filled.
        val activity = login("syndic", "")
        shadowOf(Looper.getMainLooper()).idle()

        val snackbar = activity.findViewById<TextView>(R.id.snackbar_text)
        assertEquals("Tous les champs doivent être remplis. Veuillez réessayer.", snackbar.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.redError), snackbar.currentTextColor)
        // A failed check leaves no token in preferences.
        assertNull(AppTest.preferences().getString("token", null))
    }

    @Test
    fun loginGetsATokenShowsTheLicenceRefusalThenPreloadsFromTheConfirmListener() {
        val activity = login("syndic", "syndic2024")

        // The refusal dialog comes only after the login exchange, so the test waits for its
        // message instead of idling the looper once.
        val refusal = awaitDialogMessage { it.startsWith("Aucune licence n'est disponible pour cet appareil") }
        // The message itself is the assertion text, so if a different dialog appears, the failure
        // shows what was actually seen.
        assertTrue(refusal, refusal!!.startsWith("Aucune licence n'est disponible pour cet appareil"))
        val preferences = AppTest.preferences()
        assertEquals("SYNDIC", preferences.getString("accountType", null))
        assertEquals("syndic", preferences.getString("identifiant", null))
        // The account type and identifiant are already stored, but isConnected stays false and no
        // screen is started while the refusal is shown.
        assertFalse(preferences.getBoolean("isConnected", false))
        assertNull(shadowOf(activity).nextStartedActivity)

        // the "Continuer" button of a passed check ("1") calls this listener; as the loader turns
        // endlessly, frames then come only as the clock moves
        ShadowChoreographer.setPaused(true)
        // Calls the confirm listener directly, as the Continuer button would.
        activity.onConfirmClick()
        // Each check moves the paused clock forward by 20 ms so that frame callbacks and delayed
        // posts run; the wait ends once the login screen is finishing.
        AppTest.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); activity.isFinishing }
        awaitStarted(AccueilActivity::class.java)
        assertTrue(preferences.getBoolean("isConnected", false))
        // Each preloaded list is stored as a JSON array of objects, so its text begins with "[{";
        // if a key is missing, !! throws.
        for (liste in listOf("listeImmeubles", "listeCoproprietaires", "listeIntervenants", "listeEvenements", "listeSignalements"))
            assertTrue(liste, preferences.getString(liste, null)!!.startsWith("[{"))
    }

    @Test
    fun wrongPasswordKeepsTheLoginScreenWithAnError() {
        val activity = login("syndic", "faux")

        // The error dialog shows the display name of ERROR_CONNEXION, while the login screen stays
        // open and no token is stored.
        assertEquals(ErrorCustomCode.ERROR_CONNEXION.displayName, awaitDialogMessage { it == ErrorCustomCode.ERROR_CONNEXION.displayName })
        assertNull(AppTest.preferences().getString("token", null))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun homeShowsTheSectionsOfEachAccountTypeEachTileOpensItsScreenAndNewReportsAreCounted() {
        // Opens home as syndic with user JDU; pause().resume() then runs onPause and onResume
        // again after the preferences have been restored.
        val syndic = openBehindLicence(AccueilActivity::class.java, "syndic", "JDU")
        syndic.pause().resume()
        val home = syndic.get()
        val list = home.findViewById<RecyclerView>(R.id.accueil_section_recycler_view)
        // The header joins the account type and the user key with " - ".
        assertEquals("SYNDIC - JDU", home.findViewById<TextView>(R.id.accueil_utilisateur_textview).text.toString())
        // reports of JDU's buildings neither sent nor closed: 1000001R0001 and 1000003R0001
        AppTest.waitUntil { row(list, "Signalements").findViewById<View>(R.id.item_accueil_row_count_textview).visibility == View.VISIBLE }
        // The count view becomes visible only once its value is set; the two open reports give
        // "2".
        assertEquals("2", row(list, "Signalements").findViewById<TextView>(R.id.item_accueil_row_count_textview).text.toString())
        // linkedMapOf keeps insertion order, which the row-order assertion below relies on; three
        // tiles lead to the same DemandeActivity.
        val syndicTiles = linkedMapOf(
            "Mes immeubles" to ImmeubleActivity::class.java, "Mes copropriétaires" to CoproprietairesActivity::class.java,
            "Mes intervenants" to IntervenantsActivity::class.java, "Evénements" to EvenementActivity::class.java,
            "Signalements" to SignalementsActivity::class.java, "Agenda" to AgendaActivity::class.java,
            "Demande d'intervention" to DemandeActivity::class.java, "Demande d'appel" to DemandeActivity::class.java,
            "Demande de devis" to DemandeActivity::class.java, "Visite d'immeuble" to VisiteImmeubleActivity::class.java)
        // Expected order: the Consultation row, the first six tiles, the Déclencher un événement
        // row, the last four tiles, then Dernières consultation; dropLast(1) ignores the final
        // row, and each row is compared by its first text only.
        assertEquals(listOf("Consultation") + syndicTiles.keys.take(6) + "Déclencher un événement" + syndicTiles.keys.drop(6) + "Dernières consultation",
            rows(list).map { texts(it).first() }.dropLast(1))
        for ((tile, screen) in syndicTiles) {
            row(list, tile).findViewById<View>(R.id.item_accueil_row_card_view).performClick()
            val intent = awaitStarted(screen)
            if (screen == DemandeActivity::class.java)
                // The three demande tiles differ only by the fragment index extra, which is 0, 1
                // or 2 in this list's order; a value of -1 would mean the extra is missing.
                assertEquals(listOf("Demande d'intervention", "Demande d'appel", "Demande de devis").indexOf(tile), intent.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, -1))
        }

        // The gérance home is a second screen opened in the same test; it places four tiles
        // between the same leading and trailing rows.
        val gerance = openBehindLicence(AccueilActivity::class.java, "gerance", "JDU").get()
        val geranceList = gerance.findViewById<RecyclerView>(R.id.accueil_section_recycler_view)
        val geranceTiles = linkedMapOf("Mes propriétaires" to ProprietairesActivity::class.java, "Mes locataires" to LocatairesActivity::class.java,
            "Mes intervenants" to IntervenantsActivity::class.java, "Agenda" to AgendaActivity::class.java)
        assertEquals(listOf("Consultation") + geranceTiles.keys + "Dernières consultation", rows(geranceList).map { texts(it).first() }.dropLast(1))
        for ((tile, screen) in geranceTiles) {
            row(geranceList, tile).findViewById<View>(R.id.item_accueil_row_card_view).performClick()
            awaitStarted(screen)
        }
    }

    @Test
    fun homeWithoutAChosenUserAsksForOneOnFirstUse() {
        // With no user key stored, home starts the user chooser and passes the users as a
        // parcelable list whose keys come in the order JDU, MLE, PMA.
        val home = openBehindLicence(AccueilActivity::class.java, "syndic")
        val intent = awaitStarted(ChoisirUtilisateurActivity::class.java)
        assertEquals(listOf("JDU", "MLE", "PMA"), intent.getParcelableArrayListExtra<Utilisateur>(IntentName.LISTE_UTILISATEURS)!!.map { it.cle })

        val choice = Robolectric.buildActivity(ChoisirUtilisateurActivity::class.java, intent).setup().get()
        // After a click on the content frame's first child, 100 steps of 20 ms (2 s of clock) pass
        // before the chooser's list is expected to be VISIBLE.
        choice.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        val list = choice.findViewById<RecyclerView>(R.id.choisir_utilisateur_recycler_view)
        assertEquals(View.VISIBLE, list.visibility)
        // Choosing Marie Leroy stores the key MLE and finishes the chooser.
        row(list, "Marie Leroy").findViewById<View>(R.id.item_choisir_utilisateur_card_view).performClick()

        assertEquals("MLE", AppTest.preferences().getString("utilisateurKey", null))
        assertTrue(choice.isFinishing)
        // Resuming home again makes it read the new key, so its header becomes SYNDIC - MLE.
        home.pause().resume()
        assertEquals("SYNDIC - MLE", home.get().findViewById<TextView>(R.id.accueil_utilisateur_textview).text.toString())
    }

    @Test
    fun homeMovesSavedVisitDataToTheKeysAndFoldersOfTheAccount() {
        val context = RuntimeEnvironment.getApplication()
        AppTest.leaveLogin("syndic", "JDU")
        // Seeds one old-style key with no account suffix, whose photo path lies under
        // VISITE_IMMEUBLE_1000001, and one key for 1000002 that is already in the new form.
        AppTest.preferences().edit()
            .putString("visiteImmeuble_1000001", "[{\"photo\":\"VISITE_IMMEUBLE_1000001/p1.jpg\"}]")
            .putString("visiteImmeubleNouv_1000002_syndic", "[]").commit()
        File(context.filesDir, "VISITE_IMMEUBLE_1000001").mkdirs()
        File(context.filesDir, "VISITE_IMMEUBLE_1000001/p1.jpg").writeText("photo")

        // Creating the home screen is all the test does before checking; it does not wait for the
        // licence check.
        Robolectric.buildActivity(AccueilActivity::class.java).setup()

        val preferences = AppTest.preferences()
        // Worked case: visiteImmeuble_1000001 becomes visiteImmeubleNouv_1000001_syndic, and its
        // path prefix VISITE_IMMEUBLE_1000001 becomes VISITE_IMMEUBLE_NOUV_1000001_syndic. The
        // photo moves with its content and the old folder is removed, while the 1000002 key keeps
        // its "[]" value.
        assertNull(preferences.getString("visiteImmeuble_1000001", null))
        assertEquals("[{\"photo\":\"VISITE_IMMEUBLE_NOUV_1000001_syndic/p1.jpg\"}]", preferences.getString("visiteImmeubleNouv_1000001_syndic", null))
        assertEquals("[]", preferences.getString("visiteImmeubleNouv_1000002_syndic", null))
        assertEquals("photo", File(context.filesDir, "VISITE_IMMEUBLE_NOUV_1000001_syndic/p1.jpg").readText())
        assertFalse(File(context.filesDir, "VISITE_IMMEUBLE_1000001").exists())
    }
}
