/*
 * Describes one group invite with its group and inviter; inviterName and createdAt may be null.
 */
package com.example.simplemessenger.domain

data class GroupInvite(
    val inviteId: String,
    val ownerUserId: Int,
    val groupId: Int,
    val groupName: String,
    val ownerId: Int,
    val inviterId: Int,
    val inviterName: String?,
    val createdAt: String?
)
