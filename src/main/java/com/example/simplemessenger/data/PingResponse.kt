/*
 * Result of a ping: a success flag plus an optional error message, null by default.
 */
package com.example.simplemessenger.data

data class PingResponse(
    val success: Boolean,
    val error: String? = null
)
