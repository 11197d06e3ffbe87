/*
 * Shows an owner's account statement. getData reads the owner key and origin flags from the intent
 * and the row list cached as JSON under "situationProprietaire", then configure_UI binds the rows
 * to the RecyclerView and requests the balance. The balance callback splits the total and the
 * opening balance ("anouveau") into debit and credit boxes, then calculTotaux adds the opening
 * balance to the rows' amounts. Tapping a row whose PDF icon is visible fetches the document and
 * opens DocumentActivity, and the cached list is removed when the screen finishes.
 */
package com.example.gimini.gerance.comptabilite.controllers

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.entity.SituationProprietaire
import com.example.gimini.gerance.comptabilite.views.SituationProprietaireAdapter
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken

class SituationProprietaireActivity : AppCompatActivity(),View.OnClickListener {

    /**
     * The two origin flags choose where the up button leads and are passed on to DocumentActivity.
     */
    private var isFromLocataire: Boolean = false
    private var isFromProprietaire: Boolean = false
    /**
     * This stays null until a balance response carries anouveau, and only then does calculTotaux
     * run.
     */
    private var sommeAnouveau: Float? = null
    /**
     * An empty key skips the balance request entirely.
     */
    private var cle: String = ""
    lateinit var recyclerView: RecyclerView
    @SuppressLint("LongLogTag")
    val TAG = SituationProprietaireActivity::class.java.name
    /**
     * The adapter gets this same list, and onClick indexes into it by the row position, so both
     * must see the same contents.
     */
    private var situationProprietaires = ArrayList<SituationProprietaire>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_situation_proprietaire)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getData()
        // getData must run first so that cle holds the key here; a key of "P12" gives the title
        // "Situation P12".
        title = "Situation $cle"
    }

    override fun onDestroy() {
        super.onDestroy()
        val mySharedPreference = MySharedPreference(this.applicationContext)
        val sharedpreferences = mySharedPreference.preference
        val editor = sharedpreferences.edit()
        // The cached list is removed when the screen is finishing, so the next opening reads only
        // what was stored for it.
        if (isFinishing) {
            editor.remove("situationProprietaire")
            editor.apply()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val intent : Intent = when {
                isFromLocataire -> Intent(this, LocatairesActivity::class.java)

                isFromProprietaire -> Intent(this, ProprietairesActivity::class.java)

                else -> return false
            }
            startActivity(intent)
            finish()
            // Called after finish, this plays no entering animation and slides the closing screen
            // down.
            overridePendingTransition(0, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag is read as the row's position; views without a tag are ignored, and a tag
            // that is not an Int makes the cast throw.
            val position: Int = view.tag as Int
            val sp = situationProprietaires[position]
            val ivPdf = view.findViewById<ImageView>(R.id.item_situation_proprietaire_pdf_imageview)
            // Only rows whose PDF icon is visible open a document.
            if (ivPdf.visibility == View.VISIBLE) {
                val document = Document(sp.ext,sp.designation,sp.document,null,null)
                //on recharge le document via une requete
                //puis on redirige vers un nouvelle activite
                ApiRequest.getDocument(this,supportFragmentManager,null,document).observe(this, { responseString->
                    if (responseString != null) {
                        // The observer is tied to this activity's lifecycle, and a null response
                        // opens nothing.
                        val intent = Intent(this,DocumentActivity::class.java)
                        intent.putExtra(IntentName.DOCUMENT_URL,responseString)
                        intent.putExtra(IntentName.DOCUMENT,document)
                        intent.putExtra(IntentName.IS_FROM_LOCATAIRE,isFromLocataire)
                        intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE,isFromProprietaire)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                    }
                })
            }
        }
    }

    private fun configure_UI() {
        setupRecyclerView()
        // The list is bound before the balance request starts, and the totals appear only once the
        // response arrives.
        getSoldeProprietaire()
    }

    private fun getData() {
        cle = intent.getStringExtra(IntentName.CLE_PROPRIETAIRE) ?: ""

        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)

        // The TypeToken keeps the generic element type, which Gson needs to build
        // SituationProprietaire objects rather than maps.
        val listType = object : TypeToken<ArrayList<SituationProprietaire>>(){}.type

        val mySharedPreference = MySharedPreference(this.applicationContext)
        val sharedpreferences = mySharedPreference.preference
        val response_string = sharedpreferences.getString("situationProprietaire", null)
        // When nothing is cached the string is null, Gson returns null, and the list stays empty.
        val temp: ArrayList<SituationProprietaire>? = mySharedPreference.gson.fromJson(response_string, listType)
        if (temp!=null){
            situationProprietaires = temp
        }

        configure_UI()
    }

    private fun getSoldeProprietaire() {
        if ( cle != "") {
            // The callback works with the response object and its somme and anouveau fields; a
            // null response leaves every field blank.
            ApiRequest.getSoldeProprietaire(null, null, null, cle)  {response_object ->
                if (response_object != null) {
                    val somme = response_object.somme
                    if (somme!=null)
                    {
                        val somme_float = somme.toFloat()
                        // A positive amount goes to the debit box and zero or less to the credit
                        // box without its minus sign, so -12.5 shows as "12.50€". String.format
                        // uses the default locale, so the decimal separator may be a comma.
                        if (somme_float > 0.0f) {
                            this.findViewById<TextView>(R.id.solde_debit_textview).text = String.format("%.2f", somme_float) + "\u20AC"
                            this.findViewById<TextView>(R.id.solde_credit_textview).text = ""
                        }
                        else {
                            this.findViewById<TextView>(R.id.solde_debit_textview).text = ""
                            this.findViewById<TextView>(R.id.solde_credit_textview).text = String.format("%.2f", somme_float).replace("-", "") + "\u20AC"
                        }
                    }
                    val anouveau = response_object.anouveau
                    if (anouveau!=null)
                    {
                        val anouveau_float = anouveau.toFloat()
                        if (anouveau_float > 0.0f) {
                            this.findViewById<TextView>(R.id.anouveau_debit_textview).text = String.format("%.2f", anouveau_float) + "\u20AC"
                            this.findViewById<TextView>(R.id.anouveau_credit_textview).text = ""
                        }
                        else {
                            this.findViewById<TextView>(R.id.anouveau_debit_textview).text = ""
                            this.findViewById<TextView>(R.id.anouveau_credit_textview).text = String.format("%.2f", anouveau_float).replace("-", "") + "\u20AC"
                        }
                        sommeAnouveau = anouveau_float
                        // Totals are computed only when anouveau is present, so without it the
                        // total boxes are never filled.
                        calculTotaux()
                    }
                }
            }
        }
    }

    /**
     * Worked case: an opening balance of -50 and one row with debits "30" and credits "20" give
     * debits 30 and credits -50 + 20 = -30, which shows as "30.00€" once the minus is stripped.
     */
    private fun calculTotaux() {
        var totalDebits: Double = 0.0
        var totalCredits: Double = 0.0
        if (sommeAnouveau!=null)
        {
            // A zero opening balance falls into credits and adds nothing.
            if (sommeAnouveau!! > 0.0f) {
                totalDebits += sommeAnouveau!!
            }
            else {
                totalCredits += sommeAnouveau!!
            }
        }

        for (sp in situationProprietaires) {
            val debits = sp.debits
            val credits = sp.credits
            // Null or empty amounts are skipped. Any other non-numeric text makes toDouble throw.
            if (debits!=null && debits != "") {
                // Row amounts are added as given, with their sign.
                totalDebits += debits.toDouble()
            }
            if (credits!=null && credits != "") {
                totalCredits += credits.toDouble()
            }
        }

        this.findViewById<TextView>(R.id.total_debit_textview).text = String.format("%.2f", totalDebits) + "\u20AC"
        // Only the credit total has its minus sign removed, so a negative debit total would still
        // show the sign.
        this.findViewById<TextView>(R.id.total_credit_textview).text = String.format("%.2f", totalCredits).replace("-", "") + "\u20AC"
    }

    private fun setupRecyclerView() {
        // The activity is passed as the click listener, so row taps come back to onClick.
        val situationProprietaireAdapter = SituationProprietaireAdapter(situationProprietaires,this)
        recyclerView = this.findViewById(R.id.situation_proprietaire_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = situationProprietaireAdapter
    }
}
