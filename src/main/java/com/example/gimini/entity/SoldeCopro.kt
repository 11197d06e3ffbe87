package com.example.gimini.entity

data class SoldeCopro(
    val somme: String?
)
