/*
 * Maps a login reply by its snake_case field names through Gson. Every field has a default, so
 * Kotlin adds a no-argument constructor, and keys missing from the reply are left as false or
 * null.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("user_id") val user_id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("login") val login: String? = null,
    @SerializedName("access_token") val access_token: String? = null,
    @SerializedName("error") val error: String? = null
)
