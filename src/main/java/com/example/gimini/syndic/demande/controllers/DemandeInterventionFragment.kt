/*
 * Runs an intervention request form: the user picks a building and a contractor through
 * DemandeChoisirActivity, picks co-owners in a searchable multi-select dialog, and attaches photos
 * from the gallery or the camera. Every attached photo is written as a JPEG into the app's
 * external Pictures directory and recorded in `photos`. Later steps find the file again by that
 * name. The send menu item validates the form with checkChamps. If there are photos, it uploads
 * them all in one multipart request and sends the request only after that call returns a result;
 * otherwise it sends the request directly. setupDemande builds the Demande from the fields and
 * from the shared state: immeuble, intervenant, listeSelectCopro/listeCleCopro and photos. After a
 * successful send, resetSettings clears the form and deletes the local photo files.
 * createImageFile must run before the camera returns, because the result handler reads the
 * currentPhotoName/currentPhotoPath that it sets.
 */
package com.example.gimini.syndic.demande.controllers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Activity.RESULT_OK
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
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Demande
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.mixte.photo.controllers.PhotoFullScreenActivity
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.demande.models.CustomPhoto
import com.example.gimini.syndic.demande.views.DemandeCoproprietaireAdapter
import com.example.gimini.syndic.demande.views.DemandePhotosAdapter
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.ChoisirDemandeTypeEnum
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.example.gimini.utility.SearchableMultiSelectSpinner
import com.example.gimini.utility.SelectionCompleteListener
import com.example.gimini.utility.SwipeToDeleteCallback
import com.example.gimini.utility.resizeByHeight
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * One onClick handles the form cards, the bottom-sheet rows and the rows built by the photo and
 * co-owner adapters. The adapter rows are told apart by view id, and their position comes from the
 * view's tag. onMenuItemClick handles only the send item.
 */
