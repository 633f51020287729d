/*
 * Translates records between local database entities, domain models and network DTOs whose fields
 * use snake_case names. Most functions copy values field for field. Where the target needs data
 * the source lacks, such as the owning user and peer, the caller passes it in. Where the target
 * has no slot for a field, that field is dropped, such as rawText when a message becomes a
 * MessageDto. Numeric and time conversions happen only on the DTO paths: file sizes travel there
 * as Double and call times as strings parsed into epoch milliseconds. Paired entity and domain
 * functions let a row be read and written back with the same values, given the same owner and
 * peer.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.CallHistoryItemDto
import com.example.simplemessenger.data.InboxNotificationItem
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.local.db.AccountEntity
import com.example.simplemessenger.data.local.db.CallHistoryEntryEntity
import com.example.simplemessenger.data.local.db.CallSessionEntity
import com.example.simplemessenger.data.local.db.ContactEntity
import com.example.simplemessenger.data.local.db.ConversationEntity
import com.example.simplemessenger.data.local.db.InboxNotificationEntity
import com.example.simplemessenger.data.local.db.MessageAttachmentEntity
import com.example.simplemessenger.data.local.db.MessageEntity
import com.example.simplemessenger.domain.AccountSession
import com.example.simplemessenger.domain.CallHistoryEntry
import com.example.simplemessenger.domain.CallSessionSnapshot
import com.example.simplemessenger.domain.ChatMessage
import com.example.simplemessenger.domain.ContactPreview
import com.example.simplemessenger.domain.InboxNotificationEntry
import com.example.simplemessenger.media.MessageMediaUtils

import java.time.Instant

import kotlin.math.roundToLong

/**
 * No field is derived; the session exposes exactly what the account row stores, access token
 * included.
 */
internal fun AccountEntity.toDomain(): AccountSession = AccountSession(
    userId = userId,
    login = login,
    name = name,
    accessToken = accessToken,
    createdAt = createdAt,
    avatarRevision = avatarRevision
)

/**
 * The contact id is the peer's user id, and the row's title and subtitle become name and login,
 * mirroring toConversationEntity; a null subtitle yields an empty login rather than null.
 */
internal fun ConversationEntity.toDomain(): ContactPreview = ContactPreview(
    id = peerUserId,
    login = subtitle.orEmpty(),
    name = title,
    isOnline = isOnline,
    lastSeen = lastSeen,
    hasUnread = hasUnread,
    avatarRevision = avatarRevision,
    lastMessagePreview = lastMessagePreview,
    lastMessageAt = lastMessageAt,
    isBlocked = isBlocked
)

/**
 * The row's ownerUserId and peerUserId are not carried over; toEntity below takes them back as
 * arguments.
 */
internal fun MessageEntity.toDomain(): ChatMessage = ChatMessage(
    id = messageId,
    fromId = fromUserId,
    toId = toUserId,
    text = text,
    rawText = rawText,
    createdAt = createdAt,
    fileName = fileName,
    fileSizeBytes = fileSize,
    hasAttachment = hasAttachment,
    isRead = isRead
)

/**
 * Owner and peer come from the caller, not from fromId or toId, so the caller decides which stored
 * conversation the row belongs to.
 */
internal fun ChatMessage.toEntity(ownerUserId: Int, peerUserId: Int): MessageEntity = MessageEntity(
    messageId = id,
    ownerUserId = ownerUserId,
    peerUserId = peerUserId,
    fromUserId = fromId,
    toUserId = toId,
    text = text,
    rawText = rawText,
    createdAt = createdAt,
    fileName = fileName,
    fileSize = fileSizeBytes,
    hasAttachment = hasAttachment,
    isRead = isRead
)

