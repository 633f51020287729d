/*
 * Carries a user id with an optional peer or group id.
 */
package com.example.simplemessenger.data

data class ActiveChatRequest(
    val user_id: Int,
    val peer_id: Int? = null,
    val group_id: Int? = null
)
