/*
 * Carries one contact's list-row state: presence, unread flag, last message, avatar revision and
 * block status.
 */
package com.example.simplemessenger.domain

data class ContactPreview(
    val id: Int,
    val login: String,
    val name: String,
    val isOnline: Boolean,
    val lastSeen: String?,
    val hasUnread: Boolean,
    val avatarRevision: Int,
    val lastMessagePreview: String?,
    val lastMessageAt: String?,
    val isBlocked: Boolean
)
