package com.example.gimini.entity

data class Authentification(
    val token: String?,
    val type: String?,
    val nbr_smartphone: String?
)
