/*
 * Shows a list of users passed in through the launching intent and lets one be chosen, first
 * animating the intro texts away before revealing the list. onCreate calls getData, which reads
 * the intent extras and then builds the RecyclerView through configure_UI. A screen tap runs
 * onTapScreen, a chain of animators that ends in showListeUtilisateurs. A row click reaches
 * onClick, which saves the chosen user's key in shared preferences, sends a phone-registration
 * check, and finishes.
 */
package com.example.gimini.mixte.accueil.controllers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Utilisateur
import com.example.gimini.mixte.accueil.views.ChoisirUtilisateurAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference

class ChoisirUtilisateurActivity : AppCompatActivity(), View.OnClickListener {

    val TAG: String = ChoisirUtilisateurActivity::class.java.name

    /**
     * Replaced in getData before the adapter is built, and the adapter receives this object, so
     * the reassignment must come first or the adapter would hold the old empty list.
     */
    private var listeUtilisateurs = ArrayList<Utilisateur>()
    lateinit var recyclerView: RecyclerView
    /**
     * When false, onClick plays the bottom_down exit transition after finishing.
     */
    private var isFromParametrage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before getData, because configure_UI looks up its views.
        setContentView(R.layout.activity_choisir_utilisateur)
        getData()
    }

    private fun configure_UI() {
        val textView = findViewById<TextView>(R.id.choisir_utilisateur_footer_textview)
        Helper.blinkText(textView)

        recyclerView = findViewById(R.id.choisir_utilisateur_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ChoisirUtilisateurAdapter(listeUtilisateurs, this)
    }

    private fun getData() {
        val list = intent.getParcelableArrayListExtra<Utilisateur>(IntentName.LISTE_UTILISATEURS)
        isFromParametrage = intent.getBooleanExtra(IntentName.IS_FROM_PARAMETRAGE, false)

        // The extra is null when it is absent, and this falls back to an empty list.
        listeUtilisateurs = list ?: ArrayList()
        configure_UI()
    }

    // Back navigation is disabled: a user must be chosen
    override fun onBackPressed() {}

    fun onTapScreen(view: View) {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val y = size.y

        // The offset is negative so the views move upward. For example, a 1920-pixel-tall display
        // gives -960 + 50 = -910.
        val yTransform = (-y / 2) + 50


        val title = findViewById<TextView>(R.id.choisir_utilisateur_title_textview)
        val body = findViewById<TextView>(R.id.choisir_utilisateur_body_textview)
        val footer = findViewById<TextView>(R.id.choisir_utilisateur_footer_textview)
        footer.visibility = View.GONE
        // Hides the footer and stops the blink that configure_UI started on it.
        footer.clearAnimation()


        // The title bounces from 0 to 400 ms, then set2 waits 400 ms and rises and fades from 800
        // to 1200 ms.
        val set1 = ObjectAnimator.ofFloat(title, "translationX", -40f)
        set1.setDuration(400)
        set1.interpolator = BounceInterpolator()
        set1.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                val set2 = ObjectAnimator.ofPropertyValuesHolder(title,
                    PropertyValuesHolder.ofFloat("translationY",yTransform.toFloat()),
                    PropertyValuesHolder.ofFloat("alpha",0f)
                )
                set2.setDuration(400)
                set2.interpolator = DecelerateInterpolator()
                set2.startDelay = 400
                set2.start()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        set1.start()


        // The body's bounce is delayed 400 ms, so it runs from 400 to 800 ms. Its rise and fade
        // (set4) then runs from 1200 to 1600 ms, which makes it the last step of the chain.
        val set3 =
            ObjectAnimator.ofFloat(body, "translationX", -40f)
        set3.setDuration(400)
        set3.interpolator = BounceInterpolator()
        set3.startDelay = 400
        set3.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                val set4 = ObjectAnimator.ofPropertyValuesHolder(body,
                    PropertyValuesHolder.ofFloat("translationY",yTransform.toFloat()),
                    PropertyValuesHolder.ofFloat("alpha",0f)
                )
                set4.setDuration(400)
                set4.interpolator = DecelerateInterpolator()
                set4.startDelay = 400
                set4.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    // Both texts and the list change only after the body's final animation, when
                    // the title's animation has already finished.
                    override fun onAnimationEnd(animator: Animator) {
                        title.visibility = View.GONE
                        body.visibility = View.GONE
                        showListeUtilisateurs()
                    }

                    override fun onAnimationCancel(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}
                })
                set4.start()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        set3.start()
    }

    internal fun showListeUtilisateurs() {
        recyclerView.visibility = View.VISIBLE
        recyclerView.isClickable = false
        // Animates alpha from its current value to 1 over 500 ms.
        val set4 =
            ObjectAnimator.ofFloat(recyclerView, "alpha", 1f)
        set4.setDuration(500)
        set4.start()
    }

    override fun onClick(v: View) {

        // Views without a tag are ignored. The tag is cast to Int and used as an index into
        // listeUtilisateurs.
        if (v.tag != null) {
            val position = v.tag as Int

            val utilisateur = listeUtilisateurs[position]
            // With no key, nothing is stored or sent, but the activity still finishes.
            if (utilisateur.cle != null) {
                val preference = MySharedPreference(applicationContext)
                preference.preference.edit().putString("utilisateurKey", utilisateur.cle).apply()

                val id = Helper.getInfoSmartphone()
                // The callback is empty, and finish() below runs without waiting for the request.
                ApiRequest.verifySmartphoneRegistered(null,null,null,id) {}
            }
            finish()
            if (!isFromParametrage)
                overridePendingTransition(0, R.anim.bottom_down)
        }
    }
}
