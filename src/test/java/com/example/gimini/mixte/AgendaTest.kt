/*
 * Drives the agenda screens under Robolectric with a syndic login as JDU. The tests open the
 * agenda, move the calendar to a month, tap day cells and read the rows listed for that day. They
 * also switch to the common agenda through the picker screen, open a task's details, and fill and
 * send the add-task form. Each step triggers an action and then waits on AppTest.waitUntil for a
 * visible result before reading views. Writes are checked against the backend's own task list. The
 * login is left again before backend work wherever a drawer screen has signed out.
 */
package com.example.gimini.mixte

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Agenda
import com.example.gimini.gerance.GeranceScreens.descendants
import com.example.gimini.gerance.GeranceScreens.snackbars
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.mixte.agenda.controllers.AgendaActivity
import com.example.gimini.mixte.agenda.controllers.AjoutTacheAgendaActivity
import com.example.gimini.mixte.agenda.controllers.DetailsTacheAgendaActivity
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.DayViewContainer
import com.example.gimini.utility.IntentName
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.DayOwner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.YearMonth

/** The agenda jobs (syndic login, user JDU) against the backend's tasks (stubs/backend/data.json). */
@RunWith(RobolectricTestRunner::class)
class AgendaTest {

    /**
     * Runs before each test, so every test starts with the providers set and a syndic login as
     * JDU.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic", "JDU")
    }

    /**
     * Exact measure specs let the view lay out its children without a real window, so recycler
     * rows and calendar cells exist to be found. The width is 1080 and the height is the one
     * given: 1920 by default, 800 for the calendar.
     */
    private fun layOut(view: View, height: Int = 1920) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /**
     * The agenda as the drawer opens it (no extras), once both lists and the licence refusal
     * (which signs out) have arrived; then the login is left again and the agenda refreshed.
     */
    private fun openAgenda(): AgendaActivity {
        // Built with no intent, as the drawer opens it, so the screen gets no extras.
        val agenda = Robolectric.buildActivity(AgendaActivity::class.java).setup().get()
        // Both conditions are needed. isFinishing shows that the licence refusal has come, and a
        // set adapter shows that the lists have come. Refreshing after only one of them could let
        // the other arrive later and undo the refreshed state.
        AppTest.waitUntil { agenda.isFinishing && agenda.findViewById<RecyclerView>(R.id.agenda_recycler_view).adapter != null }
        // Reloads under a live login, so later steps read data rather than an emptied, signed-out
        // screen.
        refresh(agenda)
        return agenda
    }

    /**
     * Leaves the login again first, because the drawer screen signed out. It then fires the
     * toolbar's refresh item and takes the loading dialog closing as the end of the reload.
     */
    private fun refresh(agenda: AgendaActivity) {
        AppTest.leaveLogin("syndic", "JDU")
        menu(agenda, R.id.toolbar, R.id.item_menu_agenda_refresh)
        AppTest.waitUntil { !agenda.dialog.isShowing }
    }

    /** The cell of [date] in its own month's grid, after a swipe to that month. */
    private fun cell(agenda: AgendaActivity, date: LocalDate): DayViewContainer {
        val calendar = agenda.findViewById<CalendarView>(R.id.agenda_calendar_view)
        // The month is scrolled to before the layout, so the laid-out grid is the month of the
        // date.
        calendar.scrollToMonth(YearMonth.from(date))
        layOut(calendar, 800)
        // The condition holds at once. The call is kept only for what AppTest.waitUntil does
        // around its check, between the layout and the search of the views.
        AppTest.waitUntil { true }
        // Each day cell is reached through the DayViewContainer in a view's tag. Cells owned by
        // the neighbouring months show dates too, so only the THIS_MONTH cell is taken; first
        // throws if the date is not in the grid.
        return descendants(calendar).mapNotNull { it.tag as? DayViewContainer }
            .first { it.day.date == date && it.day.owner == DayOwner.THIS_MONTH }
    }

    /** Taps the day number of [date] and gives the rows then listed (the header aside). */
    private fun tapDay(agenda: AgendaActivity, date: LocalDate): RecyclerView {
        // Tapping the day number is what selects the day and lists its tasks.
        cell(agenda, date).textView.performClick()
        val list = agenda.findViewById<RecyclerView>(R.id.agenda_recycler_view)
        // Lays out the list so its view holders exist; row 0 is the header, so tasks start at
        // position 1.
        layOut(list)
        return list
    }

