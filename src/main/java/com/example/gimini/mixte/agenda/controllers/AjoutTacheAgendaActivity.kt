/*
 * Collects the fields of a new agenda task on one screen and sends them to the server as one
 * delimited record. Values from the date and time pickers, the spinners, the description watcher
 * and the chooser activity are stored in string fields. Most of these strings are in compact API
 * forms, such as yyyyMMdd dates and HHmm times. The add menu item runs envoiRdv, which checks
 * those fields; putDataservTache then sends the record, and if the answer code is "1", putOrdre
 * follows, and its success opens a ReturnDialogFragment whose callback clears part of the form.
 * getData must run before setupUI, because the spinners and the default date and time texts read
 * what getData loads.
 */
package com.example.gimini.mixte.agenda.controllers

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.DateCle
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Utilisateur
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.utility.AlertDialogCustom.ReturnDialogFragment
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.IntentName.Companion.DEMANDE_CHECK_TYPE
import com.example.gimini.utility.IntentName.Companion.DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE
import com.example.gimini.utility.IntentName.Companion.DEMANDE_SELECTED_ROW
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.SearchableMultiSelectUserSpinner
import com.example.gimini.utility.SelectionCompleteUserListener

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the click, menu-item and return-dialog callbacks itself, so views, the menu item and
 * the success dialog all pass this as their listener.
 */
