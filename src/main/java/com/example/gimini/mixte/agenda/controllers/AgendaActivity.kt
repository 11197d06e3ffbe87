/*
 * Shows an agenda screen: a month calendar that marks days with entries, and a list of the entries
 * for the selected day, both filtered to one user key. onCreate inflates the layout into the base
 * content frame, builds the loading dialog and the calendar, then requests agendas and key dates
 * together. Once both callbacks have run, UI_Configure wires the add button and list and applies
 * the first filter. triAgendaUtilisateur is the hub: it picks the key, rebuilds the filtered list,
 * refreshes the day list and calendar, and resets the title. Choosing a user comes back through
 * onActivityResult, and the refresh item refetches agendas before filtering again.
 */
package com.example.gimini.mixte.agenda.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Agenda
import com.example.gimini.entity.DateCle
import com.example.gimini.entity.Utilisateur
import com.example.gimini.mixte.agenda.views.AgendaAdapter
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.DayViewContainer
import com.example.gimini.utility.DispatchGroup
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.ArrayList
import java.util.Locale

/**
 * Serves as the click listener for agenda rows through onClick, and for both options menu items
 * through onMenuItemClick.
 */
class AgendaActivity : BaseActivity(), View.OnClickListener, MenuItem.OnMenuItemClickListener {
    val TAG = "AgendaActivity"

    lateinit var calendarView: CalendarView
    lateinit var recyclerView: RecyclerView
    lateinit var dialog: Dialog
    lateinit var fab: FloatingActionButton

    /**
     * The same value is used as the request code and as the result code the chooser must return.
     */
    private var DEMANDE_REQUEST_CODE                = 200

    /**
     * _agendas holds every fetched entry, _agendasUtilisateurs the subset for the current key,
     * which the day binder reads, and _dayAgendas the subset for the selected date, which backs
     * the list and is indexed by row tags.
     */
    private var _agendas                            = arrayListOf<Agenda>()
    private var _agendasUtilisateurs                = arrayListOf<Agenda>()
    private var _dayAgendas                         = arrayListOf<Agenda>()
    private var _utilisateurs                       = arrayListOf<Utilisateur>()

    /**
     * Current filter key, where "TOUS" means every entry; set by triAgendaUtilisateur and read by
     * the title listener.
     */
    private var _cleUtilisateur     :String?        = null
    /**
     * User returned by the chooser; when triAgendaUtilisateur gets no key, this user's key wins
     * over the stored preference.
     */
    private var _utilisateur        :Utilisateur?   = null

    private var selectedDate = LocalDate.now()
    private val today: LocalDate = LocalDate.now()
    private val titleFormatter = DateTimeFormatter.ofPattern("MMM yyyy")
    private val selectionFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")
    /**
     * Produces eight digits, year then month then day with no separators, which is compared as a
     * string against Agenda.dateJsepas.
     */
    private val agendaFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * Follows selectedDate and is handed to the add screen by the floating button.
     */
    var dateSelect = LocalDate.now()
    /**
     * Filled by fetchData and passed on to the add screen.
     */
    var listeDateCle                        : ArrayList<DateCle> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentActivity = R.id.nav_agenda

