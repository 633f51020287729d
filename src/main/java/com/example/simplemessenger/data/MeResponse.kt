/*
 * Holds a profile reply. Only avatar_revision has a Gson name annotation, and it and error default
 * to null.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class MeResponse(
    val success: Boolean,
    val id: Int?,
    val login: String?,
    val name: String?,
    val created_at: String?,
    @SerializedName("avatar_revision") val avatar_revision: Int? = null,
    val error: String? = null
)
