/*
 * Holds one inbox notification owned by a user, with sender, text, a creation time in milliseconds
 * and a read flag, plus a kind that defaults to peer_message.
 */
package com.example.simplemessenger.domain

data class InboxNotificationEntry(
    val id: String,
    val ownerUserId: Int,
    val fromUserId: Int,
    val fromName: String,
    val title: String,
    val body: String,
    val createdAtMs: Long,
    val read: Boolean,
    val kind: String = "peer_message",
    val targetGroupId: Int? = null
)
