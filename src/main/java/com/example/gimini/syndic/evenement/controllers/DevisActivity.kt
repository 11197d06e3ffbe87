/*
 * Shows the quotes attached to an event, both passed in through the intent, and fills a header
 * with fields of the event. In onCreate, loadData reads the extras, then configureUI fills the
 * header and builds the list. Taps on list items reach onClick, which maps the view's tag position
 * back into _devis. They open either the matching intervenant's details or the quote's document.
 * isFromImmeuble changes the up icon, the back target and the animations, and it is passed on to
 * the screens opened from here.
 */
package com.example.gimini.syndic.evenement.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Document
import com.example.gimini.entity.Evenement
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.evenement.views.DevisAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName

@Suppress("DEPRECATION")
class DevisActivity : AppCompatActivity(), View.OnClickListener {

    // region Variables
    var _evenement: Evenement? = null
    /**
     * When true, the up button shows a close icon and returns to ImmeubleActivity with a
     * slide-down animation.
     */
    var isFromImmeuble: Boolean = false
    lateinit var recyclerView: RecyclerView
    val TAG = "DevisActivity"
    /**
     * Replaced in loadData. The adapter receives this same list, so tag positions index into it
     * directly.
     */
    var _devis: ArrayList<Devis> = ArrayList()
    // endregion

    // region Procédures évenementielles

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devis)

        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false)

        if (isFromImmeuble){
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        title = "Suivi de devis"

        loadData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // When the screen was not opened from the building screen, home is left entirely to the
        // superclass.
        if (item.itemId == android.R.id.home){
           if (isFromImmeuble) {
               overridePendingTransition(R.anim.nothing, R.anim.bottom_down)

               // Starts the building screen and finishes this one, instead of just popping back.
               val intent = Intent(this, ImmeubleActivity::class.java)
               startActivity(intent)
               finish()
               overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
           }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The fade-out override runs after the superclass has finished the activity, and only for
        // the building flow.
        super.onBackPressed()

        if (isFromImmeuble)
            overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onClick(v: View) {

        // Views without a tag are ignored. A tagged view must hold an Int position inside _devis.
        if (v.tag != null){
            val position = v.tag as Int
            val devis = _devis[position]

            when (v.id){
                R.id.item_devis_realise_value_text_view -> {

                    devis.numero?.let {numero ->
                        val separator = "."
                        // The key is the text after the last ".". For example, "D.12.T07" gives
                        // "T07". A number with no dot is used whole.
                        val keyDevis = numero.substringAfterLast(separator)
                        val intent = Intent(this, DetailsIntervenantActivity::class.java)
                        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                        // Every tiers whose cle equals the key starts the details screen with the
                        // same intent. With duplicate keys, several screens open; with no match,
                        // none opens.
                        ApiRequest.getListeTiersComplet(this, supportFragmentManager, null) {
                            it?.forEach {elt ->
                                if (elt.cle != null && elt.cle == keyDevis){
                                    intent.putExtra(IntentName.DETAILS_INTERVENANT, elt)
                                    startActivity(intent)
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                }
                            }
                        }
                    }
                }
                // Any other tagged view only logs.
                R.id.item_devis_visualiser_linearlayout -> loadDocument(devis)

                else -> Log.e(TAG, "ok default")
            }
        }
    }

    // endregion

    // region Procédures

    private fun configureUI(){
        setupObservations()
        setupRecyclerView()

    }

    private fun loadData(){
        // Both extras must be present. The non-null ArrayList cast fails when the quote list is
        // absent.
        _evenement = intent.getParcelableExtra(IntentName.EVENEMENT_SUIVI_URGENCE)
        _devis = intent.getParcelableArrayListExtra<Devis>(IntentName.EVENEMENT_SUIVI_DEVIS) as ArrayList<Devis>

        // The UI is configured only after both fields are loaded, because the header and the
        // adapter read them.
        configureUI()
    }

    private fun setupRecyclerView(){
        // The activity itself is the click listener for every row.
        val adapter = DevisAdapter(_devis, this)
        recyclerView = findViewById(R.id.devis_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupObservations(){

        // With no event, the header text views keep their layout values.
        if (_evenement != null){
            findViewById<TextView>(R.id.textview_realise_value).text = _evenement?.cleTiers ?: ""
            findViewById<TextView>(R.id.textview_soumis_value).text = _evenement?.nomDE ?: ""
            // Both "_crlf_" and "_CRLF_" markers become line breaks, so "a_crlf_b" shows as two
            // lines.
            findViewById<TextView>(R.id.textview_objet_value).text = _evenement?.description?.replace("_crlf_", "\n")?.replace("_CRLF_", "\n") ?: ""
            findViewById<TextView>(R.id.textview_commentaire_value).text = _evenement?.commentaire ?: ""
        }

    }


    private fun loadDocument(devis: Devis){

        // The quote's document extension, name and number fill a Document, and the last two
        // arguments are null.
        val document = Document(devis.extDoc, devis.nomDoc, devis.numeroDoc, null, null)


        val resultLiveData = ApiRequest.getDocument(this, supportFragmentManager, null, document)

        // The observer is tied to this activity's lifecycle. It opens the viewer each time a
        // non-null URL is emitted, and a null result opens nothing.
        resultLiveData.observe(this) {documentUrl ->

            if (documentUrl != null){
                val intent = Intent(this, DocumentActivity::class.java)
                intent.putExtra(IntentName.DOCUMENT_URL, documentUrl)
                intent.putExtra(IntentName.DOCUMENT, document)
                // The flag is passed on so the document screen can apply the same navigation
                // behaviour.
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)

                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }


    }

    // endregion

}
