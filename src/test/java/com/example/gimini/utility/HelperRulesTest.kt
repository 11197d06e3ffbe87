/*
 * Under Robolectric, checks that boldTextInsideString and boldTextInsideString2 each return a
 * Spanned with exactly one bold StyleSpan over the expected range.
 */
package com.example.gimini.utility

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Helper's text rules: the bold helpers hand back their span with the text. */
@RunWith(RobolectricTestRunner::class)
class HelperRulesTest {

    @Test
    fun boldHelpersKeepTheirBoldSpan() {
        // Span ends are exclusive, so 3 to 5 on "Le 12 mars" covers "12", and 0 to 6 covers all of
        // "Urgent".
        for ((text, range) in listOf(Helper.boldTextInsideString("Le 12 mars", 3, 5) to (3 to 5), Helper.boldTextInsideString2("Urgent") to (0 to 6))) {
            val spanned = text as Spanned
            // single() fails the test unless there is exactly one StyleSpan.
            val bold = spanned.getSpans(0, spanned.length, StyleSpan::class.java).single()
            assertEquals(listOf(Typeface.BOLD, range.first, range.second), listOf(bold.style, spanned.getSpanStart(bold), spanned.getSpanEnd(bold)))
        }
    }
}
