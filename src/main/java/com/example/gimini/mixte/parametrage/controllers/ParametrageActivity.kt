/*
 * Settings screen with a list of account actions and two on/off options kept in the
 * "sharedPreferenceGimini" preference file. setupStrings fills parametrageRows, and the adapter
 * gets this activity as its click listener; onClick reads the clicked view's tag as a row index
 * and picks an action by comparing segues. The switches get their saved state before their
 * listeners are attached, so loading them writes nothing back. Revoking the licence and switching
 * the mixte type both remove most keys from that file, empty the Helper offline lists, and restart
 * the task on the login or home screen.
 */
package com.example.gimini.mixte.parametrage.controllers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.connexion.controllers.ConnexionActivity
import com.example.gimini.mixte.parametrage.models.ParametrageRow
import com.example.gimini.mixte.parametrage.views.ParametrageAdapter
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.ParametrageRowEnum
import java.util.Locale

class ParametrageActivity : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    val TAG = ParametrageActivity::class.java.name

    lateinit var recyclerView: RecyclerView
    /**
     * Rows in display order. onClick looks rows up here by the clicked view's Int tag, so each tag
     * must be a position in this list.
     */
    private val parametrageRows = java.util.ArrayList<ParametrageRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parametrage)

        // ACTIVITY TITLE
        title = "Paramétrage"
        // UI CONFIGURATION
        configure_UI()

    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag must be an Int. A view without a tag is ignored by the check above.
            val currentVH = view.tag as Int
            val segue = parametrageRows[currentVH].segue

            // A row is matched by its segue string. A segue that matches none of the four enum
            // values does nothing.
            if (segue == ParametrageRowEnum.CHANGER_TYPE_MIXTE.segue) {
                changerTypeMixte()
            }
            else if (segue == ParametrageRowEnum.CHANGER_CABINET.segue) {
                getListeCabinets()
            }
            else if (segue == ParametrageRowEnum.CONFIGURER_GESTIONNAIRE.segue) {
                getListeUtilisateurs()
            }
            else if (segue == ParametrageRowEnum.REVOQUER_LICENCE.segue) {
                modalRevoquerLicence()
            }

        }
    }

    /**
     * Both switches store "1" or "0" as strings, not booleans. setupParametrageFonctions reads
     * them back by comparing against "1".
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView != null) {
            when (buttonView.id) {
                R.id.parametrage_fonctions_pellicule_switch -> {
                    val state = if (isChecked) "1" else "0"
                    Log.i(TAG, "parametrage save photo => $state")
                    val sharedPreference =  getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
                    sharedPreference.edit().putString("parametrageSavePhotoGallery", state).apply()
                }
                R.id.parametrage_fonctions_tri_coproprietaires_switch -> {
                    val state = if (isChecked) "1" else "0"
                    Log.i(TAG, "parametrage tri copropriétaire => $state")
                    val sharedPreference =  getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
                    sharedPreference.edit().putString("parametrageTriCoproprietaires", state).apply()
                }
            }
        }
    }

    //PRIVATE

    private fun configure_UI() {
        setupStrings()
        setupParametrageFonctions()

        recyclerView = findViewById(R.id.parametrage_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val parametrageAdapter = ParametrageAdapter(parametrageRows, this)
        recyclerView.adapter = parametrageAdapter
    }

    private fun setupStrings() {
        parametrageRows.clear()

        val accountType = MySharedPreference(applicationContext).preference.getString("accountType", null)
        val accountMixteType = MySharedPreference(applicationContext).preference.getString("accountMixteType", null)

        // The extra row appears only when both values are stored and the account type is "MIXTE"
        // in any case. So mixte accounts see four rows with this one first, and other accounts see
        // three.
        if (accountType != null && accountMixteType != null) {
            if (accountType.uppercase(Locale.getDefault()) == "MIXTE") {
                // The row offers the other side. For example, accountMixteType "syndic" uppercases
                // to "SYNDIC" and gives "Accéder à la partie gérance"; any other stored value
                // gives "syndic".
                val typeString = if (accountMixteType.uppercase(Locale.getDefault()) == "SYNDIC") "gérance" else "syndic"
                val title = "Accéder à la partie $typeString"
                parametrageRows.add(ParametrageRow(title, ParametrageRowEnum.CHANGER_TYPE_MIXTE.segue))
            }
        }

        parametrageRows.add(ParametrageRow("Changer de cabinet", ParametrageRowEnum.CHANGER_CABINET.segue))
        parametrageRows.add(ParametrageRow("Configurer un gestionnaire", ParametrageRowEnum.CONFIGURER_GESTIONNAIRE.segue))
        parametrageRows.add(ParametrageRow("Révoquer la licence", ParametrageRowEnum.REVOQUER_LICENCE.segue))
    }

    private fun setupParametrageFonctions() {

        // There is no default here. If the photo option was never saved, the switch keeps its
        // layout state. The sorting option defaults to "0", so its switch starts unchecked.
        val parametrageSavePhotoGallery =  getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
            .getString("parametrageSavePhotoGallery", null)

        val parametrageTriCoproprietaires =  getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
            .getString("parametrageTriCoproprietaires", "0") ?: "0"

        if (parametrageSavePhotoGallery != null) {
            findViewById<SwitchCompat>(R.id.parametrage_fonctions_pellicule_switch).isChecked = (parametrageSavePhotoGallery == "1")
        }

        findViewById<SwitchCompat>(R.id.parametrage_fonctions_tri_coproprietaires_switch).isChecked = (parametrageTriCoproprietaires == "1")

        // Listeners are attached only after isChecked is set. Otherwise setting the initial state
        // would call onCheckedChanged and rewrite the same values.
        findViewById<SwitchCompat>(R.id.parametrage_fonctions_pellicule_switch).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.parametrage_fonctions_tri_coproprietaires_switch).setOnCheckedChangeListener(this)
    }

    //GET LIST

    private fun getListeCabinets() {
        // The cabinet list is opened only when the request returns a non-null list. A null result
        // leaves the user on this screen.
        ApiRequest.getListeCabinets(this, supportFragmentManager, null) { cabinets ->
            if (cabinets != null) {
                val listeCabinetsActivity = Intent(this, ListeCabinetsActivity::class.java)
                listeCabinetsActivity.putParcelableArrayListExtra(IntentName.LISTE_CABINETS, cabinets)
                startActivity(listeCabinetsActivity)
            }
        }
    }

    private fun getListeUtilisateurs() {
        val demandeChoisirActivity = Intent(this, DemandeChoisirActivity::class.java)
        // The request type is passed as the enum ordinal, so the receiving screen must read it as
        // an Int.
        demandeChoisirActivity.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal)
        startActivity(demandeChoisirActivity)
    }

    // REVOKE LICENCE

    private fun modalRevoquerLicence() {
        // Create modal
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Révoquer la licence ?")
        builder.setMessage("Vous êtes sur le point de supprimer la licence associé à cet appareil, libérant une place pour en ajouter un nouveau. Vous serez automatiquement déconnecté.")
            .setPositiveButton("Confirmer") { _, _ ->
                revoquerLicence()
            }
            .setNegativeButton("Annuler") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create()
        builder.show()
    }

    private fun revoquerLicence() {
        // The revoke request is sent only when the device has a non-empty phone token. With an
        // empty token, confirming the dialog has no effect.
        val myInfoSmartphone = Helper.getInfoSmartphone()
        if (myInfoSmartphone.phone_token != "") {
            ApiRequest.revoquerLicence(this, supportFragmentManager, null, myInfoSmartphone) { ret ->
                if (ret != null && ret.code == "1") {
                    logOff()
                }
                else {
                    Log.i("martel", "Une erreur est survenue lors de la suppression de votre licence. Si le problème persiste, veuillez contacter votre cabinet.")
                }
            }
        }
    }

    private fun logOff() {
        // EFFACER LES DONNEES
        val sharedPreference =  applicationContext.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        // Every key is removed except those whose name contains "visiteImmeubleNouv" or
        // "accountMixteType" as a substring. So saved visits and the last mixte side survive a
        // logout. Each removal is applied separately.
        val all = sharedPreference.all
        for (entry in all.entries) {
            if (!entry.key.contains("visiteImmeubleNouv") && !entry.key.contains("accountMixteType")) {
                sharedPreference.edit().remove(entry.key).apply()
            }
        }
        // These in-memory lists in Helper would otherwise outlive the session, because clearing
        // preferences does not touch them.
        Helper.listeIntervenantsOffline.clear()
        Helper.listeCoproprietairesOffline.clear()

        // REDIRECT AU LOGIN
        val connexionActivity = Intent(this, ConnexionActivity::class.java)
        // CLEAR_TASK together with NEW_TASK starts the login screen in a fresh task, so Back
        // cannot return to this screen. finish() also removes this activity.
        connexionActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        connexionActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        connexionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        connexionActivity.putExtra("EXIT", true)
        startActivity(connexionActivity)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    //CHANGE TYPE MIXTE

    private fun changerTypeMixte() {
        // If no mixte type is stored, no dialog is shown.
        val accountMixteType = MySharedPreference(applicationContext).preference.getString("accountMixteType", null)
        if (accountMixteType != null) {
            // The dialog text and the stored target both name the other side. For example, a
            // stored "syndic" gives the text "gérance" and target "GERANCE", and anything else
            // gives "syndic" and "SYNDIC". The target is stored in uppercase, and setupStrings
            // uppercases before comparing, so case does not matter.
            val currentString = if (accountMixteType.uppercase(Locale.getDefault()) == "SYNDIC") "gérance" else "syndic"
            val targetString = if (accountMixteType.uppercase(Locale.getDefault()) == "SYNDIC") "GERANCE" else "SYNDIC"

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Changement de cabinet")
            builder.setMessage("Vous êtes sur le point d'accéder à la partie $currentString. Vous serez redirigé automatiquement vers l'accueil.")
                .setPositiveButton("Changer") { _, _ ->
                    changerCabinet(targetString)
                }
                .setNegativeButton("Annuler") { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create()
            builder.show()
        }
    }

    private fun changerCabinet(newMixteType: String) {
        // EFFACER LES DONNEES
        val sharedPreference = applicationContext.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        // The session values are read before the loop below removes them. A missing value defaults
        // to "", so it is written back as an empty string rather than left absent.
        val identifiant = MySharedPreference(applicationContext).preference.getString("identifiant", "")
        val password = MySharedPreference(applicationContext).preference.getString("password", "")
        val token = MySharedPreference(applicationContext).preference.getString("token", "")
        val accountType = MySharedPreference(applicationContext).preference.getString("accountType", "")
        val accountName = MySharedPreference(applicationContext).preference.getString("accountName", "")
        // Everything else in this file is dropped, including both switch settings, except the
        // saved building visits (keys containing "visiteImmeubleNouv"), as a cabinet change keeps them.
        for (entry in sharedPreference.all.entries) {
            if (!entry.key.contains("visiteImmeubleNouv")) {
                sharedPreference.edit().remove(entry.key).apply()
            }
        }
        Helper.listeIntervenantsOffline.clear()
        Helper.listeCoproprietairesOffline.clear()
        // The saved session is written back with the new mixte type and isConnected set to true.
        // The user therefore reaches the home screen without logging in again.
        MySharedPreference(applicationContext).preference.edit().putString("identifiant", identifiant).apply()
        MySharedPreference(applicationContext).preference.edit().putString("password", password).apply()
        MySharedPreference(applicationContext).preference.edit().putString("token", token).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountType", accountType).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountMixteType", newMixteType).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountName", accountName).apply()
        MySharedPreference(applicationContext).preference.edit().putBoolean("isConnected", true).apply()

        // REDIRECT A L'ACCUEIL
        val accueilActivity = Intent(this, AccueilActivity::class.java)
        // These are the same task-clearing flags as in logOff, here pointing at the home screen,
        // so the home screen is rebuilt for the newly selected side.
        accueilActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        accueilActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        accueilActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        accueilActivity.putExtra("EXIT", true)
        startActivity(accueilActivity)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