        // Inflates into the base activity's content_frame, so the surrounding base layout stays.
        layoutInflater.inflate(R.layout.activity_agenda, findViewById<FrameLayout>(R.id.content_frame))
        // The dialog must exist before fetchData calls show, and calendarView before any filtering
        // notifies it.
        setupLoadingDialog()
        setupCalendar()
        fetchData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result is ignored, and a returned user whose key is null leaves the current
        // filter unchanged.
        if (requestCode == DEMANDE_REQUEST_CODE && resultCode == DEMANDE_REQUEST_CODE && data != null){
            data.getParcelableExtra<Utilisateur>(IntentName.DEMANDE_SELECTED_ROW)?.let {
                if (it.cle != null){
                    _utilisateur = it
                    _cleUtilisateur = it.cle
                    // Replaces the listener set in setupCalendar with one that builds the same
                    // title.
                    calendarView.monthScrollListener = { month ->
                        title = if (month.year == today.year) {
                            // (_cleUtilisateur ?: "") is compared, since elvis binds tighter than
                            // ==; only the exact key "TOUS" gives "commun". This listener reads
                            // the key when it runs: triAgendaUtilisateur runs it for the month
                            // shown.
                            titleFormatter.format(month.yearMonth) + (" - Agenda " + if (_cleUtilisateur ?: "" == "TOUS") "commun" else "de ${_cleUtilisateur}")
                        } else {
                            titleFormatter.format(month.yearMonth) + (" - Agenda " + if (_cleUtilisateur ?: "" == "TOUS") "commun" else "de ${_cleUtilisateur}")
                        }
                    }
                    // Passing the key explicitly makes triAgendaUtilisateur use it instead of any
                    // fallback.
                    triAgendaUtilisateur(it.cle)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Clearing first leaves only the menu_agenda items in the menu.
        menu?.clear()
        menuInflater.inflate(R.menu.menu_agenda, menu)
        menu?.findItem(R.id.item_menu_agenda_change_utilisateur)?.setOnMenuItemClickListener(this)
        menu?.findItem(R.id.item_menu_agenda_refresh)?.setOnMenuItemClickListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.item_menu_agenda_change_utilisateur -> {
                val intent = Intent(this, DemandeChoisirActivity::class.java)
                // The type is sent as the enum ordinal, so the receiver must read it back with the
                // same enum order.
                intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.AGENDAUTILISATEUR.ordinal)
                intent.putExtra(IntentName.DEMANDE_CHOISIR_EDIT_SHARED_PREFERENCE, false)
                startActivityForResult(intent, DEMANDE_REQUEST_CODE)
                return true
            }
            R.id.item_menu_agenda_refresh ->{
                refreshData()
                return true
            }
        }
        // Any other item returns false, leaving it to default handling.
        return false
    }

    override fun onClick(view: View) {
        // The tag holds the row position in _dayAgendas
        if (view.tag != null) {
            // Expects an Int position valid in the current _dayAgendas, which is replaced on every
            // date change.
            val position = view.tag as Int
            val agenda = _dayAgendas[position]
            val intent = Intent(this, DetailsTacheAgendaActivity::class.java)
            intent.putExtra(IntentName.AGENDA_FROM_AGENDA, agenda)
            startActivity(intent)
        }
    }

    private fun fetchData(){
        // Set _agendas
        dialog.show()
        // Each enter is paired with exactly one leave in its callback, even when the result is
        // null.
        val dispatchGroup = DispatchGroup()
        dispatchGroup.enter()
        ApiRequest.getAgenda(null, null, null) { agendas: ArrayList<Agenda>? ->
            if (agendas != null)
                // A null or empty response keeps the previous _agendas, which is an empty list on
                // the first load.
                if (agendas.size > 0)
                    _agendas = agendas
            dispatchGroup.leave()
        }

        // Set la liste de numero de clé
        dispatchGroup.enter()
        ApiRequest.getListeDateCle(null, null, null) { listeDateCle ->
            if(listeDateCle != null) {
                // A null response keeps the previous list.
                this.listeDateCle = listeDateCle
            }
            dispatchGroup.leave()
        }

        // The UI is wired only here, after both requests; fab and recyclerView are assigned at
        // this point.
        dispatchGroup.notify {
            UI_Configure()
            dialog.dismiss()
        }
    }
    /**
     * Refetches only agendas, not the key dates, so a single call needs no group.
     */
    private fun refreshData(){
        dialog.show()
        ApiRequest.getAgenda(null, null, null) { agendas: ArrayList<Agenda>? ->
            if (agendas != null){
                if (agendas.count() > 0)
                    _agendas = agendas
            }
            // With no argument the key falls back to the chosen user's key, then to the stored
            // preference.
            triAgendaUtilisateur()
            dialog.dismiss()
        }
    }

