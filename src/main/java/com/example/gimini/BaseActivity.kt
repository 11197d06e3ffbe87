/*
 * Serves as the base screen for the app's activities. onCreate starts an FCM token fetch and a
 * device-registration check, sets the shared layout, then wires the toolbar, drawer and navigation
 * menu in that order. The navigation menu is chosen from the stored account type. Selections go
 * through onNavigationItemSelected to load methods that start other activities, several of them
 * only after an ApiRequest call yields non-null data. Logging off clears most stored preferences
 * and the offline caches, then restarts the login screen in a new task.
 */
package com.example.gimini

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.VerifySmartphone
import com.example.gimini.firebase.MyFirebaseMessagingService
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
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

open class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    DrawerLocker {
    /**
     * Log tag used by every log call in this class.
     */
    val BASE = "BaseActivity"
    private var toggle: ActionBarDrawerToggle? = null
    /**
     * Menu item id that onResume marks as checked; 0 stands for unset, in which case the home item
     * is checked.
     */
    var currentActivity = 0
    /**
     * Assigned in setupDrawer during onCreate; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawerLayout: DrawerLayout
        private set


    /**
     * setContentView has to run before configure_UI, because its findViewById calls need the
     * inflated activity_base layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFirebase()
        verifySmartphoneRegistered()
        setContentView(R.layout.activity_base)
        configure_UI()
        // setupFirstView runs only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null)
            setupFirstView()
    }

    private fun setupFirstView() {

    }

    /**
     * Closes the drawer so a screen the user returns to never shows it left open, then re-checks
     * the matching menu item.
     */
    override fun onResume() {
        super.onResume()
        drawerLayout.closeDrawer(GravityCompat.START)
        Log.i(BASE, "onResume() de BaseActivity() === currentActivity = " + currentActivity)
        when (currentActivity) {
            // Example: with currentActivity 0 the home item is checked; any other value is passed
            // straight to setCheckedItem as a menu item id.
            0 -> findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_accueil)
            else -> findViewById<NavigationView>(R.id.nav_view).setCheckedItem(currentActivity)
        }
    }

    /**
     * Back first closes an open drawer; only a second press with the drawer closed leaves the
     * activity.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(
                GravityCompat.START
            )
            else -> super.onBackPressed()
        }
    }

    /**
     * Unlisted ids do nothing, yet the method still returns true, which tells NavigationView to
     * show the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_accueil -> loadAccueil()
            R.id.nav_agenda -> loadAgenda()

            R.id.nav_immeuble -> loadImmeubles()
            R.id.nav_coproprietaire -> loadCoproprietaires()
            R.id.nav_evenement -> loadEvenements()
            R.id.nav_intervenant -> loadIntervenants()
            // Example: the emergency-call item passes 1, the quote item 2, and the intervention
            // item the default 0, which DemandeActivity receives as its starting tab index.
            R.id.nav_appel_evenement -> loadDemande(1)
            R.id.nav_devis -> loadDemande(2)
            R.id.nav_intervention -> loadDemande()
            R.id.nav_signalement -> loadSignalements()
            R.id.nav_visite_immeuble -> loadVisiteImmeuble()

            R.id.nav_proprietaire -> loadProprietaires()
            R.id.nav_locataire -> loadLocataires()

            R.id.nav_parametrage -> loadParametrage()
            R.id.nav_deconnecter -> seDeconnecter()
            else -> {
            }
        }
        return true
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks the swipe gesture; unlocking
     * restores normal open and close.
     */
    override fun setDrawerEnabled(enabled: Boolean) {
        val lockMode =
            if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        drawerLayout.setDrawerLockMode(lockMode)
    }

    private fun configure_UI() {
        setupToolbar()
        setupDrawer()
        setupNavigationItem()
    }

    /**
     * Shares the preferences instance and the token through static fields of
     * MyFirebaseMessagingService. The token arrives later, in the listener, and on failure the
     * field keeps whatever value it already had.
     */
    private fun setupFirebase() {
        MyFirebaseMessagingService.sharedPref =
            MySharedPreference(this.applicationContext).preference
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(BASE, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result
                MyFirebaseMessagingService.token = token
                // Log
                Log.d(BASE, "token : $token")
            }
    }

    private fun setupToolbar() {
        // le toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * The toggle gets the same toolbar that setupToolbar installed as the action bar, so the
     * drawer icon appears there.
     */
    private fun setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout)
        // création du toggle
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // ajout d'un listener du drawer au toggle
        drawerLayout.addDrawerListener(toggle)
        // synchonisation de l'état du toggle
        toggle.syncState()
    }

    /**
     * With no accountType saved, no menu is inflated and the header text is left unset, but the
     * selection listener is still attached.
     */
    private fun setupNavigationItem() {
        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.apply {
            // On crée l'en-tête du menu latéral
            val headerView: View = inflateHeaderView(R.layout.nav_header)
            // On teste si Accounttype exists dans les SharedPreferences
            var accountType =
                MySharedPreference(applicationContext).preference.getString("accountType", null)
            val accountName: String? =
                MySharedPreference(applicationContext).preference.getString("accountName", null)
            // A missing name becomes an empty string, so the header then reads " - TYPE".
            val accountName2 = if (accountName == null) "" else accountName
            // Example: accountType "Mixte" with accountMixteType "Syndic" loads the syndic menu
            // and shows "name - Syndic". Any type other than syndic or gerance (compared
            // upper-cased) inflates no menu.
            if (accountType != null) {
                // Si c'est une entreprise mixte on charge le vrais type de compte (gerance ou syndic)
                if (accountType.toUpperCase(Locale.getDefault()) == "MIXTE") {
                    val accountMixteType: String? =
                        MySharedPreference(applicationContext).preference.getString(
                            "accountMixteType",
                            null
                        )
                    if (accountMixteType != null) {
                        accountType = accountMixteType
                    }
                }
                // S'il existe on utilise le SharedPreference pour charger le bon Menu Drawer et le texte de header de la navigation view
                when (accountType.toUpperCase(Locale.getDefault())) {
                    "SYNDIC" -> inflateMenu(R.menu.drawer_menu_syndic)
                    "GERANCE" -> inflateMenu(R.menu.drawer_menu_gerance)
                }
                (headerView.findViewById(R.id.nav_header_type_textview) as TextView).text =
                    "$accountName2 - $accountType"
            }
            setNavigationItemSelectedListener(this@BaseActivity)
        }
    }

    /**
     * Marks home as checked before starting AccueilActivity.
     */
    private fun loadAccueil() {
        drawerLayout.findViewById<NavigationView>(R.id.nav_view)
            .setCheckedItem(R.id.nav_accueil)
        startActivity(Intent(this, AccueilActivity::class.java))
    }

    fun loadAgenda() {
        startActivity(Intent(this, AgendaActivity::class.java))
    }

    /**
     * Opens ImmeubleActivity only once the request, observed for this activity's lifecycle, yields
     * a non-null value; a null value leaves the user on the current screen.
     */
    fun loadImmeubles() {
        ApiRequest.getListeSyndicat(this, supportFragmentManager, null, false).observe(this, {
            if (it != null) {
                val intent = Intent(this, ImmeubleActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Same pattern as loadImmeubles: CoproprietairesActivity opens only on a non-null result.
     */
    fun loadCoproprietaires() {
        ApiRequest.getListeCoproprietaires(this, supportFragmentManager, null, false).observe(
            this,
            {
                if (it != null) {
                    val intent = Intent(this, CoproprietairesActivity::class.java)
                    startActivity(intent)
                }
            })
    }

    /**
     * Same pattern: EvenementActivity opens only on a non-null result.
     */
    fun loadEvenements() {
        ApiRequest.getListeUrgencesComplet(this, supportFragmentManager, null, false).observe(
            this,
            {
                if (it != null) {
                    val intent = Intent(this, EvenementActivity::class.java)
                    startActivity(intent)
                }
            })
    }

    /**
     * Same pattern: IntervenantsActivity opens only on a non-null result.
     */
    fun loadIntervenants() {
        ApiRequest.getListeTiersComplet(this, supportFragmentManager, null, false).observe(this,
            {
                if (it != null) {
                    val intent = Intent(this, IntervenantsActivity::class.java)
                    startActivity(intent)
                }

            })
    }


    /**
     * Unlike the other loaders, SignalementsActivity starts even when the list is null. In that
     * case cle is simply not attached as NOTIFICATION_CLE.
     */
    fun loadSignalements(cle: String? = null) {
        ApiRequest.getListeSignalementsComplet(
            this,
            null,
            null,
            false
        ) { signalementList: ArrayList<Signalement>? ->
            val intent = Intent(this, SignalementsActivity::class.java)
            if (signalementList != null)
                intent.putExtra(IntentName.NOTIFICATION_CLE, cle)
            startActivity(intent)
        }
    }

    /**
     * Starts DemandeActivity right away, with no request first, carrying the tab index listed
     * below.
     */
    fun loadDemande(currentFragmentIndex: Int = 0) {
        // 0 = DemandeInterventionFragment
        // 1 = AppelsUrgencesFragment
        // 2 = DevisFragment
        val intent = Intent(this, DemandeActivity::class.java)
        intent.putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, currentFragmentIndex)
        startActivity(intent)
    }

    fun loadVisiteImmeuble() {
        startActivity(Intent(this, VisiteImmeubleActivity::class.java))
    }

    // GERANCE
    fun loadProprietaires() {
        // ProprietairesActivity opens only when the callback receives a non-null list.
        ApiRequest.getListeProprietaires(
            this, supportFragmentManager,
            null, false
        ) { dataserv: ArrayList<Proprietaire>? ->
            if (dataserv != null) {
                val intent = Intent(this, ProprietairesActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * LocatairesActivity opens only when the callback receives non-null data.
     */
    fun loadLocataires() {
        ApiRequest.getListeLocataires(
            this,
            supportFragmentManager,
            null,
            false,
            ""
        ) { dataserv ->
            if (dataserv != null) {
                val intent = Intent(this, LocatairesActivity::class.java)
                startActivity(intent)
            }
        }
    }

    private fun loadParametrage() {
        startActivity(Intent(this, ParametrageActivity::class.java))
    }

    /**
     * Only the positive button logs off; "Annuler" just closes the dialog and keeps the session.
     */
    private fun seDeconnecter() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Êtes-vous sûr de vouloir vous déconnecter ?")
            .setPositiveButton("Déconnexion", DialogInterface.OnClickListener { dialog, id ->
                logOff()
            })
            .setNegativeButton("Annuler") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create()
        builder.show()
    }

    /**
     * Clears the sharedPreferenceGimini file, empties the Helper offline lists and relaunches
     * ConnexionActivity. Both logout confirmation and a failed device check reach it.
     */
    private fun logOff() {
        val sharedPref: SharedPreferences = this@BaseActivity
            .applicationContext.getSharedPreferences(
            "sharedPreferenceGimini",
            Context.MODE_PRIVATE
        )
        // On supprime les SharedPreference, sauf visiteImmeubleNouv et accountMixteType
        for ((key) in sharedPref.all) {
            // The match is on substring, not exact key. Example: "accountMixteType" and any key
            // containing "visiteImmeubleNouv" survive, while "accountType" and "accountName" are
            // removed.
            if (!key.contains("visiteImmeubleNouv") && !key.contains("accountMixteType"))
                sharedPref.edit().remove(key).apply()
        }
        // On supprime le cache des intervenants, coproporiétaires offline
        Helper.listeIntervenantsOffline.clear()
        Helper.listeCoproprietairesOffline.clear()
        // On relance le ConnexionActivity
        val intent = Intent(this, ConnexionActivity::class.java)
        // Together these flags start the login screen in a fresh task with the old task's
        // activities cleared, so Back cannot return into logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // On passe l'extra EXIT à ConnexionActivity
        intent.putExtra("EXIT", true)
        startActivity(intent)
        // Finishes this activity too, then applies a fade instead of the default transition.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * On vérifie que le smartphone est enregistré, sinon on déconnecte l'utilisateur
     */
    private fun verifySmartphoneRegistered() {
        // Only a non-null code other than "1" triggers logOff. Example: code "0" logs off, "1"
        // keeps the session, and a null response or null code does nothing.
        val infoSmartphone: VerifySmartphone = Helper.getInfoSmartphone()
        ApiRequest.verifySmartphoneRegistered(
            null,
            null,
            null, infoSmartphone
        ) { dataserv ->
            // Si le code retourné n'est pas "1", on déconnecte l'utilisateur
            if (dataserv?.code != null && dataserv.code != "1") {
                logOff()
            }
        }

    }

}
