/*
 * Robolectric tests that walk the gérance screens: the owners list, an owner's file and its
 * actions, the owner's statement, archived statements, and the tenants list and a tenant's file.
 * Every test logs in through GeranceScreens.login in @Before, then either reaches a list from a
 * home tile with fromHome or opens a screen directly with open and an intent. Navigation is
 * checked by taking the intent a screen started with started and opening the next screen from that
 * same intent, so each step's extras feed the next screen. Expected keys, names and amounts are
 * the data these tests run against.
 */
package com.example.gimini.gerance

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.IsRegroup
import com.example.gimini.entity.Proprietaire
import com.example.gimini.gerance.GeranceScreens.action
import com.example.gimini.gerance.GeranceScreens.fromHome
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.search
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.gerance.comptabilite.controllers.SituationProprietaireActivity
import com.example.gimini.gerance.detailsLocataire.controllers.DetailsLocataireActivity
import com.example.gimini.gerance.detailsProprietaire.controllers.DetailsProprietaireActivity
import com.example.gimini.gerance.etatArchive.controllers.EtatArchiveDocumentGeranceActivity
import com.example.gimini.gerance.etatArchive.controllers.EtatArchiveDocumentsGeranceActivity
import com.example.gimini.gerance.etatArchive.controllers.EtatArchiveDossiersGeranceActivity
import com.example.gimini.gerance.locataire.controllers.LocatairesActivity
import com.example.gimini.gerance.proprietaire.controllers.ProprietairesActivity
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.document.controllers.DocumentActivity
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gérance jobs (owners, owner file, statement, archived statements, tenants, tenant file) against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class GeranceJobsTest {

    @Before
    fun login() = GeranceScreens.login()

    /** Home → Mes propriétaires → owner row [position]: the owner's file as the list opens it. */
    private fun ownerFile(position: Int): DetailsProprietaireActivity {
        // Index 1 matches the Mes propriétaires row, which follows the Consultation row in the
        // gérance home order.
        val list = fromHome(1, ProprietairesActivity::class.java)
        tap(list.findViewById(R.id.proprietaire_recycler_view), position, R.id.item_proprietaire_card_view)
        // The file is opened from the exact intent the list started, so it receives the list's
        // extras.
        return open(DetailsProprietaireActivity::class.java, started(list, DetailsProprietaireActivity::class.java))
    }

    @Test
    fun ownersAreListedSearchedAndRefreshed() {
        val list = fromHome(1, ProprietairesActivity::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.proprietaire_recycler_view)
        // Four owners listed by key in this order; PR00009 turns out below to be the regrouping
        // account.
        assertEquals(listOf("PR00001", "PR00002", "PR00003", "PR00009"), rows(recycler, R.id.item_proprietaire_cle_text_view))
        assertEquals("7 Place Voltaire - 69003 Lyon", rows(recycler, R.id.item_proprietaire_adresse_text_view)[2])

        // The search filters the same recycler in place, and each query starts from the full list:
        // girard keeps three rows, yet bellecour then brings back PR00003, which girard had left
        // out.
        search(list, "girard")
        assertEquals(listOf("PR00001", "PR00002", "PR00009"), rows(recycler, R.id.item_proprietaire_cle_text_view))
        search(list, "bellecour")
        assertEquals(listOf("PR00003"), rows(recycler, R.id.item_proprietaire_cle_text_view))

        // The login preferences are set again before the pull-to-refresh; afterwards the list
        // holds all four owners, so the refresh also drops the bellecour filter.
        AppTest.leaveLogin("gerance", "JDU")
        refresh(list.findViewById(R.id.swipe_refresh_layout))
        AppTest.waitUntil { recycler.adapter!!.itemCount == 4 }
    }

    @Test
    fun ownerFileShowsContactsBalanceLinkAndLeadsToDocumentsNotesAndTenants() {
        val file = ownerFile(0)
        // Owner 0 is PR00001; its toolbar shows the name as title and names the account it is
        // attached to, PR00009.
        assertEquals("M. GIRARD Pierre", file.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("Rattaché au compte PR00009", text(file, R.id.collapsing_toolbar_compte))
        assertEquals("Solde : 0.00€", text(file, R.id.collapsing_toolbar_solde))
        assertEquals("25 Rue Paul Bert 69003 Lyon", text(file, R.id.textview_adresse_value))
        assertEquals("pierre.girard@exemple.fr", text(file, R.id.textview_mail_value))

        file.findViewById<View>(R.id.collapsing_toolbar_image_button_phone).performClick()
        // This form of started takes a predicate and matches the dial intent by action; the phone
        // number arrives in tel: form with a 0033 prefix.
        assertEquals("tel:0033655000001", started(file) { it.action == Intent.ACTION_DIAL }.dataString)

        // Actions are addressed by position in the action list. As the screens started in these
        // tests show, 0 opens documents, 1 the statement, 2 the tenants, 3 the archives and 4 the
        // notes.
        action(file, R.id.recycler_view_details_proprietaire_action, 0)
        // The documents screen receives the owner key through the NUM_IMMEUBLE extra, and by then
        // the documents list stored in preferences contains RG0001.
        assertEquals("PR00001", started(file, DossiersActivity::class.java).getStringExtra(IntentName.NUM_IMMEUBLE))
        assertTrue(AppTest.preferences().getString("listeDocuments", "")!!.contains("RG0001"))

        action(file, R.id.recycler_view_details_proprietaire_action, 4)
        // The notes screen receives a BlocNote extra named note whose text mentions courriel.
        assertTrue(started(file, BlocNoteActivity::class.java).getParcelableExtra<BlocNote>("note")!!.blocnote!!.contains("courriel"))

        action(file, R.id.recycler_view_details_proprietaire_action, 2)
        // Tenants open as a drawer screen; the adapter may still be null right after open, hence
        // the wait.
        val tenants = open(LocatairesActivity::class.java, started(file, LocatairesActivity::class.java), drawer = true)
        val recycler = tenants.findViewById<RecyclerView>(R.id.locataire_recycler_view)
        AppTest.waitUntil { recycler.adapter != null }
        assertEquals(listOf("PR0000101"), rows(recycler, R.id.item_locataire_cle_text_view))

        // Clicking the account line opens the file of the regrouping account PR00009, whose own
        // account line reads Compte de regroupement.
        file.findViewById<View>(R.id.collapsing_toolbar_compte).performClick()
        val regroup = open(DetailsProprietaireActivity::class.java, started(file, DetailsProprietaireActivity::class.java))
        assertEquals("PR00009", text(regroup, R.id.textview_cleCopro_value))
        assertEquals("Compte de regroupement", text(regroup, R.id.collapsing_toolbar_compte))
    }

    @Test
    fun ownerStatementShowsLinesTotalsAndOpensADocument() {
        val file = ownerFile(0)
        action(file, R.id.recycler_view_details_proprietaire_action, 1)
        // The statement's title is built from the owner key.
        val statement = open(SituationProprietaireActivity::class.java, started(file, SituationProprietaireActivity::class.java))
        assertEquals("Situation PR00001", statement.title)
        val recycler = statement.findViewById<RecyclerView>(R.id.situation_proprietaire_recycler_view)
        assertEquals(listOf("Loyer janvier - M. BLANC", "Honoraires de gestion", "Virement au propriétaire"), rows(recycler, R.id.item_situation_proprietaire_nom_textview))
        assertEquals("05/01/25", rows(recycler, R.id.item_situation_proprietaire_date_textview)[0])
        // The totals are read only once the debit total is no longer empty. Debit and credit are
        // both 850.00€, and the balance reads 0.00€.
        AppTest.waitUntil { text(statement, R.id.total_debit_textview) != "" }
        assertEquals("0.00€", text(statement, R.id.solde_credit_textview))
        assertEquals("850.00€", text(statement, R.id.total_debit_textview))
        assertEquals("850.00€", text(statement, R.id.total_credit_textview))

        tap(recycler, 0, R.id.item_situation_proprietaire_card_view)
        // Tapping the first line opens a document whose URL ends with QT0001.pdf.
        assertTrue(started(statement, DocumentActivity::class.java).getStringExtra(IntentName.DOCUMENT_URL)!!.endsWith("/QT0001.pdf"))
    }

    @Test
    fun archivedStatementsOpenByFolderAndFileAndTheSharedCopyGoesOnCancel() {
        val file = ownerFile(0)
        action(file, R.id.recycler_view_details_proprietaire_action, 3)
        val folders = open(EtatArchiveDossiersGeranceActivity::class.java, started(file, EtatArchiveDossiersGeranceActivity::class.java))
        val folderList = folders.findViewById<RecyclerView>(R.id.etat_archive_dossier_gerance_recycler_view)
        assertEquals(listOf("COMPTES RENDUS", "FISCALITÉ"), rows(folderList, R.id.item_etat_archive_dossier_name_text_view))
        // Folders are named in upper case, and each one shows its file count, such as 1 Fichier.
        assertEquals("1 Fichier", rows(folderList, R.id.item_etat_archive_dossier_number_text_view)[0])

        tap(folderList, 0, R.id.item_etat_archive_dossier_card_view)
        val files = open(EtatArchiveDocumentsGeranceActivity::class.java, started(folders, EtatArchiveDocumentsGeranceActivity::class.java))
        val fileList = files.findViewById<RecyclerView>(R.id.etat_archives_gerance_recycler_view)
        assertEquals(listOf("Compte rendu de gérance T4 2024"), rows(fileList, R.id.item_etat_archive_name_text_view))

        tap(fileList, 0, R.id.item_etat_archive_card_view)
        val opened = started(files, EtatArchiveDocumentGeranceActivity::class.java)
        val url = opened.getStringExtra(IntentName.ETAT_ARCHIVE_URL)!!
        // The archived document's URL ends with RG0002.pdf, and the screen loads it through the
        // Google Docs embedded viewer with the URL appended unchanged.
        assertTrue(url.endsWith("/RG0002.pdf"))
        val document = open(EtatArchiveDocumentGeranceActivity::class.java, opened)
        assertEquals("RG0002", text(document, R.id.toolbar_title_gerance))
        assertEquals("https://docs.google.com/gview?embedded=true&url=$url", shadowOf(document.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // Sending writes a copy, RG0002.pdf, to the app's files and starts a chooser for a result,
        // wrapping a send intent addressed to the owner's mail.
        document.findViewById<View>(R.id.button_envoyer_gerance).performClick()
        // The wait only peeks, without consuming, so the chooser intent can still be taken from
        // the queue afterwards.
        AppTest.waitUntil { shadowOf(document).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        val copy = document.getFileStreamPath("RG0002.pdf")
        assertTrue(copy.length() > 0)
        val chooser = shadowOf(document).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("pierre.girard@exemple.fr", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // Returning RESULT_CANCELED to the chooser request makes the screen delete the copy.
        shadowOf(document).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertFalse(copy.exists())
    }

    @Test
    fun tenantsAreListedAndSearched() {
        // Index 2 matches the Mes locataires row of the gérance home.
        val list = fromHome(2, LocatairesActivity::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.locataire_recycler_view)
        AppTest.waitUntil { recycler.adapter != null }
        assertEquals(listOf("PR0000101", "PR0000201", "PR0000301"), rows(recycler, R.id.item_locataire_cle_text_view))

        // Searching filters on the name (noel) and also on other text: 69006 matches only
        // PR0000201.
        search(list, "noel")
        assertEquals(listOf("Mme Noel Sarah"), rows(recycler, R.id.item_locataire_name_text_view))
        search(list, "69006")
        assertEquals(listOf("PR0000201"), rows(recycler, R.id.item_locataire_cle_text_view))
    }

    @Test
    fun tenantFileShowsContactsAndLeadsToDocumentsArchivesNotesAndOwner() {
        // The tenants list is opened directly as a drawer screen, with no intent.
        val list = open(LocatairesActivity::class.java, null, drawer = true)
        tap(list.findViewById(R.id.locataire_recycler_view), 0, R.id.item_locataire_card_view)
        val intent = started(list, DetailsLocataireActivity::class.java)
        // The list marks the file as opened from the tenants list.
        assertTrue(intent.getBooleanExtra(IntentName.IS_FROM_LOCATAIRE, false))
        val file = open(DetailsLocataireActivity::class.java, intent)
        assertEquals("M. BLANC Thomas", file.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("Habitation", text(file, R.id.collapsing_toolbar_compte))
        assertEquals("M. GIRARD Pierre", text(file, R.id.textview_proprietaire_lot_value))
        assertEquals("850.00€", text(file, R.id.textview_loyer_value))
        assertEquals("90.00€", text(file, R.id.textview_charges_value))
        assertFalse(file.findViewById<View>(R.id.collapsing_toolbar_image_button_domicile).isClickable)

        // Tenant actions by position: 0 opens documents, 1 archives and 2 notes.
        action(file, R.id.recycler_view_details_locataire_action, 0)
        assertEquals("PR0000101", started(file, DossiersActivity::class.java).getStringExtra(IntentName.NUM_IMMEUBLE))
        action(file, R.id.recycler_view_details_locataire_action, 1)
        val archives = started(file, EtatArchiveDossiersGeranceActivity::class.java)
        assertEquals("PR0000101", archives.getStringExtra(IntentName.CLE_PROPRIETAIRE))
        // The archives screen receives the tenant key as CLE_PROPRIETAIRE and a single archive,
        // QT0001.
        assertEquals("QT0001", archives.getParcelableArrayListExtra<ArchiPdf>(IntentName.LISTE_ETAT_ARCHIVES)!!.single().numero)
        action(file, R.id.recycler_view_details_locataire_action, 2)
        assertTrue(started(file, BlocNoteActivity::class.java).getParcelableExtra<BlocNote>("note")!!.blocnote!!.contains("Bail"))

        // no owners list opened before: the owner's link loads it
        file.findViewById<View>(R.id.textview_proprietaire_lot_value).performClick()
        val owner = started(file, DetailsProprietaireActivity::class.java)
        // The owner arrives as a Proprietaire extra with key PR00001. The IS_REGROUP extra carries
        // 00009, which is PR00009, the account PR00001 is attached to, without its PR prefix.
        assertEquals("PR00001", owner.getParcelableExtra<Proprietaire>(IntentName.DETAILS_PROPRIETAIRE)!!.cle)
        assertEquals("00009", owner.getParcelableExtra<IsRegroup>(IntentName.IS_REGROUP)!!.isRegroup)
    }
}
