/*
 * Request body for a ping, carrying only the user id.
 */
package com.example.simplemessenger.data

data class PingRequest(
    val user_id: Int
)
