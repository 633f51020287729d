/*
 * Describes one group member as parsed from JSON, with status text, write permission, owner flag
 * and invite or ban timestamps kept as strings.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * Name and login are nullable, so display code must handle either being absent.
 */
data class GroupMemberDto(
    @SerializedName("user_id") val user_id: Int,
    val name: String? = null,
    val login: String? = null,
    @SerializedName("avatar_revision") val avatar_revision: Int = 0,
    val status: String,
    @SerializedName("can_write")    val can_write: Boolean = true,
    @SerializedName("invited_by")   val invited_by: Int? = null,
    @SerializedName("invited_at")   val invited_at: String? = null,
    @SerializedName("responded_at") val responded_at: String? = null,
    @SerializedName("banned_at")    val banned_at: String? = null,
    @SerializedName("is_owner")     val is_owner: Boolean = false
)
