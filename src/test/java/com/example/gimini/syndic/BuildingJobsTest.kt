/*
 * Runs a building's file and the screens that its action cards and lists start, under a syndic
 * login against stubs/backend. BuildingScreens adds the building steps to GeranceScreens: it
 * fetches a building and opens its file, taps a card of the horizontal action list, searches
 * through the options menu and adds a follow-up to a claim. Each test taps a card or row, takes
 * the intent the screen started with started, and often opens the next screen from that intent
 * with open, so a chain follows real navigation. Writes are checked by reading back through
 * ApiRequest.
 */
package com.example.gimini.syndic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Document
import com.example.gimini.entity.EtatArchive
import com.example.gimini.entity.EtatDepense
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Lot
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.gerance.GeranceScreens
import com.example.gimini.gerance.GeranceScreens.descendants
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.search
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatDetailsCompteActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatListeComptesActivity
import com.example.gimini.syndic.comptabilite.controllers.BudgetTravauxActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseDetailActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseTravaux
import com.example.gimini.syndic.contrat.controllers.ContratsActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.detailsIntervenant.controllers.DetailsIntervenantActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.document.controllers.DocumentsActivity
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDocumentActivity
import com.example.gimini.syndic.evenement.controllers.DevisActivity
import com.example.gimini.syndic.evenement.controllers.EvenementActivity
import com.example.gimini.syndic.evenement.controllers.InterventionActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.lot.controllers.DetailsLotActivity
import com.example.gimini.syndic.lot.controllers.LotActivity
import com.example.gimini.syndic.lot.controllers.LotFragment
import com.example.gimini.syndic.lot.controllers.LotRoot
import com.example.gimini.syndic.sinistre.controllers.DetailsSinistreActivity
import com.example.gimini.syndic.sinistre.controllers.SinistresActivity
import com.example.gimini.syndic.sinistre.controllers.SuiviSinistreActivity
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.IntentName
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Steps of the building tests: a building's file, its action cards, searches of screens with a window action bar. */
object BuildingScreens {

    /** Building [cle] of the buildings list (the list of the login's preload). */
    fun building(cle: String): Immeuble {
        var buildings: ArrayList<Immeuble>? = null
        // The false argument does not force a reload, so the list comes from the login's preload.
        ApiRequest.getListeSyndicat(null, null, null, false) { buildings = it }
        AppTest.waitUntil { buildings != null }
        // first throws if no building has that key.
        return buildings!!.first { it.cle == cle }
    }

    /** The file of building [cle] as the buildings list opens it. */
    fun file(cle: String = "1000001"): DetailsImmeubleActivity =
        open(DetailsImmeubleActivity::class.java, Intent().putExtra(IntentName.DETAILS_IMMEUBLE, building(cle)).putExtra(IntentName.IS_FROM_IMMEUBLE, true))

    /** Taps action card [position] of a building's file (a horizontal list, laid out wide enough for all 11). */
    fun action(file: DetailsImmeubleActivity, position: Int) {
        val list = file.findViewById<RecyclerView>(R.id.recycler_view_details_immeuble)
        // The list is made 40000 wide so that every one of the 11 cards is laid out. At a phone
        // width, cards off screen would have no view holder, and the !! below would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 40000, 400)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cardview_immeuble_action).performClick()
    }

