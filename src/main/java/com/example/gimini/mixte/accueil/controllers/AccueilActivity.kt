/*
 * Builds a home screen whose list of sections depends on the stored account type, and sends taps
 * on those rows to a navigation method chosen by the row's segue string. On each resume,
 * setupAccueilSections rebuilds accueilSections and then calls configure_UI. configure_UI sets the
 * user label, starts an asynchronous fetch of new signalements and installs an AccueilAdapter; the
 * fetch callback installs another adapter once results arrive. onCreate inflates the layout into
 * the base content frame, checks for a stored user only on first creation, and migrates older
 * visit-folder preferences and files. A pending push notification is handled at most once per
 * raised flag, using a static flag on the messaging service.
 */
package com.example.gimini.mixte.accueil.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Signalement
import com.example.gimini.firebase.MyFirebaseMessagingService
import com.example.gimini.mixte.accueil.models.AccueilHeader
import com.example.gimini.mixte.accueil.models.AccueilRow
import com.example.gimini.mixte.accueil.models.AccueilSection
import com.example.gimini.mixte.accueil.models.AccueilSectionEnum
import com.example.gimini.mixte.accueil.views.AccueilAdapter
import com.example.gimini.syndic.signalement.models.SignalementBll
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.TypeSignalement
import java.io.File
import java.util.Locale

/**
 * The activity is its own click listener and passes itself to each AccueilAdapter it creates.
 */
class AccueilActivity : BaseActivity(), View.OnClickListener {

    val TAG = "AccueilActivity"
    lateinit var recyclerView: RecyclerView

    private val accueilSections = ArrayList<AccueilSection>()
    /**
     * Reassigned rather than mutated, so an existing adapter keeps the old list; each refresh
     * therefore builds a new adapter.
     */
    private var signalements = ArrayList<Signalement>()
    val signalementBll = SignalementBll()

    var _signalements = ArrayList<Signalement>()

    //region lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Relies on the base layout containing content_frame; the screen's views are attached
        // there rather than set as the whole content view.
        layoutInflater.inflate(R.layout.activity_accueil, findViewById<FrameLayout>(R.id.content_frame))

        // Skipped when state is restored, for example after rotation, so the user chooser is not
        // launched again.
        if(savedInstanceState == null){
            checkUtilisateur()
        }

        // Runs on every creation; keys already migrated contain "visiteImmeubleNouv" and are
        // skipped, so repeated runs leave them untouched.
        migrationSharedPreferencesDossierVI()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // no menu items on this screen
        menu?.clear()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so a change of account type, for example after returning from
        // the user chooser, shows the matching sections.
        setupAccueilSections()

        checkPushNotification()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Replacing the stored intent lets checkPushNotification, called from the following
        // onResume, read this newer intent's extras.
        setIntent(intent)

        var android_activity = intent?.extras?.get(IntentName.NOTIFICATION_ANDROID_ACTIVITY) as String?
        var cle = intent?.extras?.get(IntentName.NOTIFICATION_CLE) as String?

