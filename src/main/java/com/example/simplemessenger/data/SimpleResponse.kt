package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * Общий ответ сервера об успехе операции
 */
data class SimpleResponse(
    val success: Boolean,
    val error: String? = null,
    @SerializedName("error_code")
    val error_code: String? = null,
    @SerializedName("avatar_revision")
    val avatar_revision: Int? = null
)
