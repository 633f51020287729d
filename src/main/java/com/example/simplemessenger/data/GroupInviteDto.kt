/*
 * Holds one group invitation as parsed by Gson from JSON with snake_case keys.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * Inviter name and creation time are nullable, so either may be missing from the reply.
 */
data class GroupInviteDto(
    @SerializedName("invite_id") val invite_id: String,
    @SerializedName("group_id") val group_id: Int,
    @SerializedName("group_name") val group_name: String,
    @SerializedName("owner_id") val owner_id: Int,
    @SerializedName("inviter_id") val inviter_id: Int,
    @SerializedName("inviter_name") val inviter_name: String? = null,
    @SerializedName("created_at") val created_at: String? = null
)
