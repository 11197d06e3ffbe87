/*
 * Groups ten nullable strings about a user key, phone details, two tokens and an app version. It
 * is not Parcelable.
 */
package com.example.gimini.entity

data class VerifySmartphone(
    val user_key: String?,
    val phone_token: String?,
    val phone_name: String?,
    val phone_type: String?,
    val phone_model: String?,
    val phone_os: String?,
    val phone_name_force: String?,
    val phone_udid: String?,
    val fcm_token: String?,
    val app_version: String?
)
