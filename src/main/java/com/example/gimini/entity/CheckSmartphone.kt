package com.example.gimini.entity

data class CheckSmartphone(
    val token: String?,
    val type: String?,
    val udid: String?,
    val version: String?,
    val marque: String?,
    val modele: String?,
    val versionApp: String?
)
