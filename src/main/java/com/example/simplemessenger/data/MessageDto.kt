/*
 * Holds one message as Gson reads it from JSON; field names match the snake_case keys, and the
 * attachment, read and local-state fields have defaults.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: Int,
    val from_id: Int,
    val to_id: Int,
    val text: String,
    val created_at: String,
    val file_name: String? = null,
    val file_size: Double? = null,
    val has_attachment: Boolean = false,
    @SerializedName("is_read") val is_read: Boolean = false,
    val is_local_echo: Boolean = false,
    val is_pending_local: Boolean = false,
)
