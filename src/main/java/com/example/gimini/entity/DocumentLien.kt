package com.example.gimini.entity

data class DocumentLien(
    val url: String?
)
