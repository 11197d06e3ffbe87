/*
 * Shows the reports of one type in a list and lets the user open a report's details, close or
 * reopen it, or delete it. Arguments are read in onCreate, views and dialogs are built in
 * onViewCreated, and the list is loaded in onResume through SignalementBll, whose callback
 * replaces the list and its adapter. A long press opens a bottom sheet whose actions send
 * putDataserv requests that share one success counter and one DispatchGroup. When every request in
 * a batch has returned, putOrdre is sent, the local list is updated and the list is reloaded.
 */
package com.example.gimini.syndic.signalement.controllers

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.R
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.Signalement
import com.example.gimini.network.RetrofitManager
import com.example.gimini.syndic.signalement.models.SignalementBll
import com.example.gimini.syndic.signalement.models.SignalementInterface
import com.example.gimini.syndic.signalement.views.SignalementsAdapter
import com.example.gimini.utility.AlertDialogCustom
import com.example.gimini.utility.ApiRequest
import com.example.gimini.utility.DispatchGroup
import com.example.gimini.utility.ErrorCustomCode
import com.example.gimini.utility.Helper
import com.example.gimini.utility.IntentName
import com.example.gimini.utility.MySharedPreference
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Locale

class SignalementsFragment: Fragment(), View.OnClickListener, View.OnLongClickListener, MenuItem.OnMenuItemClickListener {

    companion object {
        @JvmStatic
        fun newInstance(typeSignalement: Int, aucuneLimiteSignalement: Boolean, cle: String = "", isFromImmeuble: Boolean = false) = SignalementsFragment().apply {
            arguments = Bundle().apply {
                putInt(IntentName.TYPE_SIGNALEMENT_FROM_SIGNALEMENTS, typeSignalement)
                putBoolean(IntentName.AUCUNE_LIMITE_SIGNALEMENT_FROM_SIGNALEMENTS, aucuneLimiteSignalement)
                putString(IntentName.NOTIFICATION_CLE, cle)
                putBoolean(IntentName.IS_FROM_IMMEUBLE, isFromImmeuble)
            }
        }
    }