    private fun UI_Configure(){
        setupFab()
        setupRightButtons()

        setupRecyclerView()
        // A null key takes the same fallback, so the first load uses the stored "utilisateurKey"
        // unless a user was already chosen.
        triAgendaUtilisateur(null)
    }
    private fun setupFab(){
        fab = findViewById(R.id.ajout_agenda_fab)
        val layoutParams = fab.layoutParams as ConstraintLayout.LayoutParams
        fab.setOnClickListener {
            val intent = Intent(this, AjoutTacheAgendaActivity::class.java)
            intent.putExtra(IntentName.AGENDA_DATE_SELECT, dateSelect)
            intent.putExtra(IntentName.LISTE_DATE_CLE, listeDateCle)
            startActivity(intent)
        }
        // Returning true consumes the long press, so it triggers nothing further.
        fab.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                return true
            }
        })
    }
    private fun setupLoadingDialog() {
        // Translucent, full-screen and not cancelable, so the user cannot dismiss it while
        // requests run; fetchData or refreshData dismisses it.
        dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val dialogLayout = layoutInflater.inflate(R.layout.fullscreen_progressbar,  null)
        dialog.setContentView(dialogLayout)
        dialog.setCancelable(false)
    }
    private fun setupRecyclerView(){
        recyclerView = findViewById(R.id.agenda_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setNestedScrollingEnabled(false)
        // The adapter gets the current list instance; showEventsForDay later swaps in a new list
        // with a new adapter rather than notifying this one.
        recyclerView.adapter = AgendaAdapter(_dayAgendas, this, selectedDate)
    }
    private fun setupCalendar(){
        calendarView = findViewById(R.id.agenda_calendar_view)
        val currentMonth = YearMonth.now()
        // Allows scrolling 500 months either side of the current month.
        val startMonth = currentMonth.minusMonths(500)
        val endMonth = currentMonth.plusMonths(500)
        // The week always starts on the US first day, Sunday, whatever the device locale.
        val firstDayOfWeek = WeekFields.of(Locale.US).firstDayOfWeek
        calendarView.setup(startMonth, endMonth, firstDayOfWeek)
        calendarView.scrollToMonth(currentMonth)

        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(view)
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                // Keep a reference to any views in your container class.
                val dayTextView     = container.textView
                val dayEventLayout  = container.eventLayout
                val dayEventView1   = container.eventView1
                val dayEventView2   = container.eventView2
                val dayEventView3   = container.eventView3
                container.day = day

                // Set the day number
                dayTextView.text = day.date.dayOfMonth.toString()
                val dateFormat = agendaFormatter.format(day.date)

                // Set the event views
                val listAgenda = _agendasUtilisateurs.filter { agenda ->  agenda.dateJsepas == dateFormat }
                // INVISIBLE keeps the marker row's space, so day cells stay aligned with or
                // without entries.
                dayEventLayout.visibility = if (listAgenda.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                // One entry shows only the middle marker with no margins; two show the outer
                // markers and hide the middle one while keeping its space; zero or three or more
                // fall to else, which shows all three and gives the middle one 10 px side margins.
                when (listAgenda.size) {
                    1 -> {
                        val layoutParams = dayEventView2.layoutParams as ViewGroup.MarginLayoutParams
                        layoutParams.setMargins(0, 0, 0, 0)
                        dayEventView1.visibility = View.GONE
                        dayEventView2.visibility = View.VISIBLE
                        dayEventView2.layoutParams = layoutParams
                        dayEventView3.visibility = View.GONE
                    }
                    2 -> {
                        val layoutParams = dayEventView2.layoutParams as ViewGroup.MarginLayoutParams
                        layoutParams.setMargins(0, 0, 0, 0)
                        dayEventView1.visibility = View.VISIBLE
                        dayEventView2.visibility = View.INVISIBLE
                        dayEventView2.layoutParams = layoutParams
                        dayEventView3.visibility = View.VISIBLE
                    }
                    else -> {
                        val layoutParams = dayEventView2.layoutParams as ViewGroup.MarginLayoutParams
                        layoutParams.setMargins(10, 0, 10, 0) // Set marginStart and marginEnd
                        dayEventView1.visibility = View.VISIBLE
                        dayEventView2.visibility = View.VISIBLE
                        dayEventView2.layoutParams = layoutParams
                        dayEventView3.visibility = View.VISIBLE
                    }
                }

                // Set text and background color
                when {
                    // Today is checked first, so when today is also selected it keeps the today
                    // background.
                    day.date == today -> {
                        dayTextView.setTextColor(Color.WHITE)
                        dayTextView.setBackgroundResource(R.drawable.calendar_today_bg)
                    }
                    day.date == selectedDate -> {
                        dayTextView.setTextColor(Color.WHITE)
                        dayTextView.setBackgroundResource(R.drawable.calendar_selected_bg)
                    }
                    // Days from the neighbouring months that fill the grid are drawn gray.
                    day.owner == DayOwner.THIS_MONTH -> {
                        dayTextView.setTextColor(Color.BLACK)
                        dayTextView.background = null
                    }
                    else -> {
                        dayTextView.setTextColor(Color.GRAY)
                        dayTextView.background = null
                    }
                }

                // Set click listener for day
                dayTextView.setOnClickListener {
                    selectDate(day.date)
                }
            }
        }

        calendarView.monthScrollListener = { month ->
            title = if (month.year == today.year) {
                titleFormatter.format(month.yearMonth) + (" - Agenda " + if (_cleUtilisateur ?: "" == "TOUS") "commun" else "de ${_cleUtilisateur}")
            } else {
                titleFormatter.format(month.yearMonth) + (" - Agenda " + if (_cleUtilisateur ?: "" == "TOUS") "commun" else "de ${_cleUtilisateur}")
            }
        }
    }
    private fun selectDate(date: LocalDate) {
        // Tapping the already selected date does nothing.
        if (selectedDate != date) {
            val oldDate = selectedDate
            selectedDate = date
            dateSelect = date
            if (oldDate != null) {
                // A date can appear as an in-date or out-date of adjacent months, so every owner
                // is notified to rebind each cell that shows it.
                calendarView.notifyDateChanged(oldDate, DayOwner.PREVIOUS_MONTH)
                calendarView.notifyDateChanged(oldDate, DayOwner.THIS_MONTH)
                calendarView.notifyDateChanged(oldDate, DayOwner.NEXT_MONTH)
            }
            calendarView.notifyDateChanged(date, DayOwner.PREVIOUS_MONTH)
            calendarView.notifyDateChanged(date, DayOwner.THIS_MONTH)
            calendarView.notifyDateChanged(date, DayOwner.NEXT_MONTH)

            showEventsForDay(date)
        }
    }
    private fun showEventsForDay(date: LocalDate?) {
        // Show events for the selected day
        _dayAgendas = arrayListOf()
        if (date != null) {
            val dateFormat = agendaFormatter.format(date)
            for (agenda in _agendasUtilisateurs) {
                if (agenda.dateJsepas != null && agenda.dateJsepas == dateFormat)
                    _dayAgendas.add(agenda)
            }
            recyclerView.adapter = AgendaAdapter(_dayAgendas, this, selectedDate)
        }
    }
    private fun triAgendaUtilisateur(cle:String? = null){
        // Cleared first, then the key is taken in order from the argument, the chosen user's key,
        // and the stored "utilisateurKey".
        _cleUtilisateur = null
        if (cle != null){
            _cleUtilisateur = cle
        }else{
            if (_utilisateur?.cle != null)
                _cleUtilisateur = _utilisateur?.cle
            else
                _cleUtilisateur = MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString("utilisateurKey", null)
        }

        // Remplir agenda utilisateur
        _agendasUtilisateurs = arrayListOf()
        if (_cleUtilisateur == "TOUS"){
            // For "TOUS" the filtered list is the same instance as _agendas, not a copy.
            _agendasUtilisateurs = _agendas
        }else{
            for (agenda in _agendas){
                // The agenda's utilisateur field is a semicolon-separated key list, and it matches
                // only when one part equals the key exactly: "A;B" matches key "B" but not "b". A
                // null key or an empty field matches nothing, so with no key the agenda is empty.
                val utilisateur = agenda.utilisateur ?: ""
                val text = if (_cleUtilisateur == null) "" else _cleUtilisateur!!
                if (utilisateur != "" && text != "")
                    if (utilisateur.split(';').contains(text) ){
                        _agendasUtilisateurs.add(agenda)
                    }
            }
        }

        showEventsForDay(selectedDate)
        // Rebinds every day so the entry markers follow the new filtered list.
        calendarView.notifyCalendarChanged()
        // The title names the agenda shown; the calendar runs the listener itself only on a month change.
        calendarView.findFirstVisibleMonth()?.let { calendarView.monthScrollListener?.invoke(it) }
    }
    private fun setupRightButtons() {
        // Bouton haut droite
    }
}