        Log.e(TAG, "AccueilActivity onNewIntent : android_activity => " + android_activity)
        Log.e(TAG, "AccueilActivity onNewIntent : cle => " + cle)
    }
    //endregion

    override fun onClick(v: View) {
        if(v.tag != null){
            // The tag is cast to an Int and used as an index into accueilSections, headers
            // included; a non-Int tag would throw ClassCastException.
            val position = v.tag as Int
            val section = accueilSections[position]
            // A null segue is skipped, and the placeholder rows' empty segue matches no branch, so
            // tapping them does nothing.
            section.segue?.let {
                when (it) {

                    AccueilSectionEnum.IMMEUBLES.segue -> {
                        loadImmeubles()
                    }

                    AccueilSectionEnum.COPROPRIETAIRES.segue -> {
                        loadCoproprietaires()
                    }

                    AccueilSectionEnum.INTERVENANTS.segue -> {
                        loadIntervenants()
                    }

                    AccueilSectionEnum.EVENEMENTS.segue -> {
                        loadEvenements()
                    }

                    AccueilSectionEnum.SIGNALEMENTS.segue -> {
                        loadSignalements()
                    }

                    AccueilSectionEnum.AGENDA.segue -> {
                        loadAgenda()
                    }

                    AccueilSectionEnum.DEMANDE_INTERVENTION.segue -> {
                        loadDemande()
                    }

                    AccueilSectionEnum.DEMANDE_EVENEMENT.segue -> {
                        loadDemande(1)
                    }

                    AccueilSectionEnum.DEMANDE_DEVIS.segue -> {
                        loadDemande(2)
                    }

                    AccueilSectionEnum.VISITE_IMMEUBLE.segue -> {
                        loadVisiteImmeuble()
                    }

                    AccueilSectionEnum.PROPRIETAIRES.segue -> {
                        loadProprietaires()
                    }

                    AccueilSectionEnum.LOCATAIRES.segue -> {
                        loadLocataires()
                    }


                }
            }
        }
    }

    private fun migrationSharedPreferencesDossierVI(){
        val preferences = applicationContext.getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
        val keys = preferences.all

        for(entry in keys.entries){
            if(entry.key.contains("visiteImmeuble")){

                // Reads the four characters that follow the marker, e.g. "visiteImmeuble_12" gives
                // "_12", which is migrated, while "visiteImmeubleNouv_12_acct" gives "Nouv", which
                // is skipped.
                val prefixe = entry.key.toString().substringAfter("visiteImmeuble").take(4)
                if(prefixe != "Nouv"){
                    var value = entry.value.toString()
                    value = value.replace("VISITE_IMMEUBLE", "VISITE_IMMEUBLE_NOUV")

                    val pattern = Regex("(VISITE_IMMEUBLE_NOUV_\\d+)/")
                    // With accountName "acct", "VISITE_IMMEUBLE_12/a.jpg" becomes
                    // "VISITE_IMMEUBLE_NOUV_12/a.jpg" and then
                    // "VISITE_IMMEUBLE_NOUV_12_acct/a.jpg"; only a number followed by a slash gets
                    // the suffix.
                    value = pattern.replace(value, "$1_" + (MySharedPreference(applicationContext).preference.getString("accountName", "") ?: "") + "/")

                    // "visiteImmeuble_12" becomes "visiteImmeubleNouv_12_acct"; the new key is
                    // written before any file work, so it exists even if copying fails.
                    val _key = entry.key.toString().replace("visiteImmeuble", "visiteImmeubleNouv") + "_" + MySharedPreference(applicationContext).preference.getString("accountName", "")
                    MySharedPreference(applicationContext).preference.edit().putString(_key, value).apply()

                    // Continuing the example, the new folder is "VISITE_IMMEUBLE_NOUV_12_acct" and
                    // the old one is "VISITE_IMMEUBLE_12", both under filesDir.
                    val nouveauDossier = _key.replace("visiteImmeubleNouv", "VISITE_IMMEUBLE_NOUV")

                    val ancienDossier = entry.key.toString().replace("visiteImmeuble", "VISITE_IMMEUBLE")

                    if(!File(filesDir, nouveauDossier).exists()){
                        File(filesDir,nouveauDossier).mkdirs()
                    }

                    if(File(filesDir, ancienDossier).exists()){
                        try {

                            File(filesDir, ancienDossier).copyRecursively(File(filesDir, nouveauDossier), overwrite = true)
                            // Deletion happens only after copyRecursively returns without
                            // throwing, so the old files are not lost when the copy fails.
                            File(filesDir, ancienDossier.toUpperCase(Locale.ROOT)).deleteRecursively()
                        }
                        catch (e:Exception) {
                            Log.i(TAG, "Exception => " + e.message)
                            // Skips removal of the old key, so this entry is attempted again on
                            // the next creation.
                            continue
                        }
                    }

                    // Removing the old key marks the entry as migrated.
                    preferences.edit().remove(entry.key).apply()
                }
            }
        }
    }

    private fun configure_UI(){
        val utilisateurType = MySharedPreference(applicationContext).preference.getString("accountType", "")
        val utilisateurCle = MySharedPreference(applicationContext).preference.getString("utilisateurKey", "")

        // The default "" means a missing key also shows only the account type.
        if(utilisateurCle != ""){
            findViewById<TextView>(R.id.accueil_utilisateur_textview).text = utilisateurType + " - " + utilisateurCle
        }
        else{
            findViewById<TextView>(R.id.accueil_utilisateur_textview).text = utilisateurType
        }

        // The fetch callback uses recyclerView, which is assigned just below, so this relies on
        // the response arriving after configure_UI returns.
        checkForSignalements()

        recyclerView = findViewById(R.id.accueil_section_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        // The signalements list was just reset to empty, so this first adapter shows no
        // signalements until the callback replaces it.
        recyclerView.adapter = AccueilAdapter(accueilSections, signalements, this)
    }

    private fun checkPushNotification(){
        try {
            // The flag is static and set outside this activity; it is cleared before navigating,
            // so a notification is acted on once even if starting the activity fails.
            val shouldShowNotification = MyFirebaseMessagingService.shouldShowNotification

            if(shouldShowNotification == true){
                MyFirebaseMessagingService.shouldShowNotification = false

                var android_activity = intent?.extras?.get(IntentName.NOTIFICATION_ANDROID_ACTIVITY) as String?
                var cle = intent?.extras?.get(IntentName.NOTIFICATION_CLE) as String?

                Log.e(TAG, "AccueilActivity : android_activity => " + android_activity)
                Log.e(TAG, "AccueilActivity : cle => " + cle)

                // A null or empty activity extra means the notification opens nothing beyond this
                // screen.
                if(android_activity != null && android_activity.length > 0){

                    if(android_activity == "SignalementsActivity"){
                        loadSignalements(cle)
                    }
                    else{
                        val prefix = if(android_activity == "SignalementsActivity") "com.example.gimini.syndic.signalement.controllers." else ""
                        // The extra is passed to Class.forName unchanged, so it must be a fully
                        // qualified class name; any other value throws ClassNotFoundException,
                        // which is caught below.
                        val activityClass = Class.forName(prefix + android_activity)
                        // This local intent shadows the activity's intent property inside this
                        // block.
                        val intent = Intent(this, activityClass)
                        startActivity(intent)
                    }
                }
            }
        }
        catch(e:ClassNotFoundException){
            // unknown activity: the notification is ignored
            return
        }
    }

    private fun setupAccueilSections(){
        accueilSections.clear()

        // Example: accountType "Mixte" uppercases to "MIXTE", so accountMixteType is read; if that
        // is "gerance" the GERANCE list is built, and if it is missing "Mixte" is kept and the
        // default list is used. A null accountType adds no sections, but configure_UI still runs.
        var utilisateurtype = MySharedPreference(applicationContext).preference.getString("accountType", null)
        utilisateurtype?.let {
            if(it.uppercase(Locale.getDefault()) == "MIXTE"){
                utilisateurtype = MySharedPreference(applicationContext).preference.getString("accountMixteType", null) ?: it
            }
            utilisateurtype?.let { typeCompte->
                when(typeCompte.uppercase(Locale.getDefault())){

                    "GERANCE" -> {
                        accueilSections.add(AccueilHeader("Consultation"))
                        accueilSections.add(AccueilRow(R.drawable.ic_coproprietaire, "Mes propriétaires", AccueilSectionEnum.PROPRIETAIRES.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_coproprietaire, "Mes locataires", AccueilSectionEnum.LOCATAIRES.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervenant, "Mes intervenants", AccueilSectionEnum.INTERVENANTS.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_calendar, "Agenda", AccueilSectionEnum.AGENDA.segue))
                        accueilSections.add(AccueilHeader("Dernières consultation"))
                        // The empty segue makes this placeholder row match nothing in onClick.
                        accueilSections.add(AccueilRow(R.drawable.ic_build_blue, "à venir...", ""))
                    }

                    else -> {
                        accueilSections.add(AccueilHeader("Consultation"))
                        accueilSections.add(AccueilRow(R.drawable.ic_immeuble, "Mes immeubles", AccueilSectionEnum.IMMEUBLES.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_coproprietaire, "Mes copropriétaires", AccueilSectionEnum.COPROPRIETAIRES.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervenant, "Mes intervenants", AccueilSectionEnum.INTERVENANTS.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_evenement, "Evénements", AccueilSectionEnum.EVENEMENTS.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_evenement, "Signalements", AccueilSectionEnum.SIGNALEMENTS.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_calendar, "Agenda", AccueilSectionEnum.AGENDA.segue))
                        accueilSections.add(AccueilHeader("Déclencher un événement"))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervention, "Demande d'intervention", AccueilSectionEnum.DEMANDE_INTERVENTION.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervention, "Demande d'appel", AccueilSectionEnum.DEMANDE_EVENEMENT.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervention, "Demande de devis", AccueilSectionEnum.DEMANDE_DEVIS.segue))
                        accueilSections.add(AccueilRow(R.drawable.ic_intervention, "Visite d'immeuble", AccueilSectionEnum.VISITE_IMMEUBLE.segue))
                        accueilSections.add(AccueilHeader("Dernières consultation"))
                        accueilSections.add(AccueilRow(R.drawable.ic_build_blue, "à venir...", ""))
                    }
                }
            }
        }

        // Called last so the adapter receives the freshly built sections.
        configure_UI()
    }

    private fun checkForSignalements() {
        // Reset before the request so a previous result is not shown while waiting.
        signalements = ArrayList()

        // A null response becomes an empty list, so the adapter never receives null.
        signalementBll.getListeSignalements(true, TypeSignalement.NOUVEAU.ordinal, false) { signalementsResponse ->
            signalements = signalementsResponse?.let {
                signalementsResponse
            }
            ?: run {
                ArrayList()
            }

            // A new adapter is installed instead of notifying the old one, because the old adapter
            // holds the previous list.
            recyclerView.adapter = AccueilAdapter(accueilSections, signalements, this)
        }
    }

    private fun checkUtilisateur() {
        val utilisateurKey = MySharedPreference(applicationContext).preference.getString("utilisateurKey", null)
        // Only a missing key triggers the lookup; a stored empty string does not.
        if(utilisateurKey == null){
            ApiRequest.getListeUtilisateursGimini(null, null, null) { listeUtilisateurs ->
                listeUtilisateurs?.let {
                    val intent = Intent(this, ChoisirUtilisateurActivity::class.java)
                    intent.putParcelableArrayListExtra(IntentName.LISTE_UTILISATEURS, it)
                    startActivity(intent)
                }
            }
        }
    }
}
