/*
 * Holds one inbox entry. Unless set, an entry starts unread, has the kind peer_message and has no
 * target group.
 */
package com.example.simplemessenger.data

data class InboxNotificationItem(
    val id: String,
    val from_user_id: Int,
    val from_name: String,
    val title: String,
    val body: String,
    val created_at_ms: Long,
    val read: Boolean = false,
    val kind: String = "peer_message",
    val target_group_id: Int? = null
)
