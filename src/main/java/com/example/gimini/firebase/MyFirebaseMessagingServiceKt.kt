/*
 * Channel id and name used by MyFirebaseMessagingService for its notifications.
 */
@file:JvmName("MyFirebaseMessagingServiceKt")

package com.example.gimini.firebase

const val CHANNEL_ID  = "gimini_channel"
const val CHANNEL_NAME ="com.timci.igimini"
