/*
 * Robolectric tests for gérance rules and error paths: rebuilding archive folders on refresh, a
 * regrouping account that has no tenants and no note, and a tenant whose owner is missing from the
 * owners list. Each test logs in first and opens the screen under test directly with a hand-built
 * intent. The error is then read either with errorShown, which finds the fragment tagged
 * returnDialog, or with awaitDialogMessage for a plain alert dialog.
 */
package com.example.gimini.gerance

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.awaitDialogMessage
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.Locataire
import com.example.gimini.gerance.GeranceScreens.action
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.owners
import com.example.gimini.gerance.GeranceScreens.refresh
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.detailsLocataire.controllers.DetailsLocataireActivity
import com.example.gimini.gerance.detailsProprietaire.controllers.DetailsProprietaireActivity
import com.example.gimini.gerance.etatArchive.controllers.EtatArchiveDossiersGeranceActivity
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.IntentName
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules and error paths the gérance jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class GeranceRulesTest {

    @Before
    fun login() = GeranceScreens.login()

    /** The message of the error dialog [activity] shows (ApiRequest's shared one or its own). */
    private fun errorShown(activity: AppCompatActivity): String {
        // Waits until a fragment tagged returnDialog is attached, then reads its message and
        // dismisses it.
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentByTag("returnDialog") != null }
        // The cast throws ClassCastException if a fragment of another type holds that tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("returnDialog") as AlertDialogCustom.ReturnDialogFragment
        return dialog.message.also { dialog.dismiss() }
    }

    @Test
    fun archiveRefreshGroupsTheNewListByItsOwnFolders() {
        // The intent starts with a single archive in Comptes rendus, so one folder, COMPTES
        // RENDUS, is shown at first.
        val first = ArchiPdf("RG0002", "pdf", "Compte rendu de gérance T4 2024", "2025-01-10", "Comptes rendus")
        val intent = Intent().putParcelableArrayListExtra(IntentName.LISTE_ETAT_ARCHIVES, arrayListOf(first))
            .putExtra(IntentName.CLE_PROPRIETAIRE, "PR00001").putExtra(IntentName.IS_FROM_PROPRIETAIRE, true)
        val folders = open(EtatArchiveDossiersGeranceActivity::class.java, intent)
        val list = folders.findViewById<RecyclerView>(R.id.etat_archive_dossier_gerance_recycler_view)
        assertEquals(listOf("COMPTES RENDUS"), rows(list, R.id.item_etat_archive_dossier_name_text_view))

        // Refreshing replaces the list with the owner's archives, which are spread over two
        // folders with one file each.
        refresh(folders.findViewById(R.id.swipe_refresh_layout_archive_dossier_gerance))
        AppTest.waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("COMPTES RENDUS", "FISCALITÉ"), rows(list, R.id.item_etat_archive_dossier_name_text_view))
        assertEquals(listOf("1 Fichier", "1 Fichier"), rows(list, R.id.item_etat_archive_dossier_number_text_view))
    }

    @Test
    fun aRegroupingAccountWithoutTenantsOrNotesSaysSo() {
        // PR00009 is taken from owners(), and its file is opened as if from the owners list.
        val regroup = owners().single { it.cle == "PR00009" }
        val file = open(DetailsProprietaireActivity::class.java, Intent().putExtra(IntentName.DETAILS_PROPRIETAIRE, regroup)
            .putExtra(IntentName.IS_FROM_PROPRIETAIRE, true))

        // Action 2 (tenants) brings up the returnDialog error, while action 4 (notes) shows a
        // plain dialog with the no-note message.
        action(file, R.id.recycler_view_details_proprietaire_action, 2)
        assertEquals(ErrorCustomCode.ERROR_LISTE_LOCATAIRES_FROM_DETAILS_PROPRIETAIRE.displayName, errorShown(file))

        action(file, R.id.recycler_view_details_proprietaire_action, 4)
        val noNote = "Il semblerait qu'aucune note soit disponible pour ce propriétare."
        assertEquals(noNote, awaitDialogMessage { it == noNote })
    }

    @Test
    fun aTenantWhoseOwnerIsNotInTheOwnersListShowsTheError() {
        // owners() runs first, so the owner link searches a list that is already loaded; M.
        // INCONNU is not in it, which leads to ERROR_HELPER_GET_PROPRIETAIRE.
        owners()
        val tenant = Locataire("", "PR0000401", "M. ROUX Paul", "Habitation", "", "", "2024-01-01", "", "2027-12-31",
            "500.00", "40.00", "0.00", "", "", "", "M. INCONNU", "", "")
        val file = open(DetailsLocataireActivity::class.java, Intent().putExtra(IntentName.DETAILS_LOCATAIRE, tenant)
            .putExtra(IntentName.IS_FROM_LOCATAIRE, true))
        file.findViewById<View>(R.id.textview_proprietaire_lot_value).performClick()
        assertEquals(ErrorCustomCode.ERROR_HELPER_GET_PROPRIETAIRE.displayName, errorShown(file))
    }
}
