/*
 * Immutable group summary for ownerUserId: join code, member count, optional last message, myRole,
 * and the canWrite and allCanWrite flags.
 */
package com.example.simplemessenger.domain

data class GroupPreview(
    val id: Int,
    val ownerUserId: Int,
    val name: String,
    val joinCode: String,
    val ownerId: Int,
    val memberCount: Int,
    val lastMessagePreview: String?,
    val lastMessageAt: String?,
    val myRole: String,
    val canWrite: Boolean,
    val allCanWrite: Boolean
)
