/*
 * Records a building visit as numbered points and sends it to the server. Each point is a header
 * row, a note row and up to ten photo rows. The user picks a building through
 * DemandeChoisirActivity, adds points from the menu, and attaches photos from the camera or the
 * picker. Every photo is rewritten as a JPEG into a folder under filesDir named after the building
 * and the account, and the section list is saved to MySharedPreference whenever photos are added
 * or the list is rebuilt. Sending runs in main-dispatcher coroutines as a chain: photo upload per
 * point, notes, photo names, then putOrdre, each batch bounded by a three-permit semaphore and
 * joined by a DispatchGroup. numberSuccessRequest over numberRequestEstimate drives the percentage
 * in the loading dialog, and a bottom sheet offers to retry the photos, resend everything or
 * cancel.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.BaseActivity
import com.example.gimini.R
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.PostPhoto
import com.example.gimini.mixte.photo.controllers.PhotoFullScreenActivity
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.demande.controllers.DemandeChoisirActivity
import com.example.gimini.syndic.detailsImmeuble.controllers.DetailsImmeubleActivity
import com.example.gimini.syndic.immeuble.controllers.ImmeubleActivity
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleHeader
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleRowNote
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleRowPhoto
import com.example.gimini.syndic.visiteImmeuble.models.VisiteImmeubleSection
import com.example.gimini.syndic.visiteImmeuble.views.VisiteImmeubleSectionAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.DispatchGroup
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.VisiteImmeubleSectionTagEnum
import com.example.gimini.utility.resizeByHeight
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Handles its own clicks and menu items, so every listener set to this activity ends in onClick or
 * onMenuItemClick, which switch on the view or item id.
 */
