/*
 * Gson-mapped user record; property names follow the JSON keys in snake_case, and @SerializedName
 * pins the keys for the avatar revision and last-message fields.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class UserDto(
        val id: Int,
        val login: String,
        val name: String,
        val is_online: Boolean = false,
        val last_seen: String? = null,
        val has_unread: Boolean = false,
        @SerializedName("avatar_revision")
        val avatar_revision: Int = 0,
        @SerializedName("last_message_preview")
        val last_message_preview: String? = null,
        @SerializedName("last_message_at")
        val last_message_at: String? = null,
)
