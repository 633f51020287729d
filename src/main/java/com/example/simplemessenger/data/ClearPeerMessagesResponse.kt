/*
 * Server reply to clearing messages with a peer; every field has a default.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class ClearPeerMessagesResponse(
    val success: Boolean = false,
    val error: String? = null,
    val cleared: Int? = null,
    @SerializedName("deleted_message_ids")
    val deleted_message_ids: List<Int>? = null,
)
