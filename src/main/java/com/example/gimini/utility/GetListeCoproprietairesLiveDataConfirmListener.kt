/*
 * Return-dialog confirm listener for the LiveData flow; onReturnClick has an empty body.
 */
package com.example.gimini.utility

import com.example.gimini.utility.AlertDialogCustom.ReturnDialogFragment.ConfirmReturnListener

class GetListeCoproprietairesLiveDataConfirmListener: ConfirmReturnListener
{
    override fun onReturnClick()
    {

    }
}
