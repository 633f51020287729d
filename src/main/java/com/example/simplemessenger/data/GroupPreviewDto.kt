/*
 * Describes one group in a listing: its owner, join code, member count, latest message preview,
 * and the current user's role and write permissions.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * Built without those fields, it gives a writable "member" entry with zero members and no last
 * message.
 */
data class GroupPreviewDto(
    val id: Int,
    @SerializedName("owner_id")
    val owner_id: Int,
    val name: String,
    @SerializedName("join_code")
    val join_code: String,
    @SerializedName("member_count")
    val member_count: Int = 0,
    @SerializedName("last_message_preview")
    val last_message_preview: String? = null,
    @SerializedName("last_message_at")
    val last_message_at: String? = null,
    @SerializedName("my_role")
    val my_role: String = "member",
    @SerializedName("can_write")
    val can_write: Boolean = true,
    @SerializedName("all_can_write")
    val all_can_write: Boolean = true
)
