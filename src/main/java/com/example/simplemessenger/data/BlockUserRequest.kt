/*
 * JSON body for blockUser, carrying the target user's id as blocked_id.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class BlockUserRequest(
    @SerializedName("blocked_id") val blocked_id: Int
)
