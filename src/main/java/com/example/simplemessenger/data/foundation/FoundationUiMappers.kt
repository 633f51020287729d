/*
 * Converts domain contacts and messages back into network DTO shapes, and a message DTO back into
 * the domain model.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.domain.ChatMessage
import com.example.simplemessenger.domain.ContactPreview

/**
 * isBlocked is not carried over; the other fields map by name.
 */
internal fun ContactPreview.toUserDto(): UserDto =
    UserDto(
        id = id,
        login = login,
        name = name,
        is_online = isOnline,
        last_seen = lastSeen,
        has_unread = hasUnread,
        avatar_revision = avatarRevision,
        last_message_preview = lastMessagePreview,
        last_message_at = lastMessageAt
    )

/**
 * Gives the same result as toLegacyDto: rawText is dropped and the size becomes a Double.
 */
internal fun ChatMessage.toMessageDto(): MessageDto =
    MessageDto(
        id = id,
        from_id = fromId,
        to_id = toId,
        text = text,
        created_at = createdAt,
        file_name = fileName,
        file_size = fileSizeBytes?.toDouble(),
        has_attachment = hasAttachment,
        is_read = isRead
    )

internal fun MessageDto.toDomainMessage(rawText: String? = null): ChatMessage =
    ChatMessage(
        id = id,
        fromId = from_id,
        toId = to_id,
        text = text,
        rawText = rawText,
        createdAt = created_at,
        fileName = file_name,
        fileSizeBytes = file_size?.toLong(),
        hasAttachment = has_attachment,
        isRead = is_read
    )
