/*
 * Registration reply; success defaults to false, and user_id and error stay null when their keys
 * are absent.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("user_id")
    val user_id: Int? = null,

    @SerializedName("error")
    val error: String? = null
)
