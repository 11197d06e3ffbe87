/*
 * Checks the splash screen. The launcher intent must resolve to StartActivity inside the
 * RetrofitManager application and show its layout; with no stored login the screen opens the login
 * screen after three seconds and finishes. Pausing and resuming during the splash must still start
 * the login screen only once.
 */
package com.example.gimini

import android.os.Looper
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.network.RetrofitManager

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun launcherOpensStartScreenWithItsLayout() {
        val application = RuntimeEnvironment.getApplication()
        // The manifest's application class has to be RetrofitManager, which reads the backend URL
        // when it is first loaded.
        assertTrue(application is RetrofitManager)
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(StartActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(StartActivity::class.java, launch).setup().get()

        assertNotNull(activity.findViewById<RelativeLayout>(R.id.start_activity_layout))
        assertNotNull(activity.findViewById<ImageView>(R.id.banniere_image_view))
        assertNotNull(activity.findViewById<TextView>(R.id.nomade_textview))
    }

    @Test
    fun withoutStoredLoginOpensConnexionAfterThreeSeconds() {
        // No leaveLogin here, so the preferences hold no login.
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

        // Robolectric's paused looper runs delayed tasks only when its clock is advanced; three
        // seconds covers the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(ConnexionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPauseDuringTheSplashOpensConnexionOnce() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Pause and resume one second into the three-second delay.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(ConnexionActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // After the first start has been taken, the queue must be empty: the pause did not cause a
        // second start.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
