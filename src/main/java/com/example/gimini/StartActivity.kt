/*
 * Shows the launch screen: each time the activity resumes, it slides and fades in a banner image,
 * then a text view. After three seconds it opens either the home screen or the login screen,
 * depending on stored preferences. Notification extras read in onCreate are kept in fields and are
 * passed on only to the home screen. All the delayed steps share one main-thread Handler, and
 * onPause clears its queue. Leaving the screen early therefore cancels pending animations and
 * navigation, which start again from zero on the next onResume.
 */
package com.example.gimini

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.gimini.firebase.MyFirebaseMessagingService
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference

class StartActivity : AppCompatActivity() {

    // -----------------------------------> Hooks
    lateinit var banniere: ImageView
    lateinit var nomadeTextView: TextView
    lateinit var layout: RelativeLayout

    /**
     * Target activity sent with a notification, or null when the activity was started normally;
     * forwarded unchanged to AccueilActivity.
     */
    var activityAndroid: String? = null
    /**
     * Key sent with a notification, read from the extras alongside activityAndroid and forwarded
     * the same way.
     */
    var cle: String? = null

    /**
     * Bound to the main looper so the posted runnables can touch views; all three delayed steps
     * share it, so one removeCallbacksAndMessages call cancels them together.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        setupViews()

        intent.extras
        // The cast throws ClassCastException if the extra holds a non-String value; a missing
        // extra or a missing extras bundle gives null.
        activityAndroid = intent.extras?.get(IntentName.NOTIFICATION_ANDROID_ACTIVITY) as String?
        cle = intent.extras?.get(IntentName.NOTIFICATION_CLE) as String?

        // Arrivée depuis une notification : clé et activité cible renseignées
        if (cle != null && cle!!.isNotEmpty() && activityAndroid != null && activityAndroid!!.isNotEmpty()) {
            // Raised only when both extras are present and non-empty, so an empty string counts as
            // absent; nothing in this activity resets it.
            MyFirebaseMessagingService.shouldShowNotification = true
        }

        setupViews()
    }

    /**
     * Runs the launch sequence on every resume, not just the first, so coming back after onPause
     * replays it from the start.
     */
    override fun onResume() {
        super.onResume()

        // ......................................Launch Screen
        animateLaunchScreenNew()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending runnable, so the 3000 ms navigation cannot fire while
        // the activity is paused or in the background.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Binds the three view fields; this must run before animateLaunchScreenNew, whose runnables
     * read them.
     */
    private fun setupViews() {
        banniere = findViewById<ImageView>(R.id.banniere_image_view)
        nomadeTextView = findViewById<TextView>(R.id.nomade_textview)
        layout = findViewById(R.id.start_activity_layout)
    }

    // --------------------------------------------# Launch Screen#---------------------------------------------------------------------
    private fun animateLaunchScreenNew() {

        // ........ pour avoir la taille de l'écran
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Half the screen size in pixels; for example, a 1080 x 1920 display gives width 540 and
        // height 960.
        val width = size.x / 2 //largeur écran / 2
        val height = size.y / 2 //hauteur écran / 2

        // temporisation pour banniere
        handler.postDelayed(
                // Runnable
                Runnable {
                    //---------------------------------obtenir la taille la banniere
                    val largeurBanniere = banniere.width / 2
                    val hauteurBanniere = banniere.height / 2
                    //animation 1

                    // animation translate X
                    val animationY = ValueAnimator.ofFloat(0f, width.toFloat() - largeurBanniere).apply {
                        interpolator = BounceInterpolator()
                        addUpdateListener {
                            val valeurAnimation = it.animatedValue as Float
                            banniere.translationX = valeurAnimation
                        }
                    }

                    // animation Alpha
                    val animationAlpha = ValueAnimator.ofFloat(0f, 1f).apply {
                        addUpdateListener {
                            val valeurAnimation = it.animatedValue as Float
                            banniere.alpha = valeurAnimation
                        }
                    }
                    // fusion des 2 animations et duration
                    AnimatorSet().apply {
                        playTogether(animationAlpha, animationY)
                        duration = 1000
                    }
                            .start()
                }, 500)

        // temporisation pour nomadeTextView
        handler.postDelayed(
                // Runnable
                Runnable {
                    // animation translate X
                    val animationY = ValueAnimator.ofFloat(0f, width.toFloat() - banniere.width / 2).apply {
                        interpolator = BounceInterpolator()
                        addUpdateListener {
                            val valeurAnimation = it.animatedValue as Float
                            nomadeTextView.translationX = valeurAnimation
                        }
                    }

                    // animation Alpha
                    val animationAlpha = ValueAnimator.ofFloat(0f, 1f).apply {
                        addUpdateListener {
                            val valeurAnimation = it.animatedValue as Float
                            nomadeTextView.alpha = valeurAnimation
                        }
                    }

                    // fusion des 2 animations et duration
                    AnimatorSet().apply {
                        playTogether(animationAlpha, animationY)
                        // Starts at 1500 ms, just as the banner animation ends, and runs 500 ms,
                        // finishing at 2000 ms, well before navigation at 3000 ms.
                        duration = 500
                    }
                            .start()
                }, 1500)

        // 2- ------------------- Temporisation de 3000
        handler.postDelayed(
                {
                    // Any missing token, missing account type, or isConnected false (also its
                    // default when unset) sends the user to the login screen instead of home.
                    val token = MySharedPreference(applicationContext).preference.getString("token", null)
                    val accountType = MySharedPreference(applicationContext).preference.getString("accountType", null)
                    val isConnected = MySharedPreference(applicationContext).preference.getBoolean("isConnected", false)

                    if (token != null && accountType != null && isConnected) {
                        instantiateAccueil()
                    } else {
                        instantiateConnexion()
                    }

                }, 3000)
    }

    private fun instantiateAccueil() {
        val intent = Intent(this, AccueilActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task and makes AccueilActivity its
        // root, so Back does not return to any earlier screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        // These values are null when the launch did not come from a notification; they are put in
        // the intent anyway.
        intent.putExtra(IntentName.NOTIFICATION_ANDROID_ACTIVITY, activityAndroid)
        intent.putExtra(IntentName.NOTIFICATION_CLE, cle)

        startActivity(intent)
        overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        ) // Pour avoir un effet fade (transparence) au moment où l'on quitte l'activité
        finish()
    }

    /**
     * Opens login with no flags and no notification extras, so activityAndroid and cle are dropped
     * on this path.
     */
    private fun instantiateConnexion() {
        val intent = Intent(this, ConnexionActivity::class.java)
        startActivity(intent)
        overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        ) // Pour avoir un effet fade (transparence) au moment où l'on quitte l'activité
        // Removes the splash from the back stack so Back on the login screen does not show it
        // again.
        finish()
    }

}