    /**
     * The !! fails if the row is not laid out, so call this only after tapDay.
     */
    private fun rowTitle(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.item_agenda_row_titre_textview).text.toString()

    private fun menu(activity: AppCompatActivity, toolbarId: Int, itemId: Int) {
        // The toolbar menu may not be inflated yet just after setup, so this waits until the item
        // exists before firing it.
        AppTest.waitUntil { activity.findViewById<Toolbar>(toolbarId).menu.findItem(itemId) != null }
        activity.findViewById<Toolbar>(toolbarId).menu.performIdentifierAction(itemId, 0)
    }

    /** Opens the picker [intent] and taps its row [position]; gives the picker's result. */
    private fun pick(intent: Intent, position: Int, cardId: Int): Intent {
        // The picker is built from the very intent the screen started, as real navigation would
        // build it.
        val picker = Robolectric.buildActivity(DemandeChoisirActivity::class.java, intent).setup().get()
        tap(picker.findViewById(R.id.demande_choisir_recycler_view), position, cardId)
        // The picker answers 200 on a pick, not RESULT_OK, and the tests hand the same code back
        // to receiveResult.
        assertEquals(200, shadowOf(picker).resultCode)
        return shadowOf(picker).resultIntent
    }

    private fun snackbar(activity: Activity): String {
        // Called with a condition that holds at once, for what AppTest.waitUntil does before the
        // snackbars are read.
        AppTest.waitUntil { true }
        // Takes the last snackbar, so an earlier message from the same form is not the one
        // checked; last() throws if none is shown.
        return snackbars(activity).last()
    }

    private fun agendaOfBackend(): ArrayList<Agenda> {
        var agendas: ArrayList<Agenda>? = null
        // The login is left again because a drawer screen may have signed out before this fetch.
        AppTest.leaveLogin("syndic", "JDU")
        // Reads the tasks straight from the backend, without a screen, to check what a form
        // stored.
        ApiRequest.getAgenda(null, null, null) { agendas = it }
        AppTest.waitUntil { agendas != null }
        return agendas!!
    }

    @Test
    fun agendaMarksTheDaysOfTheUserAndListsATappedDayThenTheCommonAgenda() {
        val agenda = openAgenda()
        val month = java.time.format.DateTimeFormatter.ofPattern("MMM yyyy")
        // The agenda opens on the current month, and its title names the logged-in user.
        assertEquals(month.format(YearMonth.now()) + " - Agenda de JDU", agenda.title)

        // JDU's tasks: 15 Jan 2025 (one), none of MLE's alone (4 Feb 2025)
        val busy = cell(agenda, LocalDate.of(2025, 1, 15))
        // The single task of the 15th leaves eventView1 gone and eventView2 visible inside the
        // shown eventLayout.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(busy.eventLayout.visibility, busy.eventView1.visibility, busy.eventView2.visibility))
        assertEquals(View.INVISIBLE, cell(agenda, LocalDate.of(2025, 1, 16)).eventLayout.visibility)
        assertEquals(View.INVISIBLE, cell(agenda, LocalDate.of(2025, 2, 4)).eventLayout.visibility)
        val list = tapDay(agenda, LocalDate.of(2025, 1, 15))
        // Two rows: the header plus the one task of that day.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Visite annuelle\nRésidence Les Tilleuls", rowTitle(list, 1))

        // Leaves the login again before the user change, since the agenda's drawer signed out.
        AppTest.leaveLogin("syndic", "JDU")
        menu(agenda, R.id.toolbar, R.id.item_menu_agenda_change_utilisateur)
        val pickerIntent = started(agenda, DemandeChoisirActivity::class.java)
        // Feeds the picker's answer back as the agenda's activity result. Row 0 of the picker
        // switches to the common agenda, as the next title check shows.
        shadowOf(agenda).receiveResult(pickerIntent, 200, pick(pickerIntent, 0, R.id.item_choisir_utilisateur_card_view))
        // After the switch, the title follows the month last scrolled to, January 2025, and not
        // the current month.
        assertEquals(month.format(YearMonth.of(2025, 1)) + " - Agenda commun", agenda.title)

        // The common agenda also holds MLE's task, so 4 Feb is now marked.
        assertEquals(View.VISIBLE, cell(agenda, LocalDate.of(2025, 2, 4)).eventLayout.visibility)
        assertEquals("Rappeler M. Bernard", rowTitle(tapDay(agenda, LocalDate.of(2025, 2, 4)), 1))
    }

