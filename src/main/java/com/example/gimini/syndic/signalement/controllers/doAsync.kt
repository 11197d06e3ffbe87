/*
 * Runs the handler in AsyncTask's background work, starting as soon as an instance is constructed.
 */
package com.example.gimini.syndic.signalement.controllers

import android.os.AsyncTask

class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>(){

    init {
        execute()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        handler()
        return null
    }
}
