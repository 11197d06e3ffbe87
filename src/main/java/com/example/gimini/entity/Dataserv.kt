package com.example.gimini.entity

import com.google.gson.annotations.SerializedName

/**
 * Answer of the write endpoints. "title" (list of points in error) and "batch-erreur" are also
 * read by name through the indexer.
 */
data class Dataserv(
    val code: String?,
    val message: String?,
    val ordre: String?,
    val errPhotos: String?,
    val title: Any?,
    @SerializedName("batch-erreur") val batchErreur: HashMap<String, Any>?
) {
    operator fun get(key: String): Any? = when (key) {
        "title" -> title
        "batch-erreur" -> batchErreur
        else -> null
    }
}