class AjoutTacheAgendaActivity : AppCompatActivity(), View.OnClickListener,MenuItem.OnMenuItemClickListener, ReturnDialogFragment.ConfirmReturnListener {
    /**
     * Display form of the chosen date, day/month/year with zero padding.
     */
    private val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)
    /**
     * Eight-digit date sent to the server; fixed width makes string order match date order.
     */
    private val sdfDateApi = SimpleDateFormat("yyyyMMdd", Locale.FRANCE)
    /**
     * Four-digit 24-hour time; fixed width lets the code compare times as plain strings, e.g.
     * "0930" < "1415".
     */
    private val sdfHourApi = SimpleDateFormat("HHmm", Locale.FRANCE)
    /**
     * Compared with the result's resultCode, not used as a request code, so the chooser must
     * finish with this exact value for its pick to be read.
     */
    private val DEMANDE_REQUEST_CODE = 200

    //DECLARE OBJECT
    lateinit var dateSelect: LocalDate
    lateinit var timeSelect: LocalTime
    /**
     * Last object picked in the chooser for each kind; only its cle is read after the pick.
     */
    private var utilisateurGiminiSelect : Utilisateur? = null
    private var coproprietaireSelect : Coproprietaire? = null
    private var syndicatSelect : Immeuble? = null
    private var proprietaireSelect : Proprietaire? = null
    private var locataireSelect : Locataire? = null

    //DECLARE VARIABLES
    private var cal : Calendar = Calendar.getInstance()
    /**
     * Ordinal of ChoisirDemandeTypeEnum echoed back by the chooser; it selects which cast
     * setObjectFromChoisirDemande applies.
     */
    private var checkType : Int? = null
    /**
     * Account type from preferences; it decides which choices the concerned-kind spinner offers.
     */
    private var type = ""
    private var descriptionResult = ""
    /**
     * Choices of the concerned-kind spinner; stays empty when the account type matches none of
     * SYNDIC, GERANCE or MIXTE.
     */
    private var listeTacheConcerne: Array<String> = arrayOf()
    /**
     * Lowercase spinner item, e.g. "syndicat"; uppercased wherever it is compared or sent.
     */
    private var tacheConcerneResult = ""
    /**
     * cle of the object chosen in the chooser; verifChamps requires it to be non-empty.
     */
    private var codeResult = ""
    private var dateSelectFormatApi = ""
    /**
     * Year, month and day kept as text so the date picker can reopen on the last chosen date; the
     * month is 1-based here.
     */
    private var yearSelect = ""
    private var monthSelect = ""
    private var daySelect = ""
    /**
     * Start time as HHmm; compared as a string with the end time.
     */
    private var timedSelectFormatApi = ""
    private var minutedSelect = ""
    /**
     * End time as HHmm; compared as a string with the start time.
     */
    private var timefSelectFormatApi = ""
    private var minutefSelect = ""
    /**
     * Appointment types from the intent; their order matches the positions of typeRdvSpinner.
     */
    private var listeDateCle: ArrayList<DateCle> = ArrayList()
    /**
     * Users currently chosen; passed to the multi-select dialog as its preselection.
     */
    var listeSelectUser: ArrayList<Utilisateur> = ArrayList()
    /**
     * cle of each chosen user followed by ';', e.g. "A;B;"; the trailing separator is dropped for
     * display and sending.
     */
    var listeSelectUtilisateursGiminiFormatApi = ""
    /**
     * cle of the selected appointment type, sent in the record.
     */
    private var typeResult = ""


    //FIND VIEW BY ID
    lateinit var descriptionLabelText : TextView
    lateinit var descriptionNbText : TextView
    lateinit var descriptionText : EditText

    lateinit var tacheConcerneText : TextView
    lateinit var tacheConcerneSpinner: Spinner

    lateinit var codeText : TextView
    lateinit var codeCV: CardView
    lateinit var codeResultText: TextView

    lateinit var dateCV: CardView
    lateinit var dateResultText: TextView

    lateinit var jourEntierCheckBox: CheckBox

    lateinit var heured: CardView
    lateinit var heuredText: TextView
    lateinit var heuredResultText: TextView

    lateinit var heuref: CardView
    lateinit var heurefText: TextView
    lateinit var heurefResultText: TextView

    lateinit var typeRdvSpinner: Spinner

    lateinit var utilisateurConcerneText: TextView
    lateinit var utilisateurConcerneCV: CardView
    lateinit var utilisateurConcerneResultText: TextView

    lateinit var importantCheckBox: CheckBox

    //LOADING DIALOG
    lateinit var dialog: Dialog


    /**
     * Order matters: getData fills the lists and defaults, setupUI binds views and spinners to
     * them, and itemClick attaches listeners to the bound views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajout_tache_agenda)
        this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.title = "Nouvel évènement"
        getData()
        setupUI()
        itemClick()
    }

    /**
     * The up arrow starts AgendaActivity and finishes this screen; a confirmation is asked first
     * when the form holds a description, a code or chosen users.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent(this, AgendaActivity::class.java)
                // Only these three fields count as pending changes; date, times and spinner
                // choices alone do not trigger the warning.
                if(descriptionResult != "" || codeResult != "" || listeSelectUtilisateursGiminiFormatApi != ""){
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Création d'une tâche en cours")
                    builder.setMessage("Les modifications apportées ne seront pas prises en compte si vous retournez en arrière")
                    // Add the buttons
                    builder.setPositiveButton("CONFIRMER") { dialog, id ->
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.nothing, R.anim.bottom_down) //Transition
                    }
                    builder.setNegativeButton("ANNULER ") { dialog, id -> dialog.dismiss() }
                    // Create the AlertDialog
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.nothing, R.anim.bottom_down) //Transition
                }
            }
        }
        // Falls through to the default handling for every item, including home after it was
        // handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the add item is acted on; returning false leaves the item unconsumed, so the normal
     * menu handling still runs.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_menu_ajout_tache_agenda_ajout -> {
                envoiRdv()
            }
        }
        return false
    }

    /**
     * Clears then inflates the menu, and routes the add item to onMenuItemClick through this
     * listener.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.menu_ajout_tache_agenda, menu)
        // item click
        menu?.findItem(R.id.item_menu_ajout_tache_agenda_ajout)?.setOnMenuItemClickListener (this)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Same pending-changes check as the up arrow; confirming calls the default back behaviour,
     * which closes the screen.
     */
    override fun onBackPressed() {
        if(descriptionResult != "" || codeResult != "" || listeSelectUtilisateursGiminiFormatApi != ""){
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Création d'une tâche en cours")
            builder.setMessage("Les modifications apportées ne seront pas prises en compte si vous retournez en arrière")
            // Add the buttons
            builder.setPositiveButton("CONFIRMER") { dialog, id ->
                super.onBackPressed()
            }
            builder.setNegativeButton("ANNULER ") { dialog, id -> dialog.dismiss() }
            // Create the AlertDialog
            val dialog = builder.create()
            dialog.show()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Dispatches clicks from the card views and the whole-day checkbox by view id.
     */
    override fun onClick(v: View?) {
        v?.let{
            when (v.id) {
                // The listener writes the pick into the shared cal, then updates the display text,
                // the API date and the parts used to reopen the picker on that date.
                R.id.ajout_tache_agenda_date_cardview -> {
                    //SELECT FIRST DATE
                    val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        cal.set(Calendar.YEAR, year)
                        cal.set(Calendar.MONTH, monthOfYear)
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        dateResultText.text = sdfDate.format(cal.time)
                        dateSelectFormatApi = sdfDateApi.format(cal.time)

                        yearSelect = year.toString()
                        // monthOfYear is 0-based; it is stored +1 so it matches the 1-based month
                        // that getData stores.
                        monthSelect = (monthOfYear+1).toString()
                        daySelect = dayOfMonth.toString()
                    }
                    val datePicker = DatePickerDialog(this, R.style.CustomDatePickerDialog, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                    // Moves the picker to the last chosen date; yearSelect, monthSelect and
                    // daySelect always hold digits, whether they come from getData ("03") or from
                    // the listener ("3").
                    datePicker.updateDate(yearSelect.toInt(),monthSelect.toInt() - 1, daySelect.toInt()) // AFFICHAGE DE LA DATE PAR DEFAUT
                    datePicker.show()
                }
                // Start time picker; it shares cal with the date picker and the end-time picker,
                // so the hour and minute set here stay in cal.
                R.id.ajout_tache_agenda_heured_cardview -> {
                    val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        cal.set(Calendar.MINUTE, minute)
                        // Both labels turn red when the new start is later than the end, e.g.
                        // "1030" > "0945".
                        heuredText.setTextColor(
                                if(sdfHourApi.format(cal.time) > timefSelectFormatApi) ContextCompat.getColor(applicationContext, R.color.redNotification)
                                else ContextCompat.getColor(applicationContext, R.color.customBlack)
                        )
                        heurefText.setTextColor(
                                if(sdfHourApi.format(cal.time) > timefSelectFormatApi) ContextCompat.getColor(applicationContext, R.color.redNotification)
                                else ContextCompat.getColor(applicationContext, R.color.customBlack)
                        )
                        // Pads only the minute: 9 h 5 shows as 9:05, while hours stay unpadded,
                        // e.g. 9:05 rather than 09:05.
                        val minutes = if(minute.toString().length == 1) "$hourOfDay:0$minute" else "$hourOfDay:$minute"
                        heuredResultText.text = minutes
                        timedSelectFormatApi = sdfHourApi.format(cal.time)

                    }
                    // Opens at cal's hour and minute in 24-hour mode, that is, the current time or
                    // the last time picked in either picker.
                    TimePickerDialog(this, R.style.CustomDatePickerDialog, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
                }
                // End time picker, the mirror of the start-time case.
                R.id.ajout_tache_agenda_heuref_cardview -> {
                    val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        cal.set(Calendar.MINUTE, minute)
                        // Both labels turn red when the new end is earlier than the start.
                        heuredText.setTextColor(
                                if(sdfHourApi.format(cal.time) < timedSelectFormatApi) ContextCompat.getColor(applicationContext, R.color.redNotification)
                                else ContextCompat.getColor(applicationContext, R.color.customBlack)
                        )
                        heurefText.setTextColor(
                                if(sdfHourApi.format(cal.time) < timedSelectFormatApi) ContextCompat.getColor(applicationContext, R.color.redNotification)
                                else ContextCompat.getColor(applicationContext, R.color.customBlack)
                        )
                        val minutes = if(minute.toString().length == 1) "$hourOfDay:0$minute" else "$hourOfDay:$minute"
                        heurefResultText.text = minutes
                        timefSelectFormatApi = sdfHourApi.format(cal.time)
                    }
                    TimePickerDialog(this, R.style.CustomDatePickerDialog, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
                }
                // Hides both time rows when the whole-day box is ticked; putDataservTache then
                // sends empty times for the task.
                R.id.ajout_tache_agenda_jour_entier_checkbox -> {
                    if (findViewById<CheckBox>(R.id.ajout_tache_agenda_jour_entier_checkbox).isChecked) {
                        findViewById<LinearLayout>(R.id.ajout_tache_agenda_heured_layout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ajout_tache_agenda_heuref_layout).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.ajout_tache_agenda_heured_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ajout_tache_agenda_heuref_layout).visibility = View.VISIBLE
                    }
                }
                R.id.ajout_tache_agenda_tache_code_cardview -> {
                    // The chooser kind follows the concerned-kind spinner; a value outside these
                    // five opens nothing.
                    when (tacheConcerneResult.uppercase(Locale.getDefault())) {
                        "SYNDICAT" -> {
                            val intent = Intent(this, DemandeChoisirActivity::class.java)
                            intent.putExtra(DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal)
                            activityResultLauncher.launch(intent)
                        }
                        "UTILISATEUR" -> {
                            val intent = Intent(this, DemandeChoisirActivity::class.java)
                            intent.putExtra(DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal)
                            // Only the user chooser is given this extra flag.
                            intent.putExtra(DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE, true)
                            activityResultLauncher.launch(intent)
                        }
                        "PROPRIETAIRE" -> {
                            val intent = Intent(this, DemandeChoisirActivity::class.java)
                            intent.putExtra(DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal)
                            activityResultLauncher.launch(intent)
                        }
                        "COPROPRIETAIRE" -> {
                            val intent = Intent(this, DemandeChoisirActivity::class.java)
                            intent.putExtra(DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal)
                            activityResultLauncher.launch(intent)
                        }
                        "LOCATAIRE" -> {
                            val intent = Intent(this, DemandeChoisirActivity::class.java)
                            intent.putExtra(DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.LOCATAIRE.ordinal)
                            activityResultLauncher.launch(intent)
                        }
                    }
                }
                R.id.ajout_tache_agenda_tache_utilisateurs_cardview -> {
                    // Fetches the user list on every click; when the result is null, no dialog
                    // opens.
                    ApiRequest.getListeUtilisateursGimini(this, null, null) { listeUtilisateursGimini ->
                        if (listeUtilisateursGimini != null) {
                            SearchableMultiSelectUserSpinner.show(
                                this,
                                "Utilisateurs",
                                "Ok",
                                listeUtilisateursGimini,
                                listeSelectUser,
                                object : SelectionCompleteUserListener {
                                    override fun onCompleteUserSelection(selectedItems: ArrayList<Utilisateur>) {
                                        // Rebuilds both the list and the API string from the final
                                        // selection, so deselected users disappear from both.
                                        listeSelectUser.clear()
                                        listeSelectUtilisateursGiminiFormatApi = ""
                                        for(u in selectedItems){
                                            listeSelectUtilisateursGiminiFormatApi += "${u.cle};"
                                            listeSelectUser.add(u)
                                        }
                                        // Shows the keys without the last ';', e.g. "A;B;" is
                                        // shown as "A;B".
                                        utilisateurConcerneResultText.setText(
                                            listeSelectUtilisateursGiminiFormatApi.dropLast(
                                                1
                                            )
                                        )
                                    }
                                })
                        }
                    }
                }
            }
        }
    }


    // RECUPERE LES INFOS DES PREFERENCES ET DE L'INTENT
    private fun getData(){
        // A missing preference becomes an empty string; the when below then matches nothing and
        // listeTacheConcerne stays empty.
        type = MySharedPreference(applicationContext).preference.getString("accountType", "").toString()

        // SPINNER TYPE SELECTION
        when (type.uppercase(Locale.getDefault())) {
            "SYNDIC" -> this.listeTacheConcerne = arrayOf("utilisateur", "syndicat", "coproprietaire")
            "GERANCE" -> this.listeTacheConcerne = arrayOf("utilisateur", "proprietaire", "locataire")
            "MIXTE" -> this.listeTacheConcerne = arrayOf("utilisateur", "syndicat", "coproprietaire", "proprietaire", "locataire")
        }
        // Uses the date passed in by the caller, or today when the extra is absent.
        if(intent.getSerializableExtra(IntentName.AGENDA_DATE_SELECT) != null){
            dateSelect = intent.getSerializableExtra(IntentName.AGENDA_DATE_SELECT) as LocalDate
        } else {
            dateSelect = LocalDate.now()
        }
        // Splitting the yyyyMMdd text gives zero-padded parts, e.g. a month of "03"; onClick reads
        // it back with toInt as 3.
        dateSelectFormatApi = DateTimeFormatter.ofPattern("yyyyMMdd").format(dateSelect).toString()
        yearSelect = dateSelectFormatApi.substring(0, 4)
        monthSelect = dateSelectFormatApi.substring(4, 6)
        daySelect = dateSelectFormatApi.takeLast(2)

        // Default start is now and the default end is one hour later, e.g. 1420 and 1520; after
        // 23:00 the end wraps, e.g. a start of 2330 gives an end of 0030, so verifHeures fails
        // until a time is picked.
        timeSelect = LocalTime.now()
        timedSelectFormatApi = DateTimeFormatter.ofPattern("HHmm").format(timeSelect).toString()
        minutedSelect = timedSelectFormatApi.takeLast(2)
        timefSelectFormatApi = DateTimeFormatter.ofPattern("HHmm").format(LocalTime.now().plusHours(1)).toString()
        minutefSelect = timefSelectFormatApi.takeLast(2)

        // The cast needs the extra to be present; the list order fixes the mapping from spinner
        // position to DateCle in setupType.
        listeDateCle  = intent.getParcelableArrayListExtra<DateCle>(IntentName.LISTE_DATE_CLE) as ArrayList<DateCle>
    }


    //SETUP UI
    private fun setupUI() {
        // Views must be bound first, because every later step writes to them.
        setupSubview()
        setupSpinnerConcerne()
        setupType()
        setupSpinnerConcerne()
        // The default texts come from getData's values; cal still holds the moment the screen
        // opened until a picker is used.
        dateResultText.text = DateTimeFormatter.ofPattern("dd/MM/yyyy").format(dateSelect).toString()
        heuredResultText.text = DateTimeFormatter.ofPattern("HH:mm").format(timeSelect).toString()
        heurefResultText.text = DateTimeFormatter.ofPattern("HH:mm").format(timeSelect.plusHours(1)).toString()
    }

    //WE INITIALISE ALL SUBVIEWS
    private fun setupSubview() {
        // Binds every view used later; each lateinit field must be assigned here before any
        // listener or setup step reads it.
        descriptionLabelText = findViewById(R.id.ajout_tache_agenda_description_txt)
        descriptionNbText = findViewById(R.id.ajout_tache_agenda_description_nb_txt)
        descriptionText= findViewById(R.id.ajout_tache_agenda_description_edittxt)

        tacheConcerneText = findViewById(R.id.ajout_tache_agenda_tache_concerne_txt)
        tacheConcerneSpinner = findViewById(R.id.ajout_tache_agenda_tache_concerne_spinner)

        codeText= findViewById(R.id.ajout_tache_agenda_tache_code_txt)
        codeCV= findViewById(R.id.ajout_tache_agenda_tache_code_cardview)
        codeResultText = findViewById(R.id.ajout_tache_agenda_code_result_txt)

        dateCV= findViewById(R.id.ajout_tache_agenda_date_cardview)
        dateResultText= findViewById(R.id.ajout_tache_agenda_date_result_txt)

        jourEntierCheckBox= findViewById(R.id.ajout_tache_agenda_jour_entier_checkbox)

        heured= findViewById(R.id.ajout_tache_agenda_heured_cardview)
        heuredText= findViewById(R.id.ajout_tache_agenda_heured_txt)
        heuredResultText= findViewById(R.id.ajout_tache_agenda_heured_result_txt)

        heuref= findViewById(R.id.ajout_tache_agenda_heuref_cardview)
        heurefText= findViewById(R.id.ajout_tache_agenda_heuref_txt)
        heurefResultText= findViewById(R.id.ajout_tache_agenda_heuref_result_txt)

        typeRdvSpinner= findViewById(R.id.ajout_tache_agenda_tache_type_spinner)

        utilisateurConcerneText= findViewById(R.id.ajout_tache_agenda_tache_utilisateurs_txt)
        utilisateurConcerneCV= findViewById(R.id.ajout_tache_agenda_tache_utilisateurs_cardview)
        utilisateurConcerneResultText= findViewById(R.id.ajout_tache_agenda_tache_utilisateurs_result_txt)

        importantCheckBox= findViewById(R.id.ajout_tache_agenda_important_checkbox)

        // The loading dialog is built here so it exists before envoiRdv can show it.
        setupLoadingDialog()
    }

    private fun setupLoadingDialog() {
        // Translucent, title-less full-screen dialog that covers the form while a request runs.
        dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) // Full screen
        dialog.setContentView(layoutInflater.inflate(R.layout.fullscreen_progressbar, null))
        // Not cancelable, so back cannot hide it; only the request callbacks dismiss it.
        dialog.setCancelable(false)
    }

    //VERIFICATION FORM
    private fun verifChamps(): Boolean {
        // Requires non-empty description, concerned kind, code, date and user list; the times are
        // checked separately by verifHeures.
        return descriptionResult != "" && tacheConcerneResult != "" && codeResult != "" && dateSelectFormatApi != "" && listeSelectUtilisateursGiminiFormatApi != ""
    }

    // VERIFICATION HEURES
    private fun verifHeures(): Boolean {
        // Compares the HHmm strings, so equal times pass; it runs even when the whole-day box
        // hides the times.
        return timedSelectFormatApi <= timefSelectFormatApi
    }

    /**
     * Colours the three labels first, so missing fields are marked even when sending stops; field
     * checks come before the time check, and only when both pass does the loading dialog show and
     * the request go out.
     */
    private fun envoiRdv(){
        descriptionLabelText.setTextColor(
                if(descriptionResult.trim() == "") ContextCompat.getColor(applicationContext, R.color.redNotification)
                else ContextCompat.getColor(applicationContext, R.color.customBlack)
        )
        // A code of "AUCUN" in any case is marked like an empty one.
        codeText.setTextColor(
                if(codeResult.trim() == "" || codeResult.trim().uppercase(Locale.getDefault()) == "AUCUN") ContextCompat.getColor(applicationContext, R.color.redNotification)
                else ContextCompat.getColor(applicationContext, R.color.customBlack)
        )
        utilisateurConcerneText.setTextColor(
                if(listeSelectUtilisateursGiminiFormatApi.trim() == "") ContextCompat.getColor(applicationContext, R.color.redNotification)
                else ContextCompat.getColor(applicationContext, R.color.customBlack)
        )
        if(!verifChamps()){
            Helper.showSnackbar(descriptionNbText, "Veuillez remplir tous les champs obligatoires.", Color.RED, null).show()
        } else {
            if(!verifHeures()){
                Helper.showSnackbar(descriptionNbText, "Certaines informations ne sont pas cohérentes.", Color.RED, null).show()
            } else {
                // Shown before the request; the callbacks of putDataservTache and putOrdre are
                // what hide it.
                dialog.show()
                putDataservTache()
            }
        }
    }

    /**
     * Builds one record whose fields are joined by "<<<" at fixed positions, empty segments
     * included, so the order and count of the parts must not change.
     */
    private fun putDataservTache(){
        val utilisateurKey = MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString("utilisateurKey", null)
        // With the whole-day box ticked, both times are empty, and calculeDifferenceHM then
        // returns an empty duration.
        val timedAideInsertLdp = if(jourEntierCheckBox.isChecked) "" else timedSelectFormatApi
        val timefAideInsertLdp = if(jourEntierCheckBox.isChecked) "" else timefSelectFormatApi
        // "1" marks the task as important, "0" as normal.
        val typeAideInsertLdp = if(importantCheckBox.isChecked) "1" else "0"
        // Duration between the start and end, as HHmm.
        val dureeAideInsertLdp = calculeDifferenceHM(timedAideInsertLdp, timefAideInsertLdp)
        // Today's date is written twice, and the chosen task date near the end; the user list
        // loses its trailing ';'.
        val aideInsertLdp = descriptionResult.trim()+"<<<"+
                sdfDateApi.format(Date())+"<<<"+
                sdfDateApi.format(Date())+"<<<"+
                "<<<"+
                tacheConcerneResult.trim().uppercase(Locale.getDefault())+"<<<"+
                "0"+"<<<"+
                "<<<"+
                "<<<"+
                codeResult.trim()+"<<<"+
                "<<<"+
                utilisateurKey+"<<<"+
                timedAideInsertLdp+"<<<"+
                dureeAideInsertLdp+"<<<"+
                listeSelectUtilisateursGiminiFormatApi.trim().dropLast(1)+"<<<"+
                typeResult+"<<<"+
                dateSelectFormatApi.trim()+"<<<"+
                "<<<"+
                typeAideInsertLdp

        // DATASERV
        val dataserv = PostDataserv(
            "agenda.copropri.taches",
            "0",
            "0",
            "",
            aideInsertLdp)
        // Only code "1" counts as success and moves on to putOrdre; for any other answer or a null
        // response, the loading dialog is hidden here, while on success putOrdre hides it.
        ApiRequest.putDataserv(null, null, null, dataserv) { dataservResponse ->
            if (dataservResponse?.code == "1") {
                putOrdre()
            } else {
                Helper.showSnackbar(findViewById<RelativeLayout>(R.id.add_suivi_signalement_relativelayout), ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                dialog.dismiss()
            }
        }
    }

    private fun putOrdre(){
        // Sent only after the record was stored; the loading dialog is dismissed whatever the
        // outcome.
        ApiRequest.putOrdre(null, null, null, "") { putOrdreResponse ->
            if (putOrdreResponse?.code == "1") {
                val returnDialog = ReturnDialogFragment()
                returnDialog.titre = "Rendez-vous créé avec succès !"
                returnDialog.message = "Votre rendez-vous à bien été enregistré. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur)."
                // This activity receives onReturnClick when the user answers the success dialog.
                returnDialog.listener = this
                returnDialog.show(supportFragmentManager,"returnFragment")
            } else {
                Helper.showSnackbar(findViewById<RelativeLayout>(R.id.add_suivi_signalement_relativelayout), ErrorCustomCode.ERROR_PUT_ORDRE.displayName, Color.RED, null).show()
            }
            dialog.dismiss()
        }
    }

    /**
     * Clears the description, code and user string so another task can be entered;
     * listeSelectUser, the spinners, the date and the times keep their values.
     */
    override fun onReturnClick() {
        descriptionResult = ""
        // Clearing the text also fires the watcher, which sets descriptionResult to an empty
        // string again.
        descriptionText.setText(null)
        utilisateurConcerneResultText.text = ""
        listeSelectUtilisateursGiminiFormatApi = ""
        codeResult =  ""
        codeResultText.text =  ""
    }


    private fun itemClick(){
        // Keeps descriptionResult in step with the field on every edit and shows the count out of
        // 300.
        descriptionText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(txt: Editable?) {
                descriptionNbText.text = "${txt?.length} / 300"
                // The counter turns red exactly at 300 characters.
                descriptionNbText.setTextColor(if(txt?.length == 300) Color.parseColor("#FF2D55") else Color.parseColor("#3467E6"))
                descriptionResult = txt.toString()
            }

            override fun beforeTextChanged(txt: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(txt: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // Every card view and the whole-day checkbox route their clicks to onClick.
        codeCV.setOnClickListener(this)
        dateCV.setOnClickListener(this)
        heured.setOnClickListener(this)
        heuref.setOnClickListener(this)
        jourEntierCheckBox.setOnClickListener(this)
        utilisateurConcerneCV.setOnClickListener(this)

    }

    private fun setupSpinnerConcerne(){
        // The adapter shows the lowercase choices; the selected string, e.g. "syndicat", is
        // uppercased later in onClick and putDataservTache.
        val arrayAdapter = ArrayAdapter<Any?>(this, R.layout.item_spinner, listeTacheConcerne)
        arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        tacheConcerneSpinner.adapter = arrayAdapter
        tacheConcerneSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The spinner reports its first item once laid out, so tacheConcerneResult starts
                // at the first choice without any user action.
                tacheConcerneResult = listeTacheConcerne[position]
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                Log.i("Oursel", "Aucune tache selectionnée")
            }
        }
    }

    /**
     * Registered as a field initializer, before the activity is created, as the activity result
     * API requires.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == DEMANDE_REQUEST_CODE) {
                if (result.data != null) {
                    // Falls back to 0 when the chooser did not echo the type.
                    checkType = result.data?.getIntExtra(DEMANDE_CHECK_TYPE, 0)
                    setObjectFromChoisirDemande(result.data?.getParcelableExtra(
                        DEMANDE_SELECTED_ROW))
                }
            }
        }

    /**
     * The cast follows checkType; an object of another type, or a null one, fails the non-nullable
     * cast, and an unmatched checkType leaves the code unchanged.
     */
    private fun setObjectFromChoisirDemande(selectedObject : Parcelable?){
        when(checkType){
            ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal ->{
                utilisateurGiminiSelect = selectedObject as Utilisateur
                codeResultText.text = utilisateurGiminiSelect?.cle ?: ""
                codeResult = utilisateurGiminiSelect?.cle ?: ""
            }
            ChoisirDemandeTypeEnum.IMMEUBLE.ordinal ->{
                syndicatSelect = selectedObject as Immeuble
                codeResultText.text = syndicatSelect?.cle ?: ""
                codeResult = syndicatSelect?.cle ?: ""
            }
            ChoisirDemandeTypeEnum.COPROPRIETAIRE.ordinal ->{
                coproprietaireSelect = selectedObject as Coproprietaire
                codeResultText.text = coproprietaireSelect?.cle ?: ""
                codeResult = coproprietaireSelect?.cle ?: ""
            }
            ChoisirDemandeTypeEnum.PROPRIETAIRE.ordinal ->{
                proprietaireSelect = selectedObject as Proprietaire
                codeResultText.text = proprietaireSelect?.cle ?: ""
                codeResult = proprietaireSelect?.cle ?: ""
            }
            ChoisirDemandeTypeEnum.LOCATAIRE.ordinal ->{
                locataireSelect = selectedObject as Locataire
                codeResultText.text = locataireSelect?.cle ?: ""
                codeResult = locataireSelect?.cle ?: ""
            }

        }
    }

    //SETUP TYPE RDV SPINNER
    private fun setupType() {
        // Labels are lowercased and kept in listeDateCle order, so a spinner position indexes the
        // same DateCle.
        val listeDateCleLibelle = ArrayList<String>()
        listeDateCle.forEach {
            listeDateCleLibelle.add("${it.libelle}".lowercase())
        }
        val arrayAdapter =
                ArrayAdapter<String>(this, R.layout.item_spinner, listeDateCleLibelle)
        arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        typeRdvSpinner.adapter = arrayAdapter
        typeRdvSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The same index maps back to the DateCle whose cle is sent.
                typeResult = listeDateCle[position].cle.toString()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                Log.i("Oursel", "Aucune tache selectionnée")
            }
        }
    }

    /**
     * Turns two HHmm strings into the HHmm length between them, borrowing an hour when the minutes
     * go negative: 0945 to 1120 gives h = 11 - 9 - 1 = 1 and m = 20 - 45 + 60 = 35, so "0135"; an
     * empty input gives an empty result.
     */
    private fun calculeDifferenceHM(heureD:String, heureF:String): String{
        return if (heureD != "" && heureF != "") {
            // parseInt drops leading zeros, e.g. "0945" becomes 945, and the / 100 and % 100 below
            // still give 9 and 45.
            val heureDInt = Integer.parseInt(heureD)
            val heureF1 = Integer.parseInt(heureF)
            val h1 = heureDInt / 100
            val m1 = heureDInt % 100
            val h2 = heureF1 / 100
            val m2 = heureF1 % 100
            var hDiff = h2 - h1 + if (m2 - m1 < 0) -1 else 0
            var mDiff = m2 - m1
            if (mDiff < 0) mDiff += 60
            // %02d pads each part to two digits, e.g. 1 h 5 min gives "0105".
            String.format("%02d%02d", hDiff, mDiff)
        } else ""
    }
}