    // FONCTIONS STANDARDS
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field keeps its default: type 0, no limit flag, empty key.
        arguments?.let {
            _typeSignalement = it.getInt(IntentName.TYPE_SIGNALEMENT_FROM_SIGNALEMENTS)
            _aucuneLimiteSignalement = it.getBoolean(IntentName.AUCUNE_LIMITE_SIGNALEMENT_FROM_SIGNALEMENTS)
            _isFromImmeuble = it.getBoolean(IntentName.IS_FROM_IMMEUBLE)

            // A missing key becomes an empty string, which checkFromNotification treats as
            // "nothing to open".
            _cle = it.getString(IntentName.NOTIFICATION_CLE) ?: ""
        }
        // The cast throws a ClassCastException if the host activity does not implement
        // SignalementInterface; every later call to getData and sendData relies on it.
        signalementInterface = activity as SignalementInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_signalements, container, false)
        // Without this call onCreateOptionsMenu is never invoked for this fragment and the refresh
        // item would not appear.
        setHasOptionsMenu(true)
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        // Clearing first drops items added by the activity or other fragments, so only the refresh
        // item is shown.
        menu.clear()
        requireActivity().menuInflater.inflate(R.menu.menu_actualiser,menu)
        menu.findItem(R.id.menu_actualiser).setOnMenuItemClickListener(this)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views, the loading dialog and the bottom sheet must all exist here, because the load
        // callback started in onResume uses recyclerView and dialog, and the actions use the
        // bottom sheet.
        setupCheckBox()
        setupRecylerView()
        setupLoadingDialog()
        createBottomSheetSignalementDialog()
    }

    override fun onResume() {
        super.onResume()

        // The flag is read back from the activity on every resume, so a value sent by another
        // screen through sendData is applied before the list is reloaded.
        _aucuneLimiteSignalement = signalementInterface.getData()
        setupListeSignalements()
        // The checkbox is updated 50 ms later on the current thread's looper rather than right
        // away, so it reflects the flag read just above.
        Handler().postDelayed({
            limiteCheckbox.isChecked = _aucuneLimiteSignalement
        },50)

    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true only for the refresh item, which marks the click as handled; any other item
        // is left to other handlers.
        return when (item.itemId) {
            R.id.menu_actualiser -> {
                refreshData()
                true
            }else ->{
            false
        }
        }
    }

    // INITIALISATION
    lateinit var signalementInterface: SignalementInterface
    val TAG = SignalementsFragment::class.java.name
    var _typeSignalement = 0
    var _aucuneLimiteSignalement = false
    var _isFromImmeuble = false
    /**
     * Replaced by each load; the adapter holds the same list object, so a new adapter is built
     * whenever the list is replaced.
     */
    var _signalements = ArrayList<Signalement>()
    var _cle = ""

    val signalementBll = SignalementBll()

    val dispatch = DispatchGroup()
    /**
     * Shared by changeEtatSignalement and supprimerSignalement. It is reset to 0 before each batch
     * and counts the responses whose code is "1".
     */
    var _compteurSuccess = 0

    lateinit var dialog: Dialog

    lateinit var recyclerView: RecyclerView
    lateinit var limiteCheckbox: AppCompatCheckBox
    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var detailLayout: LinearLayout
    lateinit var clotureLayout: LinearLayout
    lateinit var supprimerLayout: LinearLayout
    lateinit var clotureImageView: ImageView
    lateinit var clotureTextView: TextView


    // SETUP UI
    private fun setupLoadingDialog() {
        // Full-screen translucent overlay that cannot be dismissed by the user; it stays up until
        // a load or request callback dismisses it.
        dialog = Dialog(requireActivity(), android.R.style.Theme_Translucent_NoTitleBar)
        val inflate = layoutInflater.inflate(R.layout.fullscreen_progressbar, null)
        dialog.setContentView(inflate)
        dialog.setCancelable(false)
    }

    private fun setupRecylerView() {
        val adapter = SignalementsAdapter(_signalements, _typeSignalement, this, this)
        recyclerView = requireView().findViewById(R.id.fragment_signalements_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    private fun setupCheckBox() {
        // Reads the user key from shared preferences for the label, falling back to an empty
        // string when none is stored.
        val moi = MySharedPreference(RetrofitManager.instance.applicationContext).preference.getString("utilisateurKey", null)?: ""
        limiteCheckbox = requireView().findViewById(R.id.fragment_signalements_limite_checkbox)
        limiteCheckbox.text = "Ne pas limiter l'affichage aux signalements qui me sont destinées ($moi)"
        limiteCheckbox.setOnClickListener(this)
    }

    private fun setupListeSignalements(forceRefresh: Boolean = false) {
       // A null result becomes an empty list. The callback dismisses the loading dialog even when
       // it was not shown, then checks for a report to open from a notification.
       signalementBll.getListeSignalements(forceRefresh = forceRefresh, typeSignalement = _typeSignalement, aucuneLimiteSignalement = _aucuneLimiteSignalement
        ) {
           _signalements = it ?: ArrayList()
            recyclerView.adapter = SignalementsAdapter(_signalements, _typeSignalement, this, this)
            dialog.dismiss()
            checkFromNotification()
        }
    }

    /**
     * Opens the details of the report whose CLE matches the key. The key is cleared only when a
     * match is found, so a later load tries again if the report was not in this list.
     */
    private fun checkFromNotification(){
        if(_cle.isNotEmpty()){
            val reference = _signalements.find {
                it.CLE == _cle
            }
            if(reference != null){
                _cle = ""
                showDetailsSignalement(reference)

            }
        }
    }

    /**
     * Built once. showBottomSheetSignalement rebinds its texts and listeners each time it is
     * shown, so the three actions always see the tapped report.
     */
    private fun createBottomSheetSignalementDialog() {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_signalements, null)

        detailLayout = dialogView.findViewById(R.id.details_linearlayout)
        clotureLayout = dialogView.findViewById(R.id.cloture_linearlayout)
        supprimerLayout = dialogView.findViewById(R.id.supprimer_linearlayout)

        clotureImageView = dialogView.findViewById(R.id.cloture_image_view)
        clotureTextView = dialogView.findViewById(R.id.cloture_text_view)

        detailLayout.visibility = View.VISIBLE
        clotureLayout.visibility = View.VISIBLE
        supprimerLayout.visibility = View.VISIBLE

        bottomSheetDialog = BottomSheetDialog(requireActivity())
        bottomSheetDialog.setContentView(dialogView)
    }

    private fun showBottomSheetSignalement(position: Int) {

        // The position comes from the card's tag and indexes _signalements directly. Example: an
        // etat of "termine" is uppercased to "TERMINE", which offers reopening; a null etat falls
        // into the close branch.
        val reference = _signalements[position]
        val etat = reference.etat?.uppercase(Locale.getDefault())

        if(etat == "TERMINE") {
            clotureTextView.text = "Décloturer le signalement"
            clotureImageView.setImageResource(R.drawable.ic_unlock)
            clotureImageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorMediumGray))
            clotureLayout.setOnClickListener {
                changeEtatSignalement(false, reference)
            }
        } else {
            clotureTextView.text = "Cloturer le signalement"
            clotureImageView.setImageResource(R.drawable.ic_lock)
            clotureImageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorMediumGray))
            clotureLayout.setOnClickListener {
                changeEtatSignalement(true, reference)
            }
        }
        supprimerLayout.setOnClickListener {
            supprimerSignalement(reference, position)
        }
        detailLayout.setOnClickListener {
            showDetailsSignalement(reference)
        }

        bottomSheetDialog.show()
    }
    // ACTIONS
    override fun onClick(v: View?) {

        // The card clicks arrive here because this fragment is passed to the adapter as the click
        // listener; the tapped position is read from the view's tag.
        when(v?.id) {
            R.id.fragment_signalements_limite_checkbox ->{

                // Sent to the activity so the choice survives onResume, which reads it back
                // through getData.
                _aucuneLimiteSignalement = limiteCheckbox.isChecked

                signalementInterface.sendData(_aucuneLimiteSignalement)
                setupListeSignalements()

            }
            R.id.item_signalement_card_view->{
                // A null tag gives null and the click is ignored; a tag of any other type makes
                // the cast throw.
                val position = v.tag as Int?
                if(position != null) {
                    val reference = _signalements[position]
                    showDetailsSignalement(reference)
                }
            }
        }
    }

    /**
     * Returns true only when the view carries a position, so the long press is marked as handled
     * only when the bottom sheet opens.
     */
    override fun onLongClick(v: View): Boolean {

        val position = v.tag as Int?

        return if(position != null) {
            showBottomSheetSignalement(position)
            true
        }else {
            false
        }

    }

    private fun showDetailsSignalement(signalement: Signalement) {
        val intent = Intent(activity, DetailsSignalementActivity::class.java)
        intent.putExtra(IntentName.SIGNALEMENT_FROM_SIGNALEMENTS, signalement)
        intent.putExtra(IntentName.IS_FROM_IMMEUBLE, _isFromImmeuble)
        startActivity(intent)
        // Also closes the bottom sheet, because this method is reached from its details action as
        // well as from a card tap or a notification.
        bottomSheetDialog.dismiss()


    }

    /**
     * The overlay is shown first; the load callback dismisses it.
     */
    private fun refreshData(){
        dialog.show()
        setupListeSignalements(forceRefresh = true)
    }

    // REQUEST
    private fun changeEtatSignalement(cloture: Boolean, reference: Signalement) {
        // A report without CLE cannot be addressed, so no request is sent and a white snackbar is
        // shown instead.
        val cle = reference.CLE


        if(cle != null) {
            // Closing sends "TERMINE" and reopening sends an empty state; putOrdre tells the two
            // apart by that same empty string.
            val etat = if(cloture) "TERMINE" else ""

            val x = PostDataserv("webserv.general", "7", "0", cle, etat)

            _compteurSuccess = 0
            dialog.show()

            putDataserv(x)
            // Runs once the single request has left the group. Only a counter of exactly 1 leads
            // on to putOrdre; otherwise the overlay is closed and an error is shown.
            dispatch.notify {
                if(_compteurSuccess == 1) {
                    putOrdre(reference, etat)
                }else {
                    Helper.showSnackbar(requireView().findViewById(R.id.fragment_signalements_relativelayout), ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                    dialog.dismiss()
                }
                bottomSheetDialog.dismiss()
            }
        }else {
            Helper.showSnackbar(requireView().findViewById(R.id.fragment_signalements_relativelayout), ErrorCustomCode.ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT.displayName, Color.WHITE, null).show()
        }
    }

    /**
     * Sends one request for the report, one for the key ending in ".001", and one per entry in
     * suivi. Success requires every request to answer code "1": with 3 entries, 5 requests are
     * sent and the counter must reach 5.
     */
    fun supprimerSignalement(signalement: Signalement, position: Int){
        val cle = signalement.CLE

        if(cle != null) {
            _compteurSuccess = 0

            var x = PostDataserv("webserv.general", "-1", "0", cle, "")

            // ON MARQUE AU SERVEUR QUE LE SIGNALEMENT A ÉTÉ SUPPRIMÉ (-1)
            dialog.show()

            putDataserv(x)

            // ON MARQUE AU SERVEUR QUE LE PREMIER SUIVI A ÉTÉ SUPPRIMÉ (AUTOMATICMENT LE PREMIER)
            putDataserv(PostDataserv("wssuivi.general", "-1", "0", "$cle.001", ""))

            // PARCOURT LE TABLEAU DE SUIVI POUR OBTENIR LA CLE DES SUIVIS
            for (i in 0 until (signalement.suivi?.size?: 0)) {
                val cleSuivi = signalement.suivi?.get(i)?.cleSuivi
                putDataserv(PostDataserv("wssuivi.general", "-1", "0", "${cleSuivi}", ""))
            }


            dispatch.notify {
                // On success the loading dialog stays open; putOrdre dismisses it when its own
                // request finishes.
                if(_compteurSuccess != 0 && _compteurSuccess == (signalement.suivi?.size?: 0) + 2) {
                    putOrdre(signalement, null, position)
                    bottomSheetDialog.dismiss()
                }else {
                    dialog.dismiss()
                    Helper.showSnackbar(requireView().findViewById(R.id.fragment_signalements_relativelayout), ErrorCustomCode.ERROR_PUT_DATASERV.displayName, Color.RED, null).show()
                    bottomSheetDialog.dismiss()
                }
            }
        }else {
            Helper.showSnackbar(requireView().findViewById(R.id.fragment_signalements_relativelayout), ErrorCustomCode.ERROR_PREPARE_DICTIONNARY_FOR_SIGNALEMENT.displayName, Color.WHITE, null).show()
        }

    }

    /**
     * enter is called before the request and leave in its callback whatever the result, so notify
     * fires even on failure. A null response, or a code other than "1", does not raise the
     * counter.
     */
    private fun putDataserv(x: PostDataserv) {
        dispatch.enter()
        ApiRequest.putDataserv(null, null, null, x) {
            if (it?.code == "1") {
                _compteurSuccess++
            }
            dispatch.leave()
        }
    }

    /**
     * A null etat means deletion, an empty etat means reopening, and "TERMINE" means closing. In
     * every case the loading dialog is dismissed at the end of the callback.
     */
    private fun putOrdre(signalement: Signalement, etat: String?, position: Int? = null) {
        ApiRequest.putOrdre(null, null, null, "") {
            if(it?.code == "1") {
                if(etat != null) {

                    val titre = if(etat != "") "Signalement cloturé !" else "Signalement décloturé !"
                    val message = if(etat != "") "Le signalement a bien été cloturé. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur)." else "Le signalement a bien été décloturé. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur)."

                    val returnFragment = AlertDialogCustom.ReturnDialogFragment()
                    returnFragment.setTitre(titre)
                    returnFragment.setMessage(message)
                    returnFragment.show(requireActivity().supportFragmentManager, "returnFragment")

                    // Updates the first local entry with the same CLE before the list is
                    // synchronized and reloaded.
                    for (local in 0 until _signalements.size) {
                        if(_signalements[local].CLE == signalement.CLE) {
                            _signalements[local].etat = etat
                            break
                        }
                    }

                    signalement.etat = etat
                    SignalementBll().synchronizeSignalement(signalement)

                    setupListeSignalements()

                }else {
                    val returnFragment = AlertDialogCustom.ReturnDialogFragment("Votre signalement a bien été supprimé. Cette opération peut prendre quelques minutes avant d'être effective sur le logiciel Gimini (ordinateur).", "Signalement supprimé !")
                    returnFragment.show(requireActivity().supportFragmentManager, "returnFragment")
                    // Scans from the end and removes only the last entry whose CLE matches.
                    for (i in _signalements.size - 1 downTo 0) {
                        if (_signalements[i].CLE == signalement.CLE) {
                            _signalements.removeAt(i)
                            break
                        }
                    }

                    SignalementBll().synchronizeSignalement(signalement, delete = true)

                    setupListeSignalements()
                }
            }else {
                // On a failed order nothing is changed locally and the list is not reloaded.
                Helper.showSnackbar(requireView().findViewById(R.id.fragment_signalements_relativelayout), ErrorCustomCode.ERROR_PUT_ORDRE.displayName, Color.RED, null).show()
            }

            dialog.dismiss()
        }
    }

}
