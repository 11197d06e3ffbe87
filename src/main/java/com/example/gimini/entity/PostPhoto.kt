/*
 * Carries a file name, an extension and a base64 string, all nullable.
 */
package com.example.gimini.entity

data class PostPhoto(
    val filename: String?,
    val extension: String?,
    val base64: String?
)
