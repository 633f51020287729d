/*
 * Request body pairing a user id with its Firebase Cloud Messaging token.
 */
package com.example.simplemessenger.data

data class FcmTokenRequest(
    val user_id: Int,
    val fcm_token: String,
)