class VisiteImmeubleActivity : BaseActivity(), View.OnClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Declaration
     */
    val TAG: String = "VisiteImmeubleActivity"

    /**
     * Holds the ChoisirDemandeTypeEnum ordinal of the pending choice. setObjectFromChoisirDemande
     * treats the returned Parcelable as an Immeuble only when this equals the IMMEUBLE ordinal.
     */
    private var checkType: Int? = null

    /**
     * The chosen building, null until the chooser returns one and again after resetSettings. Its
     * cle names the photo folder and the preference key, and starts every enr code that is sent.
     */
    private var immeuble: Immeuble? = null
    private var isFromImmeuble: Boolean = false

    // Request
    private val CHOISIR_EXISTANTE_REQUEST_CODE: Int = 99
    /**
     * These codes are matched in onActivityResult and onRequestPermissionsResult.
     * CHOISIR_EXISTANTE, PRENDRE_PHOTO and SAVE_PHOTO are used only for permission requests; the
     * rest tag started activities.
     */
    private val PRENDRE_PHOTO_REQUEST_CODE: Int = 100
    private val REQUEST_CHOOSE_PHOTO: Int = 101
    private val REQUEST_CHOOSE_MULTIPLE_PHOTO: Int = 102
    private val SAVE_PHOTO_REQUEST_CODE: Int = 103

    private val DEMANDE_REQUEST_CODE: Int = 200
    private val REQUEST_TAKE_PHOTO: Int = 201

    // Photos
    lateinit var superDictionnaryPhoto: ArrayList<HashMap<String, Any>>
    /**
     * Holds one entry per point, in point order, filled by uploadPhotosToServer: the point's photo
     * file names each followed by ";", or "" when the point has none. putDataserv checks whether
     * it is empty to pick its ending, and putDataserv99 sends its entries.
     */
    private var photosNames : ArrayList<String> = arrayListOf()

    // Respecte de l'ordre des points / erreurs
    private var putDataservEstimateCount: Int = 0
    /**
     * Set by uploadPhotosToServer: putDataservEstimateCount counts all points and this one the
     * points with photos. They size the progress total and choose between singular and plural
     * labels.
     */
    private var putDataserv99EstimateCount: Int = 0
    /**
     * Receives the point number of each point whose photos failed or reported errors (set by
     * UploadPhotosCheck from the superDictionnaryPhoto entries still at status "0").
     */
    var erreursPoint: ArrayList<Int> = arrayListOf()

    // Données
    private var visiteImmeubleSections: ArrayList<VisiteImmeubleSection> = ArrayList()

    // Current Photo
    private var currentPhotoPath: String = ""
    /**
     * createImageFile sets both fields just before the camera starts. They are read when
     * REQUEST_TAKE_PHOTO returns, to attach, copy to the gallery and resize that same file.
     */
    private var currentPhotoName: String = ""

    // Barre de progression
    var numberRequestEstimate: Int = 0
    /**
     * Counts the requests answered during the whole send. Each callback adds 1 and divides by
     * numberRequestEstimate to get the percentage, and putOrdre sets it to 100 for the final bar.
     */
    var numberSuccessRequest: Int = 0

    /**
     * Composante
     */
    lateinit var recyclerView: RecyclerView

    // TOUT CE QUI TOUCHE BOTTOM SHEET POP-UP AJOUT PHOTO
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * takePicture stores the row position on both photo options as their tag. The result handlers
     * read that tag back to know which point receives the photos.
     */
    lateinit var choisirExistanteLinearLayout: LinearLayout
    lateinit var prendrePhotoLinearLayout: LinearLayout

    /**
     * Opened by showBottomSheetErreurVisiteImmeuble. onClick routes its three options to a
     * photo-only retry, a full resend starting at putDataserv, or cancel.
     */
    lateinit var bottomSheetErreurDialog: BottomSheetDialog
    lateinit var erreurPointText: TextView
    lateinit var sendLinearLayout: LinearLayout
    lateinit var continueLinearLayout: LinearLayout
    lateinit var cancelLinearLayout: LinearLayout
    /**
     * The send and continue options set this to true just before they dismiss the sheet, so the
     * dismiss listener keeps the loading dialog open for the new send. Any other dismissal closes
     * the loading dialog.
     */
    private var tapDansLoadingDialog: Boolean = false

    // TOUT CE QUI TOUCHE A LA ISNACKBAR
    lateinit var snackbar: Snackbar

    // TOUT CE QUI TOUCHE AU LOADING DIALOG
    lateinit var loadingDialog: Dialog
    lateinit var loadingLayout: RelativeLayout
    lateinit var loadingProgress: CircularProgressIndicator
    lateinit var loadingPulse: CircularProgressIndicator
    lateinit var loadingPourcent: TextView
    lateinit var loadingLibelle: TextView
    /**
     * Each startLoadingAnimation creates a new fadeOut, and putOrdre starts it on success. It must
     * exist before putOrdre runs, and both send paths call startLoadingAnimation before reaching
     * it.
     */
    lateinit var fadeOut: ObjectAnimator

    /**
     * Overrides
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is inflated into BaseActivity's content_frame container instead of replacing
        // the content view. currentActivity is set to this screen's drawer id.
        super.onCreate(savedInstanceState)
        currentActivity = R.id.nav_visite_immeuble
        layoutInflater.inflate(R.layout.activity_visite_immeuble, findViewById<FrameLayout>(R.id.content_frame))

        // With a non-empty NUM_IMMEUBLE extra the screen behaves as a modal: the drawer is
        // disabled and the close icon returns to ImmeubleActivity with a slide-down transition.
        // The extra's value is not read any further here.
        if (intent.getStringExtra(IntentName.NUM_IMMEUBLE) != null && intent.getStringExtra(IntentName.NUM_IMMEUBLE) != "") {
            setDrawerEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val toolbar: Toolbar = findViewById(R.id.toolbar)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
                val intent = Intent(this, ImmeubleActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
            }
        }

        // configure_UI builds the lateinit sheets, snackbar and loading dialog that later clicks
        // use, so it has to run before any of them.
        configure_UI()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is cleared first so a repeated call does not inflate the items twice. Both
        // items are routed to onMenuItemClick.
        menu?.clear()
        menuInflater.inflate(R.menu.menu_visite_immeuble, menu)

        // Menu Ajouter la visite d'immeuble
        val item = menu?.findItem(R.id.item_menu_ajouter)
        item?.setOnMenuItemClickListener(this)

        // Menu Envoyer à Gimini la visite d'immeuble
        val itemEnvoyer = menu?.findItem(R.id.item_menu_envoyer)
        itemEnvoyer?.setOnMenuItemClickListener(this)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each branch tests a different request code, so at most one of them handles any given result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The building choice is taken whenever data comes back, whatever the resultCode.
        // checkType falls back to 100 when the extra is absent.
        if (requestCode == DEMANDE_REQUEST_CODE && data != null) {
            checkType = data.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, 100)
            // The building is applied first. When the chooser also returns a saved visit,
            // buildVisiteImmeubleFromSharedPreference then copies its photos into the new
            // building's folder and saves the visit under that building's key.
            setObjectFromChoisirDemande(data.getParcelableExtra(IntentName.DEMANDE_SELECTED_ROW))
            if (data.getSerializableExtra(IntentName.DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE) != null) {
                val demandeShared = data.getSerializableExtra(IntentName.DEMANDE_CHOISIR_VISITE_IMMEUBLE_SHARED_PREFERENCE) as ArrayList<VisiteImmeubleSection>
                buildVisiteImmeubleFromSharedPreference(demandeShared)
                Log.i(TAG, "onActivityResult => ${this.visiteImmeubleSections}")
            }
        }
        // Below API 28 the bitmap is read through MediaStore, and from 28 on through ImageDecoder.
        // Either way it is rewritten as a JPEG in the visit folder before being attached to the
        // point tagged on the picker option.
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == RESULT_OK && data != null) {
            val fullPhotoUri: Uri? = data.data
            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
            val namePhoto: String = "IMG_" + timeStamp + ".jpg"
            if (contentResolver != null && fullPhotoUri != null) {
                val bitmap: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    MediaStore.Images.Media.getBitmap(this.contentResolver, fullPhotoUri)
                } else {
                    val source = ImageDecoder.createSource(contentResolver, fullPhotoUri)
                    ImageDecoder.decodeBitmap(source)
                }
                val pathPhoto: String = saveToInternalStorage(bitmap, namePhoto)
                Log.e(TAG, "namePhoto de l'image => $namePhoto")
                addPhotoToPoint(this.choisirExistanteLinearLayout.tag as Int, namePhoto, pathPhoto)
            }
            Log.e(TAG, "namePhoto de l'image => $namePhoto")
        }
        // dispatchChoosePictureIntent allows several images. A multiple choice arrives as
        // clipData, and a single image may arrive only as data.data, which the else branch
        // handles.
        if (requestCode == REQUEST_CHOOSE_MULTIPLE_PHOTO && resultCode == RESULT_OK && data != null) {
            val clipData: ClipData? = data.clipData
            if (clipData != null) {
                val count: Int = clipData.itemCount
                val tagPoint = this.choisirExistanteLinearLayout.tag as Int
                val maxPhotosNumber = this.visiteImmeubleSections[tagPoint - 1].photosCount
                // The whole selection is refused when it would take the point past ten photos. For
                // example, 7 attached plus 4 picked gives 11, so none are added and the snackbar
                // explains why.
                if (maxPhotosNumber != null && maxPhotosNumber + count <= 10) {
                    for (i in 0 until clipData.itemCount) {
                        val fullPhotoUri: Uri? = clipData.getItemAt(i).uri
                        val timeStamp: String =
                            SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
                        // The index follows the second-resolution timestamp so images picked
                        // together get distinct names, for example IMG_<timestamp>-0.jpg and
                        // IMG_<timestamp>-1.jpg.
                        val namePhoto: String = "IMG_" + timeStamp + i + ".jpg"
                        var pathPhoto: String = ""
                        if (contentResolver != null && fullPhotoUri != null) {
                            try {
                            val bitmap: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                MediaStore.Images.Media.getBitmap(contentResolver, fullPhotoUri)
                            } else {
                                val source = ImageDecoder.createSource(contentResolver, fullPhotoUri)
                                ImageDecoder.decodeBitmap(source)
                            }
                            pathPhoto = saveToInternalStorage(bitmap, namePhoto)
                            } catch (e: Exception) {
                                Log.e(TAG, "ERREUR lecture de l'image $i => ${e.message}")
                                continue
                            }
                        }
                        Log.e(TAG, "namePhoto de l'image $i => $namePhoto")
                        addPhotoToPoint(this.choisirExistanteLinearLayout.tag as Int, namePhoto, pathPhoto)
                    }
                } else {
                    snackbar.setText("Vous ne pouvez pas ajouter plus de dix photos par point. Si nécessaire, créez un nouveau point et ajoutez-y les photos supplémentaires.")
                    val snackTextview =
                        snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                    snackTextview.setTextColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance.applicationContext, R.color.redError
                        )
                    )
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }
                    snackbar.show()
                }
            } else {
                val fullPhotoUri: Uri? = data.data
                val timeStamp: String =
                    SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
                val namePhoto: String = "IMG_" + timeStamp + ".jpg"
                var pathPhoto: String = ""
                if (contentResolver != null && fullPhotoUri != null) {
                    val bitmap: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        MediaStore.Images.Media.getBitmap(contentResolver, fullPhotoUri)
                    } else {
                        val source = ImageDecoder.createSource(contentResolver, fullPhotoUri)
                        ImageDecoder.decodeBitmap(source)
                    }
                    pathPhoto = saveToInternalStorage(bitmap, namePhoto)
                }
                Log.e(TAG, "namePhoto de l'image => $namePhoto")
                addPhotoToPoint(this.choisirExistanteLinearLayout.tag as Int, namePhoto, pathPhoto)
            }
        }

        // The camera wrote into the file prepared by createImageFile, so that file's name and path
        // are already in currentPhotoName and currentPhotoPath.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            addPhotoToPoint(this.prendrePhotoLinearLayout.tag as Int, currentPhotoName, currentPhotoPath)
            // The gallery copy is made only when the saved setting parametrageSavePhotoGallery is
            // "1". With permission already granted it is saved before resizeImageTaken rewrites
            // the file; otherwise it is saved later from onRequestPermissionsResult, after the
            // resize.
            val pref = MySharedPreference(RetrofitManager.instance.applicationContext).getPreference()
            val auto = pref?.getString("parametrageSavePhotoGallery", null)
            if (auto != null && auto == "1") {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), SAVE_PHOTO_REQUEST_CODE)
                } else {
                    savePhotoToGallery()
                }
            }
            // Rewrites the captured file in place, scaled and rotated, so the copy that
            // setupPhotoArray later encodes to Base64 is the processed image.
            resizeImageTaken()
        }
    }

    /**
     * Views without a tag are ignored, which is why the card and the sheet options get tags whose
     * values are never read. For rows, the tag is used as an index into visiteImmeubleSections.
     */
    override fun onClick(view: View) {
        if (view.tag != null) {
            val tag = view.tag as Int
            when (view.id) {
                R.id.visite_immeuble_immeuble_card_view -> {
                    choisirImmeuble()
                }

                R.id.item_visite_immeuble_row_photo_card_view -> {
                    // The same tag indexes visiteImmeubleSections and serves as the adapter
                    // position, so the list index and the adapter position must stay equal.
                    val rowPhoto = this.visiteImmeubleSections[tag] as VisiteImmeubleRowPhoto
                    val viewHolder = this.recyclerView.findViewHolderForAdapterPosition(tag)
                    if (viewHolder is VisiteImmeubleSectionAdapter.ViewHolderRowPhoto) {
                        val imageview = viewHolder.image
                        try {
                            val i = Intent(this, PhotoFullScreenActivity::class.java)
                            i.putExtra(IntentName.PHOTO_BITMAP, rowPhoto.pathPhoto)
                            val options: ActivityOptionsCompat =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(this, imageview, "image")
                            startActivity(i, options.toBundle())
                        } catch (e: Exception) {
                            Log.e(TAG, "$e")
                            Toast.makeText(this,"Une erreur est survenue lors de l'ouverture de la photo, veuillez réessayer.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    Log.i(TAG, "row => ${rowPhoto.pathPhoto}")
                }

                R.id.item_visite_immeuble_row_note_image -> {
                    // takePicture reads the point's photo count at tag - 1 and passes the tag on
                    // to the photo sheet options.
                    takePicture(tag)
                }

                R.id.prendre_photo_linearlayout -> {
                    // If permission is requested, onRequestPermissionsResult starts the camera
                    // once the first result is granted. The sheet is dismissed in either case.
                    if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), PRENDRE_PHOTO_REQUEST_CODE
                        )
                    } else {
                        dispatchTakePictureIntent()
                    }
                    bottomSheetDialog.dismiss()
                }

                // On TIRAMISU and later a missing media permission is requested first. Below that
                // the picker opens directly, and the sheet closes either way.
                R.id.choisir_existante_linearlayout -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(
                                applicationContext, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE), CHOISIR_EXISTANTE_REQUEST_CODE)
                            } else {
                                dispatchChoosePictureIntent()
                            }
                        } else {
                            dispatchChoosePictureIntent()
                        }
                    } else {
                        dispatchChoosePictureIntent()
                    }
                    bottomSheetDialog.dismiss()
                }

                // POP-UP envoyer les erreurs points
                R.id.send_linearlayout -> {
                    // Retries the photos only: uploadPhotosToServer resends the entries still at
                    // "0" and skips those already marked "1". The flag is set before the sheet is
                    // dismissed.
                    GlobalScope.launch (Dispatchers.Main) {
                        this@VisiteImmeubleActivity.tapDansLoadingDialog = true
                        this@VisiteImmeubleActivity.bottomSheetErreurDialog.dismiss()
                        uploadPhotosToServer()
                    }
                }

                // POP-UP envoyer tout depuis le début des erreurs points
                R.id.continue_linearlayout -> {
                    // Resends every point's note from the first one, then the photo names (blank for
                    // the failed points) and putOrdre.
                    GlobalScope.launch (Dispatchers.Main) {
                        this@VisiteImmeubleActivity.tapDansLoadingDialog = true
                        this@VisiteImmeubleActivity.bottomSheetErreurDialog.dismiss()
                        putDataserv()
                    }
                }
                R.id.cancel_linearlayout -> {
                    // Dismissing the sheet here leaves tapDansLoadingDialog false, so its dismiss
                    // listener also closes the loading dialog.
                    bottomSheetErreurDialog.dismiss()
                    loadingDialog.dismiss()
                }
            }
        }
    }

    /**
     * Returns true for both handled items. Sending starts only when checkChamps finds a chosen
     * building and at least one non-empty note.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_menu_ajouter -> {
                createPoint()
                return true
            }
            R.id.item_menu_envoyer -> {
                val allChampsOk = this.checkChamps()
                if (allChampsOk) {
                    // sendVisiteImmeuble suspends on semaphores, so it runs in a coroutine on the
                    // main dispatcher, where it can also update the views.
                    GlobalScope.launch (Dispatchers.Main) {
                        sendVisiteImmeuble()
                    }
                } else {
                    snackbar.setText("Veuillez chosir un immeuble et saisir au minimum une note afin d'envoyer votre visite d'immeuble.")
                    val tv: TextView = snackbar.view.findViewById(R.id.snackbar_text)
                    tv.setMaxLines(4)
                    tv.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }
                    snackbar.show()
                }
                return true
            }
        }
        return false
    }

    /**
     * Each branch looks only at the first grant result. For SAVE_PHOTO on API 30 and later, the
     * photo is saved without checking the result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CHOISIR_EXISTANTE_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED){
                dispatchChoosePictureIntent()
            } else {
                Toast.makeText(this, "L'application Gimini nécessite une autorisation afin d'accéder à vos photos.", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PRENDRE_PHOTO_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED){
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(
                    this, "L'application Gimini nécessite une autorisation afin de pouvoir prendre des photos.", Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == SAVE_PHOTO_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                savePhotoToGallery()
            } else if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                savePhotoToGallery()
            } else {
                Toast.makeText(
                    this,
                    "L'application Gimini nécessite une autorisation afin de pouvoir enregistrer les photos dans la galerie.",
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
    }

    /**
     * Private Methods
     */
    private fun configure_UI() {
        // On first launch immeuble is still null here, since nothing sets it before this call, so
        // no point is created until a building is picked.
        if (this.immeuble != null) {
            this.findViewById<TextView>(R.id.visite_immeuble_immeuble_textview).text = this.immeuble?.nom
            createPoint()
        }
        this.findViewById<CardView>(R.id.visite_immeuble_immeuble_card_view).setOnClickListener(this)
        // The tag only lets onClick, which ignores untagged views, reach the card's branch; the
        // value is not read there.
        this.findViewById<CardView>(R.id.visite_immeuble_immeuble_card_view).tag = 100
        this.title = "Visite immeuble"
        createBottomSheetDialog()
        createBottomSheetErreurDialog()
        createSnackbar()
        createLoadingDialog()
    }

    /**
     * A point's number is 1 plus the headers already present, so two existing points give 3. Each
     * point starts as a header with a photo count of 0 and a note row whose text is "", which does
     * not yet satisfy checkChamps.
     */
    private fun createPoint() {
        // On vérifie qu'il y a un immeuble de choisi
        if (this.immeuble != null) {
            // La boucle sert à incrémenter le numéro d'un point
            var nombrePoint: Int = 1
            for (i in 0 until this.visiteImmeubleSections.size) {
                if (this.visiteImmeubleSections[i] is VisiteImmeubleHeader) {
                    nombrePoint += 1
                }
            }
            // Ajout du point
            this.visiteImmeubleSections.add(VisiteImmeubleHeader("", 0, null, null, nombrePoint))
            this.visiteImmeubleSections.add(VisiteImmeubleRowNote(null, null, "", null))
            setupRecyclerView()
        } else {
            snackbar.setText("Merci de sélectionner un immeuble au préalable.")
            snackbar.view.findViewById<TextView>(R.id.snackbar_text).apply {
                setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
            }
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction("Fermer") {
                snackbar.dismiss()
            }
            snackbar.show()
        }
    }

    /**
     * Builds a new adapter and a new ItemTouchHelper over the current visiteImmeubleSections on
     * every call. Whenever the list field is replaced, as in
     * buildVisiteImmeubleFromSharedPreference, this must run again for the screen to show the new
     * list.
     */
    private fun setupRecyclerView() {
        val adapter = VisiteImmeubleSectionAdapter(
            this.visiteImmeubleSections, this, this.immeuble?.cle ?: "", applicationContext
        )
        this@VisiteImmeubleActivity.recyclerView = this@VisiteImmeubleActivity.findViewById(R.id.visite_immeuble_recycler_view)
        this@VisiteImmeubleActivity.recyclerView.layoutManager = LinearLayoutManager(this@VisiteImmeubleActivity)
        this@VisiteImmeubleActivity.recyclerView.adapter = adapter

        val itemTouchHelper = ItemTouchHelper(VisiteImmeubleSwipeHandler(this@VisiteImmeubleActivity))
        itemTouchHelper.attachToRecyclerView(this@VisiteImmeubleActivity.recyclerView)

        // Condition pour rendre visible l'icone d'information sur l'immeuble
        if (this.immeuble != null) {
            findViewById<ImageView>(R.id.visite_immeuble_immeuble_info_image).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.visite_immeuble_immeuble_info_image).visibility = View.GONE
        }

        val layoutManager = this.recyclerView.layoutManager as LinearLayoutManager
        // Scrolls to the last row so a newly added point is visible.
        layoutManager.scrollToPosition(adapter.itemCount - 1)
    }

    private fun createBottomSheetErreurDialog() {
        val bottomSheetErreurView: View = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_erreur_visite_immeuble, null)
        this.erreurPointText = bottomSheetErreurView.findViewById(R.id.error_point_text)
        this.sendLinearLayout = bottomSheetErreurView.findViewById(R.id.send_linearlayout)
        this.continueLinearLayout = bottomSheetErreurView.findViewById(R.id.continue_linearlayout)
        this.cancelLinearLayout = bottomSheetErreurView.findViewById(R.id.cancel_linearlayout)
        // These tags only let the options pass onClick's null-tag check; the handler switches on
        // the view id.
        this.sendLinearLayout.tag = 1000
        this.continueLinearLayout.tag = 2000
        this.cancelLinearLayout.tag = 3000
        this.sendLinearLayout.setOnClickListener(this)
        this.continueLinearLayout.setOnClickListener(this)
        this.cancelLinearLayout.setOnClickListener(this)
        this.bottomSheetErreurDialog = BottomSheetDialog(this)
        this.bottomSheetErreurDialog.setContentView(bottomSheetErreurView)

        // Runs on every dismissal, including those made by the option handlers, and always resets
        // the flag so the next dismissal closes the loading dialog by default.
        this@VisiteImmeubleActivity.bottomSheetErreurDialog.setOnDismissListener {
            if (!this@VisiteImmeubleActivity.tapDansLoadingDialog) {
                this@VisiteImmeubleActivity.loadingDialog.dismiss()
            }
            this@VisiteImmeubleActivity.tapDansLoadingDialog = false
        }
    }

    /**
     * The two options get their tags later, in takePicture, just before the sheet is shown.
     */
    private fun createBottomSheetDialog() {
        val bottomSheetDialogView: View = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_photo, null)
        choisirExistanteLinearLayout = bottomSheetDialogView.findViewById(R.id.choisir_existante_linearlayout)
        prendrePhotoLinearLayout = bottomSheetDialogView.findViewById(R.id.prendre_photo_linearlayout)

        choisirExistanteLinearLayout.setOnClickListener(this)
        prendrePhotoLinearLayout.setOnClickListener(this)

        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(bottomSheetDialogView)
    }

    private fun createSnackbar() {
        // One snackbar is reused for every message. Callers set its text, colour, action and
        // sometimes its duration each time, so a message keeps any setting its caller leaves
        // unchanged.
        this.snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.visite_immeuble_coordinator_layout), "Merci de sélectionner un immeuble au préalable.", Snackbar.LENGTH_LONG)
        val tv: TextView = snackbar.view.findViewById(R.id.snackbar_text)
        tv.setMaxLines(4)
    }

    private fun createLoadingDialog() {
        // A full-screen translucent dialog that back cannot cancel. It closes only through the
        // dismiss calls in the send path or at the end of fadeOut.
        this.loadingDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val layout = LayoutInflater.from(this).inflate(R.layout.loading_screen, findViewById<FrameLayout>(R.id.content_frame), false)
        this.loadingLayout = layout.findViewById(R.id.loading_screen_relativelayout)
        this.loadingProgress = layout.findViewById(R.id.loading_screen_progress)
        this.loadingPulse = layout.findViewById(R.id.loading_screen_pulse_progress)
        this.loadingPourcent = layout.findViewById(R.id.loading_screen_pourcent_textview)
        this.loadingLibelle = layout.findViewById(R.id.loading_screen_libelle_textview)
        this.loadingDialog.setContentView(layout)
        this.loadingDialog.setCancelable(false)
    }

    /**
     * The chooser opens only when getListeSyndicat's callback gets a non-null result. The answer
     * comes back in onActivityResult under DEMANDE_REQUEST_CODE.
     */
    private fun choisirImmeuble() {
        this.checkType = ChoisirDemandeTypeEnum.IMMEUBLE.ordinal
        ApiRequest.getListeSyndicat(this@VisiteImmeubleActivity, this.supportFragmentManager, null, false) { result ->
            if (result != null) {
                val intent = Intent(this@VisiteImmeubleActivity, DemandeChoisirActivity::class.java)
                intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal)
                intent.putExtra(IntentName.COME_FROM_VISITE_IMMEUBLE, true)
                startActivityForResult(intent, DEMANDE_REQUEST_CODE)
            }
        }
    }

    /**
     * The first building adds point 1 to the current list. A later building keeps the existing
     * points and passes them through buildVisiteImmeubleFromSharedPreference, which copies their
     * photos into the new building's folder and saves the list under the new key.
     */
    private fun setObjectFromChoisirDemande(obj: Parcelable?) {
        if (this.checkType != null && obj != null) {
            if (checkType == ChoisirDemandeTypeEnum.IMMEUBLE.ordinal) {
                if (this.immeuble == null) {
                    this.immeuble = obj as Immeuble
                    this@VisiteImmeubleActivity.findViewById<TextView>(R.id.visite_immeuble_immeuble_textview).text =
                        this.immeuble?.nom
                    createPoint()
                    setupRecyclerView()
                } else {
                    this.immeuble = obj as Immeuble
                    this@VisiteImmeubleActivity.findViewById<TextView>(R.id.visite_immeuble_immeuble_textview).text =
                        this.immeuble?.nom
                    buildVisiteImmeubleFromSharedPreference(this.visiteImmeubleSections)
                    setupRecyclerView()
                }
            }
        }
    }

    /**
     * Rebuilds header, note and photo objects from their tag strings and keeps each row's fields;
     * rows with any other tag are dropped. Photo rows survive only when their path is non-empty
     * and the file still opens. When the current building's folder has no file of that name, the
     * photo is copied there first. The result replaces visiteImmeubleSections, is saved when a
     * building is set and is then displayed.
     */
    private fun buildVisiteImmeubleFromSharedPreference(visiteImmeuble: ArrayList<VisiteImmeubleSection>) {
        val newVisiteImmeuble: ArrayList<VisiteImmeubleSection> = arrayListOf()
        for (i in visiteImmeuble) {
            if (i.tag == VisiteImmeubleSectionTagEnum.HEADER.displayName) {
                newVisiteImmeuble.add(
                    VisiteImmeubleHeader(i.libelle, i.photosCount, i.note, i.namePhoto, i.numeroPoint)
                )
            } else if (i.tag == VisiteImmeubleSectionTagEnum.NOTE.displayName) {
                newVisiteImmeuble.add(
                    VisiteImmeubleRowNote(i.libelle, i.photosCount, i.note, i.namePhoto)
                )
            } else if (i.tag == VisiteImmeubleSectionTagEnum.PHOTO.displayName) {
                // On enregistre à tout hasard la photo dans la mémoire interne
                if (i.pathPhoto != null && i.pathPhoto != "") {
                    // Opening and closing a stream only checks that the file can still be read. A
                    // failure lands in the catch and the row is dropped.
                    val path: Uri? = Uri.fromFile(File(i.pathPhoto))
                    try {
                        contentResolver.openInputStream(path!!)?.close()
                        val content = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}"
                        var file: File = File(this.filesDir, content)
                        file.mkdirs()

                        val contentPath = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}/${i.namePhoto}"
                        file = File(this.filesDir, contentPath)

                        if (!file.exists()) {
                            val fileToCopy: File = File(i.pathPhoto ?: "")
                            val contentPath = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}/${i.namePhoto}"
                            file = fileToCopy.copyTo(File(this.filesDir, contentPath))
                            // The path is updated only when a copy was made; if a file with that
                            // name already exists, the row keeps its old path.
                            i.pathPhoto = file.absolutePath
                        }
                        newVisiteImmeuble.add(
                            VisiteImmeubleRowPhoto(i.libelle, i.photosCount, i.note, i.namePhoto, i.pathPhoto)
                        )
                    } catch (e: Exception) {
                        Log.i("TAG", "onActivityResult => $e")
                    }
                }
            }
        }
        // Adapters built earlier still hold the old list, which is why setupRecyclerView runs at
        // the end.
        this.visiteImmeubleSections = newVisiteImmeuble
        if (this.immeuble != null) {
            // The key is "visiteImmeubleNouv_" + cle + "_" + the trimmed account name, the same
            // key addPhotoToPoint saves under.
            MySharedPreference(RetrofitManager.instance.applicationContext).setData(
                this.visiteImmeubleSections, "visiteImmeubleNouv_${this.immeuble?.cle}_${MySharedPreference(this@VisiteImmeubleActivity.applicationContext).getPreference()?.getString("accountName", "")?.trim()}"
            )
            // An empty input list gives an empty result, which gets a fresh point 1 here.
            if (visiteImmeubleSections.size == 0) {
                createPoint()
            }
        }
        setupRecyclerView()
    }

    /**
     * A photo is allowed while the count at position - 1 is at most 9: a count of 9 opens the
     * sheet, while 10 or a null count shows the limit message.
     */
    private fun takePicture(position: Int) {
        if (this.visiteImmeubleSections[position - 1].photosCount != null && this.visiteImmeubleSections[position - 1].photosCount!! + 1 <= 10) {
            this.choisirExistanteLinearLayout.tag = position
            this.prendrePhotoLinearLayout.tag = position
            bottomSheetDialog.show()
        } else {
            snackbar.setText("Vous ne pouvez pas ajouter plus de dix photos par point. Si nécessaire, créez un nouveau point et ajoutez-y les photos supplémentaires.")
            val tv: TextView = snackbar.view.findViewById(R.id.snackbar_text)
            tv.setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction("Fermer") {
                snackbar.dismiss()
            }
            snackbar.show()
        }
    }

    /**
     * ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE returns either clipData or a single data uri.
     * Both come back under REQUEST_CHOOSE_MULTIPLE_PHOTO.
     */
    private fun dispatchChoosePictureIntent() {
        val intent: Intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Sélectionnez les images"), REQUEST_CHOOSE_MULTIPLE_PHOTO)
    }

    /**
     * The camera starts only when some app handles ACTION_IMAGE_CAPTURE and the target file could
     * be created. Otherwise nothing starts and no result comes back.
     */
    private fun dispatchTakePictureIntent() {
        val destinationIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        destinationIntent.resolveActivity(this.packageManager)?.also {

            val photoFile: File? = try {
                createImageFile()
            } catch (e: IOException) {
                Log.e(TAG, "ERREUR dispatchTakePictureIntent => ${e.message}")
                null
            }

            photoFile?.also {
                // The FileProvider uri lets the camera app write into the private filesDir folder.
                // The authority string must match the provider registered for the app.
                val photoURI: Uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), it)
                destinationIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(destinationIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    /**
     * Creates the folder VISITE_IMMEUBLE_NOUV_<cle>_<accountName> under filesDir if needed and
     * returns IMG_<timestamp>-.jpg inside it, recording the file's name and path in the
     * current-photo fields. saveToInternalStorage, buildVisiteImmeubleFromSharedPreference,
     * setupPhotoArray and uploadPhotosToServer rebuild the same folder name and look up photos by
     * file name in it, so the pattern must stay the same in all of them. The inner return exits
     * the function with the file, not the folder.
     */
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss-").format(Date())
        val image: String = "IMG_" + timeStamp + ".jpg"
        val content = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}"
        return File(this.filesDir, content).also { file ->
            file.mkdirs()
            return File(file, image).apply {
                currentPhotoName = this.name
                currentPhotoPath = this.absolutePath
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG after resizeByHeight(1080) and writes it into the visit
     * folder, overwriting any file with the same name. A write error is only logged, and the
     * absolute path is returned in every case.
     */
    private fun saveToInternalStorage(bitmapImage: Bitmap, nameImage: String): String {
        val content = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}"
        val directory = File(this.filesDir, content)
        directory.mkdirs()
        val file = File(directory, nameImage)
        val quality: Int
        if ((file.length() / 1024) / 1024 < 2) {
            quality = 100
        } else {
            quality = 100
        }
        try {
            FileOutputStream(file).use { stream ->
                bitmapImage.resizeByHeight(1080).compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG,"exception fileoutputstream : $e")
        }
        return file.absolutePath
    }

    /**
     * Increments the photo count at position - 1, then walks forward from position and inserts the
     * photo just before the next header, or appends it if the end comes first. The photo therefore
     * joins the end of that point's block. For example, with [H1, N1, P1, H2, N2] and position 1,
     * index 2 is followed by H2, so the row goes in at 3, giving [H1, N1, P1, new, H2, N2].
     */
    private fun addPhotoToPoint(position: Int, namePhoto: String, photoPath: String) {
        this.visiteImmeubleSections[position - 1].photosCount = this.visiteImmeubleSections[position - 1].photosCount?.plus(1)
        for (i in position until this.visiteImmeubleSections.size) {
            if (i + 1 == this.visiteImmeubleSections.size) {
                this.visiteImmeubleSections.add(VisiteImmeubleRowPhoto(null, null, null, namePhoto, photoPath))
                break
            } else if (i + 1 < this.visiteImmeubleSections.size && this.visiteImmeubleSections[i + 1] is VisiteImmeubleHeader) {
                this.visiteImmeubleSections.add(i + 1, VisiteImmeubleRowPhoto(null, null, null, namePhoto, photoPath))
                break
            }
        }
        // On sauvegarde dans la sharedPreference
        MySharedPreference(RetrofitManager.instance.applicationContext).setData(
            this.visiteImmeubleSections, "visiteImmeubleNouv_${this.immeuble?.cle}_${MySharedPreference(this@VisiteImmeubleActivity.applicationContext).getPreference()?.getString("accountName", "")?.trim()}"
        )

        // A fresh adapter over the updated list replaces the old one and redraws every row.
        this.recyclerView.adapter = VisiteImmeubleSectionAdapter(
            this.visiteImmeubleSections, this, this.immeuble?.cle ?: "", applicationContext
        )

        val layoutManager = this.recyclerView.layoutManager as LinearLayoutManager
        val adapter = this.recyclerView.adapter as VisiteImmeubleSectionAdapter
        layoutManager.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Marks in champ1 each note row whose text is not "". It returns true only when a building is
     * set and at least one row is marked; headers and photo rows stay at 0.
     */
    private fun checkChamps(): Boolean {
        val iterator1 = this.visiteImmeubleSections.iterator()
        val champ1 = MutableList(visiteImmeubleSections.size) { 0 }
        var count = 0
        while (iterator1.hasNext()) {
            val i = iterator1.next()
            if (i is VisiteImmeubleRowNote && i.note != "") {
                champ1[count] = 1
            }
            count += 1
        }
        return if (this.immeuble != null && champ1.contains(1) == true) {
            true
        } else {
            false
        }
    }

    /**
     * Entry point of sending. With photos, the order is: uploadPhotosToServer per point, then
     * putDataserv for the notes, putDataserv99 for the photo names, then putOrdre. Without photos,
     * putDataserv sends one note per point, then putOrdre.
     */
    private suspend fun sendVisiteImmeuble() {
        // Counters, names and errors start from zero for each send, and the bar starts at 0%.
        numberRequestEstimate = 0
        numberSuccessRequest = 0

        // A new empty photosNames makes putDataserv take its no-photo ending unless
        // uploadPhotosToServer fills the list.
        photosNames = arrayListOf()
        erreursPoint.clear()

        this.loadingProgress.setProgress(0)
        this.loadingPourcent.text = "0%"

        // setupPhotoArray must run first, since it rebuilds superDictionnaryPhoto, which
        // uploadPhotosToServer reads by index.
        val sendingPhotos = setupPhotoArray()
        if (sendingPhotos) {
            this.uploadPhotosToServer()
        } else {
            startLoadingAnimation("Préparation des données...")
            this.putDataserv()
        }
    }

    /**
     * Walks the sections point by point and turns each photo file in the visit folder into a
     * PostPhoto with its name, extension and NO_WRAP Base64 content. At each point's last row it
     * adds one map to superDictionnaryPhoto if the point had photos, holding status "0", the photo
     * list and the point's number. The list thus has one entry per point with photos, in point
     * order, and the method returns true when it is not empty.
     */
    private fun setupPhotoArray(): Boolean {
        var sendingPhotos = false // On vérifie que le tableau superDictionnaryPhoto se rempli. S'il est vide, on considère ne pas envoyer de photos.
        superDictionnaryPhoto = arrayListOf()
        var currentPostPhotos: ArrayList<PostPhoto> = arrayListOf()
        var hasPhotos : Boolean = false
        var numero = 0
        val content = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}"
        val folderPath = File(this.filesDir, content)
        folderPath.mkdirs()
        for (i in 0 until this.visiteImmeubleSections.size) {

            if (this@VisiteImmeubleActivity.visiteImmeubleSections[i] is VisiteImmeubleHeader) {
                currentPostPhotos = arrayListOf()
                hasPhotos = false
                numero += 1
            }

            if (this.visiteImmeubleSections[i] is VisiteImmeubleRowPhoto) {
                val file = File(folderPath, (this@VisiteImmeubleActivity.visiteImmeubleSections[i].namePhoto!!))

                val filename = file.name
                val fileExtension = file.extension
                // Reads the whole file into memory. The file is found by name only, so it must sit
                // in the folder built from the current building and account.
                val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                val obj = PostPhoto(filename, fileExtension, base64)

                currentPostPhotos.add(obj)
                hasPhotos = true
            }

            // Last row of the current point. uploadPhotosToServer uses the same test, so both
            // walk the points in the same order.
            if ((i + 1 < this.visiteImmeubleSections.size && this.visiteImmeubleSections[i + 1] is VisiteImmeubleHeader) || i + 1 == this.visiteImmeubleSections.size) {
                if (hasPhotos) {
                    val hasMap: HashMap<String, Any> = hashMapOf("status" to "0", "postphoto" to currentPostPhotos, "numero" to numero)
                    this.superDictionnaryPhoto.add(hasMap)
                    // When any point has photos, uploadPhotosToServer overwrites this total
                    // before any progress is shown.
                    this.numberRequestEstimate += 3
                } else {
                    this.numberRequestEstimate += 1
                }
            }
        }

        if (superDictionnaryPhoto.size > 0) {
            sendingPhotos = true
        }

        return sendingPhotos
    }

    /**
     * Uploads the photos of each entry still marked "0" in superDictionnaryPhoto, then sends the
     * notes through putDataserv (UploadPhotosCheck). The retry button also calls this; it reuses
     * the entries and statuses left by the last setupPhotoArray.
     */
    private suspend fun uploadPhotosToServer() {
        // The first loop recomputes its counts from the sections. putDataservEstimateCount becomes
        // the number of headers, putDataserv99EstimateCount and countErreur the number of points
        // with at least one photo row, and photosNames gets one entry per point.
        this.putDataservEstimateCount = 0
        this.putDataserv99EstimateCount = 0
        this.numberSuccessRequest = 0

        this.photosNames.clear()
        this.erreursPoint.clear()

        // On récupère le dossier de la Visite immeuble pour s'en servir pour récupérer le nom des images
        val content = "VISITE_IMMEUBLE_NOUV_${this.immeuble?.cle}_${MySharedPreference(applicationContext).getPreference()?.getString("accountName", "") ?: ""}"
        val folderPath = File(this.filesDir, content)

        val dispatchGroup = DispatchGroup()
        var countErreur: Int = 0
        var currentErreur: Int = 0
        var currentImageNames: String = ""

        startLoadingAnimation("Préparation des données...")

        for (i in 0 until this.visiteImmeubleSections.size) {
            if (this.visiteImmeubleSections[i] is VisiteImmeubleHeader) {
                putDataservEstimateCount += 1
                currentErreur = 0
                currentImageNames = ""
            }
            if (this.visiteImmeubleSections[i] is VisiteImmeubleRowPhoto) {
                val file = File(folderPath, (this@VisiteImmeubleActivity.visiteImmeubleSections[i].namePhoto!!))
                // Names are joined with a trailing ";", so two photos give "IMG_a.jpg;IMG_b.jpg;".
                // putDataserv99 strips the final separator later.
                currentImageNames += file.name + ";"
                currentErreur = 1
            }
            if ((i + 1 < this.visiteImmeubleSections.size && this.visiteImmeubleSections[i + 1] is VisiteImmeubleHeader) || i + 1 == this.visiteImmeubleSections.size) {
                photosNames.add(currentImageNames)
                if (currentErreur == 1) {
                    countErreur += 1
                    putDataserv99EstimateCount += 1
                }
            }
        }

        // Counts one unit per note, two per point with photos (its upload and its names) and one
        // more. With 3 points of which 2 have photos, that is 1 + 3 + 4 = 8. After all uploads,
        // notes and names the bar shows 7 * 100 / 8 = 87 until putOrdre sets it to 100.
        numberRequestEstimate = 1 + putDataservEstimateCount + putDataserv99EstimateCount * 2

        // countErreur here is the number of points with photos. When it is 0, no upload is needed
        // and the notes go out directly.
        if (countErreur > 0) {

            // withPermit holds one permit for each loop step, and acquire takes a second one that
            // only the request's callback returns. With three permits, at most two uploads are
            // outstanding, and the loop suspends until one of them answers. Entries already at "1"
            // take no extra permit.
            val semaphore = Semaphore(3)
            for (i in 0 until this.superDictionnaryPhoto.size) {
                semaphore.withPermit {
                    /**
                     * Si toutes les photos d'un point ont été envoyé avec succès, on ne les renvoient plus,
                     * on n'envoi donc que les erreurs et on retente d'envoyer les textes.
                     */
                    if (this.superDictionnaryPhoto[i]["status"] == "0") {
                        // Le permis est rendu par le retour de la requête
                        semaphore.acquire()
                        dispatchGroup.enter()
                        Log.e(TAG, "J'envoi le point numéro ${i + 1} et je suis un sémaphore")
                        // Each entry's whole PostPhoto list goes out in one request, so all of a
                        // point's photos share one status.
                        ApiRequest.putPhotosEncode(
                            null,
                            null,
                            null,
                            this@VisiteImmeubleActivity.superDictionnaryPhoto[i]["postphoto"] as ArrayList<PostPhoto>,
                        ) { success ->
                            if (success != null) {
                                var hasData = 0
                                // A non-empty title list marks the entry as failed and records it
                                // in erreursPoint. An empty or missing title together with a
                                // batch-erreur map marks it "1". With neither, the status stays
                                // "0" and no error is recorded.
                                val titleInts = success["title"] as List<Int>?
                                val titleStrings = success["title"] as List<String>?
                                var listOfInts: ArrayList<Int> = arrayListOf()
                                if (titleInts is ArrayList && titleInts.size > 0) {
                                    listOfInts = titleInts!!
                                    hasData = 1
                                } else if (titleStrings is ArrayList && titleStrings.size > 0) {
                                    listOfInts = titleStrings?.map { it.toInt() } as ArrayList<Int>
                                    hasData = 1
                                }
                                val batchErreur = success["batch-erreur"] as HashMap<String, Any>?
                                if (hasData == 1 || batchErreur != null) {
                                    hasData = 1
                                }
                                if (hasData == 1) {
                                    if (listOfInts is ArrayList) {
                                        if (listOfInts.size == 0) {
                                            // Au lieu de renvoyer 0 si le point entier à été envoyé avec succès, j'ai réalisé que lorsque tout à été envoyé avec succès le tableau est vide.
                                            superDictionnaryPhoto[i]["status"] = "1"
                                        } else {
                                            superDictionnaryPhoto[i]["status"] = "0"
                                            erreursPoint.add(i + 1)
                                            Log.e(
                                                "VisiteImmeubleActivity",
                                                "POINT $i => ERREURS ${erreursPoint.size}"
                                            )
                                        }
                                    } else { // renvoi 1 si nom photo trop utilisé
                                        erreursPoint.add(i + 1)
                                        Log.e(
                                            "VisiteImmeubleActivity",
                                            "POINT $i => ERREURS ${erreursPoint.size} # ${success["title"]}"
                                        )
                                    }
                                }
                            } else {
                                // A null answer counts as an error for this entry, and its status
                                // stays "0" for a later retry.
                                erreursPoint.add(i + 1)
                            }
                            // Each answered photo entry adds 1 unit toward numberRequestEstimate.
                            // The percentage uses integer division, e.g. 1 * 100 / 6 = 16.
                            numberSuccessRequest += 1
                            val estimatePercentage: Int = numberSuccessRequest * 100 / numberRequestEstimate
                            this@VisiteImmeubleActivity.updateLoadingAnimation(estimatePercentage, "Envoi de la photo n°${numberSuccessRequest}...")
                            semaphore.release()
                            dispatchGroup.leave()
                            Log.e(
                                TAG,
                                "Je libère le sémaphore mais il reste ${superDictionnaryPhoto.size - numberSuccessRequest} requête(s)"
                            )
                        }
                    }
                }
            }

            // Runs once every entered request has left: UploadPhotosCheck sends the notes when every
            // point's photos were accepted, else shows the resend sheet.
            dispatchGroup.notify(UploadPhotosCheck(this, Ref.IntRef(), Ref.IntRef().apply { element = superDictionnaryPhoto.size }))
        } else {
            // Even without photos, photosNames holds one "" per point here, so putDataserv ends
            // through PutDataservPointCheck.
            this.putDataserv()
        }
    }

    /**
     * Sends one note per point, numbered in list order, and only when the building has a non-empty
     * cle. Without a cle nothing is sent and the loading dialog is left as it is.
     */
    suspend fun putDataserv() {
        // On s'assure de l'existence de la cle de l'immeuble
        if (immeuble != null && immeuble?.cle != null && immeuble?.cle != "") {
            val dispatchGroup = DispatchGroup()
            var numero: Int = 0
            var countErreur: Int = 0
            val semaphore = Semaphore(3)
            for (i in 0 until this.visiteImmeubleSections.size) {
                // At a header, the step enters the group and takes a permit that the following
                // note's callback returns. Each point therefore holds a permit from its header
                // until its note is answered, which requires every header to be followed by its
                // note row.
                semaphore.withPermit {
                    if (this.visiteImmeubleSections[i] is VisiteImmeubleHeader) {
                        numero += 1
                        dispatchGroup.enter()
                        // Le permis est rendu par le retour de la requête de la note
                        semaphore.acquire()
                    }
                    if (this.visiteImmeubleSections[i] is VisiteImmeubleRowNote) {
                        // enr is the cle, today's yyyyMMdd and the point number padded to two
                        // digits, so point 3 gives <cle>.<yyyyMMdd>.03.
                        val enr = "${this.immeuble!!.cle}.${SimpleDateFormat("yyyyMMdd").format(Date())}.${String.format("%02d", numero)}"
                        // A null note is sent as "", and any U+FEFF characters are removed from
                        // the text.
                        val observ = (this@VisiteImmeubleActivity.visiteImmeubleSections[i].note ?: "").replace(("\uFEFF"), "")
                        val postData =
                            PostDataserv(
                                "visimmeu.copropr", "0", "0",
                                enr, observ
                            )
                        ApiRequest.putDataserv(
                            null,
                            null,
                            null,
                            postData,
                        ) { success ->
                            if (success?.code != "1") {
                                // A null result also counts as an error.
                                countErreur += 1
                            }
                            numberSuccessRequest += 1
                            val estimatePercentage: Int = numberSuccessRequest * 100 / numberRequestEstimate
                            // The label becomes plural when putDataservEstimateCount, which only
                            // uploadPhotosToServer sets, is 2 or more.
                            val textFragment: String = if (this.putDataservEstimateCount >= 2) {
                                " des points..."
                            } else {
                                " du point..."
                            }
                            this@VisiteImmeubleActivity.updateLoadingAnimation(estimatePercentage, "Envoi$textFragment")
                            semaphore.release()
                            dispatchGroup.leave()
                        }
                    }
                }
            }
            dispatchGroup.notify {
                // With photos (photosNames set by uploadPhotosToServer), PutDataservPointCheck goes
                // on to putDataserv99. Without, only when every note was accepted is putOrdre
                // called. Otherwise the loading dialog closes and nothing further is sent.
                if (photosNames.isNotEmpty()) {
                    // Receives the point total and the number of accepted notes. For example, 4
                    // points with one refused note gives 4 and 3.
                    PutDataservPointCheck(Ref.IntRef().apply { element = numero }, Ref.IntRef().apply { element = numero - countErreur }, this@VisiteImmeubleActivity)()
                } else if (countErreur == 0) {
                    this@VisiteImmeubleActivity.startLoadingAnimation("Synchronisation en cours de votre visite d'immeuble...")
                    this@VisiteImmeubleActivity.putOrdre()
                } else {
                    this@VisiteImmeubleActivity.loadingDialog.dismiss()
                    snackbar.setText("Plusieurs erreurs se sont produites lors de l'envoi de votre visite d'immeuble.")
                    snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setDuration(Snackbar.LENGTH_LONG) // on repasse en mode long
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }
                    snackbar.show()
                }
            }
        }
    }

    /**
     * For each point with photos, sends its photo names under the same enr code as that point's
     * note, with "99" in place of "0". Called once the notes were all accepted.
     */
    suspend fun putDataserv99() {
        // Walks photosNames, whose index + 1 is the point number, and sends a request only for
        // points that have photos. numero still counts every entry, so the enr codes line up with
        // those built in putDataserv.
        if (immeuble != null && immeuble?.cle != null && immeuble?.cle != "") {
            var estimatePercentage: Int
            val dispatchGroup = DispatchGroup()
            var customEstimateCpt: Int = 0 // compte les requêtes réellement envoyées
            val accepted = Ref.IntRef() // names accepted for the points whose photos were sent
            var numero: Int = 0 // sert à composer le code du point
            val semaphore = Semaphore(3)
            for (i in 0 until this.photosNames.size) {
                semaphore.withPermit {
                    numero += 1
                    // The semaphore works as in uploadPhotosToServer: two permits per step, one of
                    // them returned by the callback.
                    if (this.photosNames[i] != "") {
                        // Le permis est rendu par le retour de la requête
                        semaphore.acquire()
                        dispatchGroup.enter()
                        customEstimateCpt += 1
                        val enr = "${this.immeuble!!.cle}.${SimpleDateFormat("yyyyMMdd").format(Date())}.${String.format("%02d", numero)}"
                        // Points listed in erreursPoint send an empty name string. The others send
                        // their names without the final ";", so "IMG_a.jpg;IMG_b.jpg;" becomes
                        // "IMG_a.jpg;IMG_b.jpg".
                        val observ = if (this.erreursPoint.contains(numero) == false) {
                            this.photosNames[i].substringBeforeLast(";")
                        } else {
                            ""
                        }
                        val postData =
                            PostDataserv(
                                "visimmeu.copropr", "99", "0", enr, observ
                            )
                        if (postData.enr != "") {
                            ApiRequest.putDataserv(
                                null,
                                null,
                                null,
                                postData,
                            ) { success ->
                                if (success?.code == "1" && observ != "") accepted.element += 1
                                // Every sent request adds one unit of progress, whether or not it
                                // was accepted.
                                numberSuccessRequest += 1
                                estimatePercentage =
                                    numberSuccessRequest * 100 / numberRequestEstimate
                                val libellePhotos = if (this.putDataserv99EstimateCount >= 2) {
                                    " des photos..."
                                } else {
                                    " de la photo..."
                                }
                                this@VisiteImmeubleActivity.updateLoadingAnimation(
                                    estimatePercentage,
                                    "Envoi$libellePhotos"
                                )
                                semaphore.release()
                                dispatchGroup.leave()
                            }
                        } else {
                            semaphore.release()
                            dispatchGroup.leave()
                        }
                    }
                }
            }
            // customEstimateCpt counts the requests actually sent: PutDataserv99Check calls putOrdre
            // when every point whose photos were sent had its names accepted.
            dispatchGroup.notify(PutDataserv99Check(Ref.IntRef().apply { element = customEstimateCpt }, this, accepted))
        }
    }

    /**
     * Last step, sent with the building cle. On any non-null answer it shows the indefinite
     * success message, fills the bar to 100 and starts fadeOut, whose end dismisses the loading
     * dialog; resetSettings then empties the screen. On a null answer the dialog closes and the
     * points stay, so the user can send again from the menu.
     */
    fun putOrdre() {
        if (immeuble != null && immeuble?.cle != null && immeuble?.cle != "") {
            ApiRequest.putOrdre(null, null, null, immeuble!!.cle!!) { success ->
                if (success != null) {
                    snackbar.setText("Votre visite d'immeuble est en cours de synchronisation. Elle sera disponible dans les prochaines minutes.")
                    snackbar.duration = Snackbar.LENGTH_INDEFINITE // on passe en mode infini
                    snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.greenSuccess))
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    } // Dernière barre de progression

                    // numberSuccessRequest is reused here as the final percentage; the next send
                    // resets it.
                    numberSuccessRequest = 100
                    this@VisiteImmeubleActivity.updateLoadingAnimation(numberSuccessRequest, "Transmission complète...")
                    this@VisiteImmeubleActivity.fadeOut.start()

                    snackbar.show()
                    resetSettings()
                } else {
                    snackbar.setText(ErrorCustomCode.ERROR_PUT_ORDRE.displayName)
                    snackbar.duration = Snackbar.LENGTH_LONG // on repasse en mode long
                    snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") {
                        snackbar.dismiss()
                    }

                    this@VisiteImmeubleActivity.loadingDialog.dismiss()
                    snackbar.show()
                }
            }
        }
    }

    /**
     * Opens the resend sheet without touching the loading dialog. The sheet's dismiss listener and
     * tapDansLoadingDialog decide whether that dialog closes afterwards.
     */
    fun showBottomSheetErreurVisiteImmeuble() {
        this.bottomSheetErreurDialog.show()
    }

    /**
     * Clears the building, the current photo, the names and the section list, then binds an empty
     * adapter. The list saved in preferences and the photo files are left in place.
     */
    private fun resetSettings() {
        this.immeuble = null
        this.findViewById<TextView>(R.id.visite_immeuble_immeuble_textview).text = "Choisissez un immeuble"
        findViewById<ImageView>(R.id.visite_immeuble_immeuble_info_image).visibility = View.GONE
        this.currentPhotoName = ""
        this.currentPhotoPath = ""
        photosNames.clear()
        visiteImmeubleSections.iterator().forEach {
            if (it is VisiteImmeubleRowPhoto) {
            } else {}
        }
        visiteImmeubleSections.clear()
        this.recyclerView.adapter = VisiteImmeubleSectionAdapter(
            visiteImmeubleSections, this, immeuble?.cle ?: "", this.applicationContext
        )
    }

    /**
     * Opens the building details only when a building with a non-empty cle is chosen. It passes
     * the building as a Parcelable, with IS_FROM_IMMEUBLE set to false.
     */
    fun onClickInfoImmeuble(view: View) {
        if (this.immeuble != null) {
            if ((this.immeuble?.cle != null) && (this.immeuble?.cle != "")) {
                val intent = Intent(this, DetailsImmeubleActivity::class.java)
                intent.putExtra(IntentName.DETAILS_IMMEUBLE, this.immeuble as Parcelable)
                intent.putExtra(IntentName.IS_FROM_IMMEUBLE, false)
                startActivity(intent)
            }
        }
    }

    /**
     * Works on the file at currentPhotoPath, so it must run while that path still names the last
     * captured photo; if the file is missing, nothing happens. The bitmap is rotated with
     * Helper.rotateBitmap, saved through Helper.createDirectoryAndSaveFile and then registered
     * with MediaStore.
     */
    private fun savePhotoToGallery() {
        val pathFile = File(currentPhotoPath)

        if (pathFile.exists()) {
            val bitmap: Bitmap = BitmapFactory.decodeFile(pathFile.path)
            val quality = 100
            val bitmapResize = Helper.rotateBitmap(bitmap, pathFile.absolutePath)

            try {
                val path = Helper.createDirectoryAndSaveFile(this, bitmapResize, pathFile.name)
                // The apply block does all the work, including the insert; the values object is
                // not used afterwards.
                val values: ContentValues = ContentValues().apply {

                    // From API 29 the record is placed under Pictures/Gimini through
                    // RELATIVE_PATH, and the rotated bitmap is also written through the returned
                    // uri; a null uri or stream shows an error toast. Below 29, only a record
                    // pointing at the saved path is inserted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.TITLE, pathFile.name)
                        put(MediaStore.Images.Media.DISPLAY_NAME, pathFile.name)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.SIZE, pathFile.length())
                        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                        put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                        put(MediaStore.Images.Media.DATA, path)
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Gimini")

                        val uri: Uri? = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
                        val stream: OutputStream? = uri?.let { contentResolver.openOutputStream(it) }

                        if (stream != null) {
                            stream.use { bitmapResize.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                        } else {
                            Toast.makeText(this@VisiteImmeubleActivity, ErrorCustomCode.ERROR_SAVE_PHOTO_GALERY_A10_MIN.displayName, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        put(MediaStore.Images.Media.TITLE, pathFile.name)
                        put(MediaStore.Images.Media.DISPLAY_NAME, pathFile.name)
                        put(MediaStore.Images.Media.DESCRIPTION, "")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.SIZE, pathFile.length())
                        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                        put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                        put(MediaStore.Images.Media.DATA, path)
                        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "$e")
                Toast.makeText(this, "Suite à un problème, la photo n'a pas pu être enregistrée dans la galerie.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads the EXIF orientation from the original file before overwriting it, because a JPEG
     * written by Bitmap.compress carries no EXIF. The bitmap is then scaled with
     * resizeByHeight(1080), rotated by that orientation and written back to the same path.
     */
    private fun resizeImageTaken() {
        val pathFile = File(currentPhotoPath)
        if (pathFile.exists()) {
            val bitmap: Bitmap = BitmapFactory.decodeFile(pathFile.path)
            val quality = 100
            val orientation: Int = Helper.getOrientationPicture(pathFile.absolutePath)
            val bitmapResize = bitmap.resizeByHeight(1080)
            val bitmapOrientation: Bitmap = Helper.rotateBitmapFromOrientation(bitmapResize, orientation)
            var out: FileOutputStream? = null

            try {
                // With append set to false the file is truncated, so the processed image fully
                // replaces the camera's output.
                out = FileOutputStream(pathFile, false)
                bitmapOrientation.compress(Bitmap.CompressFormat.JPEG, quality, out)
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "Exception => $e")
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    Log.e(TAG, "IOException => $e")
                }
            }
        }
    }

    /**
     * Shows the loading dialog and fades its layout in over 400 ms. It also prepares fadeOut,
     * which runs for 800 ms and dismisses the dialog at its end, for putOrdre to start. An endless
     * pulse then scales the icon between 1.0 and 1.2, and the label is set.
     */
    private fun startLoadingAnimation(libelle: String = "") {
        // On affiche le conteneur
        this.loadingDialog.show()
        val fadeIn = ObjectAnimator.ofPropertyValuesHolder(
            this.loadingLayout,
            PropertyValuesHolder.ofFloat("alpha", 0f),
            PropertyValuesHolder.ofFloat("alpha", 1f)
        ).apply {
            duration = 400
            interpolator = LinearInterpolator()
        }
        fadeIn.start()
        this.fadeOut = ObjectAnimator.ofPropertyValuesHolder(
            this.loadingLayout,
            PropertyValuesHolder.ofFloat("alpha", 1f),
            PropertyValuesHolder.ofFloat("alpha", 0f)
        ).apply {
            duration = 800
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }
                override fun onAnimationEnd(animation: Animator) {
                    this@VisiteImmeubleActivity.loadingDialog.dismiss()
                }
                override fun onAnimationCancel(animation: Animator) {

                }
                override fun onAnimationRepeat(animation: Animator) {

                }
            })
        }
        // On anime l'icone en cours de chargement
        val animDurationIcon: Long = 800
        // The scale is reset before the pulse starts, so a repeated call begins from normal size.
        this.loadingPulse.scaleX = 1.0f
        this.loadingPulse.scaleY = 1.0f
        val pulse = ObjectAnimator.ofPropertyValuesHolder(
            this.loadingPulse,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        ).apply {
            duration = animDurationIcon
            repeatCount = ValueAnimator.INFINITE // ∞
            repeatMode = ValueAnimator.REVERSE
        }
        pulse.start()
        // Changement du libellé
        this.loadingLibelle.text = libelle
        Helper.blinkText(loadingLibelle)
    }

    /**
     * Animates the bar from its current value to pourcent over 200 ms, while both texts change at
     * once. pourcent is not clamped here.
     */
    fun updateLoadingAnimation(pourcent: Int, libelle: String = "") {
        // On anime la progression dans le temps
        ObjectAnimator.ofInt(this@VisiteImmeubleActivity.loadingProgress, "progress", this@VisiteImmeubleActivity.loadingProgress.progress, pourcent).apply {
            duration = 200 // temps en millis
            interpolator = DecelerateInterpolator() // Animation qui commence rapidement et qui s'arrête lentement
            start()
        }
        this@VisiteImmeubleActivity.loadingPourcent.text = "$pourcent%"
        this@VisiteImmeubleActivity.loadingLibelle.text = libelle
    }
}
