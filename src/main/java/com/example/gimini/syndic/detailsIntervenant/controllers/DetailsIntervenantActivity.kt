/*
 * Shows the details of one Intervenant taken from the launching intent and lets the user dial its
 * numbers or write to its mail address. onCreate sets the layout and toolbar, then getData reads
 * the intent extras and runs configure_UI, which fills the collapsing header and the detail rows
 * and then registers the activity as the app bar's offset listener. The intervenant and
 * isFromImmeuble fields are set once in getData and read later by the click handlers and the
 * navigation overrides. Each view property is a getter that calls findViewById on every access, so
 * none of them can be used before setContentView.
 */
package com.example.gimini.syndic.detailsIntervenant.controllers

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.gimini.R
import com.example.gimini.entity.Intervenant
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.AppBarLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout

class DetailsIntervenantActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener {

    val TAG = DetailsIntervenantActivity::class.java.name

    /**
     * Stays null when the intent has no DETAILS_INTERVENANT extra; the configure methods and the
     * phone, domicile and fax handlers then return at once, while onClickEmail does not check it.
     */
    var intervenant :Intervenant? = null
    /**
     * Decides both where Up navigation goes and which exit animation is used.
     */
    var isFromImmeuble :Boolean = false

    /**
     * Only this code is matched in onRequestPermissionsResult.
     */
    val REQUEST_PHONE_CALL = 1
    /**
     * Read when a result with REQUEST_PHONE_CALL arrives, so it must be assigned before then;
     * reading it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var phoneNumberPermission: String

    // Views of activity_details_intervenant, looked up by id
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val app_bar_layout: AppBarLayout get() = findViewById(R.id.app_bar_layout)
    private val collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.collapsing_toolbar)
    private val collapsing_toolbar_image_button_phone: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_phone)
    private val collapsing_toolbar_text_view_phone: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_phone)
    private val collapsing_toolbar_image_button_domicile: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_domicile)
    private val collapsing_toolbar_text_view_domicile: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_domicile)
    private val collapsing_toolbar_image_button_email: ImageButton get() = findViewById(R.id.collapsing_toolbar_image_button_email)
    private val collapsing_toolbar_text_view_email: TextView get() = findViewById(R.id.collapsing_toolbar_text_view_email)
    private val textview_cle_value: TextView get() = findViewById(R.id.textview_cle_value)
    private val textview_adresse_value: TextView get() = findViewById(R.id.textview_adresse_value)
    private val textview_mobile_value: TextView get() = findViewById(R.id.textview_mobile_value)
    private val textview_fax_value: TextView get() = findViewById(R.id.textview_fax_value)
    private val textview_domicile_value: TextView get() = findViewById(R.id.textview_domicile_value)
    private val textview_mail_value: TextView get() = findViewById(R.id.textview_mail_value)
    private val textview_code_comptable_value: TextView get() = findViewById(R.id.textview_code_comptable_value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before getData, because configure_UI reaches the views
        // through the findViewById getters.
        setContentView(R.layout.activity_details_intervenant)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getData()
    }

    // ------------------------------------
    //  DEFAULT METHODS
    // ------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Coming from ImmeubleActivity, Up starts a new ImmeubleActivity and finishes this
                // one instead of popping the back stack, then applies the slide-down transition.
                if (isFromImmeuble){
                    startActivity(Intent(this, ImmeubleActivity::class.java))
                    finish()
                    overridePendingTransition(
                        R.anim.nothing,
                        R.anim.bottom_down
                    )
                }
                else {
                    onBackPressed()
                }
            }
        }
        // The parent result is returned in both branches, so the home item is not reported as
        // handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        supportActionBar ?: return
        // An offset of 0 means the bar is fully expanded and gets the black close icon; any other
        // offset, such as -120 while collapsing, gets the white one.
        val homeButtonIcon = if (verticalOffset == 0) R.drawable.ic_close_black else R.drawable.ic_close_white
        supportActionBar!!.setHomeAsUpIndicator(homeButtonIcon)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade-out is applied after super.onBackPressed, so it replaces the default exit
        // animation of the finishing activity.
        if(isFromImmeuble)
            overridePendingTransition(0,android.R.anim.fade_out)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PHONE_CALL) {
            // Uses ACTION_CALL through startCall with the stored number.
            startCall(phoneNumberPermission)
        }
    }


    // ------------------------------------
    //  CONFIGURE UI
    // ------------------------------------

    private fun configure_UI(){
        configureTop()
        configureContent()
        // Registered last, so the close icon starts following the collapse only once the header
        // content is set.
        app_bar_layout.addOnOffsetChangedListener(this)
    }

    // ------------------------------------
    //  CONFIGURE TOP
    // ------------------------------------

    private fun getData(){
        // Yields null when the extra is missing; isFromImmeuble defaults to false in that case.
        intervenant = intent.getParcelableExtra(IntentName.DETAILS_INTERVENANT)
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)
        configure_UI()
    }

    private fun configureTop(){
        this.intervenant ?: return

        collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
        collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
        // On a null nom, Kotlin's nullable toString gives the text "null", which is then used as
        // the title.
        collapsing_toolbar.title = intervenant?.nom.toString()

        // Only an empty string disables the button; a null telPortable leaves the phone button
        // enabled and its label in the normal color.
        if (intervenant!!.telPortable != null)
            if (intervenant!!.telPortable == ""){
                Helper.disableButton(collapsing_toolbar_image_button_phone)
                collapsing_toolbar_text_view_phone.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }

        // The domicile button and label depend on the portable field, disabled only when it is an
        // empty string.
        if (intervenant!!.portable != null)
            if (intervenant!!.portable == ""){
                Helper.disableButton(collapsing_toolbar_image_button_domicile)
                collapsing_toolbar_text_view_domicile.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }

        // Same rule for mail: "" greys out the email button, while null leaves it active.
        if (intervenant!!.mail != null)
            if (intervenant!!.mail == ""){
                Helper.disableButton(collapsing_toolbar_image_button_email)
                collapsing_toolbar_text_view_email.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLightGray))
            }
    }

    // ------------------------------------
    //  CONFIGURE CONTENT
    // ------------------------------------

    private fun configureContent(){
        this.intervenant ?: return

        // Clé
        textview_cle_value.text = intervenant?.cle ?: ""

        // Adresse
        textview_adresse_value.text =
            Helper.removeDuplicateSpace(intervenant?.adresse ?: "") + " - " + Helper.removeDuplicateSpace(intervenant?.codePostal?: "")

        // Mobile
        textview_mobile_value.text = intervenant?.telPortable ?: ""

        // Fax
        textview_fax_value.text = intervenant?.fax ?: ""

        // Domicile
        textview_domicile_value.text = intervenant?.portable ?: ""

        // Mail
        val value = intervenant?.mail ?: ""
        val stringEmail = SpannableString(value)
        // The underline covers the whole string, from 0 to its length; for an empty mail the span
        // is 0 to 0.
        stringEmail.setSpan(UnderlineSpan(), 0, stringEmail.length, 0)
        textview_mail_value.text = stringEmail

        // Code Comptable
        textview_code_comptable_value.text = intervenant?.codeComptable ?: ""
    }

    // ------------------------------------
    //  ACTIONS
    // ------------------------------------

    private fun startCall(phoneNumberFormatted: String) {
        // ACTION_CALL places the call directly, unlike the ACTION_DIAL intents of the click
        // handlers, which only open the dialer with the number filled in.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumberFormatted"))
        startActivity(callIntent)
    }

    fun onClickPhone(view: View) {
        this.intervenant ?: return
        // A null number is passed as "" to both the check and the formatter; the dialer opens only
        // when canCallPhoneNumber accepts it.
        if (Helper.canCallPhoneNumber(intervenant?.telPortable ?: "")){
            val phoneNumberFormatted = Helper.formatPhoneNumber(intervenant?.telPortable ?: "")
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumberFormatted"))
            startActivity(callIntent)
            Log.i(TAG, "onClick telephone ouhouh !!!")
        }
    }

    fun onClickDomicile(view: View) {
        this.intervenant ?: return
        // Same flow as onClickPhone, using the portable field behind the domicile button.
        if (Helper.canCallPhoneNumber(intervenant?.portable ?: "")){
            val phoneNumberFormatted = Helper.formatPhoneNumber(intervenant?.portable ?: "")
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumberFormatted"))
            startActivity(callIntent)
            Log.i(TAG, "onClick domicile ouhouh !!! ")
        }
    }

    fun onClickFax(view: View) {
        this.intervenant ?: return
        // Same flow for the fax number, which is also opened in the dialer.
        if (Helper.canCallPhoneNumber(intervenant?.fax ?: "")){
            val phoneNumberFormatted = Helper.formatPhoneNumber(intervenant?.fax ?: "")
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumberFormatted"))
            startActivity(callIntent)
            Log.i(TAG, "onClick fax ouhouh !!!")
        }
    }

    fun onClickEmail(view: View) {
        // A null mail, or a null intervenant, passes this test because null differs from "", and
        // the recipient array then holds "".
        if (intervenant?.mail != ""){

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.data = Uri.parse("mailto:")
            // Intent.setType clears data set earlier, so the chooser lists apps by the
            // message/rfc822 type rather than by the mailto URI.
            emailIntent.type = "message/rfc822"
            // Add data to the intent, the receiving app will decide
            // what to do with it
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(intervenant?.mail ?: ""))
            try {
                // When no app can be started, the exception is caught, logged and shown to the
                // user as a short toast.
                startActivityForResult(Intent.createChooser(emailIntent, "Choisissez une application..."), 0)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de l'ouverture du client mail => ${e.message}")
                Toast.makeText(this, "Aucun client mail detecté.", Toast.LENGTH_SHORT).show()
            }
            Log.i(TAG, "onClick email ouhouh !!!")
        }
    }

}
