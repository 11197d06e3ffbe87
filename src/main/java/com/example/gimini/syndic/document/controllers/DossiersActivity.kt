/*
 * Shows documents grouped into dossiers. On creation it reads the document list cached as JSON in
 * shared preferences, turns each run of consecutive documents with the same dossier into one row,
 * and shows the rows in a RecyclerView. Tapping a row opens DocumentsActivity with that row's
 * documents, plus the origin flags and email from the launching intent. When the intent carries a
 * non-empty building number, pull-to-refresh asks ApiRequest for the documents again and rebuilds
 * the rows and the adapter from the response. The up button returns to the screen that the origin
 * flags name.
 */
package com.example.gimini.syndic.document.controllers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.gimini.R
import com.example.gimini.entity.Document
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.document.views.DossiersAdapter
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.gson.reflect.TypeToken

class DossiersActivity : AppCompatActivity(),View.OnClickListener {
    /**
     * Clearing the bundle after super has filled it throws away everything saved, including view
     * state, so a recreated activity rebuilds itself from the intent and preferences in onCreate.
     */
    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        super.onSaveInstanceState(oldInstanceState)
        oldInstanceState.clear()
    }
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    val TAG = "DossiersActivity"
    private var email:String? = ""
    private var numImmeuble:String? = ""
    /**
     * Holds the flat document list. listeDossier holds the grouped rows, each a map with the keys
     * "dossier", "count" and "documents".
     */
    private var listeDocumentSansDroit= ArrayList<Document>()
    private var listeDossier= ArrayList<Map<String,Any?>>()
    /**
     * These four flags are copied from the launching intent in fetchData and passed on unchanged
     * to DocumentsActivity in onClick.
     */
    private var isFromImmeuble = false
    private var isFromLocataire= false
    private var isFromProprietaire= false
    private var isFromCoproprietaire = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dossiers)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title="Dossiers"
        fetchData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // These locals shadow the fields and read the intent again. The when below tests
            // locataire, then proprietaire, then coproprietaire, so the first true flag wins;
            // ImmeubleActivity is used when none is set.
            val isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false)
            val isFromProprietaire =intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE, false)
            val isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE,false)
            val intent = when {
                isFromLocataire -> Intent(this, LocatairesActivity::class.java)
                isFromProprietaire -> Intent(this, ProprietairesActivity::class.java)
                isFromCoproprietaire ->Intent(this,CoproprietairesActivity::class.java)
                else-> Intent(this, ImmeubleActivity::class.java)
            }
            startActivity(intent)
            // Finishing after starting the target removes this screen from the back stack. Every
            // item, home included, still falls through to super for the return value.
            finish()
            overridePendingTransition(0, R.anim.bottom_down)
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0,android.R.anim.fade_out)
    }

    override fun onClick(view: View) {

        // Acts only once rows exist and the tapped view has a tag. The tag must be an Int row
        // index into listeDossier, or the cast throws.
        if(listeDossier.size> 0){
            if(view.tag!= null) {
                val index = view.tag as Int
                // This is the same list that createDossier built for the row, sent as a parcelable
                // list extra.
                val array: ArrayList<Document> = listeDossier[index]["documents"] as ArrayList<com.example.gimini.entity.Document>
                val intent = Intent(this, DocumentsActivity::class.java)
                intent.putParcelableArrayListExtra(IntentName.LISTE_DOCUMENTS_FROM_DOSSIER, array)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
                intent.putExtra(IntentName.IS_FROM_PROPRIETAIRE, isFromProprietaire)
                intent.putExtra(IntentName.IS_FROM_COPROPRIETAIRE, isFromCoproprietaire)
                intent.putExtra(IntentName.IS_FROM_LOCATAIRE, isFromLocataire)
                intent.putExtra(IntentName.EMAIL_COPROPRIETAIRE, email)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    private fun UI_Configure() {
        setupRecyclerView()
        setupSwipeRefreshView()
    }

    /**
     * Called from onCreate. It must run before UI_Configure, because the setup methods read
     * numImmeuble and listeDossier.
     */
    private fun fetchData() {
        val typeToken:java.lang.reflect.Type = object:TypeToken<ArrayList<Document>>(){}.type

        val mySharedPreference = MySharedPreference(RetrofitManager.instance.applicationContext)

        // If the preference is missing, getString returns null, Gson returns null, and the elvis
        // falls back to an empty list.
        listeDocumentSansDroit = mySharedPreference.gson.fromJson<ArrayList<Document>>(mySharedPreference.preference.getString("listeDocuments",null),typeToken) ?: ArrayList()
        numImmeuble = intent.getStringExtra(IntentName.NUM_IMMEUBLE)
        email = intent.getStringExtra(IntentName.EMAIL_COPROPRIETAIRE)
        isFromImmeuble = intent.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE,false)
        isFromCoproprietaire = intent.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE,false)
        isFromProprietaire = intent.getBooleanExtra(IntentName.IS_FROM_PROPRIETAIRE,false)
        isFromLocataire = intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE,false)
        // With no cached documents the views are never set up, so the lateinit recyclerView and
        // swipeRefreshLayout stay unassigned and pull-to-refresh is never wired.
        if (listeDocumentSansDroit.size >0){
            listeDossier = createDossier(listeDocumentSansDroit)
            UI_Configure()
        }
    }

    // Groups consecutive documents sharing the same dossier into one entry
    private fun createDossier(array: ArrayList<Document>): ArrayList<Map<String, Any?>> {
        // Only neighbours are compared. Dossiers A, A, B give two rows: A with count 2 and B with
        // count 1. A, B, A gives three rows. A null dossier makes the as String cast throw.
        val arrayList = ArrayList<Map<String,Any?>>()
        // map and tabTemp always point at the last row. Because the row's map holds that same
        // list, adding to tabTemp grows the row's "documents" in place.
        var map = mutableMapOf<String,Any?>()
        var tabTemp= ArrayList<Document>()
        var indice = 0
        repeat(array.size){
            if(it== 0){
                tabTemp.add(array[it])
                map["dossier"]= array[it].dossier as String
                map["count"]= 1
                map["documents"]= tabTemp
                arrayList.add(map)
                indice= 1
            }else{
                // A change from the previous document's dossier starts a new row with a fresh list
                // and map, and resets the running count to 1.
                if(array[it].dossier!= array[it-1].dossier){
                    tabTemp=ArrayList()
                    map = mutableMapOf()
                    tabTemp.add(array[it])
                    map["dossier"]= array[it].dossier as String
                    map["count"]= 1
                    map["documents"]= tabTemp
                    arrayList.add(map)
                    indice = 1
                }else{
                    // indice counts the documents in the current run and is written back as that
                    // row's "count", so a run of three ends with count 3.
                    indice ++
                    tabTemp.add(array[it])
                    val mapTemp = arrayList[arrayList.size-1] as MutableMap<String, Any?>
                    mapTemp["count"] = indice
                    (arrayList[arrayList.size-1] as MutableMap<String, Any?>)[""]=tabTemp
                }
            }

        }
        return arrayList
    }

    // Fills one list with a single shared map and another with fresh maps
    fun testReference() {
        val list = ArrayList<Map<String, Any?>>()
        val list1 = ArrayList<Map<String, Any?>>()
        val map = mutableMapOf<String, Any?>()
        var count = 0
        for (step in 0..50) {
            val map1 = mutableMapOf<String, Any?>()
            map["count"] = count
            map1["count"] = count
            list.add(map)
            list1.add(map1)
            count++
        }
    }

    private fun setupRecyclerView() {
        // Passing this gives the adapter the activity as its click listener, which routes row taps
        // to onClick.
        val adapter = DossiersAdapter(listeDossier,this)
        recyclerView= findViewById(R.id.dossier_recycler_view)
        recyclerView.layoutManager= LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
    private fun setupSwipeRefreshView(){
        swipeRefreshLayout= findViewById(R.id.swipe_refresh_layout)
        Log.i(TAG,"on setupSwipeRefreshView")
        // Refresh is enabled only for a non-null, non-empty building number. The same check guards
        // the listener below.
        swipeRefreshLayout.isEnabled = numImmeuble != null && numImmeuble != ""
        if(numImmeuble != null && numImmeuble != ""){
            swipeRefreshLayout.setOnRefreshListener {
                // Each pull makes a new request and observes the returned LiveData with this
                // activity as lifecycle owner. numImmeuble is non-null here because of the
                // enclosing check.
                val listeDocumentSansDroitLiveData = ApiRequest.getListeDocumentsSansDroits(null,supportFragmentManager, swipeRefreshLayout,numImmeuble!!)
                listeDocumentSansDroitLiveData.observe(this, Observer { response ->
                    if (response != null) {
                        Log.i(TAG, response.toList().toString())
                        // The rows are regrouped from the response and a new adapter is installed
                        // rather than updating the old one. A null response leaves the current
                        // rows as they are.
                        listeDossier = createDossier(response)
                        recyclerView.adapter= DossiersAdapter(listeDossier,this)
                    }
                })
            }
        }
    }
}
