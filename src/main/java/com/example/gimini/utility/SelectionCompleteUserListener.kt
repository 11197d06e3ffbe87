/*
 * Receives the Utilisateur entries picked when the dialog's done button is pressed.
 */
package com.example.gimini.utility

import com.example.gimini.entity.Utilisateur

interface SelectionCompleteUserListener {
    fun onCompleteUserSelection(selectedItems: ArrayList<Utilisateur>)
}
