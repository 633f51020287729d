/*
 * Converts group data between network DTOs, local database entities and domain models. Each
 * DTO-to-entity mapper stamps the row with a caller-supplied ownerUserId that the DTO itself
 * lacks, and renames snake_case fields to camelCase. Entity-to-domain mappers pass arguments by
 * position, so their order must stay in step with each domain constructor. Data moves one way: DTO
 * to entity for storage, then entity to domain for reading.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.GroupInviteDto
import com.example.simplemessenger.data.GroupMemberDto
import com.example.simplemessenger.data.GroupMessageDto
import com.example.simplemessenger.data.GroupPreviewDto
import com.example.simplemessenger.data.local.db.GroupEntity
import com.example.simplemessenger.data.local.db.GroupInviteEntity
import com.example.simplemessenger.data.local.db.GroupMemberEntity
import com.example.simplemessenger.data.local.db.GroupMessageEntity
import com.example.simplemessenger.domain.GroupInvite
import com.example.simplemessenger.domain.GroupMember
import com.example.simplemessenger.domain.GroupMessage
import com.example.simplemessenger.domain.GroupPreview

/**
 * Every field except ownerUserId comes straight from the DTO; id becomes groupId.
 */
internal fun GroupPreviewDto.toEntity(ownerUserId: Int): GroupEntity =
    GroupEntity(
        ownerUserId = ownerUserId,
        groupId = id,
        name = name,
        joinCode = join_code,
        ownerId = owner_id,
        memberCount = member_count,
        lastMessagePreview = last_message_preview,
        lastMessageAt = last_message_at,
        myRole = my_role,
        canWrite = can_write,
        allCanWrite = all_can_write,
    )

internal fun GroupInviteDto.toEntity(ownerUserId: Int): GroupInviteEntity =
    GroupInviteEntity(
        ownerUserId = ownerUserId,
        inviteId = invite_id,
        groupId = group_id,
        groupName = group_name,
        ownerId = owner_id,
        inviterId = inviter_id,
        inviterName = inviter_name,
        createdAt = created_at,
    )

/**
 * Arguments are positional with groupId before ownerUserId; swapping two Int arguments such as
 * ownerId and ownerUserId would still compile but silently mix up values.
 */
internal fun GroupEntity.toDomain(): GroupPreview =
    GroupPreview(
        groupId,
        ownerUserId,
        name,
        joinCode,
        ownerId,
        memberCount,
        lastMessagePreview,
        lastMessageAt,
        myRole,
        canWrite,
        allCanWrite,
    )

/**
 * Positional like the other entity mappers: inviteId leads and ownerUserId follows, matching
 * GroupInvite's parameter order.
 */
internal fun GroupInviteEntity.toDomain(): GroupInvite =
    GroupInvite(
        inviteId,
        ownerUserId,
        groupId,
        groupName,
        ownerId,
        inviterId,
        inviterName,
        createdAt,
    )

internal fun GroupMessageEntity.toDomain(): GroupMessage =
    GroupMessage(
        messageId,
        ownerUserId,
        groupId,
        fromUserId,
        fromName,
        text,
        fileName,
        fileSize,
        hasAttachment,
        createdAt,
    )

/**
 * All thirteen fields are passed in order, ownerUserId first, with no renaming or defaulting.
 */
internal fun GroupMemberEntity.toDomain(): GroupMember =
    GroupMember(
        ownerUserId,
        groupId,
        userId,
        name,
        login,
        avatarRevision,
        status,
        canWrite,
        invitedBy,
        invitedAt,
        respondedAt,
        bannedAt,
        isOwner,
    )

/**
 * text and fileName come from the caller rather than from the DTO, so the stored values are
 * whatever the caller passes, including a null fileName.
 */
internal fun GroupMessageDto.toEntity(ownerUserId: Int, text: String, fileName: String?): GroupMessageEntity =
    GroupMessageEntity(
        ownerUserId = ownerUserId,
        groupId = group_id,
        messageId = id,
        fromUserId = from_id,
        fromName = from_name,
        text = text,
        fileName = fileName,
        fileSize = file_size,
        hasAttachment = has_attachment,
        createdAt = created_at,
    )

/**
 * groupId comes from the caller rather than from the DTO, so every member row gets the group id
 * the caller passes.
 */
internal fun GroupMemberDto.toEntity(ownerUserId: Int, groupId: Int): GroupMemberEntity =
    GroupMemberEntity(
        ownerUserId = ownerUserId,
        groupId = groupId,
        userId = user_id,
        name = name,
        login = login,
        avatarRevision = avatar_revision,
        status = status,
        canWrite = can_write,
        invitedBy = invited_by,
        invitedAt = invited_at,
        respondedAt = responded_at,
        bannedAt = banned_at,
        isOwner = is_owner,
    )
