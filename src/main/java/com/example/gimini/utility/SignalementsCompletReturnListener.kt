/*
 * Answers the return dialog's confirm click by doing nothing at all.
 */
package com.example.gimini.utility

class SignalementsCompletReturnListener : AlertDialogCustom.ReturnDialogFragment.ConfirmReturnListener {
    override fun onReturnClick() {
        // Rien
    }
}
