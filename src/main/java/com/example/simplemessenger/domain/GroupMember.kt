/*
 * Immutable group member record for ownerUserId: status, write permission, owner flag, and
 * nullable invite, response and ban time strings.
 */
package com.example.simplemessenger.domain

data class GroupMember(
    val ownerUserId: Int,
    val groupId: Int,
    val userId: Int,
    val name: String?,
    val login: String?,
    val avatarRevision: Int,
    val status: String,
    val canWrite: Boolean,
    val invitedBy: Int?,
    val invitedAt: String?,
    val respondedAt: String?,
    val bannedAt: String?,
    val isOwner: Boolean
)
