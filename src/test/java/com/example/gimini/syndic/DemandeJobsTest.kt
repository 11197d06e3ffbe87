/*
 * Drives the three tabs of DemandeActivity (intervention, call, quote) and the
 * DemandeChoisirActivity picker under Robolectric. Each test fills a form the way a user would,
 * sends it, then checks both that the form is reset and what the backend returns through
 * ApiRequest for the key that was sent. Most helpers follow one pattern: click a card, capture the
 * intent the activity started with `started`, then answer it and hand the result back with
 * receiveResult so the caller's result handling runs. Every test depends on login() having run
 * first. The remaining tests cover parcelling a Demande inside a Bundle, recreating the activity
 * with report photos, and the picker's visit mode.
 */
package com.example.gimini.syndic

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.gimini.AppTest
import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Demande
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Intervention
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Utilisateur
import com.example.gimini.gerance.GeranceScreens.installCamera
import com.example.gimini.gerance.GeranceScreens.open
import com.example.gimini.gerance.GeranceScreens.rows
import com.example.gimini.gerance.GeranceScreens.snackbars
import com.example.gimini.gerance.GeranceScreens.started
import com.example.gimini.gerance.GeranceScreens.tap
import com.example.gimini.gerance.GeranceScreens.text
import com.example.gimini.mixte.photo.controllers.PhotoFullScreenActivity
import com.example.gimini.syndic.demande.controllers.DemandeActivity
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.syndic.demande.controllers.DemandeDevisFragment
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.IntentName
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The request jobs (intervention, call, quote) and their picker, for a syndic login (user JDU) against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class DemandeJobsTest {

    /**
     * JUnit runs this before each test method, so every test starts from the same providers and
     * login state. The picker test then calls leaveLogin again to switch to a mixte session for
     * its whole run.
     */
    @Before
    fun login() {
        AppTest.providers()
        AppTest.leaveLogin("syndic", "JDU")
        installCamera()
    }

    /** DemandeActivity on tab [index], as the drawer opens it, or as a building's file does with [building]. */
    private fun demande(index: Int, building: Immeuble? = null): DemandeActivity {
        // The index picks the ViewPager tab. The tests use 0 for intervention, 1 for call and 2
        // for quote.
        val intent = Intent().putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, index)
        // With a building, the extras carry the parcelled Immeuble, its key under NUM_IMMEUBLE and
        // the IS_FROM_IMMEUBLE flag. The first test then expects that building's name to be
        // prefilled in the form.
        if (building != null) intent.putExtra(IntentName.IMMEUBLE, building).putExtra(IntentName.NUM_IMMEUBLE, building.cle)
            .putExtra(IntentName.IS_FROM_IMMEUBLE, true)
        return open(DemandeActivity::class.java, intent, drawer = true)
    }

    /** Taps [cardId], opens the picker it starts, taps its row [position] and hands the picker's result back. */
    private fun choose(caller: Activity, cardId: Int, position: Int, rowCardId: Int) {
        caller.findViewById<View>(cardId).performClick()
        // The intent the caller just launched toward the picker serves twice: it opens the picker,
        // and it is the request that receiveResult matches against the caller's pending
        // startActivityForResult.
        val request = started(caller, DemandeChoisirActivity::class.java)
        val picker = open(DemandeChoisirActivity::class.java, request)
        tap(picker.findViewById(R.id.demande_choisir_recycler_view), position, rowCardId)
        // The result code and intent are read from the picker's shadow after the tap, so the
        // caller sees exactly what the picker set. The picker test shows that this code is 200,
        // not Activity.RESULT_OK.
        shadowOf(caller).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Taps [cardId], ticks rows [positions] of the multi-select dialog it opens, then "Ok". */
    private fun select(caller: Activity, cardId: Int, vararg positions: Int) {
        caller.findViewById<View>(cardId).performClick()
        // This waits for the latest dialog to be a showing AlertDialog, so the helper does not
        // grab a dialog that is not up yet or an older one.
        AppTest.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The row card id is fixed to the co-owner card, so this helper only fits dialogs whose
        // rows use that layout. Both callers below are of that kind.
        for (position in positions) tap(dialog.findViewById(R.id.recyclerView)!!, position, R.id.item_coproprietaire_card_view)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the dialog to close lets the positive button's handler finish before the
        // caller reads the card text it updates.
        AppTest.waitUntil { !dialog.isShowing }
    }

    /** Taps the photos card, then "take a photo"; the camera writes the file it was given. */
    private fun takePhoto(demande: DemandeActivity, cardId: Int): File {
        demande.findViewById<View>(cardId).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.prendre_photo_linearlayout).performClick()
        // The capture intent names its target with the EXTRA_OUTPUT Uri. The last path segment of
        // that Uri gives the file name inside the app's pictures directory.
        val camera = started(demande) { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val file = File(demande.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // The test writes a 64x48 JPEG into the exact file the activity asked the camera to fill,
        // so the activity later finds real image bytes there.
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result data is null because an image capture with EXTRA_OUTPUT hands back the
        // picture through that file, not through the intent.
        shadowOf(demande).receiveResult(camera, Activity.RESULT_OK, null)
        return file
    }

    /** Taps the photos card, then "choose an existing one"; the gallery hands back a JPEG of the cache in clipData. */
    private fun pickPhoto(demande: DemandeActivity, cardId: Int): File {
        // READ_MEDIA_IMAGES is held before the tap, so the existing-photo choice runs with media
        // access already granted.
        shadowOf(demande.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        demande.findViewById<View>(cardId).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.choisir_existante_linearlayout).performClick()
        val chooser = started(demande) { it.action == Intent.ACTION_CHOOSER }
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser must wrap an ACTION_GET_CONTENT intent that allows several picks. Comparing
        // both values as one list shows both of them if the check fails.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, true), listOf(gallery.action, gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)))
        val picked = File(demande.cacheDir, "gallery.jpg")
        FileOutputStream(picked).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The picked file comes back as a raw Uri inside clipData, the shape a multiple selection
        // takes, instead of in the intent's data field.
        shadowOf(demande).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(picked)) })
        // The activity stores its own file for the pick in the pictures directory, which the first
        // test finds 1080 pixels high rather than 48. single() fails on zero or several files, so
        // a leftover file from an earlier photo would also fail here.
        return demande.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
    }

    /** Swipes row [position] of [list] away through the swipe handler attached to it. */
    private fun swipe(list: RecyclerView, position: Int) {
        // ItemTouchHelper is an ItemDecoration, and attachToRecyclerView adds it to the list as
        // one. It is therefore found among the decorations, and exactly one must be attached.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is a private field of ItemTouchHelper, so it is read by reflection. Calling
        // its onSwiped directly triggers the swipe handling without simulating touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val holder = list.findViewHolderForAdapterPosition(position)!!
        // The movement flags pack idle, swipe and drag directions 8 bits apart. For LEFT-only
        // swipe and no drag the value is 4 | 4 shl 8 = 0x404, and shr 8 gives 4. A drag direction
        // or a second swipe direction would change the result.
        assertEquals(ItemTouchHelper.LEFT, callback.getMovementFlags(list, holder) shr 8)
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
    }

    /**
     * Sets a field's text directly, without key events.
     */
    private fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** Taps "Envoyer" and gives the rest of the snackbar that then shows, after its [start] (the key of a sent request). */
    private fun send(demande: DemandeActivity, start: String): String {
        val toolbar = demande.findViewById<Toolbar>(R.id.toolbar)
        // The send item only exists once the toolbar menu has been built, so the helper waits for
        // it before performing the action.
        AppTest.waitUntil { toolbar.menu.findItem(R.id.menu_envoyer) != null }
        toolbar.menu.performIdentifierAction(R.id.menu_envoyer, 0)
        // Success and validation failure both show a snackbar, so the prefix decides which message
        // the caller expects. For a sent request the remainder is the new key; for the
        // empty-fields message it is "".
        AppTest.waitUntil { snackbars(demande).any { it.startsWith(start) } }
        return snackbars(demande).first { it.startsWith(start) }.removePrefix(start)
    }

    /**
     * NATIVE graphics mode makes Bitmap compression and decoding work on real pixels, which the
     * JPEG writes, the full-screen bitmap and the 1080-pixel height check all need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun interventionRequestFromABuildingFileWithAPhotoIsSentAndTheFormReset() {
        val demande = demande(0, BuildingScreens.building("1000001"))
        assertEquals("RÉSIDENCE LES TILLEULS", text(demande, R.id.demande_intervention_immeuble_textview))
        // Row 3 of the contractor picker is the one whose name the next line expects on the card.
        choose(demande, R.id.demande_intervention_intervenant_card_view, 3, R.id.item_intervenant_card_view)
        assertEquals("PLOMBERIE EXPRESS", text(demande, R.id.demande_intervention_intervenant_textview))
        type(demande, R.id.demande_intervention_titre_textview, "Fuite au 2e")
        type(demande, R.id.demande_intervention_message_textview, "Colonne d'eau à reprendre")

        // This list holds the form's photos and is checked after each add, swipe and send.
        val photos = demande.findViewById<RecyclerView>(R.id.demande_intervention_photos_recycler_view)
        val first = takePhoto(demande, R.id.demande_intervention_photos_card_view)
        tap(photos, 0, R.id.item_demande_photo_card_view)
        // Tapping a photo starts the full-screen viewer with the photo's absolute path as a string
        // extra. The viewer must decode that path into a bitmap.
        val shown = started(demande, PhotoFullScreenActivity::class.java)
        assertEquals(first.absolutePath, shown.getStringExtra(IntentName.PHOTO_BITMAP))
        val image = open(PhotoFullScreenActivity::class.java, shown).findViewById<ImageView>(R.id.photo_full_screen_image)
        assertNotNull((image.drawable as BitmapDrawable).bitmap)
        // The swipe removes the row and deletes the photo's file from disk.
        swipe(photos, 0)
        assertEquals(0, photos.adapter!!.itemCount)
        assertFalse(first.exists())
        val second = pickPhoto(demande, R.id.demande_intervention_photos_card_view)
        assertEquals(1, photos.adapter!!.itemCount)
        // inJustDecodeBounds reads only the header into outHeight. The 48-pixel pick comes back
        // 1080 high, so the activity rescaled it when storing.
        assertEquals(1080, BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(second.path, it) }.outHeight)
        val sent = second.readBytes()

        val cle = send(demande, "Demande d'intervention envoyée ! ")
        assertEquals("Choisissez un immeuble", text(demande, R.id.demande_intervention_immeuble_textview))
        assertEquals("Choisissez un intervenant", text(demande, R.id.demande_intervention_intervenant_textview))
        assertEquals("", text(demande, R.id.demande_intervention_message_textview))
        assertEquals(0, photos.adapter!!.itemCount)
        assertFalse(second.exists())
        // The backend serves uploaded photos under /files/photos/ beside its /rest/ base, so the
        // uploaded copy must match the local bytes exactly.
        assertArrayEquals(sent, URL(AppTest.baseUrl.replace("/rest/", "/files/photos/") + second.name).readBytes())
        var interventions: ArrayList<Intervention>? = null
        // The key returned by send finds the stored intervention of building 1000001, whose
        // observation must be the typed message.
        ApiRequest.getSuiviIntervention(null, null, null, "1000001", cle) { interventions = it }
        AppTest.waitUntil { interventions != null }
        assertEquals("Colonne d'eau à reprendre", interventions!![0].observation)
    }

    @Test
    fun callRequestAboutACoOwnerIsSentByTheChosenUserToTheChosenUsers() {
        val demande = demande(1)
        // Row 1 of the user picker fills "Réalisé par" with that user's key.
        choose(demande, R.id.demande_evenement_realise_card_view, 1, R.id.item_choisir_utilisateur_card_view)
        assertEquals("Réalisé par : MLE", text(demande, R.id.demande_evenement_realise_textview))
        choose(demande, R.id.demande_evenement_coproprietaire_card_view, 4, R.id.item_coproprietaire_card_view)
        assertEquals("M. FAURE Alain", text(demande, R.id.demande_evenement_coproprietaire_textview))
        // Choosing a co-owner also fills the building card with the co-owner's building.
        assertEquals("LE CLOS FLEURI", text(demande, R.id.demande_evenement_immeuble_textview))
        // Rows 0 and 2 are ticked, and their keys are joined with ";" in the order shown.
        select(demande, R.id.demande_evenement_destine_card_view, 0, 2)
        assertEquals("Destiné à : JDU;PMA", text(demande, R.id.demande_evenement_destine_textview))
        demande.findViewById<View>(R.id.priorite_urgent).performClick()
        type(demande, R.id.demande_evenement_titre_textview, "Rappeler M. Faure")
        type(demande, R.id.demande_evenement_message_textview, "Au sujet du bruit")

        val cle = send(demande, "Demande d'appel envoyée ! ")
        assertEquals("Choisissez un immeuble", text(demande, R.id.demande_evenement_immeuble_textview))
        assertEquals("Destiné à", text(demande, R.id.demande_evenement_destine_textview))
        // The send clears the building and recipients but keeps the chosen author.
        assertEquals("Réalisé par : MLE", text(demande, R.id.demande_evenement_realise_textview))
        var events: ArrayList<Evenement>? = null
        // The events of building 1000002 are loaded so the one sent can be found by its key.
        ApiRequest.getListeUrgencesComplet(null, null, null, true, "1000002") { events = it }
        AppTest.waitUntil { events != null }
        val call = events!!.single { it.cleEvenement == cle }
        // The call is stored with type APPEL, the author as gestionnaire and the recipient list as
        // commentaire.
        assertEquals(listOf("APPEL", "MLE", "JDU;PMA"), listOf(call.typeEvenement, call.gestionnaire, call.commentaire))
    }

    @Test
    fun quoteRequestKeepsItsBuildingWhenThePageIsRecreatedAndAsksEachContractorOnce() {
        val demande = demande(2)
        choose(demande, R.id.demande_devis_immeuble_card_view, 2, R.id.item_immeuble_card_view)
        val pager = demande.findViewById<ViewPager>(R.id.viewPager)
        // Moving to tab 0 and waiting for the quote textview to vanish shows that the quote tab's
        // view was destroyed. Moving back to tab 2 rebuilds it, and the chosen building must
        // survive that.
        pager.setCurrentItem(0, false)
        AppTest.waitUntil { demande.findViewById<View>(R.id.demande_devis_immeuble_textview) == null }
        pager.setCurrentItem(2, false)
        AppTest.waitUntil { demande.findViewById<View>(R.id.demande_devis_immeuble_textview) != null }
        assertEquals("IMMEUBLE VOLTAIRE", text(demande, R.id.demande_devis_immeuble_textview))
        // Rows 0, 3 and 0 are chosen, but the first contractor is listed only once, so two rows
        // remain.
        for (position in listOf(0, 3, 0)) choose(demande, R.id.demande_devis_intervenant_card_view, position, R.id.item_intervenant_card_view)
        assertEquals(listOf("ASCENSEURS DU LYONNAIS", "PLOMBERIE EXPRESS"),
            rows(demande.findViewById(R.id.demande_intervenants_recycler_view), R.id.item_demande_intervenant_titre_textview))
        // Row 1 of the co-owner dialog is the only one ticked, so exactly one co-owner is listed.
        select(demande, R.id.demande_devis_coproprietaire_card_view, 1)
        assertEquals(listOf("Mme CHEVALIER Anne"),
            rows(demande.findViewById(R.id.demande_devis_coproprietaires_recycler_view), R.id.item_demande_coproprietaire_titre_textview))
        type(demande, R.id.demande_devis_message_textview, "Ravalement de la façade")

        val cle = send(demande, "Demande de devis envoyée ! ")
        assertEquals("Choisissez un immeuble", text(demande, R.id.demande_devis_immeuble_textview))
        assertEquals(0, demande.findViewById<RecyclerView>(R.id.demande_intervenants_recycler_view).adapter!!.itemCount)
        // The next request starts with no co-owner keys.
        assertEquals("", demande.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<DemandeDevisFragment>().single().listeCleCopro)
        var quotes: ArrayList<Devis>? = null
        ApiRequest.getSuiviDevis(null, null, null, "1000003", cle) { quotes = it }
        AppTest.waitUntil { quotes != null }
        // Each listed contractor gets one quote whose number is the request key, a dot and the
        // contractor key, in list order.
        assertEquals(listOf("$cle.ASCLYON", "$cle.PLOMBEX"), quotes!!.map { it.numero })
    }

    @Test
    fun pickerReturnsTheTappedRowOfEachTypeItOffersAndShowsAFailedLoad() {
        // This test runs as a mixte login instead of the syndic one from login(), and every picker
        // type below is opened under it.
        AppTest.leaveLogin("mixte", "JDU")
        val types = listOf(
            Triple(ChoisirDemandeTypeEnum.IMMEUBLE, R.id.item_immeuble_card_view, R.id.item_immeuble_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.INTERVENANT, R.id.item_intervenant_card_view, R.id.item_intervenant_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.COPROPRIETAIRE, R.id.item_coproprietaire_card_view, R.id.item_coproprietaire_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.FUTILISATEUR, R.id.item_choisir_utilisateur_card_view, R.id.item_choisir_utilisateur_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.AGENDAUTILISATEUR, R.id.item_choisir_utilisateur_card_view, R.id.item_choisir_utilisateur_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.PROPRIETAIRE, R.id.item_proprietaire_card_view, R.id.item_proprietaire_cle_text_view),
            Triple(ChoisirDemandeTypeEnum.LOCATAIRE, R.id.item_locataire_card_view, R.id.item_locataire_cle_text_view))
        for ((type, cardId, cleId) in types) {
            // The picker type travels as the enum's ordinal.
            val picker = open(DemandeChoisirActivity::class.java, Intent().putExtra(IntentName.DEMANDE_CHECK_TYPE, type.ordinal))
            val list = picker.findViewById<RecyclerView>(R.id.demande_choisir_recycler_view)
            AppTest.waitUntil { list.adapter != null }
            val shown = rows(list, cleId)
            // The last shown row is tapped, so its key, taken from the row list, must be the one
            // returned.
            tap(list, shown.size - 1, cardId)
            // The picker answers with 200, not Activity.RESULT_OK (-1).
            assertEquals(200, shadowOf(picker).resultCode)
            // The row comes back as one of six parcelable entity types, and each has a cle. The
            // user picker types both return Utilisateur, and any other type maps to null, which
            // fails the assertion.
            val cle = when (val row = shadowOf(picker).resultIntent.getParcelableExtra<Parcelable>(IntentName.DEMANDE_SELECTED_ROW)) {
                is Immeuble -> row.cle
                is Intervenant -> row.cle
                is Coproprietaire -> row.cle
                is Utilisateur -> row.cle
                is Proprietaire -> row.cle
                is Locataire -> row.cle
                else -> null
            }
            // The type name is the assertion message, so a failure tells which picker broke.
            assertEquals(type.name, shown.last(), cle)
        }

        // With the stored token replaced by "expired", loading the users fails, and the picker
        // must show exactly one snackbar with the load-failure text.
        AppTest.preferences().edit().putString("token", "expired").commit()
        val failed = open(DemandeChoisirActivity::class.java,
            Intent().putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.FUTILISATEUR.ordinal))
        AppTest.waitUntil { snackbars(failed).isNotEmpty() }
        assertEquals(listOf("Impossible de récupérer la liste des utilisateurs de Gimini."), snackbars(failed))
    }

    @Test
    fun quoteRequestFromAReportNeedsAContractorAndResetsWithoutCoOwners() {
        // Opening from a report with a building, title, message and the quote tab prefills the
        // message. No contractor has been chosen yet.
        val demande = open(DemandeActivity::class.java, Intent().putExtra(IntentName.IMMEUBLE, BuildingScreens.building("1000002"))
            .putExtra(IntentName.NUM_IMMEUBLE, "1000002").putExtra(IntentName.IS_FROM_SIGNALEMENT, true)
            .putExtra(IntentName.DEMANDE_CURRENT_FRAGMENT_INDEX, 2).putExtra(IntentName.DEMANDE_TITRE, "Fuite")
            .putExtra(IntentName.DEMANDE_MESSAGE, "Tache au plafond du 3e"), drawer = true)
        assertEquals("Tache au plafond du 3e", text(demande, R.id.demande_devis_message_textview))
        // Without a contractor, send shows the all-fields-required snackbar, which has nothing
        // after its prefix.
        assertEquals("", send(demande, "Tous les champs doivent être remplis"))

        // Once a contractor is chosen the same form goes through, and the reset clears the
        // prefilled message as well.
        choose(demande, R.id.demande_devis_intervenant_card_view, 3, R.id.item_intervenant_card_view)
        send(demande, "Demande de devis envoyée ! ")
        assertEquals("Choisissez un immeuble", text(demande, R.id.demande_devis_immeuble_textview))
        assertEquals("", text(demande, R.id.demande_devis_message_textview))
    }

    @Test
    fun aRotationKeepsThePhotosAReportHandsToTheRequest() {
        val picture = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_report.jpg")
        picture.writeText("photo")
        // The report's photo is handed over in the DEMANDE_PHOTOS extra.
        val photos = arrayListOf(CustomPhoto(picture.name, null, picture.path))
        // recreate destroys and rebuilds the activity, as a rotation would. The photo file must
        // still be on disk afterwards.
        Robolectric.buildActivity(DemandeActivity::class.java, Intent().putExtra(IntentName.DEMANDE_PHOTOS, photos)).setup().recreate()
        assertTrue(picture.exists())
    }

    @Test
    fun aRequestParcelledAmongOtherExtrasKeepsItsPhotosAndContractors() {
        // This Demande has two photo maps' worth of structure in one entry and two contractor
        // keys, so both list fields are exercised.
        val request = Demande("", "1000001", "Fuite", null, "Tache", "0", "JDU", "1000001413000001;",
            arrayListOf(hashMapOf("nom" to "IMG_1.jpg")), arrayListOf("ASCLYON", "PLOMBEX"))
        val parcel = Parcel.obtain()
        // Another string follows the Demande in the same Bundle, so a Demande that read too few or
        // too many bytes would corrupt "suite".
        Bundle().apply { putParcelable("demande", request); putString("suite", "après") }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The Bundle needs the class loader of Demande to unparcel it. Equality then covers every
        // field, including photos and contractors.
        val read = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = Demande::class.java.classLoader }
        assertEquals(listOf(request, "après"), listOf(read.getParcelable<Demande>("demande"), read.getString("suite")))
    }

    @Test
    fun pickerInVisitModeRestartsASavedVisitWithoutItsPhotos() {
        // The account name builds both the photo directory and the preference key of the saved
        // visit.
        val account = AppTest.preferences().getString("accountName", "")!!
        // A saved visit of building 1000001 has its photo directory here, holding one file.
        val photos = File(RuntimeEnvironment.getApplication().filesDir, "VISITE_IMMEUBLE_NOUV_1000001_$account").apply { mkdirs() }
        File(photos, "IMG_1.jpg").writeText("photo")
        // The saved visit, stored as JSON rows under the trimmed account name, has one header and
        // one note for point 1.
        AppTest.preferences().edit().putString("visiteImmeubleNouv_1000001_${account.trim()}",
            """[{"tag":"rowHeader","libelle":"Point numéro 1","numeroPoint":1},{"tag":"rowNote","note":"Fissure","numeroPoint":1}]""").commit()
        val picker = open(DemandeChoisirActivity::class.java, Intent().putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal)
            .putExtra(IntentName.COME_FROM_VISITE_IMMEUBLE, true))
        tap(picker.findViewById(R.id.demande_choisir_recycler_view), 0, R.id.item_immeuble_card_view)
        // Row 0 is building 1000001, which has a saved visit. The neutral button of the dialog it
        // shows leads the picker to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        AppTest.waitUntil { picker.isFinishing }
        // The saved visit's photo directory is deleted, and the visit list returned alongside the
        // building is empty.
        assertFalse(photos.exists())
        val result = shadowOf(picker).resultIntent
        assertEquals("1000001", result.getParcelableExtra<Immeuble>(IntentName.DEMANDE_SELECTED_ROW)!!.cle)
        assertEquals(0, (result.getSerializableExtra(IntentName.DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE) as ArrayList<*>).size)
    }
}
