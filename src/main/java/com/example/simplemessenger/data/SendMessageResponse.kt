/*
 * Reply to sending a message; every field but success is nullable and holds null when its JSON key
 * is missing.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class SendMessageResponse(
    val success: Boolean,
    val message_id: Int? = null,
    val created_at: String? = null,
    val error: String? = null,
    @SerializedName("error_code")
    val error_code: String? = null
)