    @Test
    fun aTappedRowOpensTheDetailsOfTheTask() {
        val agenda = openAgenda()
        val list = tapDay(agenda, LocalDate.of(2025, 3, 20))
        // Row 1 is the first task under the header, and its card starts the details screen.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_agenda_row_card_view).performClick()

        val details = Robolectric.buildActivity(DetailsTacheAgendaActivity::class.java, started(agenda, DetailsTacheAgendaActivity::class.java)).setup().get()
        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        assertEquals("Rendez-vous - PMA;JDU", text(R.id.details_tache_agenda_libelle_textview))
        assertEquals("État des lieux de sortie", text(R.id.details_tache_agenda_titre_textview))
        // Only the time suffix is checked, since the format of the date part is not asserted.
        assertEquals(true, text(R.id.details_tache_agenda_date_textview).endsWith(" à 14:30"))
        assertEquals("pour une durée de 00h45", text(R.id.details_tache_agenda_heure_textview))
        assertEquals("Locataire concerné : PR0000101", text(R.id.details_tache_agenda_concerne_textview))
        // The task is not marked as done, so its done label stays invisible.
        assertEquals(View.INVISIBLE, details.findViewById<View>(R.id.details_tache_agenda_traite_textview).visibility)
    }

    /** Sets the time picker that the card [cardId] opens. */
    private fun time(form: AjoutTacheAgendaActivity, cardId: Int, hour: Int, minute: Int) {
        // The card opens a TimePickerDialog, the latest dialog shown.
        form.findViewById<View>(cardId).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime sets the picker, but only the positive button hands the time to the form.
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close, so the next picker found is a new one.
        AppTest.waitUntil { !picker.isShowing }
    }

    private fun send(form: AjoutTacheAgendaActivity) =
        shadowOf(form).optionsMenu.performIdentifierAction(R.id.item_menu_ajout_tache_agenda_ajout, 0)

    /** Fills every field but the date and times: [description], syndicat 1000001 (picked), rendez-vous, user JDU, important. */
    private fun fill(form: AjoutTacheAgendaActivity, description: String) {
        form.findViewById<EditText>(R.id.ajout_tache_agenda_description_edittxt).setText(description)
        // Index 1 of the concerne spinner gives SYNDICAT and index 2 of the type spinner gives
        // RDV, as the stored task shows later.
        form.findViewById<Spinner>(R.id.ajout_tache_agenda_tache_concerne_spinner).setSelection(1)
        form.findViewById<Spinner>(R.id.ajout_tache_agenda_tache_type_spinner).setSelection(2)
        // A condition that holds at once, for what AppTest.waitUntil does after the spinner
        // selections.
        AppTest.waitUntil { true }
        form.findViewById<View>(R.id.ajout_tache_agenda_tache_code_cardview).performClick()
        // The code card starts the picker for a result; its intent is taken from the queue of
        // started-for-result activities.
        val forResult = shadowOf(form).nextStartedActivityForResult
        shadowOf(form).receiveResult(forResult.intent, 200, pick(forResult.intent, 0, R.id.item_immeuble_card_view))
        assertEquals("1000001", form.findViewById<TextView>(R.id.ajout_tache_agenda_code_result_txt).text.toString())

        form.findViewById<View>(R.id.ajout_tache_agenda_tache_utilisateurs_cardview).performClick()
        // The users dialog appears after the tap, so this waits for an AlertDialog before using
        // it.
        AppTest.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val users = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 0 of the users list is JDU, which the positive button then confirms into the form.
        tap(users.findViewById(R.id.recyclerView)!!, 0, R.id.item_coproprietaire_card_view)
        users.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil { !users.isShowing }
        assertEquals("JDU", form.findViewById<TextView>(R.id.ajout_tache_agenda_tache_utilisateurs_result_txt).text.toString())
        // Ticks important, which the backend stores as "1".
        form.findViewById<CheckBox>(R.id.ajout_tache_agenda_important_checkbox).performClick()
    }

