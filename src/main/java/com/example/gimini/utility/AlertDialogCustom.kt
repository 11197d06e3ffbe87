/*
 * Defines three dialog fragments that build a platform or Material alert dialog in onCreateDialog.
 * Each one takes its text from fields set before the dialog is shown and passes the button press
 * to an optional listener. The dialog is built once from the current field values, so setters
 * called after it appears do not change what is on screen. A null listener makes the button only
 * close the dialog.
 */
package com.example.gimini.utility

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AlertDialogCustom {

    /**
     * The JvmName setter annotations rename the generated property setters so they do not clash on
     * the JVM with the explicit setMessage and setTitre functions below.
     */
    class ReturnDialogFragment(
        @set:JvmName("assignMessage") var message: String = "",
        @set:JvmName("assignTitre") var titre: String = "Oups !",
        private var libelle: String = "Retour",
    ) : DialogFragment() {
        /**
         * Classe permettant de gérer un pop-up pour l'alerte et le retour à la page précédente.
         * @property message Message à afficher.
         * @property titre Titre de la boîte de dialogue.
         * @property libelle Libellé du bouton.
         * @property listener Appelle l'interface lors du click sur le bouton.
         */

        interface ConfirmReturnListener {
            fun onReturnClick()
        }

        /**
         * This is held only in memory and is not saved with the fragment, so assign it before
         * showing the dialog.
         */
        var listener: ConfirmReturnListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val builder: AlertDialog.Builder = AlertDialog.Builder(getActivity())
            builder
                .setMessage(message)
                .setTitle(titre)
                .setNeutralButton(libelle, DialogInterface.OnClickListener { _, _ ->
                    listener?.onReturnClick()
                })

            return builder.create()
        }

        fun setMessage(string: String) {
            message = string
        }

        fun setTitre(string: String) {
            titre = string
        }

        fun setLibelle(string: String) {
            libelle = string
        }
    }

    class ConfirmDialogFragment(
        private var message: String = "",
    ) : DialogFragment() {

        interface ConfirmListener {
            fun onConfirmClick()
        }

        var listener: ConfirmListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val builder = MaterialAlertDialogBuilder(activity!!)
            builder
                .setMessage(message)
                .setTitle("Bienvenue !")
                .setPositiveButton("Continuer", DialogInterface.OnClickListener { _, _ ->
                    listener?.onConfirmClick()
                })

            return builder.create()
        }

        fun setMessage(string: String) {
            message = string
        }
    }


    class PostDialogFragment(
        private var titre: String = "",
        private var message: String = "",
    ) : DialogFragment() {

        interface ConfirmListener {
            fun onConfirmClick(texte: String?)
        }

        var listener: ConfirmListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val builder = MaterialAlertDialogBuilder(activity!!)
            // A new field is created each time the dialog is built, and its text is read only when
            // Valider is clicked.
            val input = EditText(activity)
            input.inputType = InputType.TYPE_CLASS_TEXT

            builder.setView(input)

            builder
                .setMessage(message)
                .setTitle(titre)
                .setPositiveButton(
                    "Valider",
                    DialogInterface.OnClickListener { di, id ->
                        listener?.onConfirmClick(input.text.toString())
                    })

                .setNeutralButton("Annuler", DialogInterface.OnClickListener { dialog, id ->
                    dialog?.dismiss()
                })

            return builder.create()
        }

        /**
         * Only the message has a setter; the title comes from the constructor alone.
         */
        fun setMessage(string: String) {
            message = string
        }
    }

}
