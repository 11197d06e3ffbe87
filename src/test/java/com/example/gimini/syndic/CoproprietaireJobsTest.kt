/*
 * Robolectric tests for the co-owner screens of a syndic login: the co-owner list (all co-owners,
 * one building or its board), a co-owner's file with contacts, balance and actions, and the
 * archived statements. Two helpers build the intents a building's file would send, and coOwnerFile
 * opens the first co-owner of building 1000001 from that list. Each step opens the activity that
 * the previous screen started and checks its rows, its intent extras or the shared preferences
 * written along the way. Lists that refresh have their adapter set to null first, so a wait can
 * tell when the refreshed data is in place.
 */
package com.example.gimini.syndic

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.EtatArchive
import com.example.gimini.entity.Lot
import com.example.gimini.gerance.GeranceScreens.action
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.search
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.mixte.blocnotes.controller.BlocNoteActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatDetailsCompteActivity
import com.example.gimini.syndic.coproprietaire.controllers.CoproprietairesActivity
import com.example.gimini.syndic.detailsCoproprietaire.controllers.DetailsCoproprietaireActivity
import com.example.gimini.syndic.document.controllers.DossiersActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDocumentActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDocumentsActivity
import com.example.gimini.syndic.etatArchive.controllers.EtatArchiveDossiersActivity
import com.example.gimini.syndic.lot.controllers.LotActivity
import com.example.gimini.utility.IntentName
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The co-owner jobs (list, file, archived statements) of a syndic login against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class CoproprietaireJobsTest {

    /**
     * Runs before every test, so each one starts with the same providers and syndic login.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic")
    }

    /** The co-owner list as a building's file opens it ([board]: from its "Conseil syndical" sheet). */
    private fun buildingList(building: String, board: Boolean = false): CoproprietairesActivity {
        // IS_FROM_IMMEUBLE is always set, and IS_LISTE_CS is added only for the board list.
        val intent = Intent().putExtra(IntentName.NUM_IMMEUBLE, building).putExtra(IntentName.IS_FROM_IMMEUBLE, true)
        if (board) intent.putExtra(IntentName.IS_LISTE_CS, true)
        return open(CoproprietairesActivity::class.java, intent, drawer = true)
    }

    /** Co-owner 100000100001 opened from the list of building 1000001. */
    private fun coOwnerFile(): DetailsCoproprietaireActivity {
        val list = buildingList("1000001")
        tap(list.findViewById(R.id.coproprietaires_recycler_view), 0, R.id.item_coproprietaire_card_view)
        return open(DetailsCoproprietaireActivity::class.java, started(list, DetailsCoproprietaireActivity::class.java))
    }

    @Test
    fun coOwnersOfAllOneBuildingOrTheBoardAreSearchedSortedAndRefreshed() {
        // A null intent opens the list of every co-owner, nine rows in total.
        val all = open(CoproprietairesActivity::class.java, null, drawer = true)
        val recycler = all.findViewById<RecyclerView>(R.id.coproprietaires_recycler_view)
        assertEquals(9, rows(recycler, R.id.item_coproprietaire_cle_text_view).size)
        // Searching "69006" keeps only the three co-owners of building 1000002.
        search(all, "69006")
        assertEquals(listOf("100000200001", "100000200002", "100000200003"), rows(recycler, R.id.item_coproprietaire_cle_text_view))
        tap(recycler, 2, R.id.item_coproprietaire_card_view)
        // Opened from the full list, the co-owner's file gets IS_FROM_COPROPRIETAIRE set to true.
        val fromAll = started(all, DetailsCoproprietaireActivity::class.java)
        assertEquals("M. et Mme LAMBERT", fromAll.getParcelableExtra<Coproprietaire>(IntentName.DETAILS_COPROPRIETAIRE)!!.nom)
        assertTrue(fromAll.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false))

        // commit writes the sort setting synchronously, so the list opened next already reads "1"
        // and sorts by name.
        AppTest.preferences().edit().putString("parametrageTriCoproprietaires", "1").commit()
        val building = buildingList("1000002")
        val byName = building.findViewById<RecyclerView>(R.id.coproprietaires_recycler_view)
        assertEquals(listOf("M. FAURE Alain", "M. et Mme LAMBERT", "Mme GARNIER Lucie"), rows(byName, R.id.item_coproprietaire_name_text_view))
        tap(byName, 0, R.id.item_coproprietaire_card_view)
        val fromBuilding = started(building, DetailsCoproprietaireActivity::class.java)
        // Opened from a building's list, the file gets IS_FROM_IMMEUBLE and not
        // IS_FROM_COPROPRIETAIRE.
        assertTrue(fromBuilding.getBooleanExtra(IntentName.IS_FROM_IMMEUBLE, false))
        assertFalse(fromBuilding.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, false))
        // The adapter is cleared so the wait below can only succeed once the refresh has set a new
        // one.
        byName.adapter = null
        AppTest.leaveLogin("syndic")
        refresh(building.findViewById(R.id.swipe_refresh_layout))
        AppTest.waitUntil { byName.adapter != null }
        // The name order survives the refresh and returns the same three names.
        assertEquals(listOf("M. FAURE Alain", "M. et Mme LAMBERT", "Mme GARNIER Lucie"), rows(byName, R.id.item_coproprietaire_name_text_view))

        // The board list of building 1000001 shows only two co-owners.
        val board = buildingList("1000001", board = true)
        assertEquals(listOf("M. BERNARD Louis", "SCI DES TILLEULS"),
            rows(board.findViewById(R.id.coproprietaires_recycler_view), R.id.item_coproprietaire_name_text_view))
    }

    @Test
    fun coOwnerFileShowsContactsAndBalanceAndLeadsToDocumentsAccountsArchivesLotsAndNotes() {
        val file = coOwnerFile()
        assertEquals("M. BERNARD Louis", file.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("4 avenue des Tilleuls 69003 LYON", text(file, R.id.textview_adresse_value))
        assertEquals("TIL001", text(file, R.id.textview_code_internet__value))
        // The balance arrives after the screen opens, so the test waits for the "Solde" text
        // before checking the amount.
        AppTest.waitUntil { text(file, R.id.collapsing_toolbar_solde).startsWith("Solde") }
        assertEquals("Solde débiteur : 570.00€", text(file, R.id.collapsing_toolbar_solde))

        file.findViewById<View>(R.id.collapsing_toolbar_image_button_phone).performClick()
        // The phone button starts a dial intent with the co-owner's number as a tel: URI.
        assertEquals("tel:0033611000001", started(file) { it.action == Intent.ACTION_DIAL }.dataString)
        file.findViewById<View>(R.id.collapsing_toolbar_image_button_email).performClick()
        // The email button starts an activity for result, and its EXTRA_INTENT holds the mail
        // intent with the co-owner's address.
        val mail = shadowOf(file).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("louis.bernard@exemple.fr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        action(file, R.id.recycler_view_details_coproprietaire_action, 0)
        val documents = started(file, DossiersActivity::class.java)
        // The documents screen gets the co-owner's key 100000100001 under NUM_IMMEUBLE, and
        // IS_FROM_COPROPRIETAIRE is read with a default of true, so the test fails unless the
        // extra is set to false.
        assertEquals("100000100001", documents.getStringExtra(IntentName.NUM_IMMEUBLE))
        assertFalse(documents.getBooleanExtra(IntentName.IS_FROM_COPROPRIETAIRE, true))
        // Opening the documents also stores a "listeDocuments" preference that must contain
        // AR0001.
        assertTrue(AppTest.preferences().getString("listeDocuments", "")!!.contains("AR0001"))

        action(file, R.id.recycler_view_details_coproprietaire_action, 1)
        val account = started(file, BilanSyndicatDetailsCompteActivity::class.java)
        // Action 1 opens the co-owner's account 413000001 with its lines; the funds call line
        // refers to archive AR0002.
        assertEquals("413000001", account.getStringExtra(IntentName.BILAN_SYNDICAT_NUM_DETAILS_COMPTE))
        val lines = account.getParcelableArrayListExtra<BilanDetailCompte>(IntentName.BILAN_SYNDICAT_DETAILS_COMPTE)!!
        assertEquals("AR0002", lines.single { it.libelle == "Appel de fonds T2 2025" }.numEtat)

        action(file, R.id.recycler_view_details_coproprietaire_action, 3)
        // Action 3 passes the co-owner's two lots as LISTE_LOTS.
        val lots = started(file, LotActivity::class.java).getParcelableArrayListExtra<Lot>(IntentName.LISTE_LOTS)!!
        assertEquals(listOf("1000001001", "1000001002"), lots.map { it.CLE })

        action(file, R.id.recycler_view_details_coproprietaire_action, 4)
        // Action 4 opens the notes screen with a BlocNote whose text contains "Président".
        assertTrue(started(file, BlocNoteActivity::class.java).getParcelableExtra<BlocNote>("note")!!.blocnote!!.contains("Président"))
    }

    @Test
    fun archivedStatementsOpenByTypeAndOneIsShared() {
        val file = coOwnerFile()
        action(file, R.id.recycler_view_details_coproprietaire_action, 2)
        val folders = open(EtatArchiveDossiersActivity::class.java, started(file, EtatArchiveDossiersActivity::class.java))
        val folderList = folders.findViewById<RecyclerView>(R.id.etat_archive_dossier_recycler_view)
        // Action 2 gives two archive folders, one per statement type.
        assertEquals(listOf("APPEL DE FONDS PRÉS. N°1", "APPEL DE FONDS PRÉS. N°2"), rows(folderList, R.id.item_etat_archive_dossier_name_text_view))

        tap(folderList, 1, R.id.item_etat_archive_dossier_card_view)
        val files = open(EtatArchiveDocumentsActivity::class.java, started(folders, EtatArchiveDocumentsActivity::class.java))
        val fileList = files.findViewById<RecyclerView>(R.id.etat_archives_recycler_view)
        // The second folder holds the single statement for the second quarter of 2025.
        assertEquals(listOf("APPEL DE FONDS T2 2025"), rows(fileList, R.id.item_etat_archive_name_text_view))

        tap(fileList, 0, R.id.item_etat_archive_card_view)
        val opened = started(files, EtatArchiveDocumentActivity::class.java)
        val url = opened.getStringExtra(IntentName.ETAT_ARCHIVE_URL)!!
        // The document URL ends with the archive key and ".pdf".
        assertTrue(url.endsWith("/AR0002.pdf"))
        val document = open(EtatArchiveDocumentActivity::class.java, opened)
        assertEquals("AR0002", text(document, R.id.toolbar_title))
        // the same screen rebuilt from a saved state (a rotation) loads it again
        assertEquals("AR0002", text(Robolectric.buildActivity(EtatArchiveDocumentActivity::class.java, opened).setup(Bundle()).get(), R.id.toolbar_title))
        // The WebView loads the PDF through the Google Docs viewer, with the archive URL appended
        // as its url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=$url", shadowOf(document.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        document.findViewById<View>(R.id.button_envoyer).performClick()
        // Sending shows a chooser once the document has been saved; the test waits for it, then
        // checks that a non-empty local file named AR0002 exists.
        AppTest.waitUntil { shadowOf(document).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        assertTrue(document.getFileStreamPath("AR0002").length() > 0)
        val send = shadowOf(document).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mail inside the chooser goes to the co-owner's address, and its subject is the
        // statement's label.
        assertEquals("louis.bernard@exemple.fr", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("Appel de fonds T2 2025", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /** A refresh groups the answer by its own types, not by those of the list the screen was given. */
    @Test
    fun archiveFolderRefreshShowsNewTypes() {
        // A single stale statement of type A1 is given to the screen as its starting list.
        val stale = arrayListOf(EtatArchive(cle = "AR0002", libelle = "Appel de fonds T2 2025", date = "2025-04-01", type = "A1"))
        val intent = Intent().putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES, stale).putExtra(IntentName.NUM_IMMEUBLE, "100000100001")
        val folders = open(EtatArchiveDossiersActivity::class.java, intent)
        val folderList = folders.findViewById<RecyclerView>(R.id.etat_archive_dossier_recycler_view)
        // The adapter is cleared so the wait below sees the list built from the refreshed answer.
        folderList.adapter = null
        AppTest.leaveLogin("syndic")
        refresh(folders.findViewById(R.id.swipe_refresh_layout))
        AppTest.waitUntil { folderList.adapter != null }
        // After the refresh, the folders come from the answer's own types, two of them, and not
        // from the one type in the list the screen was given.
        assertEquals(listOf("APPEL DE FONDS PRÉS. N°1", "APPEL DE FONDS PRÉS. N°2"), rows(folderList, R.id.item_etat_archive_dossier_name_text_view))
    }
}