internal fun ChatMessage.toLegacyDto(): MessageDto = MessageDto(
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

/**
 * The Double size is rounded to the nearest whole number, so 1023.6 becomes 1024 and 1023.4
 * becomes 1023, while a NaN size makes roundToLong throw IllegalArgumentException; rawText
 * defaults to null because the DTO carries none.
 */
internal fun MessageDto.toDomain(rawText: String? = null): ChatMessage = ChatMessage(
    id = id,
    fromId = from_id,
    toId = to_id,
    text = text,
    rawText = rawText,
    createdAt = created_at,
    fileName = file_name,
    fileSizeBytes = file_size?.roundToLong(),
    hasAttachment = has_attachment,
    isRead = is_read
)

/**
 * isBlocked is chosen by the caller, not read from the DTO, and the DTO's last-message fields are
 * not stored in a contact row.
 */
internal fun UserDto.toContactEntity(ownerUserId: Int, isBlocked: Boolean): ContactEntity = ContactEntity(
    ownerUserId = ownerUserId,
    peerUserId = id,
    login = login,
    name = name,
    isOnline = is_online,
    lastSeen = last_seen,
    hasUnread = has_unread,
    avatarRevision = avatar_revision,
    isBlocked = isBlocked
)

internal fun UserDto.toConversationEntity(ownerUserId: Int, isBlocked: Boolean): ConversationEntity =
    ConversationEntity(
        ownerUserId = ownerUserId,
        peerUserId = id,
        title = name,
        subtitle = login,
        avatarRevision = avatar_revision,
        isOnline = is_online,
        lastSeen = last_seen,
        hasUnread = has_unread,
        isBlocked = isBlocked,
        lastMessagePreview = last_message_preview,
        lastMessageAt = last_message_at
    )

/**
 * Builds the attachment row keyed by the message id, with owner and peer from the caller.
 * Arguments are positional, so reordering the entity's constructor parameters would shift values
 * between same-typed fields without a compile error.
 */
internal fun ChatMessage.toAttachmentEntity(ownerUserId: Int, peerUserId: Int): MessageAttachmentEntity? {
    // Null is returned only when both signals are absent; a message with hasAttachment true but no
    // file name, or with a file name but hasAttachment false, still yields a row.
    if (!hasAttachment && fileName.isNullOrBlank()) {
        return null
    }
    // The kind is the lowercased name of what MessageMediaUtils.attachmentKind returns for the
    // file name, which may be null here; the other slots are filled with null or the fixed text
    // "linked".
    return MessageAttachmentEntity(
        id,
        ownerUserId,
        peerUserId,
        fileName,
        null,
        MessageMediaUtils.attachmentKind(fileName).name.lowercase(),
        null,
        null,
        "linked"
    )
}

/**
 * The network item has no owner, so the caller supplies the account it was fetched for; every
 * other field copies across by name.
 */
internal fun InboxNotificationItem.toEntity(ownerUserId: Int): InboxNotificationEntity =
    InboxNotificationEntity(
        id = id,
        ownerUserId = ownerUserId,
        fromUserId = from_user_id,
        fromName = from_name,
        title = title,
        body = body,
        createdAtMs = created_at_ms,
        read = read,
        kind = kind,
        targetGroupId = target_group_id
    )

/**
 * These mappers copy field for field, so a new column has to be added in both directions.
 */
internal fun InboxNotificationEntity.toDomain(): InboxNotificationEntry = InboxNotificationEntry(
    id = id,
    ownerUserId = ownerUserId,
    fromUserId = fromUserId,
    fromName = fromName,
    title = title,
    body = body,
    createdAtMs = createdAtMs,
    read = read,
    kind = kind,
    targetGroupId = targetGroupId
)

internal fun InboxNotificationEntry.toEntity(): InboxNotificationEntity = InboxNotificationEntity(
    id = id,
    ownerUserId = ownerUserId,
    fromUserId = fromUserId,
    fromName = fromName,
    title = title,
    body = body,
    createdAtMs = createdAtMs,
    read = read,
    kind = kind,
    targetGroupId = targetGroupId
)

/**
 * ownerUserId is dropped here, so InboxNotificationItem.toEntity needs it passed back in.
 */
internal fun InboxNotificationEntry.toLegacyItem(): InboxNotificationItem = InboxNotificationItem(
    id = id,
    from_user_id = fromUserId,
    from_name = fromName,
    title = title,
    body = body,
    created_at_ms = createdAtMs,
    read = read,
    kind = kind,
    target_group_id = targetGroupId
)

/**
 * A one-for-one copy; status and end reason pass through untranslated, so row and snapshot share
 * one representation of them.
 */
internal fun CallSessionEntity.toDomain(): CallSessionSnapshot = CallSessionSnapshot(
    callId = callId,
    ownerUserId = ownerUserId,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    callerUserId = callerUserId,
    calleeUserId = calleeUserId,
    isCaller = isCaller,
    isVideo = isVideo,
    status = status,
    acceptedAt = acceptedAt,
    connectedAt = connectedAt,
    endedAt = endedAt,
    endReason = endReason
)

internal fun CallSessionSnapshot.toEntity(): CallSessionEntity = CallSessionEntity(
    callId = callId,
    ownerUserId = ownerUserId,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    callerUserId = callerUserId,
    calleeUserId = calleeUserId,
    isCaller = isCaller,
    isVideo = isVideo,
    status = status,
    acceptedAt = acceptedAt,
    connectedAt = connectedAt,
    endedAt = endedAt,
    endReason = endReason
)

/**
 * A one-for-one copy; durationSeconds is kept as stored, not recomputed from the timestamps.
 */
internal fun CallHistoryEntryEntity.toDomain(): CallHistoryEntry = CallHistoryEntry(
    callId = callId,
    ownerUserId = ownerUserId,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    direction = direction,
    isVideo = isVideo,
    outcome = outcome,
    startedAtMs = startedAtMs,
    acceptedAtMs = acceptedAtMs,
    connectedAtMs = connectedAtMs,
    endedAtMs = endedAtMs,
    durationSeconds = durationSeconds
)

/**
 * The inverse of the function above, so history entries round-trip through the database with the
 * same values.
 */
internal fun CallHistoryEntry.toEntity(): CallHistoryEntryEntity = CallHistoryEntryEntity(
    callId = callId,
    ownerUserId = ownerUserId,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    direction = direction,
    isVideo = isVideo,
    outcome = outcome,
    startedAtMs = startedAtMs,
    acceptedAtMs = acceptedAtMs,
    connectedAtMs = connectedAtMs,
    endedAtMs = endedAtMs,
    durationSeconds = durationSeconds
)

/**
 * Times arrive as strings parsed with Instant.parse, and any string it rejects becomes null
 * instead of throwing. Accepted and connected times stay null when missing or unparsable, but
 * endedAtMs, like startedAtMs, falls back to the current time. For example, an unparsable
 * started_at with a null ended_at takes both times from separate System.currentTimeMillis calls,
 * so they can differ by a few milliseconds. The duration still comes from duration_seconds.
 */
internal fun CallHistoryItemDto.toDomain(ownerUserId: Int): CallHistoryEntry =
    CallHistoryEntry(
        callId = call_id,
        ownerUserId = ownerUserId,
        peerUserId = peer_id,
        peerDisplayName = peer_name,
        direction = direction,
        isVideo = is_video,
        outcome = outcome,
        // Falls back to the end time, then to now, when the start time is missing or unparsable
        startedAtMs = started_at
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: ended_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis(),
        acceptedAtMs = accepted_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        connectedAtMs = connected_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        endedAtMs = ended_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis(),
        durationSeconds = duration_seconds
    )