    @Test
    fun aNewTaskFromTheAddButtonIsSentAndThenShowsInTheAgenda() {
        // A day in 2030, so the new task is the only task listed on it.
        val day = LocalDate.of(2030, 3, 12)
        val agenda = openAgenda()
        tapDay(agenda, day)
        agenda.findViewById<View>(R.id.ajout_agenda_fab).performClick()
        val intent = started(agenda, AjoutTacheAgendaActivity::class.java)
        // The add button passes the selected day to the form as a serializable extra.
        assertEquals(day, intent.getSerializableExtra(IntentName.AGENDA_DATE_SELECT))

        // Leaves the login again before the form loads, since the agenda signed out.
        AppTest.leaveLogin("syndic", "JDU")
        val form = Robolectric.buildActivity(AjoutTacheAgendaActivity::class.java, intent).setup().get()
        assertEquals("12/03/2030", form.findViewById<TextView>(R.id.ajout_tache_agenda_date_result_txt).text.toString())
        send(form)
        // Sending with the fields empty must be refused before any other check.
        assertEquals("Veuillez remplir tous les champs obligatoires.", snackbar(form))

        fill(form, "Réunion de chantier")
        time(form, R.id.ajout_tache_agenda_heured_cardview, 11, 15)
        // An end time of 9:30 before a start of 11:15 is refused as incoherent.
        time(form, R.id.ajout_tache_agenda_heuref_cardview, 9, 30)
        send(form)
        assertEquals("Certaines informations ne sont pas cohérentes.", snackbar(form))
        time(form, R.id.ajout_tache_agenda_heured_cardview, 9, 30)
        time(form, R.id.ajout_tache_agenda_heuref_cardview, 11, 15)
        send(form)
        // The form adds a fragment tagged returnFragment once the send has succeeded, and that
        // fragment is taken as the signal.
        AppTest.waitUntil { form.supportFragmentManager.findFragmentByTag("returnFragment") != null }

        val task = agendaOfBackend().single { it.titre == "Réunion de chantier" }
        // The duration is worked out as 11:15 minus 9:30, which is 1h45, stored as "0145". The
        // start is stored as "0930" and the date as yyyyMMdd "20300312".
        assertEquals(listOf("SYNDICAT", "1000001", "JDU", "0930", "0145", "JDU", "RDV", "20300312", "1"),
            listOf(task.tacheConcerne, task.code, task.auteur, task.rdvHeure, task.rdvDuree, task.utilisateur, task.typeTache, task.dateJsepas, task.important))

        // Reloads the agenda, so it fetches the task just stored.
        refresh(agenda)
        assertEquals(View.VISIBLE, cell(agenda, day).eventLayout.visibility)
        tapDay(agenda, day.plusDays(1)) // a tap on the day already selected lists nothing anew
        // The tap on another day first clears the selection, so this tap lists the new task at row
        // 1.
        assertEquals("Réunion de chantier", rowTitle(tapDay(agenda, day), 1))
    }

    @Test
    fun aTaskThatTheBackendRefusesShowsTheErrorOnTheForm() {
        // The form is opened directly, without the agenda, with only the date keys it needs.
        val intent = Intent(RuntimeEnvironment.getApplication(), AjoutTacheAgendaActivity::class.java)
        var types: ArrayList<com.example.gimini.entity.DateCle>? = null
        ApiRequest.getListeDateCle(null, null, null) { types = it }
        AppTest.waitUntil { types != null }
        // The date keys come from the backend and are passed under LISTE_DATE_CLE.
        val form = Robolectric.buildActivity(AjoutTacheAgendaActivity::class.java, intent.putExtra(IntentName.LISTE_DATE_CLE, types)).setup().get()
        fill(form, "Relevé <<< compteurs")
        time(form, R.id.ajout_tache_agenda_heured_cardview, 8, 0)
        time(form, R.id.ajout_tache_agenda_heuref_cardview, 9, 0)
        send(form) // "<<<" in the text shifts the record's fields: the backend refuses it
        // The refusal arrives after the send, so this waits until a snackbar is shown.
        AppTest.waitUntil { snackbars(form).isNotEmpty() }
        // The shown text is the displayName of ERROR_PUT_DATASERV.
        assertEquals(com.example.gimini.utility.ErrorCustomCode.ERROR_PUT_DATASERV.displayName, snackbar(form))
        // Nothing whose title starts with "Relevé" was stored.
        assertEquals(0, agendaOfBackend().count { it.titre!!.startsWith("Relevé") })
    }
}
