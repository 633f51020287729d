/*
 * Request body holding the numeric ID of a user, sent as user_id.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class GroupInviteUserRequest(
    @SerializedName("user_id") val user_id: Int
)
