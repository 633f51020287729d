/*
 * Holds one group chat message, mapped from snake_case JSON, where the sender name and attachment
 * fields are optional.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * A missing file size stays null rather than zero, while has_attachment falls back to false.
 */
data class GroupMessageDto(
    val id: Int,
    @SerializedName("group_id")
    val group_id: Int,
    @SerializedName("from_id")
    val from_id: Int,
    @SerializedName("from_name")
    val from_name: String? = null,
    val text: String,
    @SerializedName("file_name")
    val file_name: String? = null,
    @SerializedName("file_size")
    val file_size: Double? = null,
    @SerializedName("has_attachment")
    val has_attachment: Boolean = false,
    @SerializedName("created_at")
    val created_at: String
)
