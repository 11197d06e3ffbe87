/*
 * Runs the login screen: it reads the identifier and password, requests a token through
 * ApiRequest, then describes the device and submits it for a smartphone check whose returned code
 * decides whether data loads at once, after a confirmation, or not at all. State passes between
 * the steps through fields: the login callback sets checkSmartphone, multi and nbrSmartphone,
 * which checkSmartphone() and loadData() read afterwards. loadData() reads the stored account
 * type; GERANCE opens AccueilActivity directly, while SYNDIC and MIXTE first chain five list
 * downloads, each callback updating the title and starting the next. showLoading() runs several
 * view animations while those downloads proceed, and only the last callback marks the user
 * connected and leaves the screen.
 */
package com.example.gimini.mixte.connexion.controllers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator

import com.airbnb.lottie.LottieAnimationView
import com.example.gimini.R
import com.example.gimini.entity.CheckSmartphone
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.network.RetrofitManager
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import java.util.Locale

/**
 * Implements ConfirmListener so the confirmation dialog can call back into onConfirmClick, and
 * AnimatorUpdateListener so the weightSum animator in showLoading can trigger a relayout on each
 * frame.
 */
class ConnexionActivity : AppCompatActivity(),
    AlertDialogCustom.ConfirmDialogFragment.ConfirmListener,
    ValueAnimator.AnimatorUpdateListener {

    val TAG = ConnexionActivity::class.java.name

    /**
     * Both input fields are assigned in setup_UI, which onCreate calls; reading them before that
     * would throw because they are lateinit.
     */
    private lateinit var identifiantTextInputLayout: TextInputEditText
    private lateinit var passwordTextInputLayout: TextInputEditText
    /**
     * Stays null until getInfoSmartphone runs after a successful token request; checkSmartphone()
     * does nothing while it is null.
     */
    private var checkSmartphone: CheckSmartphone? = null
    /**
     * A single dialog instance is reused; its listener is set to this activity just before each
     * show.
     */
    private val dialogConfirm = AlertDialogCustom.ConfirmDialogFragment()

    /**
     * Reset to false on every successful token response and set to true when the response holds
     * more than one entry; when true, loadData shows a toast and stops there.
     */
    private var multi: Boolean = false
    /**
     * Read from the first entry only when the response has several entries; on a single-entry
     * response it keeps whatever an earlier attempt stored.
     */
    private var nbrSmartphone: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connexion)

        setup_UI()
    }

    /**
     * Called when the user accepts the dialog shown for check code "1", so loading continues with
     * the same multi flag.
     */
    override fun onConfirmClick() {
        loadData()
    }

    private fun setup_UI() {
        identifiantTextInputLayout =
            findViewById(R.id.connexion_identifiant_text_input_edit_text)

        passwordTextInputLayout =
            findViewById(R.id.connexion_password_text_input_edit_text)

        val connexionBtn = findViewById<MaterialButton>(R.id.connexion_button)
        connexionBtn.setOnClickListener { onClickConnexionButton() }
    }

    private fun onClickConnexionButton() {

        // Both fields are read as plain strings on each click.
        val identifiant = identifiantTextInputLayout.text.toString()
        val password = passwordTextInputLayout.text.toString()

        // Only exact emptiness is rejected, so a value such as a single space passes this check
        // and is sent to the server.
        if ((identifiant != "") && (password != "")) {

            // The callback may receive null, in which case nothing further happens here; any error
            // display is left to ApiRequest.
            ApiRequest.getTokenFromAuthSyndic(
                this,
                supportFragmentManager,
                null,
                identifiant,
                password
            ) { dataList ->
                if (dataList != null) {
                    // Must run before checkSmartphone() below, because it builds the object that
                    // call sends, and it reads the "token" preference as it stands at this moment.
                    getInfoSmartphone(identifiant)

                    // Both credentials go into the same "sharedPreferenceGimini" file that
                    // loadData later reads the account type from.
                    getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
                        .edit().putString("identifiant", identifiant).apply()
                    getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
                        .edit().putString("password", password).apply()

                    // Example: a response of three entries sets multi to true and takes
                    // nbrSmartphone from entry 0; a response of one entry leaves multi false.
                    multi = false
                    if (dataList.size > 1) {
                        multi = true
                        nbrSmartphone = dataList[0].nbr_smartphone?.toInt()
                    }

                    checkSmartphone()
                }
            }

        } else {
            // Reached only when at least one field is empty; no request is made.
            showSnackBar()
        }

    }

    /**
     * Gathers device details into checkSmartphone; it sends nothing itself.
     */
    private fun getInfoSmartphone(identifiant : String) {
        //Infos smartphone pour checkSmartphone
        val type =
            if (((applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).phoneType == TelephonyManager.PHONE_TYPE_NONE)) "Android Tablette" else "Android Mobile"

        // The ANDROID_ID secure setting serves as the device identifier.
        val uidAndrod = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // The Android release string, not the SDK number.
        val version = Build.VERSION.RELEASE; //Récupérer le numéro de la version d'Android

        // Manufacturer and model joined by one space, e.g. "Acme" and "X1" give "Acme X1".
        val marque = Build.MANUFACTURER + " " + Build.MODEL

        //Récupérer le nom de l'appareil
        val modele =
            if (Build.VERSION.SDK_INT >= 25) Settings.Global.getString(
                contentResolver,
                Settings.Global.DEVICE_NAME
            ) ?: "Nom inconnu"
            else "Android Inconnu"


        // Null if no token has been stored under "token" yet; it is still passed on.
        val token = getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
            .getString("token", null)

        // The last argument is a fixed string passed as written.
        checkSmartphone = CheckSmartphone(
            token,
            type,
            uidAndrod,
            version,
            marque,
            modele,
            "6.6.1"
        )
    }

    /**
     * Sends the device description and branches on the response code: "0" loads data, "1" asks for
     * confirmation first, anything else shows the shared return dialog; a null response does
     * nothing.
     */
    private fun checkSmartphone() {
        if (checkSmartphone != null) {
            ApiRequest.checkSmartphone(
                null,
                supportFragmentManager,
                null,
                checkSmartphone!!
            ) { data ->
                if (data != null) {
                    when(data.code) {
                        "0" -> loadData()
                        "1" -> {
                            // Codes other than "0" require a non-null message, since the !! throws
                            // otherwise.
                            dialogConfirm.setMessage(data.message!!)
                            dialogConfirm.listener = this
                            dialogConfirm.show(supportFragmentManager, "confirmDialog")
                        }
                        else -> {
                            ApiRequest.dialogReturn.setMessage(data.message!!)
                            ApiRequest.dialogReturn.show(supportFragmentManager, "returnDialog")
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses what to load from the account type stored in "sharedPreferenceGimini".
     */
    private fun loadData() {
        /** Charge les données selon le type de compte de l'utilisateur (Syndic, Gérance ou Mixte) */
        val accountType = getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
            .getString("accountType", null)

        // Without a stored account type nothing happens, and the loading animation is not shown
        // either.
        if (accountType != null) {
            // The multi case only shows a toast; it neither loads nor navigates.
            if(multi) {
                Toast.makeText(this, "Multi cabinet", Toast.LENGTH_LONG).show()
            } else {
                showLoading()
                // Uppercasing lets stored values such as "gerance" or "Mixte" match; any other
                // type starts the loading animation but never navigates.
                when (accountType.uppercase(Locale.getDefault())) {
                    "GERANCE" -> {
                        // The connected flag is written before AccueilActivity starts.
                        MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                            .putBoolean("isConnected", true)
                            .apply()

                        val intent = Intent(this, AccueilActivity::class.java)
                        startActivity(intent)
                        // finish removes the login screen, so Back does not return to it.
                        finish()
                    }

                    "SYNDIC", "MIXTE" -> {
                        // For MIXTE accounts the sub-type is stored as SYNDIC before the same
                        // download chain runs.
                        if (accountType.uppercase(Locale.getDefault()) == "MIXTE") getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
                            .edit().putString("accountMixteType", "SYNDIC").apply()
                        findViewById<TextView>(R.id.connexion_title_gimini_textview).text =
                            "Récupération des données des immeubles en cours..."
                        // The downloads run strictly one after another in the order syndicats,
                        // copropriétaires, tiers, urgences, signalements; each starts only inside
                        // the previous callback, so if one callback never fires the chain stops
                        // and the user stays on this screen.
                        runOnUiThread {
                            ApiRequest.getListeSyndicat(
                                null,
                                null,
                                null,
                                true
                            ) {
                                // Each stage first updates the title to name the data about to be
                                // fetched, then starts the matching request.
                                findViewById<TextView>(R.id.connexion_title_gimini_textview).text =
                                    "Récupération des données des copropriétaires en cours..."
                                runOnUiThread {
                                    ApiRequest.getListeCoproprietaires(
                                        null,
                                        null,
                                        null,
                                        true
                                    ) {
                                        findViewById<TextView>(R.id.connexion_title_gimini_textview).text =
                                            "Récupération des données des intervenants en cours..."
                                        runOnUiThread {
                                            ApiRequest.getListeTiersComplet(
                                                null,
                                                null,
                                                null,
                                                true
                                            ) {
                                                findViewById<TextView>(R.id.connexion_title_gimini_textview).text =
                                                    "Récupération des données des événements en cours..."
                                                runOnUiThread {
                                                    ApiRequest.getListeUrgencesComplet(
                                                        null,
                                                        null,
                                                        null,
                                                        true
                                                    ) {
                                                        findViewById<TextView>(R.id.connexion_title_gimini_textview).text =
                                                            "Récupération des données des signalements en cours..."
                                                        runOnUiThread {
                                                            ApiRequest.getListeSignalementsComplet(
                                                                null,
                                                                null,
                                                                null,
                                                                true
                                                            ) {
                                                                // Reached only after all five callbacks; the user is
                                                                // then marked connected and sent to the home screen.
                                                                MySharedPreference(RetrofitManager.instance.applicationContext).preference.edit()
                                                                    .putBoolean(
                                                                        "isConnected",
                                                                        true
                                                                    )
                                                                    .apply()

                                                                val intent = Intent(
                                                                    this@ConnexionActivity,
                                                                    AccueilActivity::class.java
                                                                )
                                                                startActivity(intent)
                                                                // Closing here keeps the login screen out of the
                                                                // back stack.
                                                                finish()
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a long snackbar for empty fields, with red text and a white close action.
     */
    private fun showSnackBar() {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            "Tous les champs doivent être remplis. Veuillez réessayer.",
            Snackbar.LENGTH_LONG
        )

        // Changer la couleur du texte pour indiquer une erreur
        val snackbarView = snackbar.view

        // snackbar_text is the Material library's id for the snackbar message view.
        val textView: TextView = snackbarView.findViewById(R.id.snackbar_text)

        textView.setTextColor(
            ContextCompat.getColor(
                RetrofitManager.instance.applicationContext,
                R.color.redError
            )
        )

        snackbar.setActionTextColor(Color.WHITE)

        // The action only dismisses the snackbar; it does not retry the login.
        snackbar.setAction("Fermer") {
            snackbar.dismiss()
        }

        snackbar.show()
    }

    /**
     * Setting weightSum alone does not relayout the LinearLayout, so each animation frame requests
     * a layout to make the change visible.
     */
    override fun onAnimationUpdate(p0: ValueAnimator) {
        findViewById<LinearLayout>(R.id.connexion_linear_layout).requestLayout()
    }

    /** Fonction permettant d'afficher l'animation de chargement */
    private fun showLoading() {
        // Hiding the credentials first keeps the fields from being edited or resubmitted during
        // loading.
        findViewById<RelativeLayout>(R.id.connexion_credentials_relative_layout).visibility = View.GONE

        rotateImage()

        /** Deuxième Animation qui réduit la weightsum du layout principal afin que l'on ne voit plus les identifiants
         * l'animation dure 1 seconde */
        val weightAnimator = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.connexion_linear_layout),
            "weightSum",
            findViewById<LinearLayout>(R.id.connexion_linear_layout).weightSum,
            .3f
        )
        // The weightSum goes from its current value to 0.3 over 1000 ms.
        weightAnimator.duration = 1000
        // This activity's onAnimationUpdate forces the relayout for each frame.
        weightAnimator.addUpdateListener(this)
        weightAnimator.start()

        /** Troisième animation, apparition de l'animation donnée à l'utilisateur */
        val alphaAnimator = ObjectAnimator.ofFloat(
            findViewById<LottieAnimationView>(R.id.connexion_loader_lottie),
            "alpha", 0f, 1f,
        )
        // The loader fades in over 2000 ms, twice as long as the layout shrink.
        alphaAnimator.duration = 2000
        alphaAnimator.start()

        /** Quatrième animation, on décale le titre vers le bas d'un quart de la hauteur de l'écran, moins 50px */
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // size.y / 4 uses integer division before subtracting 50; e.g. a 2001 px tall display
        // gives 500 - 50 = 450 px.
        val translationYTrain = ValueAnimator.ofFloat(0f, size.y / 4 - 50f)
        // Starts slowly and accelerates toward the end position.
        translationYTrain.interpolator = FastOutLinearInInterpolator()
        translationYTrain.addUpdateListener { animation ->
            val value: Float = animation.animatedValue as Float
            // The title moves by setting translationY, not by changing its layout.
            findViewById<TextView>(R.id.connexion_title_gimini_textview).translationY = value
        }
        translationYTrain.duration = 1000
        translationYTrain.start()

        /** Cinquième et dernière animation, on lance le clignotement du texte */
        blinkText(findViewById<TextView>(R.id.connexion_title_gimini_textview))

        /** On finit par changer la taille et le style du texte */
        findViewById<TextView>(R.id.connexion_title_gimini_textview).textSize = 13f
        // Italic is applied over the view's current typeface.
        findViewById<TextView>(R.id.connexion_title_gimini_textview).setTypeface(findViewById<TextView>(R.id.connexion_title_gimini_textview).typeface, Typeface.ITALIC)
    }

    /** Fonction faisant tourner l'anneau en boucle, avec une alternance de vitesse */
    private fun rotateImage() {
        // Initial length of one full turn, changed on later turns by the listener.
        var duration = 1000L
        val imageViewObjectAnimator: ObjectAnimator =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.connexion_anneau_image), "rotation", 0f, 360f)
        // Infinite restart repeats make onAnimationRepeat fire after every full turn.
        imageViewObjectAnimator.repeatCount = ObjectAnimator.INFINITE
        imageViewObjectAnimator.repeatMode = ObjectAnimator.RESTART
        imageViewObjectAnimator.duration = duration
        imageViewObjectAnimator.start()

        imageViewObjectAnimator.addListener(object : Animator.AnimatorListener {
            private var tour: Int = 0

            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationEnd(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            // Each repeat increments tour and restarts with a new duration; turns after repeats 1,
            // 4, 7 take 600 ms and the others 1000 ms, e.g. 1000, 600, 1000, 1000, 600.
            override fun onAnimationRepeat(p0: Animator) {
                tour++
                duration =
                    if (tour % 3 == 1) 600 else 1000

                // Cancelling and restarting applies the new duration from 0°; cancel also calls
                // the empty cancel and end callbacks above.
                imageViewObjectAnimator.cancel()
                imageViewObjectAnimator.duration = duration
                imageViewObjectAnimator.start()
            }
        })
    }

    /** Ici, on commence par créer une AlphaAnimation qui change l'alpha du texte en créant ainsi l'effet de clignotement
     * On en profite pour placer le texte sous l'anneau pour éviter tout chevauchement
     */
    private fun blinkText(textView: TextView) {
        // Fades from fully visible to invisible over 800 ms, and the reverse mode fades back, so
        // one blink lasts 1600 ms and never stops.
        val blinkAnimation: Animation = AlphaAnimation(1f, 0f)
        blinkAnimation.duration = 800
        blinkAnimation.repeatCount = Animation.INFINITE
        blinkAnimation.repeatMode = Animation.REVERSE
        blinkAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation) {
                // The text gets fresh params placing it below the ring, centred, with pixel
                // margins of 30, 80, 30 and 0; these rules only work if its parent is a
                // RelativeLayout.
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.BELOW, findViewById<ImageView>(R.id.connexion_anneau_image).id)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                params.setMargins(30, 80, 30, 0)
                textView.layoutParams = params
            }

            override fun onAnimationEnd(p0: Animation) {
            }

            override fun onAnimationRepeat(p0: Animation) {
            }
        })
        // Uses a view animation, so it runs alongside the property animators started in
        // showLoading.
        textView.startAnimation(blinkAnimation)
    }
}
