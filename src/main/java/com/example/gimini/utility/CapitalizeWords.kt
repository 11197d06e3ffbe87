package com.example.gimini.utility

import java.util.Locale

/**
 * Upper-cases the first letter of each space-separated word and leaves the rest as it is:
 * "rue de la paix" becomes "Rue De La Paix".
 */
fun capitalizeWords(s: String): String =
    s.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }

/**
 * Extension form of capitalizeWords; a null string gives "".
 */
@JvmName("capitalizeWordsOf")
fun String?.capitalizeWords(): String = if (this == null) "" else capitalizeWords(this)
