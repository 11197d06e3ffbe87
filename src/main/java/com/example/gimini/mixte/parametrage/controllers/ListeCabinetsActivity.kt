/*
 * Lists the cabinets received through the intent and, after the user confirms, switches the stored
 * session to the tapped cabinet. fetchData reads the list, then configure_UI gives that list and
 * this activity, as click listener, to the adapter. onClick uses the tapped view's tag as a
 * position in the same list. changerCabinet removes stored preferences whose key lacks
 * "visiteImmeubleNouv", writes back the credentials plus the new cabinet's token, type and login,
 * then restarts the home screen in a fresh task.
 */
package com.example.gimini.mixte.parametrage.controllers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Cabinet
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.mixte.parametrage.views.ListeCabinetsAdapter
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference

class ListeCabinetsActivity : AppCompatActivity(), View.OnClickListener {

    private var listeCabinets: ArrayList<Cabinet> = arrayListOf()
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liste_cabinets)

        title = "Liste des cabinets"
        fetchData()
    }

    override fun onClick(v: View) {

        // Untagged views are ignored; a tag must be an Int index into listeCabinets, or the cast
        // or the lookup throws.
        if (v.tag != null) {
            val position = v.tag as Int
            val cabinet = listeCabinets[position]

            // Only cabinets with both a token and a type can be chosen, since changerCabinet
            // stores both.
            if (cabinet.token != null && cabinet.type != null) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Changement de cabinet")
                builder.setMessage("Vous êtes sur le point de changer de cabinet. Vous serez redirigé automatiquement vers l'accueil.")
                        .setPositiveButton("Changer") { _, _ ->
                            changerCabinet(cabinet)
                        }
                        .setNegativeButton("Annuler") { dialog, _ ->
                            dialog.dismiss()
                        }
                builder.create()
                builder.show()
            }
        }
    }

    private fun configure_UI() {

        recyclerView = findViewById<RecyclerView>(R.id.liste_cabinets_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ListeCabinetsAdapter(listeCabinets, this)
    }

    private fun fetchData() {

        // The cast throws if the extra is missing, because null cannot be cast to a non-null
        // ArrayList.
        listeCabinets = intent.getParcelableArrayListExtra<Cabinet>(IntentName.LISTE_CABINETS) as ArrayList<Cabinet>
        // Called only after the list is read, so the adapter holds the intent's list and not the
        // empty default.
        configure_UI()
    }

    private fun changerCabinet(cabinet: Cabinet) {

        // Suppression des données des immeubles du cabinet précedent
        val sharedPreferences = applicationContext.getSharedPreferences("sharedPreferenceGimini", Context.MODE_PRIVATE)
        // Read before the clearing loop so these values can be written back afterwards.
        var identifiant = MySharedPreference(applicationContext).preference.getString("identifiant", "")
        var password = MySharedPreference(applicationContext).preference.getString("password", "")
        var accountMixteType = MySharedPreference(applicationContext).preference.getString("accountMixteType", "SYNDIC")

        // Every key that does not contain "visiteImmeubleNouv" is removed, with one apply per key.
        for (key in sharedPreferences.all.entries) {

            if (!key.key.contains("visiteImmeubleNouv")) {
                sharedPreferences.edit().remove(key.key).apply()
            }
        }

        // The in-memory offline lists are emptied too, so data from the previous cabinet is not
        // kept.
        Helper.listeIntervenantsOffline.clear()
        Helper.listeCoproprietairesOffline.clear()

        MySharedPreference(applicationContext).preference.edit().putString("identifiant", identifiant).apply()
        MySharedPreference(applicationContext).preference.edit().putString("password", password).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountMixteType", accountMixteType).apply()
        // The new cabinet's token, type and login replace the previous session values.
        MySharedPreference(applicationContext).preference.edit().putString("token", cabinet.token).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountType", cabinet.type).apply()
        MySharedPreference(applicationContext).preference.edit().putString("accountName", cabinet.login).apply()
        MySharedPreference(applicationContext).preference.edit().putBoolean("isConnected", true).apply()

        val intent = Intent(this, AccueilActivity::class.java)
        // The flags start the home screen in a new task and clear the old one, so back cannot
        // return to screens of the previous cabinet.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("EXIT", true)
        startActivity(intent)
        finish()
        // Sets a fade for the transition to the home screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
