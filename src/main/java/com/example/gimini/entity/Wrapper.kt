package com.example.gimini.entity

/**
 * Envelope of every backend answer: {"data": ...}.
 */
data class Wrapper<T>(
    val data: T?
)
