/*
 * Receives the Coproprietaire entries picked when the dialog's done button is pressed.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Coproprietaire

interface SelectionCompleteListener {
    fun onCompleteSelection(selectedItems: ArrayList<Coproprietaire>)
}
