/*
 * Checks push notifications and the settings screen against the test backend. receivePush builds
 * the message as the server would send it, passes it to the messaging service and finds the one
 * notification it posted by comparing the notification manager's lists before and after; open
 * sends its PendingIntent and returns the activity that was started. The tests follow a
 * notification tap through StartActivity and the home screen to the reports screen, then go
 * through settings: the two switches, choosing a manager, revoking the licence, moving a mixte
 * account to its gerance side and changing cabinets.
 */
package com.example.gimini

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.entity.Cabinet
import com.example.gimini.firebase.MyFirebaseMessagingService
import com.example.gimini.gerance.GeranceScreens
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.parametrage.controllers.ListeCabinetsActivity
import com.example.gimini.mixte.parametrage.controllers.ParametrageActivity
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.syndic.signalement.controllers.SignalementsActivity
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.IntentName
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    @Before
    fun setUp() {
        AppTest.providers()
    }

    /** A push of a new report [cle] as the server sends it: notification payload plus the data keys. */
    private fun receivePush(cle: String, title: String? = "Nouveau signalement"): PendingIntent {
        // Keys starting with "gcm.n." form the notification part of the message; android_activity
        // and cle are data keys that later come back as intent extras.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            // Leaving the key out gives a push without a title; the check below then expects an
            // empty title.
            if (title != null) putString("gcm.n.title", title)
            putString("gcm.n.body", "Fuite sous l'évier")
            putString("android_activity", "SignalementsActivity")
            putString("cle", cle)
        })
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Taking a copy first lets the set difference isolate the new notification; single() fails
        // if none or more than one was posted.
        val before = manager.allNotifications.toSet()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
        // the notification this message posts (the manager's list follows no order)
        val notification = (manager.allNotifications - before).single()
        assertEquals(title ?: "", shadowOf(notification).contentTitle)
        assertEquals("Fuite sous l'évier", shadowOf(notification).contentText)
        // an intent that the system can't alter: Android 12+ requires the choice from apps targeting it
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        // The caller taps it with open.
        return notification.contentIntent
    }

    /** Taps a notification: the screen it starts. */
    private fun open(notification: PendingIntent): Intent {
        notification.send()
        // Takes the next queued start from the application's shadow, so each call consumes one
        // started intent.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun tapRow(screen: android.app.Activity, list: Int, text: String, card: Int) =
        row(screen.findViewById<RecyclerView>(list), text).findViewById<View>(card).performClick()

    @Test
    fun notificationTapOpensTheReportsScreenOnItsReportThroughStartAndHome() {
        // Gives StartActivity a stored login, so a tap goes on to the home screen and not to the
        // login screen.
        AppTest.leaveLogin("syndic", "JDU")
        val first = receivePush("1000001R0001")
        // a push without a title is still shown
        val second = receivePush("1000003R0001", title = null)
        // neither opened yet: the later one is tapped first, and each opens its own report
        assertEquals("1000003R0001", open(second).getStringExtra(IntentName.NOTIFICATION_CLE))
        // The first notification still carries its own report after the second one was opened.
        val tap = open(first)
        // A tap always passes through the splash screen first.
        assertEquals(StartActivity::class.java.name, tap.component!!.className)

        Robolectric.buildActivity(StartActivity::class.java, tap).setup()
        // Advances the main looper's clock past the splash delay so the queued start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val home = awaitStarted(AccueilActivity::class.java)
        // The home screen replaces the whole task and passes on which screen the notification
        // named.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("SignalementsActivity", home.getStringExtra(IntentName.NOTIFICATION_ANDROID_ACTIVITY))

        // Opening home with that intent makes it go on to the reports screen with the report key.
        openBehindLicence(AccueilActivity::class.java, "syndic", "JDU", home)
        assertEquals("1000001R0001", awaitStarted(SignalementsActivity::class.java).getStringExtra(IntentName.NOTIFICATION_CLE))
    }

    @Test
    fun settingsStoresBothSwitchesChoosesTheUserAndSendsTheLicenceRevocation() {
        val home = openBehindLicence(AccueilActivity::class.java, "syndic", "JDU").get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_parametrage, 0)
        val opening = awaitStarted(ParametrageActivity::class.java)
        // Built from the opening intent so that it receives the same extras the drawer passed.
        val settings = Robolectric.buildActivity(ParametrageActivity::class.java, opening).setup().get()
        val preferences = AppTest.preferences()
        for ((switch, key) in mapOf(R.id.parametrage_fonctions_pellicule_switch to "parametrageSavePhotoGallery",
                R.id.parametrage_fonctions_tri_coproprietaires_switch to "parametrageTriCoproprietaires")) {
            val view = settings.findViewById<SwitchCompat>(switch)
            view.performClick()
            // A switch is stored as the string "1" or "0"; the key is used as the failure message.
            assertEquals(key, if (view.isChecked) "1" else "0", preferences.getString(key, null))
            val shown = view.isChecked
            // A fresh instance must show the stored state, which proves the switch is read back
            // when the screen is created.
            val again = Robolectric.buildActivity(ParametrageActivity::class.java, opening).setup().get()
            assertEquals(key, shown, again.findViewById<SwitchCompat>(switch).isChecked)
        }
        val rows = settings.findViewById<RecyclerView>(R.id.parametrage_recycler_view)
        // For a syndic account the settings list has exactly these three rows, in this order.
        assertEquals(listOf("Changer de cabinet", "Configurer un gestionnaire", "Révoquer la licence"), rows(rows).map { texts(it).first() })

        tapRow(settings, R.id.parametrage_recycler_view, "Configurer un gestionnaire", R.id.item_parametrage_card_view)
        val choose = awaitStarted(DemandeChoisirActivity::class.java)
        // The manager is chosen through the request picker, started in its user mode.
        assertEquals(ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal, choose.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, -1))
        val users = Robolectric.buildActivity(DemandeChoisirActivity::class.java, choose).setup().get()
        // The users come from the backend; the wait ends once the adapter holds all three.
        AppTest.waitUntil { users.findViewById<RecyclerView>(R.id.demande_choisir_recycler_view).adapter?.itemCount == 3 }
        tapRow(users, R.id.demande_choisir_recycler_view, "Paul Martin", R.id.item_choisir_utilisateur_card_view)
        // Choosing a user stores that user's key.
        assertEquals("PMA", preferences.getString("utilisateurKey", null))

        // the push token the messaging service receives (it stores it once a drawer screen has run)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("jeton-fcm")
        tapRow(settings, R.id.parametrage_recycler_view, "Révoquer la licence", R.id.item_parametrage_card_view)
        // Revoking asks for confirmation first.
        assertEquals("Révoquer la licence ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        confirmLatestDialog()
        // this device holds no licence on the backend: nothing revoked, the session stays
        AppTest.waitUntil { ShadowLog.getLogsForTag("martel").isNotEmpty() }
        assertFalse(settings.isFinishing)
        // The token is still stored, so the session was not ended.
        assertNotNull(preferences.getString("token", null))
    }

    @Test
    fun settingsSwitchesTheMixteSideAndChangesTheCabinet() {
        val preferences = AppTest.preferences()
        AppTest.leaveLogin("mixte", "JDU")
        val token = preferences.getString("token", null)
        // Visit drafts are keyed by the account name, so this key belongs to the current account.
        val visit = "visiteImmeubleNouv_1000001_" + preferences.getString("accountName", "")
        preferences.edit().putString(visit, "[]").apply()
        // Built with no intent extras; the rows depend only on the stored account.
        val mixte = Robolectric.buildActivity(ParametrageActivity::class.java).setup().get()
        // Only a mixte account's settings offer this row; the confirmation dialog follows.
        tapRow(mixte, R.id.parametrage_recycler_view, "Accéder à la partie gérance", R.id.item_parametrage_card_view)
        confirmLatestDialog()
        assertEquals("GERANCE", preferences.getString("accountMixteType", null))
        // Changing side keeps the same session token and the visit drafts, unlike log-out.
        assertEquals(token, preferences.getString("token", null))
        assertEquals("[]", preferences.getString(visit, null))
        val geranceHome = Robolectric.buildActivity(AccueilActivity::class.java, awaitStarted(AccueilActivity::class.java)).setup().get()
        // The home screen's second section row is now the gerance owners section.
        assertEquals("Mes propriétaires", texts(rows(geranceHome.findViewById(R.id.accueil_section_recycler_view))[1]).first())
        // Like the refused home in DrawerTest, this screen was built without openBehindLicence;
        // the test waits for it to finish before leaving another login.
        AppTest.waitUntil { geranceHome.isFinishing }

        AppTest.leaveLogin("assistante", "JDU")
        val settings = Robolectric.buildActivity(ParametrageActivity::class.java).setup().get()
        tapRow(settings, R.id.parametrage_recycler_view, "Changer de cabinet", R.id.item_parametrage_card_view)
        val opening = awaitStarted(ListeCabinetsActivity::class.java)
        // The cabinets come in the intent, in the backend's order.
        val cabinets = opening.getParcelableArrayListExtra<Cabinet>(IntentName.LISTE_CABINETS)!!
        assertEquals(listOf("EXEMPLE SYNDIC", "EXEMPLE GERANCE"), cabinets.map { it.login })
        val list = Robolectric.buildActivity(ListeCabinetsActivity::class.java, opening).setup().get()
        tapRow(list, R.id.liste_cabinets_recycler_view, "EXEMPLE GERANCE", R.id.item_liste_cabinets_card_view)
        confirmLatestDialog()

        // The second cabinet's token replaces the stored one, and the two tokens differ.
        assertEquals(cabinets[1].token, preferences.getString("token", null))
        assertNotEquals(cabinets[0].token, cabinets[1].token)
        // Type and name now come from the chosen cabinet.
        assertEquals("GERANCE", preferences.getString("accountType", null))
        assertEquals("EXEMPLE GERANCE", preferences.getString("accountName", null))
        awaitStarted(AccueilActivity::class.java)
        // GeranceScreens.owners() returns a non-empty list once the switch is done.
        assertTrue(GeranceScreens.owners().isNotEmpty())
    }
}