class DemandeInterventionFragment: Fragment(), View.OnClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Built once in onCreateView. Each change to `photos` afterwards gets a fresh
     * DemandePhotosAdapter instead of a notify call.
     */
    lateinit var recyclerViewPhotos: RecyclerView
    /**
     * Not initialized until a building is chosen or co-owners are selected. Each of those paths
     * looks it up on the activity before using it.
     */
    lateinit var recyclerViewCoproprietaire: RecyclerView
    /**
     * Both rows live in the bottom sheet built by createBottomSheetDialog and route their clicks
     * to onClick.
     */
    lateinit var choisirExistanteLinearLayout: LinearLayout
    lateinit var prendrePhotoLinearLayout: LinearLayout

    /**
     * Set from the arguments or from the chooser result. checkChamps requires it before sending,
     * and choisirCoproprietaires needs its cle to load co-owners.
     */
    private var immeuble: Immeuble? = null
    private var intervenant: Intervenant? = null
    /**
     * Filled only by setupDemande, just before putIntervention, and cleared by resetSettings.
     */
    private var demande: Demande? = null

    val TAG = "DemandeInterventionFragment"
    /**
     * Codes 99, 100 and 103 go to requestPermissions and come back in onRequestPermissionsResult.
     * Codes 101, 102, 200 and 201 go to startActivityForResult and come back in onActivityResult.
     */
    private val CHOISIR_EXISTANTE_REQUEST_CODE: Int = 99
    private val PRENDRE_PHOTO_REQUEST_CODE: Int = 100
    private val REQUEST_CHOOSE_PHOTO: Int = 101
    private val REQUEST_CHOOSE_MULTIPLE_PHOTO: Int = 102
    private val SAVE_PHOTO_REQUEST_CODE: Int = 103
    private val DEMANDE_REQUEST_CODE: Int = 200
    private val REQUEST_TAKE_PHOTO: Int = 201

    /**
     * Recreated on every configure_UI call, so it is replaced each time the view is created.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Set to the chooser's type before launching it, then overwritten from the result extra. If
     * that extra is missing it becomes 100.
     */
    private var checkType: Int? = null

    /**
     * Last full co-owner list from the API. The dialog is shown only the entries that have an
     * e-mail.
     */
    private var searchCoproprietaires = ArrayList<Coproprietaire>()
    /**
     * Currently selected co-owners, shown in recyclerViewCoproprietaire. listeCleCopro must be
     * rebuilt whenever this list changes.
     */
    private var listeSelectCopro = ArrayList<Coproprietaire>()
    /**
     * Semicolon-terminated key list sent as-is in the Demande. It is derived from listeSelectCopro
     * by rebuildListeCleCopro or by the selection callback.
     */
    private var listeCleCopro: String = ""

    /**
     * Initial title and message taken from the arguments. configure_UI writes them into the
     * EditTexts each time the view is created.
     */
    private var _titre = ""
    private var _message = ""
    private var photos = ArrayList<CustomPhoto>()

    /**
     * Written by createImageFile before the camera launches, and read by the camera result,
     * savePhotoToGallery and resizeImageTaken.
     */
    private var currentPhotoPath: String = ""
    private var currentPhotoName: String = ""

    private var currentFragmentIndex = 0

    /**
     * Holds the first inflated view so later onCreateView calls return the same hierarchy, with
     * its adapters and touch helper, instead of the new one.
     */
    private var fragmentSaved: View? = null

    companion object {
        private const val IMMEUBLE = "immeuble"
        private const val CURRENT_FRAGMENT_INDEX = "currentFragmentIndex"
        private const val TITRE = "titre"
        private const val MESSAGE = "message"
        private const val ARRAY_PHOTOS = "arrayPhotos"

        /**
         * Puts each value under its key. loadData reads them back with the same keys and the same
         * types: the photo list as Serializable, the building as Parcelable.
         */
        fun newInstance(immeuble: Immeuble?, currentFragmentIndex: Int = 0, titre: String, message: String, arrayPhotos: ArrayList<CustomPhoto>): DemandeInterventionFragment  {
            val args = Bundle()
            args.putParcelable(IMMEUBLE, immeuble)
            args.putInt(CURRENT_FRAGMENT_INDEX, currentFragmentIndex)
            args.putString(TITRE, titre)
            args.putString(MESSAGE, message)
            args.putSerializable(ARRAY_PHOTOS, arrayPhotos)
            val fragment = DemandeInterventionFragment()
            fragment.arguments = args
            return fragment
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base implementation is called only for its side effects, since the view returned
        // here comes from this method's own inflation or from fragmentSaved.
        super.onCreateView(inflater, container, savedInstanceState)
        // Without this flag the host never calls onCreateOptionsMenu, and the send item would not
        // appear.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_demande_intervention, container, false)

        // The photo list is set up on a fresh creation, or when this instance has not set it up
        // yet. loadData replaces photos with the list from the arguments, so the adapter is built
        // after it.
        if(savedInstanceState == null || !::recyclerViewPhotos.isInitialized) {
            loadData()
            val adapter = DemandePhotosAdapter(photos, this)
            recyclerViewPhotos = view.findViewById(R.id.demande_intervention_photos_recycler_view)
            // Casting context to Activity throws if the fragment is not attached to an Activity.
            recyclerViewPhotos.layoutManager = LinearLayoutManager(context as Activity)
            recyclerViewPhotos.adapter = adapter
            // A swipe in either handled direction removes the row at its adapter position through
            // the adapter's own removeAt.
            val swipeDeleteHandler = object : SwipeToDeleteCallback(requireActivity()) {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    (recyclerViewPhotos.adapter as DemandePhotosAdapter).removeAt(viewHolder.adapterPosition)
                }
            }
            val itemTouchHelper = ItemTouchHelper(swipeDeleteHandler)
            itemTouchHelper.attachToRecyclerView(recyclerViewPhotos)
        }
        // On a later call, such as a return from the back stack, the freshly inflated view is
        // discarded and the stored one is returned. Its views and listeners stay as they were.
        if(fragmentSaved == null) {
            fragmentSaved = view
        }
        return fragmentSaved
    }


    /**
     * Runs on each view creation, even when the stored view is reused. configure_UI therefore
     * refills the title and message from the argument values each time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configure_UI()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items already contributed by the activity or other fragments, so the send item is
        // the only one this menu shows.
        menu.clear()

        inflater.inflate(R.menu.menu_envoyer, menu)
        // The listener is set on the item itself, so the tap reaches onMenuItemClick rather than
        // onOptionsItemSelected.
        menu.findItem(R.id.menu_envoyer)?.setOnMenuItemClickListener(this)

        super.onCreateOptionsMenu(menu, inflater)
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each block below checks one request code. Photo results also require RESULT_OK, but the
        // chooser result only needs non-null data.
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == DEMANDE_REQUEST_CODE) {
            if(data != null) {
                checkType = data.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, 100)
                // The returned row is applied according to checkType: a building or a contractor.
                setObjectFromChoisirDemande(data.getParcelableExtra(IntentName.DEMANDE_SELECTED_ROW))
            }
        }
        // Handles a single picked image by decoding it, writing a resized JPEG and appending it to
        // photos.
        if(requestCode == REQUEST_CHOOSE_PHOTO) {
            if(resultCode == RESULT_OK && data != null) {
                val uri: Uri? = data.data
                val mPhoto: Bitmap
                // The name has one-second resolution, for example "IMG_<yyyyMMddHHmmss>-.jpg", so
                // two picks within the same second get the same file name.
                val nameImage = "IMG_${SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())}.jpg"
                var resultUrl: String = ""

                if (requireActivity().contentResolver != null && uri != null) {
                    // Below Android P the image is decoded with MediaStore.Images.Media.getBitmap;
                    // from P onward ImageDecoder is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        mPhoto = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
                        if (mPhoto != null) {
                            // saveToInternalStorage returns the absolute path of the written file.
                            // If the URI is null, resultUrl stays "" and the entry is still added.
                            resultUrl = saveToInternalStorage(mPhoto, nameImage)
                        }
                    } else {
                        val source = ImageDecoder.createSource(requireActivity().contentResolver, uri)
                        mPhoto = ImageDecoder.decodeBitmap(source)
                        if (mPhoto != null) {
                            resultUrl = saveToInternalStorage(mPhoto, nameImage)
                        }
                    }
                }

                Log.e(TAG, "namePhoto de l'image => ${nameImage}")
                photos.add(CustomPhoto(nameImage, null, resultUrl))

                // A new adapter replaces the old one, so the list rebinds from photos.
                recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
                (recyclerViewPhotos.adapter as DemandePhotosAdapter).notifyItemRangeChanged(0, (recyclerViewPhotos.adapter as DemandePhotosAdapter).itemCount)
            }
        }
        // The result of dispatchChoosePictureIntent. With several images selected they arrive in
        // clipData; with one, some pickers return only data.data, handled in the else branch.
        if(requestCode == REQUEST_CHOOSE_MULTIPLE_PHOTO) {
            if(resultCode == RESULT_OK && data != null) {
                val clipData = data.clipData

                if(clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val mPhoto: Bitmap
                        var resultUrl: String = ""
                        val uri: Uri? = clipData.getItemAt(i).uri
                        // The index is appended to keep names distinct within one pick made in the
                        // same second; the third item ends in "-2.jpg".
                        val nameImage = "IMG_${SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())}${i}.jpg"

                        if (requireActivity().contentResolver != null && uri != null) {
                            try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                mPhoto = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
                                if (mPhoto != null) {
                                    resultUrl = saveToInternalStorage(mPhoto, nameImage)
                                }
                            } else {
                                val source = ImageDecoder.createSource(requireActivity().contentResolver, uri)
                                mPhoto = ImageDecoder.decodeBitmap(source)
                                if (mPhoto != null) {
                                    resultUrl = saveToInternalStorage(mPhoto, nameImage)
                                }
                            }
                            } catch (e: Exception) {
                                Log.e(TAG, "ERREUR lecture de l'image ${i} => ${e.message}")
                                continue
                            }
                        }

                        Log.e(TAG, "namePhoto de l'image ${i} => ${nameImage}")
                        photos.add(CustomPhoto(nameImage, null, resultUrl))
                    }
                } else {
                    val uri: Uri? = data.data
                    val mPhoto: Bitmap
                    val nameImage = "IMG_${SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())}.jpg"
                    var resultUrl: String = ""

                    if (requireActivity().contentResolver != null && uri != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            mPhoto = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
                            if (mPhoto != null) {
                                resultUrl = saveToInternalStorage(mPhoto, nameImage)
                            }
                        } else {
                            val source = ImageDecoder.createSource(requireActivity().contentResolver, uri)
                            mPhoto = ImageDecoder.decodeBitmap(source)
                            if (mPhoto != null) {
                                resultUrl = saveToInternalStorage(mPhoto, nameImage)
                            }
                        }
                    }

                    Log.e(TAG, "namePhoto de l'image => ${nameImage}")
                    photos.add(CustomPhoto(nameImage, null, resultUrl))
                }

                Log.i(TAG, "choose photo => j'actualise $photos")
                recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
            }
        }
        // The camera wrote the full-size image into the file created by createImageFile, whose
        // name and path are still held in currentPhotoName/currentPhotoPath.
        if(requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                photos.add(CustomPhoto(currentPhotoName, null, currentPhotoPath))
                recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)

                val mySharedPref = MySharedPreference(RetrofitManager.instance.applicationContext)
                // Gallery saving runs only when this preference equals the string "1"; a missing
                // or different value skips it.
                val parametrageSavePhotoGallery = mySharedPref.getPreference().getString("parametrageSavePhotoGallery", null)
                if(parametrageSavePhotoGallery != null && parametrageSavePhotoGallery == "1") {
                    if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Here the gallery save is deferred to onRequestPermissionsResult, which
                        // runs after resizeImageTaken below. When permission is already held, the
                        // gallery save reads the file before it is resized.
                        requestPermissions(arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), SAVE_PHOTO_REQUEST_CODE)
                    } else {
                        savePhotoToGallery()
                    }
                }
                // Overwrites the camera file in place with a resized, correctly oriented copy,
                // which is the file later uploaded.
                resizeImageTaken()
            }
        }
    }


    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_envoyer -> {
                // Returns true only when a send was started. A failed check shows the red snackbar
                // and falls through to false.
                if(checkChamps()) {
                    // With photos, the upload runs first and its callback sends the request;
                    // without photos, the request is sent directly.
                    if(photos.size > 0) {
                        sendDemandeInterventionWithPhoto()
                    } else {
                        sendDemandeIntervention()
                    }
                    return true
                } else {
                    val snack = Snackbar.make(requireView().findViewById(R.id.demande_intervention_coordinator_layout), "Tous les champs doivent être remplis", Snackbar.LENGTH_LONG)
                    snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
                    snack.setActionTextColor(Color.WHITE)
                    snack.setAction("Fermer") { snack.dismiss() }
                    snack.show()
                }
            }
        }
        return false
    }


    /**
     * Adapter rows carry their position in view.tag, which must be an Int index into photos or
     * listeSelectCopro; any other tag type throws ClassCastException here.
     */
    override fun onClick(view: View) {
        when(view.id) {
            R.id.demande_intervention_immeuble_card_view -> choisirImmeuble()
            R.id.demande_intervention_intervenant_card_view -> choisirIntervenant()
            R.id.demande_intervention_coproprietaire_card_view -> choisirCoproprietaires()
            R.id.demande_intervention_photos_card_view -> bottomSheetDialog.show()
            R.id.choisir_existante_linearlayout -> {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // The picker opens directly when either read permission is already granted.
                    // Permissions are requested only on Android 13 and above when both are
                    // missing.
                    if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            requestPermissions(arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), CHOISIR_EXISTANTE_REQUEST_CODE)
                        } else {
                            dispatchChoosePictureIntent()
                        }
                    } else {
                        dispatchChoosePictureIntent()
                    }
                } else {
                    dispatchChoosePictureIntent()
                }
                // The sheet closes whether the picker opened or a permission request is pending.
                bottomSheetDialog.dismiss()
            }
            R.id.prendre_photo_linearlayout -> {
                if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf<String>(android.Manifest.permission.CAMERA), PRENDRE_PHOTO_REQUEST_CODE)
                } else {
                    dispatchTakePictureIntent()
                }
                bottomSheetDialog.dismiss()
            }
            R.id.item_demande_photo_card_view -> {
                showImage(view.tag as Int)
            }
            R.id.item_delete_photo_image -> {
                // Removes the entry from photos only; its file stays on disk.
                photos.removeAt(view.tag as Int)
                recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
            }
            R.id.item_delete_coproprietaire_image -> {
                // Co-owners whose notifIntervention is "1" stay selected. The row is kept and a
                // snackbar explains why.
                if(listeSelectCopro[view.tag as Int].notifIntervention == "1") {
                    Helper.showSnackbar(requireView().findViewById(R.id.demande_intervention_coproprietaire_card_view), "Les membres du conseil syndical configurés pour recevoir les notifications par mail ne peuvent pas être désactivés", Color.RED, null).show()
                } else {
                    listeSelectCopro.removeAt(view.tag as Int)
                    // Keeps listeCleCopro in step with the shortened list before the adapter is
                    // rebuilt.
                    rebuildListeCleCopro()
                    recyclerViewCoproprietaire.adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
                }
            }
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CHOISIR_EXISTANTE_REQUEST_CODE) {
            // Only the first result is checked. For the Android 13 request that is
            // READ_MEDIA_IMAGES.
            if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(context as Activity, "L'application Gimini nécessite une autorisation afin d'accéder à vos photos.", Toast.LENGTH_SHORT).show()
            } else {
                dispatchChoosePictureIntent()
            }
        } else if(requestCode == PRENDRE_PHOTO_REQUEST_CODE) {
            if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(context as Activity, "L'application Gimini nécessite une autorisation afin de pouvoir prendre des photos.", Toast.LENGTH_SHORT).show()
            } else {
                dispatchTakePictureIntent()
            }
        } else if(requestCode == SAVE_PHOTO_REQUEST_CODE) {
            // From Android R onward the gallery save runs whatever the grant result, since it then
            // writes through MediaStore without the storage permission check.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                savePhotoToGallery()
            } else {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePhotoToGallery()
                } else {
                    Toast.makeText(context as Activity, "L'application Gimini nécessite une autorisation afin de pouvoir enregistrer les photos dans la galerie.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Fills the form from the fragment state and wires the cards to onClick. The title and message
     * come from _titre/_message, not from what was typed before.
     */
    private fun configure_UI() {
        if(immeuble != null) {
            requireView().findViewById<TextView>(R.id.demande_intervention_immeuble_textview).text = immeuble?.nom
        }

        requireView().findViewById<EditText>(R.id.demande_intervention_titre_textview).setText(_titre)
        requireView().findViewById<EditText>(R.id.demande_intervention_message_textview).setText(_message)

        requireView().findViewById<CardView>(R.id.demande_intervention_immeuble_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_intervention_intervenant_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_intervention_coproprietaire_card_view).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.demande_intervention_photos_card_view).setOnClickListener(this)

        createBottomSheetDialog()
    }


    private fun createBottomSheetDialog() {
        // Inflated without a parent, because the dialog's own container becomes the parent in
        // setContentView.
        val view = LayoutInflater.from(context as Activity).inflate(R.layout.bottom_sheet_photo, null)
        choisirExistanteLinearLayout = view.findViewById(R.id.choisir_existante_linearlayout)
        prendrePhotoLinearLayout = view.findViewById(R.id.prendre_photo_linearlayout)

        choisirExistanteLinearLayout.setOnClickListener(this)
        prendrePhotoLinearLayout.setOnClickListener(this)

        bottomSheetDialog = BottomSheetDialog(requireActivity())
        bottomSheetDialog.setContentView(view)
    }


    /**
     * With no arguments, every field keeps its default. A missing photo list becomes a new empty
     * list, so photos is never null afterwards.
     */
    private fun loadData() {
        if(arguments != null) {
            immeuble = requireArguments().getParcelable(IMMEUBLE)
            currentFragmentIndex = requireArguments().getInt(CURRENT_FRAGMENT_INDEX, 0)
            _titre = requireArguments().getString(TITRE) ?: ""
            _message = requireArguments().getString(MESSAGE) ?: ""
            // Replaces the photos reference, so any adapter built before this call would still
            // hold the old list.
            photos = (requireArguments().getSerializable(ARRAY_PHOTOS) as ArrayList<CustomPhoto>?) ?: ArrayList()
        }
    }


    /**
     * Does nothing when checkType or the returned object is null. Values that match neither branch
     * are ignored.
     */
    private fun setObjectFromChoisirDemande(_object: Parcelable?) {
        if(checkType != null && _object != null) {
            when(checkType) {
                ChoisirDemandeTypeEnum.IMMEUBLE.ordinal -> {
                    immeuble = _object as Immeuble
                    requireView().findViewById<TextView>(R.id.demande_intervention_immeuble_textview).text = immeuble?.nom

                    // Co-owners selected for the previous building are dropped, and an empty
                    // adapter replaces the list.
                    listeSelectCopro.clear()
                    listeCleCopro = ""
                    val demandeCoproprietaireAdapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
                    // Looked up on the activity, not on this fragment's view. The co-owner list is
                    // assigned here, in onCompleteSelection and in resetSettings.
                    recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_intervention_coproprietaires_recycler_view)
                    // A new layout manager is set each time, since this may be the first use of
                    // the RecyclerView.
                    recyclerViewCoproprietaire.layoutManager = LinearLayoutManager(context as Activity)
                    recyclerViewCoproprietaire.adapter = demandeCoproprietaireAdapter
                }
                ChoisirDemandeTypeEnum.INTERVENANT.ordinal -> {
                    intervenant = _object as Intervenant
                    requireView().findViewById<TextView>(R.id.demande_intervention_intervenant_textview).text = intervenant?.nom
                }
                else -> {
                }
            }
        }
    }


    /**
     * The API call is made first. The chooser opens only if the observed result is non-null, and
     * the row comes back through onActivityResult with DEMANDE_REQUEST_CODE.
     */
    private fun choisirIntervenant() {
        checkType = ChoisirDemandeTypeEnum.INTERVENANT.ordinal
        ApiRequest.getListeTiersComplet(activity as Activity, activity?.supportFragmentManager, null, false).observe(this) {
            if(it != null) {
                val intent = Intent(context, DemandeChoisirActivity::class.java)
                intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.INTERVENANT.ordinal)
                startActivityForResult(intent, DEMANDE_REQUEST_CODE)
            }
        }
    }


    private fun choisirCoproprietaires() {
        if(immeuble != null) {
            checkType = ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal
            // Both the building and its cle must be non-null. A null cle throws before the request
            // is made.
            ApiRequest.getListeCoproprietaires(activity as Activity, activity?.supportFragmentManager, null, false, immeuble!!.cle!!) {
                if(it != null) {
                    searchCoproprietaires = it

                    SearchableMultiSelectSpinner.show(
                        requireActivity(),
                        "Copropriétaires",
                        "Ok",
                        searchCoproprietaires.filter { it1 -> it1.mail?.trim()?.isNotEmpty() == true } as MutableList<Coproprietaire>,
                        listeSelectCopro,
                        object: SelectionCompleteListener {
                            // Rebuilds the selection from scratch, so the keys and the list always
                            // match what the dialog returned.
                            override fun onCompleteSelection(selectedItems: ArrayList<Coproprietaire>) {
                                listeCleCopro = ""
                                listeSelectCopro.clear()

                                // Each key is split after 7 characters and "4130" is inserted between the parts
                                for(item in selectedItems) {
                                    listeCleCopro += "${item.cle?.substring(0,7)}4130${item.cle?.substring(7,12)};"
                                    listeSelectCopro.add(item)
                                }

                                val demandeCoproprietaireAdapter = DemandeCoproprietaireAdapter(listeSelectCopro, this@DemandeInterventionFragment)
                                recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_intervention_coproprietaires_recycler_view)
                                recyclerViewCoproprietaire.layoutManager = LinearLayoutManager(context as Activity)
                                recyclerViewCoproprietaire.adapter = demandeCoproprietaireAdapter

                                // After the adapter removes the row, the keys are rebuilt from
                                // listeSelectCopro.
                                val swipeDeleteHandler = object : SwipeToDeleteCallback(requireActivity()) {
                                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                                        (recyclerViewCoproprietaire.adapter as DemandeCoproprietaireAdapter).removeAt(viewHolder.adapterPosition)
                                        rebuildListeCleCopro()
                                    }
                                }
                                val itemTouchHelper = ItemTouchHelper(swipeDeleteHandler)
                                itemTouchHelper.attachToRecyclerView(recyclerViewCoproprietaire)
                            }
                        }
                    )
                }
            }
        } else {
            // Co-owners are loaded per building, so without a building the picker does not open.
            val snack = Snackbar.make(requireView().findViewById(R.id.demande_intervention_coordinator_layout), "Veuillez choisir un immeuble avant.", Snackbar.LENGTH_LONG)
            snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.redError))
            snack.setActionTextColor(Color.WHITE)
            snack.setAction("Fermer") { snack.dismiss() }
            snack.show()
        }
    }


    /**
     * Each cle must have at least 12 characters, or substring throws; characters after index 11
     * are dropped. For example, "ABCDEFGHIJKL" becomes "ABCDEFG4130HIJKL;", and two such keys are
     * simply concatenated.
     */
    private fun rebuildListeCleCopro() {
        listeCleCopro = ""
        for(item in listeSelectCopro) {
            listeCleCopro += "${item.cle?.substring(0,7)}4130${item.cle?.substring(7,12)};"
        }
    }


    /**
     * Same flow as choisirIntervenant, with the building list and the IMMEUBLE type.
     */
    private fun choisirImmeuble() {
        checkType = ChoisirDemandeTypeEnum.IMMEUBLE.ordinal
        ApiRequest.getListeSyndicat(activity as Activity, activity?.supportFragmentManager, null, false).observe(this) {
            if(it != null) {
                val intent = Intent(context, DemandeChoisirActivity::class.java)
                intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal)
                startActivityForResult(intent, DEMANDE_REQUEST_CODE)
            }
        }
    }


    @SuppressLint("QueryPermissionsNeeded")
    private fun dispatchChoosePictureIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Sélectionnez les images"), REQUEST_CHOOSE_MULTIPLE_PHOTO)
    }


    /**
     * Launches nothing when no camera app resolves the intent or the file cannot be created. In
     * both cases nothing is shown to the user.
     */
    private fun dispatchTakePictureIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = activity?.packageManager

        if(packageManager != null) {
            if (intent.resolveActivity(packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (e: IOException) {
                    Log.e(TAG, "ERREUR dispatchTakePictureIntent => ${e.message}")
                }
                if (photoFile != null) {
                    // The camera app receives a content URI from the FileProvider, whose authority
                    // string must match the provider declared for the app, instead of a raw file
                    // path.
                    val photoURI = FileProvider.getUriForFile(
                        requireActivity(),
                        getString(R.string.file_provider_authority),
                        photoFile
                    )
                    Log.e(TAG, "photoURI => ${photoURI}")

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                }
            }
        }
    }


    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // The timestamp uses the default locale and one-second resolution. createTempFile then
        // adds a generated number, giving a file name like "IMG_<timestamp>-_<digits>.jpg".
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss-").format(Date())
        val imageFileName = "IMG_${timeStamp}"
        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        if(storageDir != null) {
            // currentPhotoName and currentPhotoPath are set as a side effect. The camera result
            // handler relies on them.
            val image = File.createTempFile("${imageFileName}_", ".jpg", storageDir).apply {
                currentPhotoName = this.name
                currentPhotoPath = this.absolutePath
            }

            return image
        } else {
            return null
        }
    }


    /**
     * Writes to the app-specific external Pictures directory under nameImage. It returns that
     * absolute path even when compressing or writing failed and was only logged.
     */
    private fun saveToInternalStorage(bitmapImage: Bitmap, nameImage: String): String {
        var fos: FileOutputStream? = null
        val directory = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val path: File = File(directory, nameImage);

        try {
            fos = FileOutputStream(path)
            // The bitmap is scaled with resizeByHeight(1080), then compressed as JPEG at quality
            // 100.
            bitmapImage.resizeByHeight(1080).compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception => ${Unit}")
        } finally {
            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.e(TAG, "IOException => ${Unit}")
                }
            }
        }

        return path.absolutePath
    }


    /**
     * The request itself is sent from uploadPhotosToServer's callback, once the upload returns a
     * result.
     */
    private fun sendDemandeInterventionWithPhoto() {
        uploadPhotosToServer()
    }


    private fun sendDemandeIntervention(message: String = "") {
        // The Demande is rebuilt from the current form each time, so edits made between attempts
        // are included.
        setupDemande()

        if(demande != null) {
            // A null result leaves the form untouched. A non-null one shows the returned ordre in
            // an indefinite snackbar and then resets the form.
            ApiRequest.putIntervention(activity as Activity, activity?.supportFragmentManager, null, demande!!) {
                if(it != null) {
                    val snack = Snackbar.make(requireView().findViewById(R.id.demande_intervention_coordinator_layout), "Demande d'intervention envoyée ! ${it.ordre}", Snackbar.LENGTH_INDEFINITE)
                    snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(ContextCompat.getColor(RetrofitManager.instance.applicationContext, R.color.greenSuccess))
                    snack.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 4
                    snack.setActionTextColor(Color.WHITE)
                    snack.setAction("Fermer") { snack.dismiss() }
                    snack.show()

                    resetSettings()
                }
            }
        }
    }


    /**
     * Sends one file from the Pictures directory as the multipart part "userfile", together with
     * its name as a plain-text body.
     */
    private fun uploadPhotoToServer(sourceFileName: String) {
        val directory: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val sourceFile = File(directory, sourceFileName)
        val imageExtension = "image/*"
        val requestBody = RequestBody.create(MediaType.parse(imageExtension), sourceFile)
        val fileToUpload = MultipartBody.Part.createFormData("userfile", sourceFile.name, requestBody)
        val filenameBody = RequestBody.create(MediaType.parse("text/plain"), sourceFile.name)

        ApiRequest.putPhoto(activity as Activity, activity?.supportFragmentManager, null, fileToUpload, filenameBody) {
            if(it != null) {
                Toast.makeText(requireActivity(), "ok upload photo", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireActivity(), "BOUUUUUH photo", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Sends every photo with a non-null name in one multipart form, each under the repeated field
     * "userfile[]". The files are resolved by name in the same directory where they were saved.
     */
    private fun uploadPhotosToServer() {
        val directory: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for(i in 0 until photos.size) {
            if(photos[i].name != null) {
                val name = photos[i].name!!
                val sourceFile = File(directory, name)
                Log.e(TAG, "file exist => ${sourceFile.exists()} et absolutepath => ${sourceFile.absolutePath} et path => ${sourceFile.path}")
                builder.addFormDataPart("userfile[]", sourceFile.name, RequestBody.create(MediaType.parse("multipart/form-data"), sourceFile))
            }
        }
        var requestBody: MultipartBody = builder.build()
        ApiRequest.putPhotos(activity as Activity, activity?.supportFragmentManager, null, requestBody) {
            // The intervention is sent only when the upload returns a result. On null the form,
            // with its photos, stays as it is.
            if(it != null) {
                sendDemandeIntervention(it.message ?: "")
            }
        }
    }


    /**
     * A missing building or contractor becomes "". The title and message are trimmed, and the SMS
     * switch is sent as the text "true" or "false".
     */
    private fun setupDemande() {
        val immeubleCle = immeuble?.cle ?: ""
        val titre = requireView().findViewById<EditText>(R.id.demande_intervention_titre_textview).text.toString().trim()
        val intervenantCle = intervenant?.cle ?: ""
        val messageCore = requireView().findViewById<EditText>(R.id.demande_intervention_message_textview).text.toString().trim()
        val sms = requireView().findViewById<SwitchCompat>(R.id.demande_intervention_sms_switch_button).isChecked.toString()
        val utilisateur = MySharedPreference(RetrofitManager.instance.applicationContext).getPreference().getString("utilisateurKey", "")

        val photosList: ArrayList<HashMap<String, String>> = arrayListOf()
        // Photo names are sent without their final extension, so "IMG_x-0.jpg" becomes "IMG_x-0"
        // and "a.b.jpg" becomes "a.b".
        if(photos.size > 0) {
            for(item in photos) {
               val photo = hashMapOf<String, String>(
                   "nom" to (item.name?.substringBeforeLast('.') ?: "")
               )
                photosList.add(photo)
            }
        }

        // The arguments are positional, so their order must match Demande's constructor.
        demande = Demande(
            "",
            immeubleCle,
            titre,
            intervenantCle,
            messageCore,
            sms,
            utilisateur,
            listeCleCopro,
            photosList,
            null
        )
    }


    /**
     * Building, contractor and a non-empty message are required. The title is optional. The
     * message is checked trimmed, as setupDemande sends it.
     */
    private fun checkChamps(): Boolean {
        return immeuble != null
            && intervenant != null
            && requireView().findViewById<EditText>(R.id.demande_intervention_message_textview).text.toString().trim() != ""
    }


    /**
     * Runs after a successful send. It clears the fields and selections and deletes the files of
     * the photos still listed, before photos is emptied.
     */
    private fun resetSettings() {
        requireView().findViewById<EditText>(R.id.demande_intervention_titre_textview).text = Editable.Factory.getInstance().newEditable("")
        requireView().findViewById<EditText>(R.id.demande_intervention_message_textview).text = Editable.Factory.getInstance().newEditable("")
        requireView().findViewById<SwitchCompat>(R.id.demande_intervention_sms_switch_button).isChecked = false
        immeuble = null
        requireView().findViewById<TextView>(R.id.demande_intervention_immeuble_textview).text = "Choisissez un immeuble"
        intervenant = null
        requireView().findViewById<TextView>(R.id.demande_intervention_intervenant_textview).text = "Choisissez un intervenant"
        demande = null
        // Only entries with a non-empty path have a file to delete.
        for (photo in photos) {
            if(photo.path != null && photo.path != "") {
                Helper.removeFileFromPath(photo.path!!)
            }
        }
        listeCleCopro = ""
        listeSelectCopro.clear()
        // Looked up again on the activity, since this runs even if no building or co-owners were
        // chosen in this session.
        recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_intervention_coproprietaires_recycler_view)
        recyclerViewCoproprietaire.adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
        photos.clear()
        recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
        searchCoproprietaires.clear()
        listeSelectCopro.clear()
        recyclerViewCoproprietaire.adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
    }


    /**
     * Works on the last camera file, and does nothing if that file no longer exists. The bitmap is
     * first rotated with Helper.rotateBitmap.
     */
    private fun savePhotoToGallery() {
        val imgFile = File(currentPhotoPath)

        if (imgFile.exists()){
            val bitmap = BitmapFactory.decodeFile(imgFile.path)
            val rotateBitmap = Helper.rotateBitmap(bitmap, imgFile.absolutePath)

            try {
                // Helper.createDirectoryAndSaveFile returns a path string, stored in the DATA
                // column. It is null when the activity is gone.
                val pictureDirectory: String? = activity?.applicationContext?.let { it1 -> Helper.createDirectoryAndSaveFile(it1, rotateBitmap, imgFile.name)}
                val values = ContentValues()

                // From Android Q, a MediaStore row is created under Pictures/Gimini and the
                // rotated bitmap is written into its output stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.TITLE, imgFile.name)
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFile.name)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    values.put(MediaStore.MediaColumns.SIZE, imgFile.length())
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATA, pictureDirectory)
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Gimini")

                    val uri = getActivity()?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    val stream = if (uri != null) getActivity()?.contentResolver?.openOutputStream(uri) else null

                    if(stream != null) {
                        // use closes the stream even if compress throws. The exception then
                        // reaches the catch below.
                        stream.use { rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                        Objects.requireNonNull(stream)
                    } else {
                        Toast.makeText(context as Activity, ErrorCustomCode.ERROR_SAVE_PHOTO_GALERY_A10_MIN.displayName, Toast.LENGTH_LONG).show()
                    }
                } else {
                    values.put(MediaStore.Images.Media.TITLE, imgFile.name)
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFile.name)
                    values.put(MediaStore.Images.Media.DESCRIPTION, "")
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    values.put(MediaStore.MediaColumns.SIZE, imgFile.length())
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATA, pictureDirectory)

                    getActivity()?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, Unit.toString())
                Toast.makeText(context as Activity, "Suite à un problème, la photo n'a pas pu être enregistrée dans la galerie.", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and then
     * nothing opens.
     */
    private fun showImage(position: Int) {
        val image = photos[position]
        val viewHolder =
            recyclerViewPhotos.findViewHolderForAdapterPosition(position)

        if(viewHolder is DemandePhotosAdapter.ViewHolder) {
            val itemImageView = viewHolder.image

            try {
                val intent = Intent(context, PhotoFullScreenActivity::class.java)
                intent.putExtra(IntentName.PHOTO_BITMAP, image.path)
                // The shared-element transition pairs the tapped thumbnail with the view that uses
                // the transition name "image" in the full-screen activity.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), itemImageView, "image")
                startActivity(intent, options.toBundle())
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, "${Unit}")
                Toast.makeText(context, "Une erreur est survenue lors de l'ouverture de la photo, veuillez réessayer.", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Rewrites the camera file in place: decode, scale to height 1080, apply the EXIF orientation,
     * then write JPEG at quality 100.
     */
    @Throws(IOException::class)
    private fun resizeImageTaken() {
        val file = File(currentPhotoPath)
        if (file.exists()){
            val bitmap = BitmapFactory.decodeFile(file.path)
            // The orientation is read before the file is overwritten, because the re-encoded JPEG
            // no longer carries the original metadata.
            val orientation = Helper.getOrientationPicture(file.absolutePath)
            val resizeBitmap = bitmap.resizeByHeight(1080)
            val rotateBitmap = Helper.rotateBitmapFromOrientation(resizeBitmap, orientation)
            var fos: FileOutputStream? = null

            try {
                // append is false, so the old contents are replaced rather than extended.
                fos = FileOutputStream(file, false)
                rotateBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    fos
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Exception => ${Unit}")
            } finally {
                if (fos != null) {
                    try {
                        fos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Log.e(TAG, "IOException => ${Unit}")
                    }
                }
            }
        }
    }
}
