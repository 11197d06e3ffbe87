/*
 * Robolectric tests that drive the syndic screens reached from a building's file: the works
 * expense sheet, the balance sheet, the lot tabs, the notes and events, and claim follow-ups. Each
 * test opens a screen from the intent the previous screen started, then clicks, searches or taps
 * rows through the BuildingScreens and GeranceScreens helpers. It asserts on the texts of list
 * rows, on the extras of the next started intent or on a dialog. Screens load asynchronously, so
 * AppTest.waitUntil polls for a loaded state before any assertion.
 */
package com.example.gimini.syndic

import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.awaitDialogMessage
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Lot
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatActivity
import com.example.gimini.syndic.comptabilite.controllers.BilanSyndicatListeComptesActivity
import com.example.gimini.syndic.comptabilite.controllers.BudgetTravauxActivity
import com.example.gimini.syndic.comptabilite.controllers.EtatDepenseTravaux
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.lot.controllers.DetailsLotActivity
import com.example.gimini.syndic.lot.controllers.LotActivity
import com.example.gimini.syndic.lot.controllers.LotFragment
import com.example.gimini.syndic.lot.controllers.LotRoot
import com.example.gimini.syndic.sinistre.controllers.SuiviSinistreActivity
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.IntentName
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rules and error paths the building jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BuildingRulesTest {

    /**
     * Runs before every test, so each test starts from the same providers and syndic login and
     * never relies on screens left open by another test.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic")
    }

    @Test
    fun afterASearchTheWorksSheetOpensTheWorkTapped() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 1)
        file.travauxLinearLayout.performClick()
        val works = open(EtatDepenseTravaux::class.java, started(file, EtatDepenseTravaux::class.java))
        // The switch is turned on before the search, so the filter runs over the list the switch
        // produced.
        works.findViewById<SwitchCompat>(R.id.switch_button).performClick()
        BuildingScreens.searchMenu(works, "interphone")
        // Row 0 here is the first row of the filtered list, so the expected key TR02 shows that
        // the tapped work is the one the filter put at position 0.
        tap(works.findViewById(R.id.etat_depense_travaux_recycler_view), 0, R.id.item_etat_depense_travaux_card_view)
        works.budgetLinearLayout.performClick()
        // The budget action passes the selected work's key as BUDGET_TRAVAUX_CLE_TRAVAIL.
        assertEquals("TR02", started(works, BudgetTravauxActivity::class.java).getStringExtra(IntentName.BUDGET_TRAVAUX_CLE_TRAVAIL))
    }

    @Test
    fun settledAccountsAreListedOnlyWithTheSwitchOn() {
        val file = BuildingScreens.file("1000002")
        BuildingScreens.action(file, 1)
        file.bilanLinearLayout.performClick()
        val bilan = open(BilanSyndicatActivity::class.java, started(file, BilanSyndicatActivity::class.java))
        val accounts = bilan.findViewById<RecyclerView>(R.id.bilan_syndicat_recycler_view)
        // the bank account (5120) nets to zero
        assertEquals(listOf("4010", "4130"), rows(accounts, R.id.item_bilan_syndicat_cle_textview))
        bilan.findViewById<SwitchCompat>(R.id.switch_button).performClick()
        assertEquals(listOf("4010", "4130", "5120"), rows(accounts, R.id.item_bilan_syndicat_cle_textview))
        // Debit and credit columns line up row by row with the keys above: 4010 has a credit of
        // 290.00€ and 4130 a debit of 1240.00€, and 5120 shows 0.00€ on the credit side and an
        // empty debit, since it nets to zero.
        assertEquals(listOf("", "1240.00€", ""), rows(accounts, R.id.item_bilan_syndicat_debit_textview))
        assertEquals(listOf("290.00€", "", "0.00€"), rows(accounts, R.id.item_bilan_syndicat_credit_textview))

        // co-owner 00003 has no entries yet
        tap(accounts, 1, R.id.item_bilan_syndicat_card_view)
        // Row 1 is account 4130, and its sub-accounts open in the co-owner account list.
        val coOwners = open(BilanSyndicatListeComptesActivity::class.java, started(bilan, BilanSyndicatListeComptesActivity::class.java))
        val subAccounts = coOwners.findViewById<RecyclerView>(R.id.bilan_syndicat_liste_comptes_recycler_view)
        // With the switch off, co-owner 00003 is hidden; turning the switch on adds it after the
        // other two.
        assertEquals(listOf("00001", "00002"), rows(subAccounts, R.id.item_bilan_syndicat_cle_textview))
        coOwners.findViewById<SwitchCompat>(R.id.switch_button).performClick()
        assertEquals(listOf("00001", "00002", "00003"), rows(subAccounts, R.id.item_bilan_syndicat_cle_textview))
    }

    @Test
    fun backFromALotTheSearchStillShowsAndATapOpensTheLotShown() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 6)
        // The controller is kept, not only the activity, so the test can pause and resume the
        // screen as if it were returning from the lot details.
        val controller = Robolectric.buildActivity(LotActivity::class.java, started(file, LotActivity::class.java)).setup()
        val lots = controller.get()
        // The lot tabs are child fragments of a LotRoot, so the "Tout" tab is found through each
        // LotRoot's child fragment manager and used only once it is resumed.
        AppTest.waitUntil { lots.supportFragmentManager.fragments.filterIsInstance<LotRoot>().flatMap { it.childFragmentManager.fragments }.any { it is LotFragment && it.typeLot == "Tout" && it.isResumed } }
        val all = lots.supportFragmentManager.fragments.filterIsInstance<LotRoot>().flatMap { it.childFragmentManager.fragments }.filterIsInstance<LotFragment>().first { it.typeLot == "Tout" }
        BuildingScreens.searchMenu(lots, "cave")
        tap(all.recyclerView, 0, R.id.item_lot_card_view)
        started(lots, DetailsLotActivity::class.java)

        // After the return, the "cave" filter must still be applied, and a tap on row 0 must open
        // lot 1000001002, the row actually shown.
        controller.pause().resume()
        assertEquals(listOf("1002 - CAVE"), rows(all.recyclerView, R.id.item_lot_type_text_view))
        tap(all.recyclerView, 0, R.id.item_lot_card_view)
        assertEquals("1000001002", started(lots, DetailsLotActivity::class.java).getParcelableExtra<Lot>(IntentName.DETAILS_LOT)!!.CLE)
    }

    @Test
    fun theAllTabSearchesWhatItShowsAfterItsPageWasRebuilt() {
        val file = BuildingScreens.file()
        BuildingScreens.action(file, 6)
        val lots = open(LotActivity::class.java, started(file, LotActivity::class.java))
        val pager = lots.findViewById<ViewPager>(R.id.viewPager)
        // The pager has four pages once its adapter has loaded; page 3 is far enough from page 0
        // for the first page to be removed.
        AppTest.waitUntil { pager.adapter?.count == 4 }
        val all = lots.supportFragmentManager.fragments.filterIsInstance<LotRoot>().flatMap { it.childFragmentManager.fragments }.filterIsInstance<LotFragment>().first { it.typeLot == "Tout" }
        pager.setCurrentItem(3, false)
        // Waiting until the "Tout" fragment is no longer added shows that its page was torn down
        // before the test returns to it.
        AppTest.waitUntil { !all.isAdded }
        pager.setCurrentItem(0, false)
        AppTest.waitUntil { all.isResumed }
        BuildingScreens.searchMenu(lots, "cave")
        // The list is looked up again in the fragment's current view because that view was rebuilt
        // when the page came back.
        assertEquals(listOf("1002 - CAVE"), rows(all.requireView().findViewById(R.id.lot_recycler_view), R.id.item_lot_type_text_view))
    }

    @Test
    fun aBuildingWithoutNotesOrEventsSaysSo() {
        // For building 1000002, action 3 brings up this no-note message.
        BuildingScreens.action(BuildingScreens.file("1000002"), 3)
        val noNote = "Il semblerait qu'aucune note soit disponible pour cet immeuble."
        assertEquals(noNote, awaitDialogMessage { it == noNote })

        // A building built locally with key 1000009 and every other field empty, opened directly
        // in its details screen.
        val empty = Immeuble("1000009", "SANS ÉVÉNEMENT", "", "", "", "", "", "", "", "", "", "", "", "")
        val file = open(DetailsImmeubleActivity::class.java, Intent().putExtra(IntentName.DETAILS_IMMEUBLE, empty))
        BuildingScreens.action(file, 2)
        // The error dialog is shown asynchronously under the tag "returnDialog", so the test waits
        // for it before casting.
        AppTest.waitUntil { file.supportFragmentManager.findFragmentByTag("returnDialog") != null }
        val dialog = file.supportFragmentManager.findFragmentByTag("returnDialog") as AlertDialogCustom.ReturnDialogFragment
        // For this building, action 2 ends with the JSON decode error message.
        assertEquals(ErrorCustomCode.ERROR_JSON_DECODE.displayName, dialog.message)
    }

    @Test
    fun aSecondFollowUpOfTheDayTakesTheNextNumber() {
        // The claim's current follow-ups are read first and passed to the screen as its list.
        val points = BuildingScreens.followUps("1000002SIN00001")
        val suivi = open(SuiviSinistreActivity::class.java, Intent().putParcelableArrayListExtra(IntentName.LISTE_SUIVI_SINISTRE, points)
            .putExtra(IntentName.NUM_SINISTRE, "1000002SIN00001").putExtra(IntentName.NUM_IMMEUBLE, "1000002"))
        val list = suivi.findViewById<RecyclerView>(R.id.suivi_sinistre_recycler_view)
        BuildingScreens.addFollowUp(suivi, "Relance de l'assureur")
        // The list grows from two to three rows, so each wait confirms that one follow-up was
        // saved and shown.
        AppTest.waitUntil { list.adapter!!.itemCount == 3 }
        BuildingScreens.addFollowUp(suivi, "Accord de l'assureur")
        AppTest.waitUntil { list.adapter!!.itemCount == 4 }
        // Follow-up keys are the claim number, today's date and a two-digit counter, for example
        // 1000002SIN00001.<today>.01, then .02; the list comes back newest first.
        val day = "1000002SIN00001.${BuildingScreens.today}"
        assertEquals(listOf("$day.02", "$day.01"), BuildingScreens.followUps("1000002SIN00001").take(2).map(SuiviSinistre::cle))
    }
}