    /** Types [query] in the search field of a screen's options menu (window action bar). */
    fun searchMenu(activity: Activity, query: String) {
        // The options menu is created after setup, so this waits until it holds the search item.
        AppTest.waitUntil { shadowOf(activity).optionsMenu?.findItem(R.id.menu_search) != null }
        (shadowOf(activity).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery(query, false)
    }

    /** Text of view [id] in row [position] of [list]. */
    fun cell(list: RecyclerView, position: Int, id: Int) = GeranceScreens.row(list, position).findViewById<TextView>(id).text.toString()

    /**
     * Reads the title of the window action bar; the !! fails on a screen without one.
     */
    fun title(activity: AppCompatActivity) = activity.supportActionBar!!.title.toString()

    /** Writes [note] in the "Ajouter un suivi" dialog of a claim's follow-up and confirms it. */
    fun addFollowUp(suivi: SuiviSinistreActivity, note: String) {
        // The button shows a dialog fragment tagged confirmDialog, which is waited for before its
        // dialog is read.
        suivi.findViewById<View>(R.id.suivi_sinistre_floating_action_button).performClick()
        AppTest.waitUntil { suivi.supportFragmentManager.findFragmentByTag("confirmDialog") != null }
        val dialog = (suivi.supportFragmentManager.findFragmentByTag("confirmDialog") as DialogFragment).dialog as AlertDialog
        // The note goes into the first EditText found under the dialog's views.
        descendants(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(note)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The follow-up points of claim [numero] as the backend now gives them, newest first. */
    fun followUps(numero: String): ArrayList<SuiviSinistre> {
        var suivis: ArrayList<SuiviSinistre>? = null
        // Reads the follow-ups straight from the backend, so a write can be checked without the
        // screen.
        ApiRequest.getSuiviSinistre(null, null, null, numero) { suivis = it }
        AppTest.waitUntil { suivis != null }
        return suivis!!
    }

    /**
     * The current date as yyMMdd, for example 12 April 2025 gives "250412", the middle part of a
     * new follow-up key.
     */
    val today: String get() = SimpleDateFormat("yyMMdd", Locale.getDefault()).format(Date())
}

/** The jobs of a building's file for a syndic login against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class BuildingJobsTest {

    @Before
    fun login() {
        // Runs before each test with a syndic login and no user argument.
        AppTest.providers()
        AppTest.leaveLogin("syndic")
    }

    @Test
    fun buildingsAreListedSearchedRefreshedAndOneOpens() {
        // The buildings list is a drawer screen, so it is opened with drawer = true and the
        // preferences it cleared are restored.
        val list = open(ImmeubleActivity::class.java, null, drawer = true)
        val recycler = list.findViewById<RecyclerView>(R.id.immeuble_recycler_view)
        assertEquals(listOf("1000001", "1000002", "1000003"), rows(recycler, R.id.item_immeuble_cle_text_view))
        search(list, "mle")
        // The search "mle" leaves two buildings, in the order tapped next.
        assertEquals(listOf("RÉSIDENCE LES TILLEULS", "IMMEUBLE VOLTAIRE"), rows(recycler, R.id.item_immeuble_name_text_view))
        // Row 1 of the filtered list is building 1000003, whose key the started file gets.
        tap(recycler, 1, R.id.item_immeuble_card_view)
        assertEquals("1000003", started(list, DetailsImmeubleActivity::class.java).getParcelableExtra<Immeuble>(IntentName.DETAILS_IMMEUBLE)!!.cle)

        // The adapter is cleared so that a new one being set marks the end of the refresh.
        recycler.adapter = null
        // Leaves the login again, as refresh asks after a drawer screen signed out.
        AppTest.leaveLogin("syndic")
        refresh(list.findViewById(R.id.swipe_refresh_layout))
        AppTest.waitUntil { recycler.adapter != null }
        // The refresh lists all three buildings again, so row 2 is the third one.
        assertEquals("7 place Voltaire", rows(recycler, R.id.item_immeuble_adresse_text_view)[2])
    }

    @Test
    fun buildingFileShowsItsFiguresItsNotesAndItsCoOwners() {
        val file = BuildingScreens.file()
        assertEquals("12/06/2027", text(file, R.id.textview_renouvellement_value))
        assertEquals("5", text(file, R.id.textview_nombre_lots_value))
        assertEquals("A1234", text(file, R.id.textview_code_acces_value))

        // Card 3 is the notes. The note travels in the extra "note", and its text holds the
        // caretaker line.
        BuildingScreens.action(file, 3)
        assertTrue(started(file, BlocNoteActivity::class.java).getParcelableExtra<BlocNote>("note")!!.blocnote!!.contains("Gardien"))
        // Card 7 is the co-owners list, started with the building number and the flag that it
        // comes from a building.
        BuildingScreens.action(file, 7)
        val coOwners = started(file, CoproprietairesActivity::class.java)
        assertEquals("1000001", coOwners.getStringExtra(IntentName.NUM_IMMEUBLE))
        assertTrue(coOwners.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false))
    }

    @Test
    fun recentEventsOpenTheirFollowUpAndAllEventsOpenTheList() {
        val file = BuildingScreens.file()
        val recent = file.findViewById<RecyclerView>(R.id.recycler_view_vie_immeuble)
        // The recent events list its three types in this order.
        assertEquals(listOf("INTERV", "DEVIS", "URGENCE"), rows(recent, R.id.item_evenement_type))

        tap(recent, 0, R.id.item_evenement_card_view)
        // An INTERV row opens the intervention follow-up with its event.
        assertEquals("100000100001", started(file, InterventionActivity::class.java).getParcelableExtra<Evenement>(IntentName.EVENEMENT_SUIVI_INTERVENTION)!!.cleEvenement)
        tap(recent, 1, R.id.item_evenement_card_view)
        val quote = started(file, DevisActivity::class.java)
        // A DEVIS row opens the quotes with one entry per contractor, each numbered as event key,
        // dot, contractor.
        assertEquals(listOf("100000100002.NETPRO", "100000100002.PLOMBEX"), quote.getParcelableArrayListExtra<Devis>(IntentName.EVENEMENT_SUIVI_DEVIS)!!.map { it.numero })

        // The adapter is cleared so that the refresh icon's reload is seen as a new adapter.
        recent.adapter = null
        file.findViewById<View>(R.id.img_refresh_event).performClick()
        AppTest.waitUntil { recent.adapter != null }
        assertEquals(3, recent.adapter!!.itemCount)

        // Card 2 opens all events of the building.
        BuildingScreens.action(file, 2)
        val all = started(file, EvenementActivity::class.java)
        assertEquals("1000001", all.getStringExtra(IntentName.NUM_IMMEUBLE))
        assertTrue(all.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false))
    }

    @Test
    fun documentsOpenByFolderAndOneIsViewedAndShared() {
        val file = BuildingScreens.file()
        // Card 0 opens the document folders.
        BuildingScreens.action(file, 0)
        val folders = open(DossiersActivity::class.java, started(file, DossiersActivity::class.java))
        val folderList = folders.findViewById<RecyclerView>(R.id.dossier_recycler_view)
        assertEquals(listOf("ASSEMBLÉES GÉNÉRALES", "CONTRATS"), rows(folderList, R.id.item_dossier_name_text_view))

        // Row 1 is CONTRATS, whose documents open next.
        tap(folderList, 1, R.id.item_dossier_card_view)
        val documents = open(DocumentsActivity::class.java, started(folders, DocumentsActivity::class.java))
        val documentList = documents.findViewById<RecyclerView>(R.id.document_recycler_view)
        assertEquals(listOf("CONTRAT ASCENSEUR", "CONTRAT ASSURANCE"), rows(documentList, R.id.item_document_name_text_view))
        tap(documentList, 0, R.id.item_document_card_view)
        // A tapped document starts a chooser whose wrapped intent views the PDF that was saved in
        // the app's files folder.
        val viewer = started(documents) { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", viewer.type)
        assertTrue(viewer.dataString!!.endsWith("/files/CT0001.pdf"))

        // Without a PDF viewer the document opens in the app, which shares a copy.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With activity checks on, no app resolves the PDF view, so the tap opens the app's own
        // document screen.
        tap(documentList, 1, R.id.item_document_card_view)
        val inApp = started(documents, DocumentActivity::class.java)
        // Checks are turned off again, so the later starts are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        val document = open(DocumentActivity::class.java, inApp)
        assertEquals("CT0003", text(document, R.id.toolbar_title))
        document.findViewById<View>(R.id.button_envoyer).performClick()
        // Send starts a chooser for a result, and this waits for it; by then the copy CT0003.pdf
        // must hold data.
        AppTest.waitUntil { shadowOf(document).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        assertTrue(document.getFileStreamPath("CT0003.pdf").length() > 0)
        // The wrapped send intent carries the document's label as its subject.
        val send = shadowOf(document).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Contrat assurance", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // Closing the list opens the buildings and finishes the list.
        shadowOf(documents).clickMenuItem(android.R.id.home)
        // The home item starts the buildings list.
        started(documents, ImmeubleActivity::class.java)
        assertTrue(documents.isFinishing)
    }

    @Test
    fun balanceSheetDrillsDownToAnArchivedCallOfFundsAndToTheDocumentOfALine() {
        val file = BuildingScreens.file()
        // Card 1 is followed by a tap on one of the file's accounting layouts, here the balance
        // sheet.
        BuildingScreens.action(file, 1)
        file.bilanLinearLayout.performClick()
        val bilan = open(BilanSyndicatActivity::class.java, started(file, BilanSyndicatActivity::class.java))
        val accounts = bilan.findViewById<RecyclerView>(R.id.bilan_syndicat_recycler_view)
        assertEquals(listOf("1020", "4010", "4130", "5120", "7020"), rows(accounts, R.id.item_bilan_syndicat_cle_textview))

        // Row 2 is account 4130, whose list of co-owner sub-accounts opens with that number in its
        // title.
        tap(accounts, 2, R.id.item_bilan_syndicat_card_view)
        val coOwners = open(BilanSyndicatListeComptesActivity::class.java, started(bilan, BilanSyndicatListeComptesActivity::class.java))
        assertEquals("Bilan 4130", BuildingScreens.title(coOwners))
        val subAccounts = coOwners.findViewById<RecyclerView>(R.id.bilan_syndicat_liste_comptes_recycler_view)
        assertEquals("M. BERNARD Louis", rows(subAccounts, R.id.item_bilan_syndicat_nom_textview)[0])
        tap(subAccounts, 0, R.id.item_bilan_syndicat_card_view)
        val account = open(BilanSyndicatDetailsCompteActivity::class.java, started(coOwners, BilanSyndicatDetailsCompteActivity::class.java))
        val lines = account.findViewById<RecyclerView>(R.id.bilan_syndicat_details_compte_recycler_view)
        // Row 3 of the first co-owner's lines is a call of funds, which opens its archived
        // document AR0002.
        assertEquals("Appel de fonds T2 2025", rows(lines, R.id.item_bilan_syndicat_details_compte_nom_textview)[3])
        tap(lines, 3, R.id.item_bilan_syndicat_details_compte_card_view)
        val archive = started(account, EtatArchiveDocumentActivity::class.java)
        assertEquals("AR0002", archive.getParcelableExtra<EtatArchive>(IntentName.ETAT_ARCHIVE)!!.cle)
        assertTrue(archive.getStringExtra(IntentName.ETAT_ARCHIVE_URL)!!.endsWith("/files/AR0002.pdf"))
        // Home from an account's lines starts the buildings list too.
        shadowOf(account).clickMenuItem(android.R.id.home)
        started(account, ImmeubleActivity::class.java)

        // Row 1 is account 4010. The first line of its first sub-account opens invoice FA0001 in
        // the document screen.
        tap(accounts, 1, R.id.item_bilan_syndicat_card_view)
        val suppliers = open(BilanSyndicatListeComptesActivity::class.java, started(bilan, BilanSyndicatListeComptesActivity::class.java))
        tap(suppliers.findViewById(R.id.bilan_syndicat_liste_comptes_recycler_view), 0, R.id.item_bilan_syndicat_card_view)
        val supplier = open(BilanSyndicatDetailsCompteActivity::class.java, started(suppliers, BilanSyndicatDetailsCompteActivity::class.java))
        tap(supplier.findViewById(R.id.bilan_syndicat_details_compte_recycler_view), 0, R.id.item_bilan_syndicat_details_compte_card_view)
        val invoice = started(supplier, DocumentActivity::class.java)
        assertEquals("FA0001", invoice.getParcelableExtra<Document>(IntentName.DOCUMENT)!!.numero)
        assertTrue(invoice.getStringExtra(IntentName.DOCUMENT_URL)!!.endsWith("/files/FA0001.pdf"))
    }

    @Test
    fun expenseStatementOfTheYearGroupsByKeyOpensALineAndGoesBackAYear() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 1)
        file.etatDepenseLinearLayout.performClick()
        val statement = open(EtatDepenseActivity::class.java, started(file, EtatDepenseActivity::class.java))
        // The statement covers the 2025 financial year, with its total debit.
        assertEquals("Dépenses du 01/01/2025 au 31/12/2025", text(statement, R.id.date_debut_exercice_textview))
        assertEquals("845.50€", text(statement, R.id.debit_textview))
        val list = statement.findViewById<RecyclerView>(R.id.etat_depense_recycler_view)
        // Row 0 is the header of key group 01 with the group's total, and row 1 is its first
        // expense.
        assertEquals("01 - Charges générales (700.00€)", BuildingScreens.cell(list, 0, R.id.item_etat_depense_header_section_textview))
        assertEquals("Nettoyage", BuildingScreens.cell(list, 1, R.id.item_etat_depense_nom_textview))

        tap(list, 1, R.id.item_etat_depense_card_view)
        // The detail title joins the account number and the label of the tapped expense.
        val detail = open(EtatDepenseDetailActivity::class.java, started(statement, EtatDepenseDetailActivity::class.java))
        assertEquals("Détails 6140 - Nettoyage", BuildingScreens.title(detail))
        tap(detail.findViewById(R.id.etat_depense_detail_recycler_view), 0, R.id.item_etat_depense_detail_card_view)
        assertTrue(started(detail, DocumentActivity::class.java).getStringExtra(IntentName.DOCUMENT_URL)!!.endsWith("/files/FA0004.pdf"))

        val label = statement.findViewById<TextView>(R.id.date_debut_exercice_textview)
        (label.parent as ViewGroup).getChildAt(0).performClick()
        // Waits for the 2024 total as the sign that the previous year has loaded.
        AppTest.waitUntil { text(statement, R.id.debit_textview) == "300.00€" }
        assertEquals("Etat des dépenses (N-1)", BuildingScreens.title(statement))
        assertEquals("Dépenses du 01/01/2024 au 31/12/2024", label.text.toString())
    }

    @Test
    fun worksShowTheirBudgetInstalmentsAndExpenses() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 1)
        file.travauxLinearLayout.performClick()
        val works = open(EtatDepenseTravaux::class.java, started(file, EtatDepenseTravaux::class.java))
        val list = works.findViewById<RecyclerView>(R.id.etat_depense_travaux_recycler_view)
        // At first only TR02 is listed; the switch brings TR01 to the top.
        assertEquals(listOf("TR02 - Remplacement de l'interphone"), rows(list, R.id.item_etat_depense_travaux_cle_textview))
        works.findViewById<SwitchCompat>(R.id.switch_button).performClick()
        assertEquals("TR01 - Ravalement de façade", rows(list, R.id.item_etat_depense_travaux_cle_textview)[0])

        // Tapping row 0 selects the work, which the budget and expense layouts then use.
        tap(list, 0, R.id.item_etat_depense_travaux_card_view)
        works.budgetLinearLayout.performClick()
        val budget = open(BudgetTravauxActivity::class.java, started(works, BudgetTravauxActivity::class.java))
        // The budget totals 100% and 48000.00€.
        assertEquals("100.00%", text(budget, R.id.total_pourcentage_textview))
        assertEquals("48000.00€", text(budget, R.id.total_montant_textview))
        val instalments = budget.findViewById<RecyclerView>(R.id.budget_travaux_recycler_view)
        assertEquals("Echéances déjà appelées :", BuildingScreens.cell(instalments, 0, R.id.item_budget_travaux_libelle_textview))
        assertEquals("1 - Appel travaux ravalement n°1", BuildingScreens.cell(instalments, 1, R.id.item_budget_travaux_row_libelle_textview))
        // Rows 0 and 2 are section headers and row 1 is an instalment already called.
        assertEquals("Echéances à appeler :", BuildingScreens.cell(instalments, 2, R.id.item_budget_travaux_libelle_textview))
        tap(instalments, 1, R.id.item_budget_travaux_row_card_view)
        val calls = started(budget, BilanSyndicatDetailsCompteActivity::class.java)
        // An instalment opens the lines of account TR01, flagged as coming from a building.
        assertEquals("TR01", calls.getStringExtra(IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE))
        assertTrue(calls.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false))

        tap(list, 0, R.id.item_etat_depense_travaux_card_view)
        works.etatDepenseTravauxLinearLayout.performClick()
        // The toast count before the expenses screen opens, so that any toast it shows would be
        // seen.
        val toasts = ShadowToast.shownToastCount()
        val expenses = open(EtatDepenseActivity::class.java, started(works, EtatDepenseActivity::class.java))
        assertEquals("12500.00€", text(expenses, R.id.debit_textview))
        assertEquals(toasts, ShadowToast.shownToastCount())
        // Opened from the works, the expenses screen shows no year dates and lists the expenses it
        // was given.
        assertEquals("", text(expenses, R.id.date_debut_exercice_textview))
        assertEquals("Acompte ravalement", expenses.intent.getParcelableArrayListExtra<EtatDepense>(IntentName.ETAT_DEPENSES)!!.single().libelle)
    }

    @Test
    fun claimsOpenTheirDetailsPartiesAndFollowUpAndANoteIsAdded() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 4)
        // Card 4 opens the claims of the building.
        val claims = open(SinistresActivity::class.java, started(file, SinistresActivity::class.java))
        val list = claims.findViewById<RecyclerView>(R.id.sinistres_recycler_view)
        assertEquals(listOf("1000001SIN00001"), rows(list, R.id.item_sinistre_cle_text_view))
        tap(list, 0, R.id.item_sinistre_card_view)
        val details = open(DetailsSinistreActivity::class.java, started(claims, DetailsSinistreActivity::class.java))
        // The claim's details show the insurer, the contract and its number, then the injured
        // co-owner and their key.
        assertEquals("ASSURIMMO - Contrat multirisque immeuble - MRI-445566", text(details, R.id.sinistre_contrat_value_text_view))
        assertEquals("Mme PETIT Claire - 100000100002", text(details, R.id.sinistre_nom_lese_value_text_view))
        // Tapping the injured party opens that co-owner's file.
        details.findViewById<View>(R.id.sinistre_nom_lese_value_text_view).performClick()
        assertEquals("100000100002", started(details, DetailsCoproprietaireActivity::class.java).getParcelableExtra<Coproprietaire>(IntentName.DETAILS_COPROPRIETAIRE)!!.cle)
        // Tapping the contractor opens its details.
        details.findViewById<View>(R.id.sinistre_intervenant_value_text_view).performClick()
        assertEquals("ASSURIMO", started(details, DetailsIntervenantActivity::class.java).getParcelableExtra<Intervenant>(IntentName.DETAILS_INTERVENANT)!!.cle)

        ((details.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // The view tapped just above is the first child nested in the content's first two groups,
        // and it starts the follow-up.
        val suivi = open(SuiviSinistreActivity::class.java, started(details, SuiviSinistreActivity::class.java))
        val points = suivi.findViewById<RecyclerView>(R.id.suivi_sinistre_recycler_view)
        assertEquals("Expertise prévue le 10 avril", rows(points, R.id.item_suivi_sinistre_description_text_view)[0])

        BuildingScreens.addFollowUp(suivi, "Rapport d'expertise reçu")
        // The new point is in once the list holds three, and it is listed first.
        AppTest.waitUntil { points.adapter!!.itemCount == 3 }
        assertEquals("Rapport d'expertise reçu", rows(points, R.id.item_suivi_sinistre_description_text_view)[0])
        val saved = BuildingScreens.followUps("1000001SIN00001").first()
        // The new key is the claim, today's date and a sequence, for example
        // "1000001SIN00001.250412.01".
        assertEquals("1000001SIN00001.${BuildingScreens.today}.01" to "Rapport d'expertise reçu", saved.cle to saved.description)
    }

    @Test
    fun contractsAreSearchedAndOpenTheirContractorAndDocument() {
        val file = BuildingScreens.file()
        // Card 5 opens the building's contracts.
        BuildingScreens.action(file, 5)
        val contracts = open(ContratsActivity::class.java, started(file, ContratsActivity::class.java))
        val list = contracts.findViewById<RecyclerView>(R.id.contrats_recycler_view)
        assertEquals(listOf("ASCLYON", "ASSURIMO", "NETPRO"), rows(list, R.id.item_contrat_cle_text_view))
        BuildingScreens.searchMenu(contracts, "net")
        // The search "net" leaves only the cleaning contract.
        assertEquals(listOf("Nettoyage parties communes"), rows(list, R.id.item_contrat_metier_text_view))

        tap(list, 0, R.id.item_contrat_card_view)
        assertEquals("NET PROPRETÉ", started(contracts, DetailsIntervenantActivity::class.java).getParcelableExtra<Intervenant>(IntentName.DETAILS_INTERVENANT)!!.nom)
        // The PDF icon of a row opens the contract's document rather than the contractor.
        tap(list, 0, R.id.item_contrat_pdf_image)
        assertTrue(started(contracts, DocumentActivity::class.java).getStringExtra(IntentName.DOCUMENT_URL)!!.endsWith("/files/CT0002.pdf"))
    }

    @Test
    fun lotsByTypeAreSearchedAndOneOpensItsOwner() {
        val file = BuildingScreens.file()
        // Card 6 opens the lots by type.
        BuildingScreens.action(file, 6)
        val lots = open(LotActivity::class.java, started(file, LotActivity::class.java))
        val tabs = lots.findViewById<TabLayout>(R.id.tabs)
        // The tabs are added after setup, so this waits for all four.
        AppTest.waitUntil { tabs.tabCount == 4 }
        assertEquals(listOf("Tout", "Appartement", "Cave", "Local commercial"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        // The "Tout" lot fragment sits inside a LotRoot's child fragments, so it is reached
        // through them.
        val all = lots.supportFragmentManager.fragments.filterIsInstance<LotRoot>().flatMap { it.childFragmentManager.fragments }.filterIsInstance<LotFragment>().first { it.typeLot == "Tout" }
        assertEquals(5, all.recyclerView.adapter!!.itemCount)

        BuildingScreens.searchMenu(lots, "petit")
        // The search "petit" leaves lot 1003, whose co-owner is Mme PETIT.
        assertEquals(listOf("1003 - APPARTEMENT"), rows(all.recyclerView, R.id.item_lot_type_text_view))
        tap(all.recyclerView, 0, R.id.item_lot_card_view)
        val lot = open(DetailsLotActivity::class.java, started(lots, DetailsLotActivity::class.java))
        assertEquals("100000100002 - Mme PETIT Claire", text(lot, R.id.details_lot_copro_value_text_view))
        lot.findViewById<View>(R.id.details_lot_copro_value_text_view).performClick()
        assertEquals("100000100002", started(lot, DetailsCoproprietaireActivity::class.java).getParcelableExtra<Coproprietaire>(IntentName.DETAILS_COPROPRIETAIRE)!!.cle)
    }

    @Test
    fun boardMembersAreMailedTextedAndListed() {
        val file = BuildingScreens.file()
        // Card 8 is tapped again before each of its choices: mail, SMS and list.
        BuildingScreens.action(file, 8)
        file.mailLinearLayout.performClick()
        val mail = started(file) { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mail chooser wraps an intent addressed to both board members.
        assertEquals(listOf("louis.bernard@exemple.fr", "sci.tilleuls@exemple.fr"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        BuildingScreens.action(file, 8)
        file.smsLinearLayout.performClick()
        // The SMS intent is found by its type, and the number goes in the "address" extra.
        assertEquals("0033611000001", started(file) { it.type == "vnd.android-dir/mms-sms" }.getStringExtra("address"))

        BuildingScreens.action(file, 8)
        file.listeLinearLayout.performClick()
        // The list choice opens the co-owners flagged as the board list.
        assertTrue(started(file, CoproprietairesActivity::class.java).getBooleanExtra(IntentName.IS_LISTE_CS, false))
    }

    @Test
    fun callRecordAndInterventionRequestOpenForTheBuilding() {
        val file = BuildingScreens.file()
        // Card 10 starts the request screen on fragment index 0, and card 9 starts it on index 1.
        BuildingScreens.action(file, 10)
        val intervention = started(file, DemandeActivity::class.java)
        assertEquals(0, intervention.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 0))
        BuildingScreens.action(file, 9)
        val call = started(file, DemandeActivity::class.java)
        assertEquals(1, call.getIntExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 0))
        // The request screen is a drawer screen, so it is opened with drawer = true.
        val demande = open(DemandeActivity::class.java, call, drawer = true)
        // The building label belongs to a part shown after setup, so this waits until the view
        // exists.
        AppTest.waitUntil { demande.findViewById<View>(R.id.demande_evenement_immeuble_textview) != null }
        assertEquals("RÉSIDENCE LES TILLEULS", text(demande, R.id.demande_evenement_immeuble_textview))
    }
}
