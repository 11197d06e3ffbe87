package com.example.gimini.syndic.demande.controllers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.ImageView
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
import com.example.gimini.syndic.demande.views.DemandeIntervenansAdapter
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
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Objects

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class DemandeDevisFragment : Fragment(), View.OnClickListener, MenuItem.OnMenuItemClickListener {

    val TAG = "DemandeDevisFragment"
    private var immeuble: Immeuble? = null
    private var currentFragmentIndex = 0
    private var fragmentSaved: View? = null
    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var choisirExistanteLinearLayout: LinearLayout
    lateinit var prendrePhotoLinearLayout: LinearLayout
    /**
     * Activity request codes and permission request codes must each stay distinct within their own
     * set.
     */
    private val CHOISIR_EXISTANTE_REQUEST_CODE = 99
    private val PRENDRE_PHOTO_REQUEST_CODE = 100
    private val REQUEST_CHOOSE_PHOTO = 101
    private val REQUEST_CHOOSE_MULTIPLE_PHOTO = 102
    private val SAVE_PHOTO_REQUEST_CODE = 103
    private val REQUEST_TAKE_PHOTO = 201
    lateinit var recyclerViewIntervenants: RecyclerView
    lateinit var recyclerViewCoproprietaire: RecyclerView
    lateinit var recyclerViewPhotos: RecyclerView
    private var intervenants: ArrayList<Intervenant> = arrayListOf()
    private var searchCoproprietaires: ArrayList<Coproprietaire> = arrayListOf()
    var listeSelectCopro: ArrayList<Coproprietaire> = ArrayList()
    /**
     * Holds the transformed co-owner keys, each followed by ";".
     */
    var listeCleCopro: String = ""
    private var _titre = ""
    private var _message = ""
    private var photos: ArrayList<CustomPhoto> = ArrayList()
    /**
     * Holds an ordinal of ChoisirDemandeTypeEnum, so it can travel as an Int extra.
     */
    private var checkType: Int? = null
    private var currentPhotoPath = ""
    private var currentPhotoName = ""
    private var demande: Demande? = null
    private val DEMANDE_REQUEST_CODE = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a retained instance, the lists of photos, intervenants and co-owners, and the saved
        // view, stay with the same fragment object across configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Log.i(TAG, "oncreateview() demandedevisfragment")
        setHasOptionsMenu(true)
        val view: View = inflater.inflate(R.layout.fragment_demande_devis, container, false)
        //si on est nouveau (première création du fragment)
        if (savedInstanceState == null && fragmentSaved == null) {
            // Only on a fresh creation: a page the ViewPager recreates keeps the chosen building.
            loadData()
            //ajout du click listener à l'adapter pour les photos
            val newListener = this
            //gestion du recyclerview des photos
            val adapterPhotos = DemandePhotosAdapter(photos, newListener)
            recyclerViewPhotos = view.findViewById(R.id.demande_photos_recycler_view)
            recyclerViewPhotos.layoutManager = LinearLayoutManager(activity)
            recyclerViewPhotos.adapter = adapterPhotos
            //gestion du swipe pour supprimer une photos
            val swipeHandlerPhoto = object : SwipeToDeleteCallback(requireActivity()) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    (recyclerViewPhotos.adapter as DemandePhotosAdapter).removeAt(viewHolder.adapterPosition)
                }
            }
            val itemTouchHelperPhoto = ItemTouchHelper(swipeHandlerPhoto)
            itemTouchHelperPhoto.attachToRecyclerView(recyclerViewPhotos)

            //gestion du recyclerview des intervenants
            val adapterIntervenants = DemandeIntervenansAdapter(intervenants, newListener)
            recyclerViewIntervenants = view.findViewById(R.id.demande_intervenants_recycler_view)
            recyclerViewIntervenants.layoutManager = LinearLayoutManager(activity)
            //gestion du swipe pour supprimer un intervenant
            val swipeHandlerIntervenant = object : SwipeToDeleteCallback(requireActivity()) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    (recyclerViewIntervenants.adapter as DemandeIntervenansAdapter).removeAt(viewHolder.adapterPosition)
                }
            }
            val itemTouchHelperIntervenant = ItemTouchHelper(swipeHandlerIntervenant)
            itemTouchHelperIntervenant.attachToRecyclerView(recyclerViewIntervenants)

        }
        // The first inflated view is kept and returned on every later call, so the selections on
        // screen survive. Any newer inflation is thrown away.
        if (fragmentSaved == null)
            fragmentSaved = view
        return fragmentSaved
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configure_UI()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first prevents duplicate items when the menu is inflated again.
        menu.clear()
        inflater.inflate(R.menu.menu_envoyer, menu)
        val envoyer = menu.findItem(R.id.menu_envoyer)
        envoyer?.setOnMenuItemClickListener(this)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //retour de DemandeChoisirActivity, quand sélection d'un immeuble ou d'un intervenant
        if (requestCode == DEMANDE_REQUEST_CODE && data != null) {
            //récupération du checkType, précisant si le résultat correspond à un immeuble ou un intervenant
            checkType = data.getIntExtra(IntentName.DEMANDE_CHECK_TYPE, 100)
            //mise à jour de l'affichage avec la sélection d'un immeuble ou d'un intervenant
            setObjectFromChoisirDemande(data.getParcelableExtra(IntentName.DEMANDE_SELECTED_ROW))
        }
        //retour d'activité avec la sélection d'une photo existante
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            val uri: Uri? = data.data //récupère l'uri de l'image
            //création de la date au format yyyyMMddHHmmss-
            val dateFormat: String = SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
            val namePhoto = "IMG_$dateFormat.jpg"
            //instanciation du bitmap récupéré depuis le "MediaStore" ou "getContentResolver" selon la version de l'OS
            var bitmapFromUris = ""
            if (requireActivity().contentResolver != null && uri != null) {
                // ImageDecoder exists only from API 28, so older versions decode through
                // MediaStore.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri) //récupère le bitmap de l'uri
                    bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                } else {
                    val source = ImageDecoder.createSource(requireActivity().contentResolver, uri) //récupère la source de l'uri
                    val bitmap = ImageDecoder.decodeBitmap(source) //récupère le bitmap depuis la source
                    bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                }
            }
            Log.e(TAG, "namePhoto de l'image => $namePhoto")
            //ajout de la nouvelle photo dans le tableau
            photos.add(CustomPhoto(namePhoto, null, bitmapFromUris))
            recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
        }
        //retour d'activité avec la sélection d'une ou de plusieurs photo(s) existante(s)
        if (requestCode == REQUEST_CHOOSE_MULTIPLE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            // Several selected images come back in clipData. A single one may come back in data
            // instead, so both cases are handled.
            val clipData = data.clipData
            //si plusieurs images ont été sélectionnées
            if (clipData != null) {
                val clipdataSize = clipData.itemCount //récupère le nombre d'image sélectionner
                for (i in 0 until clipdataSize) {
                    val uri: Uri? = clipData.getItemAt(i).uri //récupère une image sélectionner à une certaine position
                    //création de la date au format yyyyMMddHHmmss-
                    val dateFormat: String = SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
                    // The index is added after the timestamp, so images from one multiple pick,
                    // which share the same second, still get separate names, such as
                    // "IMG_<timestamp>-0.jpg" and "IMG_<timestamp>-1.jpg".
                    val namePhoto = "IMG_$dateFormat$i.jpg"
                    //instanciation du bitmap récupéré depuis le "MediaStore" ou "getContentResolver" selon la version de l'OS
                    var bitmapFromUris = ""
                    if (requireActivity().contentResolver != null && uri != null) {
                        try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            val bitmap = MediaStore.Images.Media.getBitmap(
                                requireActivity().contentResolver,
                                uri
                            ) //récupère le bitmap de l'uri
                            bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                        } else {
                            val source = ImageDecoder.createSource(requireActivity().contentResolver, uri) //récupère la source de l'uri
                            val bitmap = ImageDecoder.decodeBitmap(source) //récupère le bitmap depuis la source
                            bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                        }
                        } catch (e: Exception) {
                            Log.e(TAG, "ERREUR lecture de l'image $i => ${e.message}")
                            continue
                        }
                    }
                    Log.e(TAG, "namePhoto de l'image $i => $namePhoto")
                    //ajout de la nouvelle photo dans le tableau
                    photos.add(CustomPhoto(namePhoto, null, bitmapFromUris))
                }
                //si une seule image a été sélectionnée
            } else {
                val uri: Uri? = data.data //récupère l'uri de l'image
                //création de la date au format yyyyMMddHHmmss-
                val dateFormat: String = SimpleDateFormat("yyyyMMddHHmmss-", Locale.getDefault()).format(Date())
                val namePhoto = "IMG_$dateFormat.jpg"
                //instanciation du bitmap récupéré depuis le "MediaStore" ou "getContentResolver" selon la version de l'OS
                var bitmapFromUris = ""
                if (requireActivity().contentResolver != null && uri != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        val bitmap =
                            MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri) //récupère le bitmap de l'uri
                        bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                    } else {
                        val source = ImageDecoder.createSource(requireActivity().contentResolver, uri) //récupère la source de l'uri
                        val bitmap = ImageDecoder.decodeBitmap(source) //récupère le bitmap depuis la source
                        bitmapFromUris = saveToInternalStorage(bitmap, namePhoto)
                    }
                }
                Log.e(TAG, "namePhoto de l'image => $namePhoto")
                //ajout de la nouvelle photo dans le tableau
                photos.add(CustomPhoto(namePhoto, null, bitmapFromUris))
            }
            Log.i(TAG, "choose photo => j'actualise $photos")
            recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
        }
        //retour d'activité avec la sélection d'appareil photo
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            //ajout de la nouvelle photo dans le tableau
            photos.add(CustomPhoto(currentPhotoName, null, currentPhotoPath))
            recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
            //si on veux enregistrer la photo prise dans la gallerie, en fonction du paramètre dans les réglages
            val preferences = MySharedPreference(RetrofitManager.instance.applicationContext).preference
            val parametrageSavePhotoGallery = preferences.getString("parametrageSavePhotoGallery", null)
            // The gallery copy is made only when the setting is exactly "1".
            if (parametrageSavePhotoGallery != null && parametrageSavePhotoGallery == "1") {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        SAVE_PHOTO_REQUEST_CODE
                    )
                } else {
                    // The gallery copy is made here from the full-size camera file, before
                    // resizeImageTaken overwrites it. When permission must be asked first, the
                    // save runs later from onRequestPermissionsResult, so it works on the already
                    // resized file.
                    savePhotoToGallery()
                }
            }
            //redimmensionnement de la photo
            resizeImageTaken()
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        //envoyer la fiche
        if (item.itemId == R.id.menu_envoyer) {
            // A title is not required. Sending needs a building, at least one intervenant and a
            // message that is not blank.
            if (checkChamps()) {
                // With photos, the upload comes first and sendDemandeDevis is called from its
                // callback.
                if (photos.size > 0) {
                    sendDemandeDevisWithPhoto()
                } else {
                    sendDemandeDevis()
                }
                // Returning true marks the item as handled. The false path lets the menu handling
                // continue.
                return true
            } else {
                val snackbar = Snackbar.make(
                    requireView().findViewById(R.id.demande_devis_coordinator_layout),
                    "Tous les champs doivent être remplis",
                    Snackbar.LENGTH_LONG
                )
                val sbView = snackbar.view
                val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                textView.setTextColor(
                    ContextCompat.getColor(
                        RetrofitManager.instance.applicationContext, R.color.redError
                    )
                )
                snackbar.setActionTextColor(Color.WHITE)
                snackbar.setAction("Fermer") { snackbar.dismiss() }
                snackbar.show()
            }
        }
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.demande_devis_coproprietaire_card_view -> {
                choisirCoproprietaires()
            }
            R.id.demande_devis_immeuble_card_view -> {
                choisirImmeuble()
            }
            R.id.demande_devis_intervenant_card_view -> {
                choisirIntervenant()
            }
            R.id.demande_devis_photos_card_view -> {
                bottomSheetDialog.show()
            }
            R.id.choisir_existante_linearlayout -> {
                // A permission request is made only when both READ_MEDIA_IMAGES and
                // READ_EXTERNAL_STORAGE are denied, and only on API 33 and above. Below 33 the
                // picker is opened without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ((ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES)
                                != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                                != PackageManager.PERMISSION_GRANTED)
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissions(
                                    arrayOf(
                                            Manifest.permission.READ_MEDIA_IMAGES,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ),
                                    CHOISIR_EXISTANTE_REQUEST_CODE
                            )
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
            R.id.prendre_photo_linearlayout -> {
                //si c'est la prise de photo avec l'appareil (besoin de l'autorisation de prendre des photo)
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), PRENDRE_PHOTO_REQUEST_CODE)
                    //si l'autorisation a déjà été approuvée, je lance directement l'appel de l'activité
                } else {
                    dispatchTakePictureIntent()
                }
                bottomSheetDialog.dismiss()
            }
            R.id.item_delete_coproprietaire_image -> {
                //si notification intervention == "1", ne peut pas être supprimé
                if (listeSelectCopro[v.tag as Int].notifIntervention == "1") {
                    val mainView = requireView().findViewById<CardView>(R.id.demande_devis_coproprietaire_card_view)
                    Helper.showSnackbar(
                        mainView,
                        "Les membres du conseil syndical configurés pour recevoir les notifications par mail ne peuvent pas être désactivés",
                        Color.RED,
                        null
                    ).show()
                } else {
                    //suppression du coproprietaire de la liste
                    listeSelectCopro.removeAt(v.tag as Int)
                    rebuildListeCleCopro()
                    //mise à jour de l'affichage des coproprietaires sélectionnés
                    recyclerViewCoproprietaire.adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
                }
            }
            R.id.item_delete_intervenant_image -> {
                //suppression de l'intervenant de la liste
                intervenants.removeAt(v.tag as Int)
                //mise à jour de l'affichage des intervenants sélectionnnés
                recyclerViewIntervenants.adapter = DemandeIntervenansAdapter(intervenants, this)
            }
            R.id.item_delete_photo_image -> {
                //suppression de a photo de la liste
                photos.removeAt(v.tag as Int)
                //mise à jour de l'affichage des photos sélectionnnées
                recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, this)
            }
            R.id.item_demande_photo_card_view -> {
                showImage(v.tag as Int)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        //récupère l'autorisation après l'avoir demander (première utilisation des photos)
        if (requestCode == CHOISIR_EXISTANTE_REQUEST_CODE) {
            //je continue l'action souhaiter (choisir une photo existante)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //launch to choose a photo
                dispatchChoosePictureIntent()
            } else {
                //avertir pourquoi on a besoin de cette permission
                Toast.makeText(
                    activity,
                    "L'application Gimini nécessite une autorisation afin d'accéder à vos photos.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == PRENDRE_PHOTO_REQUEST_CODE) {
            //je continue l'action souhaiter (prendre une photo avec l'appareil)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //lancement de la prise de l'appareil photo
                dispatchTakePictureIntent()
            } else {
                //avertir pourquoi on a besoin de cette permission
                Toast.makeText(
                    activity,
                    "L'application Gimini nécessite une autorisation afin de pouvoir prendre des photos.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == SAVE_PHOTO_REQUEST_CODE) {
            //je continue l'action souhaiter (sauvegarder la photo dans la galerie de l'utilisateur)
            //à partir de la version 11 API 30, plus besoin de demander permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                savePhotoToGallery()
            } else {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePhotoToGallery()
                } else {
                    //avertir pourquoi on a besoin de cette permission
                    Toast.makeText(
                        activity,
                        "L'application Gimini nécessite une autorisation afin de pouvoir enregistrer les photos dans la galerie.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }


    /** private methods  */

    private fun configure_UI() {
        //mise à jour de l'affichage du cardview avec l'immeuble reçu
        if (immeuble != null) {
            requireView().findViewById<TextView>(R.id.demande_devis_immeuble_textview).text = immeuble?.nom
        }
        //récupération de l'affichage du titre et du message
        requireView().findViewById<EditText>(R.id.demande_devis_titre_textview).setText(_titre)
        requireView().findViewById<EditText>(R.id.demande_devis_message_textview).setText(_message)
        //mise en place du click listener sur les cardviews que je souhaite
        val newListener = this
        requireView().findViewById<CardView>(R.id.demande_devis_immeuble_card_view).setOnClickListener(newListener)
        requireView().findViewById<CardView>(R.id.demande_devis_intervenant_card_view).setOnClickListener(newListener)
        requireView().findViewById<CardView>(R.id.demande_devis_coproprietaire_card_view).setOnClickListener(newListener)
        requireView().findViewById<CardView>(R.id.demande_devis_photos_card_view).setOnClickListener(newListener)
        //crée le bottomsheetdialog et le lie aux actions onClick
        createBottomSheetDialog()
    }

    private fun createBottomSheetDialog() {
        val inflater = LayoutInflater.from(activity)
        // The sheet's view has no parent at inflation time, because BottomSheetDialog attaches it.
        @SuppressLint("InflateParams") val bottomSheetView: View = inflater.inflate(R.layout.bottom_sheet_photo, null)
        choisirExistanteLinearLayout = bottomSheetView.findViewById(R.id.choisir_existante_linearlayout)
        prendrePhotoLinearLayout = bottomSheetView.findViewById(R.id.prendre_photo_linearlayout)
        val listener = this
        choisirExistanteLinearLayout.setOnClickListener(listener)
        prendrePhotoLinearLayout.setOnClickListener(listener)
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        bottomSheetDialog.setContentView(bottomSheetView)
    }

    private fun loadData() {
        if (arguments != null) {
            //récupération de l'immeuble depuis le fragment precedent
            immeuble = requireArguments().getParcelable(IMMEUBLE)
            //récupèration de l'index du fragment à afficher
            currentFragmentIndex = requireArguments().getInt(CURRENT_FRAGMENT_INDEX, 0)
            //récupération du titre
            _titre = requireArguments().getString(TITRE) ?: ""
            //récupération du message
            _message = requireArguments().getString(MESSAGE) ?: ""
            //récupération de la liste des photos
            @Suppress("UNCHECKED_CAST")
            photos = requireArguments().getSerializable(ARRAY_PHOTOS) as ArrayList<CustomPhoto>? ?: ArrayList()
        }
    }

    private fun choisirImmeuble() {
        //mise à jour du checktype
        checkType = ChoisirDemandeTypeEnum.IMMEUBLE.ordinal
        ApiRequest.getListeSyndicat(activity, activity?.supportFragmentManager, null, false)
            .observe(this) { listeImmeubles ->
                if (listeImmeubles != null) {
                    // The fetched list is used only to check that the request succeeded. The
                    // chooser opens only when the list is non-null.
                    val intent = Intent(context, DemandeChoisirActivity::class.java) //activité à lancer
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.IMMEUBLE.ordinal) //checkType
                    startActivityForResult(intent, DEMANDE_REQUEST_CODE) //lancement de l'intent
                }
            }
    }

    private fun choisirIntervenant() {
        //mise à jour du checktype
        checkType = ChoisirDemandeTypeEnum.INTERVENANT.ordinal
        ApiRequest.getListeTiersComplet(activity, activity?.supportFragmentManager, null, false)
            .observe(this) { listeIntervenants ->
                if (listeIntervenants != null) {
                    val intent = Intent(context, DemandeChoisirActivity::class.java) //activité à lancer
                    intent.putExtra(IntentName.DEMANDE_CHECK_TYPE, ChoisirDemandeTypeEnum.INTERVENANT.ordinal) //checkType
                    // The current selection is passed along with the request.
                    intent.putParcelableArrayListExtra(IntentName.DEMANDE_SELECTED_INTERVENANTS, intervenants)
                    startActivityForResult(intent, DEMANDE_REQUEST_CODE) //lancement de l'intent
                }
            }
    }

    private fun choisirCoproprietaires() {
        //si un immeuble est sélectionné
        if (immeuble != null) {
            //mise à jour du checktype
            checkType = ChoisirDemandeTypeEnum.COPROPRIETAIRES.ordinal
            // The building's cle is asserted non-null, so a building without a key throws here.
            ApiRequest.getListeCoproprietaires(activity, activity?.supportFragmentManager, null, false, immeuble!!.cle!!) { listeCoproprietaires ->
                if (listeCoproprietaires != null) {
                    searchCoproprietaires = listeCoproprietaires
                    //lancement de la fenetre pour choisir parmi les coproprietaires ayant un mail
                    SearchableMultiSelectSpinner.show(
                        requireActivity(), "Copropriétaires", "Ok",
                        searchCoproprietaires.filter{ coproprietaire ->
                            coproprietaire.mail?.trim()?.isNotEmpty() == true
                        } as MutableList<Coproprietaire>,
                        listeSelectCopro, object : SelectionCompleteListener {
                            override fun onCompleteSelection(selectedItems: ArrayList<Coproprietaire>) {
                                // The key string and the selected list are rebuilt from scratch
                                // from the whole selection each time, so items that were
                                // deselected disappear from both.
                                listeCleCopro = ""
                                listeSelectCopro.clear()
                                for (item in selectedItems) {
                                    // Each selected key is rebuilt from its first 7 characters,
                                    // the fixed text "4130", then characters 7 to 11, followed by
                                    // ";". For example "ABCDEFGHIJKL" gives "ABCDEFG4130HIJKL;". A
                                    // key shorter than 12 characters makes substring throw.
                                    listeCleCopro += item.cle?.substring(0, 7) + "4130" + item.cle?.substring(7, 12) + ";"
                                    listeSelectCopro.add(item)
                                }
                                val adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this@DemandeDevisFragment)
                                // recyclerViewCoproprietaire is looked up here, in
                                // setObjectFromChoisirDemande and in resetSettings.
                                recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_devis_coproprietaires_recycler_view)
                                recyclerViewCoproprietaire.layoutManager = LinearLayoutManager(activity)
                                recyclerViewCoproprietaire.adapter = adapter
                                //gestion du swipe pour supprimer un coproprietaire
                                val swipeHandlerIntervenant = object : SwipeToDeleteCallback(requireActivity()) {
                                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                                        (recyclerViewCoproprietaire.adapter as DemandeCoproprietaireAdapter).removeAt(viewHolder.adapterPosition)
                                        rebuildListeCleCopro()
                                    }
                                }
                                val itemTouchHelperIntervenant = ItemTouchHelper(swipeHandlerIntervenant)
                                itemTouchHelperIntervenant.attachToRecyclerView(recyclerViewCoproprietaire)
                            }
                        })
                }
            }
        } else {
            val snackbar = Snackbar.make(
                requireView().findViewById(R.id.demande_devis_coordinator_layout),
                "Veuillez choisir un immeuble avant.",
                Snackbar.LENGTH_LONG
            )
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(
                ContextCompat.getColor(
                    RetrofitManager.instance.applicationContext, R.color.redError
                )
            )
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction("Fermer") { snackbar.dismiss() }
            snackbar.show()
        }
    }

    /** Rebuilds the keys sent with the request from the co-owners still selected, in onCompleteSelection's format. */
    private fun rebuildListeCleCopro() {
        listeCleCopro = listeSelectCopro.joinToString("") { it.cle?.substring(0, 7) + "4130" + it.cle?.substring(7, 12) + ";" }
    }

    private fun setObjectFromChoisirDemande(`object`: Parcelable?) {
        if (checkType != null && `object` != null) {
            //cas d'un immeuble
            if (checkType == ChoisirDemandeTypeEnum.IMMEUBLE.ordinal) {
                //mise à jour de l'immeuble récupéré
                immeuble = `object` as Immeuble
                //mise à jour de l'affichage de l'immeuble
                requireView().findViewById<TextView>(R.id.demande_devis_immeuble_textview).text = immeuble?.nom
                //reset de la liste des coproprietaires
                listeSelectCopro.clear()
                listeCleCopro = ""
                //mise à jour de l'affichage des coproprietaires sélectionnés
                val adapter = DemandeCoproprietaireAdapter(listeSelectCopro, this)
                recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_devis_coproprietaires_recycler_view)
                recyclerViewCoproprietaire.layoutManager = LinearLayoutManager(activity)
                recyclerViewCoproprietaire.adapter = adapter
                //cas d'un intervenant
            } else if (checkType == ChoisirDemandeTypeEnum.INTERVENANT.ordinal) {
                //évite de rajouter le même intervenant plusieurs fois
                val objectAsIntervenant = `object` as Intervenant
                // Duplicate detection depends on how Intervenant defines equals.
                if (!intervenants.contains(objectAsIntervenant)) {
                    intervenants.add(objectAsIntervenant)
                }
                //mise à jour de l'affichage des intervenants sélectionnnés
                recyclerViewIntervenants.adapter = DemandeIntervenansAdapter(intervenants, this)
            }
        }
    }

    private fun setupDemande() {
        val cleImmeuble = immeuble?.cle ?: ""
        val titre = requireView().findViewById<EditText>(R.id.demande_devis_titre_textview).text.toString().trim()
        val message = requireView().findViewById<EditText>(R.id.demande_devis_message_textview).text.toString().trim()
        // This is sent as the string "true" or "false".
        val envoyerSms = requireView().findViewById<SwitchCompat>(R.id.demande_devis_sms_switch_button).isChecked.toString()
        val preference = MySharedPreference(RetrofitManager.instance.applicationContext).preference
        // If no user is stored, "" is sent.
        val utilisateurMail = preference.getString("utilisateurKey", "")
        val listePhotos: ArrayList<HashMap<String, String>> = ArrayList()
        val listeIntervenants = ArrayList<String>()

        if (photos.size > 0) {
            for (photo in photos) {
                // The demande refers to each photo by its file name without the extension, so
                // "IMG_x-0.jpg" becomes "IMG_x-0". A name with no dot is sent unchanged. A null
                // name is sent as "".
                val nomPhoto = photo.name?.substringBeforeLast('.') ?: ""
                listePhotos.add(hashMapOf("nom" to nomPhoto))
            }
        }

        if (intervenants.size > 0) {
            for (intervenant in intervenants) {
                // Intervenants with a null or empty key are left out.
                if (intervenant.cle != null && intervenant.cle != "") {
                    listeIntervenants.add(intervenant.cle)
                }
            }
        }
        // listeCleCopro is sent exactly as it was built in onCompleteSelection, including the
        // trailing ";".
        demande = Demande("", cleImmeuble, titre, null, message, envoyerSms, utilisateurMail, listeCleCopro, listePhotos, listeIntervenants)
    }

    private fun sendDemandeDevis(message: String = "") {
        setupDemande()
        if (demande != null) {
            ApiRequest.putDevis(
                activity, activity?.supportFragmentManager, null, demande!!
            ) { dataserv ->
                //si la demande s'est passée avec succès
                if (dataserv != null) {
                    // An indefinite snackbar stays on screen until "Fermer" is tapped. The 4-line
                    // limit leaves room for the order text.
                    val snackbar = Snackbar.make(
                        requireView().findViewById(R.id.demande_devis_coordinator_layout),
                        "Demande de devis envoyée ! " + dataserv.ordre,
                        Snackbar.LENGTH_INDEFINITE
                    )
                    val sbView = snackbar.view
                    //permettre d'afficher 4 lignes max
                    val textView = sbView.findViewById(R.id.snackbar_text) as TextView
                    textView.maxLines = 4
                    textView.setTextColor(
                        ContextCompat.getColor(
                            RetrofitManager.instance.applicationContext, R.color.greenSuccess
                        )
                    )
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.setAction("Fermer") { snackbar.dismiss() }
                    snackbar.show()
                    // The form is reset only after a successful answer, so a failed send leaves
                    // every entry in place for a retry.
                    resetSettings()
                }
            }
        }
    }

    private fun sendDemandeDevisWithPhoto() {
        uploadPhotosToServer()
    }

    private fun uploadPhotosToServer() {
        // Files are found by name alone in the app's external Pictures directory. Both the gallery
        // path (saveToInternalStorage) and the camera path (createImageFile) write there, so a
        // photo's name is enough to locate it. Photos with a null name are left out of the upload.
        val pictureDirectory = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val multipartBuilderUpload1 = MultipartBody.Builder()
        multipartBuilderUpload1.setType(MultipartBody.FORM)
        for (i in photos.indices) {
            //si un nom est attribué
            if (photos[i].name != null) {
                val photoFile = File(pictureDirectory, photos[i].name!!)
                //ajout de la photo à l'envoi dans multipart
                multipartBuilderUpload1.addFormDataPart(
                    "userfile[]",
                    photoFile.name,
                    RequestBody.create(MediaType.parse("multipart/form-data"), photoFile)
                )
            }
        }
        val multipartBodyFinalUpload1 = multipartBuilderUpload1.build()
        // The demande is sent only once the upload returns a non-null result. If the upload fails,
        // nothing is sent and the form is kept as it is.
        ApiRequest.putPhotos(activity, activity?.supportFragmentManager, null, multipartBodyFinalUpload1) { dataserv ->
            if (dataserv != null) {
                //enchaine avec l'envoi de la demande de devis
                sendDemandeDevis(dataserv.message ?: "")
            }
        }
    }

    /**
     * choisir une photo existante
     */
    private fun dispatchChoosePictureIntent() {
        //ouvre un sélecteur permettant de choisir une ou plusieurs images
        val choosePictureIntent = Intent()
        // The result always comes back as REQUEST_CHOOSE_MULTIPLE_PHOTO, whether one image or
        // several are picked.
        choosePictureIntent.type = "image/*"
        choosePictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        choosePictureIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(choosePictureIntent, "Sélectionnez les images"),
            REQUEST_CHOOSE_MULTIPLE_PHOTO
        )
    }

    /**
     * prendre une nouvelle photo
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        //ouvre une application compatible pour la capture d'image
        if (activity != null) {
            if (activity?.packageManager != null) {
                // If no app can take the photo, nothing happens and no message is shown.
                if (takePictureIntent.resolveActivity(activity?.packageManager!!) != null) {
                    var photoFile = try {
                        val photoFile = createImageFile()
                        photoFile
                    } catch (ex: IOException) {
                        Log.e(TAG, "ERREUR dispatchTakePictureIntent => ${ex.message}")
                        null
                    }
                    if (photoFile != null) {
                        // The authority must match the FileProvider declared for the app. The
                        // camera app is given a content URI rather than a file path.
                        val photoUri: Uri = FileProvider.getUriForFile(
                            requireActivity(),
                            getString(R.string.file_provider_authority),
                            photoFile
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                    }
                }
            }
        }
    }

    /**
     * méthode qui permet de préciser le nom, le format, et le dossier de la photo
     */
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // creation du nom image
        val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss-").format(Date())
        val imageFileName = "IMG_$timeStamp"
        //recupere le directory des photos de l'application
        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir == null) {
            return null
        }
        //retourne la photo avec ces attributs
        val myImage = File.createTempFile(imageFileName + "_", ".jpg", storageDir)
        //recupere le nom et le chemin absolut de la photo
        currentPhotoName = myImage.name
        currentPhotoPath = myImage.absolutePath
        return myImage
    }

    /**
     * The image is resized to a height of 1080 and written as JPEG at quality 100 into the app's
     * external Pictures directory.
     */
    private fun saveToInternalStorage(bitmapImage: Bitmap, nameImage: String): String {
        val destFile = File(activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nameImage)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(destFile)
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.resizeByHeight(1080).compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception => $Unit")
        } finally {
            try {
                fos?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Log.e(TAG, "IOException => $Unit")
            }
        }
        // The path is returned even when writing failed, so the caller cannot tell whether the
        // file exists.
        return destFile.absolutePath
    }

    private fun resetSettings() {
        requireView().findViewById<EditText>(R.id.demande_devis_titre_textview).text = (Editable.Factory.getInstance().newEditable(""))
        requireView().findViewById<EditText>(R.id.demande_devis_message_textview).text = (Editable.Factory.getInstance().newEditable(""))
        requireView().findViewById<SwitchCompat>(R.id.demande_devis_sms_switch_button).isChecked = false
        immeuble = null
        requireView().findViewById<TextView>(R.id.demande_devis_immeuble_textview).text = "Choisissez un immeuble"
        intervenants.clear()
        demande = null
        // After a successful send, the local photo files are deleted before the list is cleared.
        for (photo in photos) {
            if (photo.path != null && photo.path != "") {
                Helper.removeFileFromPath(photo.path!!)
            }
        }
        photos.clear()
        searchCoproprietaires.clear()
        listeSelectCopro.clear()
        listeCleCopro = ""

        val newListener = this
        // Adapters are rebuilt on the emptied lists so the screen matches the reset state.
        recyclerViewPhotos.adapter = DemandePhotosAdapter(photos, newListener)
        recyclerViewIntervenants.adapter = DemandeIntervenansAdapter(intervenants, newListener)
        recyclerViewCoproprietaire = requireActivity().findViewById(R.id.demande_devis_coproprietaires_recycler_view)
        recyclerViewCoproprietaire.adapter = DemandeCoproprietaireAdapter(listeSelectCopro, newListener)
    }

    private fun checkChamps(): Boolean {
        return immeuble != null && intervenants.size > 0 && requireView().findViewById<EditText>(R.id.demande_devis_message_textview)
            .text.toString().trim() != ""
    }

    private fun savePhotoToGallery() {
        //création d'un objet File à partir du chemin de la dernière photo prise
        val fileCurrentPhoto = File(currentPhotoPath)
        //si la photo existe dans son lieu d'enregistrement
        if (fileCurrentPhoto.exists()) {
            //creation d'un objet Bitmap à partir de la photo
            var bitmap = BitmapFactory.decodeFile(fileCurrentPhoto.path)
            /* ROTATION DE L'IMAGE, EN FONCTION DE L'ORIENTATION DE LA PRISE DE VUE */
            bitmap = Helper.rotateBitmap(bitmap, fileCurrentPhoto.absolutePath)
            //recupération du fichier de la photo à enregistrer
            var pathFile: String? = null
            try {
                val context = if (activity?.applicationContext != null) activity?.applicationContext else null
                pathFile = if (context != null) {
                    // Helper writes the copy whose path is stored as DATA. With no context,
                    // pathFile stays null.
                    Helper.createDirectoryAndSaveFile(
                        context, bitmap, fileCurrentPhoto.name
                    )
                } else {
                    null
                }

                //vérification de la version de la SDK API
                val values = ContentValues()
                //si la version est supérieure ou égale à la SDK API 29
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.TITLE, fileCurrentPhoto.name)
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileCurrentPhoto.name)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    values.put(MediaStore.Images.Media.SIZE, fileCurrentPhoto.length())
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATA, pathFile)
                    //indication du dossier dans la gallerie où il faut sauvegarder la photo
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Gimini")
                    val uri: Uri? = activity?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    //écriture dans l'uri indiqué à l'enregistrement de la photo
                    val fos: OutputStream? = if (uri != null) {
                        activity?.contentResolver?.openOutputStream(uri)
                    } else null
                    if (fos != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        Objects.requireNonNull(fos)
                        fos.close()
                    } else {
                        //gestion du toast
                        val toast = Toast.makeText(
                            activity, ErrorCustomCode.ERROR_SAVE_PHOTO_GALERY_A10_MIN.displayName,
                            Toast.LENGTH_LONG
                        )
                        toast.show()
                    }
                    //version inférieur à la SDK API 29 --> pas besoin de stocker la photo avec un OutputStream
                } else {
                    values.put(MediaStore.Images.Media.TITLE, fileCurrentPhoto.name)
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileCurrentPhoto.name)
                    values.put(MediaStore.Images.Media.DESCRIPTION, "")
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    values.put(MediaStore.Images.Media.SIZE, fileCurrentPhoto.length())
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    // Below API 29 only a media entry is inserted. It points through DATA at the
                    // file Helper wrote.
                    values.put(MediaStore.Images.Media.DATA, pathFile)
                    //preparation de la requette et l'envoi de la photo vers la gallerie en stockage externe
                    activity?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.e(TAG, Unit.toString())
                Toast.makeText(
                    activity,
                    "Suite à un problème, la photo n'a pas pu être enregistrée dans la galerie.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showImage(position: Int) {
        val customPhoto = photos[position]
        val image: ImageView?
        val viewHolder: RecyclerView.ViewHolder = recyclerViewPhotos.findViewHolderForAdapterPosition(position) ?: return
        if (viewHolder is DemandePhotosAdapter.ViewHolder) {
            image = viewHolder.image
            try {
                Intent(context, PhotoFullScreenActivity::class.java).also { intent ->
                    intent.putExtra(IntentName.PHOTO_BITMAP, customPhoto.path)
                    // The shared element name "image" must match the one used by the opened
                    // activity.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), image, "image")
                    startActivity(intent, options.toBundle())
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, "$Unit")
                Toast.makeText(
                    context,
                    "Une erreur est survenue lors de l'ouverture de la photo, veuillez réessayer.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The orientation is read from the camera file before anything is written back, because
     * re-encoding through Bitmap.compress keeps no EXIF data. The rotation is then applied to the
     * pixels themselves. If this order changes, the saved photo can come out sideways.
     */
    @Throws(IOException::class)
    private fun resizeImageTaken() {
        //création d'un objet File à partir du chemin de la dernière photo prise
        val fileCurrentPhoto = File(currentPhotoPath)
        //si la photo existe dans son lieu d'enregistrement
        if (fileCurrentPhoto.exists()) {
            var bitmap = BitmapFactory.decodeFile(fileCurrentPhoto.path)
            /* RECUPERATION DE L'ORIENTATION DE L'IMAGE AVANT DE LA RESIZE POUR ENLEVER LES METADATAS */
            val imageOrientation: Int = Helper.getOrientationPicture(fileCurrentPhoto.absolutePath)
            /* RESIZE DE LA PHOTO */
            bitmap = bitmap.resizeByHeight(1080)
            /* ROTATION DE L'IMAGE, EN FONCTION DE L'ORIENTATION DE LA PRISE DE VUE */
            bitmap = Helper.rotateBitmapFromOrientation(bitmap, imageOrientation)
            //sauvegarde du fichier modifié
            var fos: FileOutputStream? = null
            try {
                // Passing false truncates the file, so the resized image fully replaces the
                // original.
                fos = FileOutputStream(fileCurrentPhoto, false)
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.e(TAG, "Exception => $Unit")
            } finally {
                try {
                    fos?.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    Log.e(TAG, "IOException => $Unit")
                }
            }
        }
    }

    interface RefreshEvenementListener {
        fun onRefresh()
    }

    companion object {
        private const val IMMEUBLE = "immeuble"
        private const val CURRENT_FRAGMENT_INDEX = "currentFragmentIndex"
        private const val TITRE = "titre"
        private const val MESSAGE = "message"
        private const val ARRAY_PHOTOS = "arrayPhotos"

        /**
         * The arguments are read back in loadData when the view is first created. A null immeuble
         * leaves the building unselected.
         */
        fun newInstance(
            immeuble: Immeuble?,
            currentFragmentIndex: Int = 2,
            titre: String,
            message: String,
            arrayPhotos: ArrayList<CustomPhoto>
        ): DemandeDevisFragment {
            val fragment = DemandeDevisFragment()
            val args = Bundle()
            args.putParcelable(IMMEUBLE, immeuble)
            args.putInt(CURRENT_FRAGMENT_INDEX, currentFragmentIndex)
            args.putString(TITRE, titre)
            args.putString(MESSAGE, message)
            args.putSerializable(ARRAY_PHOTOS, arrayPhotos)
            fragment.arguments = args
            return fragment
        }
    }
}
