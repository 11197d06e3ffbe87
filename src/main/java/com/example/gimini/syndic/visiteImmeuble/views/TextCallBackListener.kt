/*
 * Callback with one method that hands a text string to its implementer.
 */
package com.example.gimini.syndic.visiteImmeuble.views

interface TextCallBackListener {
    fun updateText(text : String)
}
