/*
 * Checks the navigation drawer of the home screen for each account type. For the syndic and
 * gerance logins, each menu item is tapped in turn and the screen it starts is checked, along with
 * the items the account must not show. A second test follows a mixte account from a licence
 * refusal that signs it out, to a confirmed log-out that removes the login keys but keeps visit
 * drafts and the mixte side. Before each test, setUp runs AppTest.providers so that screens built
 * here find their content providers and the shared error dialog is free.
 */
package com.example.gimini

import android.app.Activity
import android.content.Intent

import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.agenda.controllers.AgendaActivity
import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.mixte.parametrage.controllers.ParametrageActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.intervenant.controllers.IntervenantsActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsActivity
import com.example.gimini.syndic.visiteImmeuble.controllers.VisiteImmeubleActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.navigation.NavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Before
    fun setUp() {
        // Must run before any screen is built: it frees the error dialog an earlier test left
        // added and clears FileProvider's roots from that test's data folder.
        AppTest.providers()
    }

    /**
     * Every drawer screen holds its NavigationView under the same id.
     */
    private fun drawer(screen: Activity) = screen.findViewById<NavigationView>(R.id.nav_view)

    /** Taps [items] in the drawer of a fresh home screen of [login] and checks the screen each opens. */
    private fun checkItems(login: String, header: String, items: Map<Int, Class<*>>): NavigationView {
        // The header's first text joins account name and type, for example "syndic - SYNDIC".
        val navigation = drawer(openBehindLicence(AccueilActivity::class.java, login, "JDU").get())
        assertEquals(header, texts(navigation.getHeaderView(0)).first())
        for ((item, screen) in items) {
            // Flag 0 runs the item's selection handler just as a tap in the drawer would.
            navigation.menu.performIdentifierAction(item, 0)
            val intent = awaitStarted(screen)
            if (screen == DemandeActivity::class.java)
                // The three request items share DemandeActivity, and each item's place in this
                // list is the page it must ask for: nav_intervention 0, nav_appel_evenement 1,
                // nav_devis 2; a missing extra reads as -1 and fails.
                assertEquals(listOf(R.id.nav_intervention, R.id.nav_appel_evenement, R.id.nav_devis).indexOf(item), intent.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, -1))
        }
        return navigation
    }

    @Test
    fun drawerItemsOpenTheirScreensForSyndicAndGerance() {
        // A linked map keeps the items in the order written, so they are tapped in that order.
        val syndic = checkItems("syndic", "syndic - SYNDIC", linkedMapOf(
            R.id.nav_accueil to AccueilActivity::class.java, R.id.nav_agenda to AgendaActivity::class.java,
            R.id.nav_immeuble to ImmeubleActivity::class.java, R.id.nav_coproprietaire to CoproprietairesActivity::class.java,
            R.id.nav_evenement to EvenementActivity::class.java, R.id.nav_intervenant to IntervenantsActivity::class.java,
            R.id.nav_signalement to SignalementsActivity::class.java, R.id.nav_intervention to DemandeActivity::class.java,
            R.id.nav_appel_evenement to DemandeActivity::class.java, R.id.nav_devis to DemandeActivity::class.java,
            R.id.nav_visite_immeuble to VisiteImmeubleActivity::class.java, R.id.nav_parametrage to ParametrageActivity::class.java))
        // A syndic drawer has no owners entry.
        assertNull(syndic.menu.findItem(R.id.nav_proprietaire))

        val gerance = checkItems("gerance", "gerance - GERANCE", linkedMapOf(
            R.id.nav_accueil to AccueilActivity::class.java, R.id.nav_agenda to AgendaActivity::class.java,
            R.id.nav_proprietaire to ProprietairesActivity::class.java, R.id.nav_locataire to LocatairesActivity::class.java,
            R.id.nav_intervenant to IntervenantsActivity::class.java, R.id.nav_parametrage to ParametrageActivity::class.java))
        // A gerance drawer has no buildings entry.
        assertNull(gerance.menu.findItem(R.id.nav_immeuble))
    }

    @Test
    fun licenceRefusalSignsOutAndLogOutAsksThenKeepsOnlyVisitsAndTheMixteSide() {
        val preferences = AppTest.preferences()
        AppTest.leaveLogin("mixte", "JDU")
        // A saved visit draft that log-out must leave in place.
        preferences.edit().putString("visiteImmeubleNouv_1000001_mixte", "[]").commit()
        // Built without openBehindLicence, so the device-licence check runs and refuses this
        // device.
        val refused = Robolectric.buildActivity(AccueilActivity::class.java).setup().get()
        // The header shows SYNDIC for a mixte account because signing in stores accountMixteType
        // "SYNDIC".
        assertEquals("mixte - SYNDIC", texts(drawer(refused).getHeaderView(0)).first())
        // The refusal comes back from the backend, so the main looper is run until the screen
        // finishes.
        AppTest.waitUntil { refused.isFinishing }
        assertNull(preferences.getString("token", null))
        awaitStarted(ConnexionActivity::class.java)

        // leaveLogin writes the login's stored preferences again after the sign-out, and this time
        // the screen is opened behind the licence.
        val home = openBehindLicence(AccueilActivity::class.java, "mixte", "JDU").get()
        drawer(home).menu.performIdentifierAction(R.id.nav_deconnecter, 0)
        assertEquals("Êtes-vous sûr de vouloir vous déconnecter ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        confirmLatestDialog()

        // Each key is passed as the failure message, so a leftover key names itself.
        for (key in listOf("token", "accountType", "accountName", "identifiant", "password", "utilisateurKey", "listeImmeubles"))
            assertFalse(key, preferences.contains(key))
        assertFalse(preferences.getBoolean("isConnected", false))
        assertEquals("[]", preferences.getString("visiteImmeubleNouv_1000001_mixte", null))
        // The mixte side survives log-out, just as the visit draft does.
        assertEquals("SYNDIC", preferences.getString("accountMixteType", null))
        val login = awaitStarted(ConnexionActivity::class.java)
        // The login screen clears the task, so Back cannot return to a signed-out screen.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
