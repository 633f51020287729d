/*
 * Keeps a per-user local Room copy of groups, invites, members and messages in step with the
 * server API, and exposes that copy as flows of domain objects. The observe methods only read the
 * database, while the sync methods fetch through ApiClient and rewrite the owner's rows, so
 * observers update as a side effect. Messages, whether fetched or just sent, pass through
 * decryptGroupMessage with the device's software RSA private keys and an optional legacy key
 * before they are stored. Create, join, respond and send follow the server call with
 * syncGroupDetail and/or syncGroups; the moderation calls only return the server's success flag.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context
import androidx.room.withTransaction
import com.example.simplemessenger.crypto.AttachmentE2Meta
import com.example.simplemessenger.crypto.GroupMessageCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.crypto.UserCryptoManager
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CreateGroupRequest
import com.example.simplemessenger.data.GroupInviteRespondRequest
import com.example.simplemessenger.data.GroupInviteUserRequest
import com.example.simplemessenger.data.GroupMessageDto
import com.example.simplemessenger.data.GroupMuteRequest
import com.example.simplemessenger.data.GroupSendMessageRequest
import com.example.simplemessenger.data.JoinGroupByCodeRequest
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.GroupDetail
import com.example.simplemessenger.domain.GroupInvite
import com.example.simplemessenger.domain.GroupMember
import com.example.simplemessenger.domain.GroupMessage
import com.example.simplemessenger.domain.GroupPreview
import com.example.simplemessenger.domain.GroupsRepository
import java.security.PrivateKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultGroupsRepository(
    private val context: Context,
    val database: MessengerDatabase
) : GroupsRepository {

    /**
     * Turns a server message into the pair of text and file name to store. It decrypts through
     * GroupMessageCipher, then parses attachment metadata from the plaintext; the file name comes
     * from that metadata when present and otherwise from the DTO's file_name.
     */
    private fun decryptGroupMessage(
        message: GroupMessageDto,
        ownerUserId: Int,
        softPrivKeys: List<PrivateKey>,
        legacyPriv: PrivateKey?
    ): Pair<String, String?> {
        val decrypted = GroupMessageCipher.decryptIfNeeded(
            message.text,
            ownerUserId,
            softPrivKeys,
            legacyPriv
        )
        val parsed = AttachmentE2Meta.parseDecryptedText(decrypted)
        // Case order matters. An attachment with metadata but blank display text gets the fixed
        // label "Вложение". An attachment whose decrypted text starts with "⚠" stores empty text.
        // Metadata without the has_attachment flag still shows its displayText. Anything else
        // keeps the decrypted text unchanged.
        val normalizedText = when {
            message.has_attachment && parsed.isE2AttachmentMeta -> {
                if (parsed.displayText.isBlank()) "Вложение" else parsed.displayText
            }
            message.has_attachment && decrypted.startsWith("⚠") -> ""
            parsed.isE2AttachmentMeta -> parsed.displayText
            else -> decrypted
        }
        return normalizedText to (parsed.originalFileName ?: message.file_name)
    }

    override fun observeGroups(ownerUserId: Int): Flow<List<GroupPreview>> =
        database.groupDao().observeGroups(ownerUserId).map { rows -> rows.map { it.toDomain() } }

    override fun observeInvites(ownerUserId: Int): Flow<List<GroupInvite>> =
        database.groupInviteDao().observeInvites(ownerUserId).map { rows -> rows.map { it.toDomain() } }

    override fun observeGroupMessages(ownerUserId: Int, groupId: Int): Flow<List<GroupMessage>> =
        database.groupMessageDao().observeGroupMessages(ownerUserId, groupId).map { rows -> rows.map { it.toDomain() } }

    override fun observeGroupMembers(ownerUserId: Int, groupId: Int): Flow<List<GroupMember>> =
        database.groupMemberDao().observeMembers(ownerUserId, groupId).map { rows -> rows.map { it.toDomain() } }

    /**
     * A non-positive owner id or an unsuccessful response leaves local data untouched. Example:
     * local ids {1,2,3} and server ids {2,3,4} give removed = {1}, so the group rows become 2, 3
     * and 4, and group 1's messages and members are wiped.
     */
    override suspend fun syncGroups(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        val response = ApiClient.api.getGroups()
        if (!response.success) return
        // Read before clearForOwner runs; after the clear, the old ids could no longer be compared
        // to find removed groups.
        val existing = database.groupDao().listIds(ownerUserId).toSet()
        val incoming = response.items.map { it.id }.toSet()
        val removed = existing - incoming
        // The clear, the upsert and the per-group cleanup share one transaction, so observers
        // never see the list empty between the clear and the refill.
        database.withTransaction {
            database.groupDao().clearForOwner(ownerUserId)
            if (response.items.isNotEmpty()) {
                database.groupDao().upsertAll(response.items.map { it.toEntity(ownerUserId) })
            }
            removed.forEach { groupId ->
                database.groupMessageDao().clearThread(ownerUserId, groupId)
                database.groupMemberDao().clearForGroup(ownerUserId, groupId)
            }
        }
    }

    /**
     * Same replace-all pattern as syncGroups: a successful but empty response clears every stored
     * invite for the owner.
     */
    override suspend fun syncInvites(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        val response = ApiClient.api.getGroupInvites()
        if (!response.success) return
        database.withTransaction {
            database.groupInviteDao().clearForOwner(ownerUserId)
            if (response.items.isNotEmpty()) {
                database.groupInviteDao().upsertAll(response.items.map { it.toEntity(ownerUserId) })
            }
        }
    }

    override suspend fun syncGroupMessages(ownerUserId: Int, groupId: Int, sinceId: Int) {
        if (ownerUserId <= 0 || groupId <= 0) return
        // A sinceId of 0 or less resumes from the highest stored message id, or from 0 for an
        // empty thread. Example: sinceId 0 with a stored max of 57 requests messages after 57.
        val lastId = if (sinceId > 0) sinceId else (database.groupMessageDao().maxMessageId(ownerUserId, groupId) ?: 0)
        val response = ApiClient.api.getGroupMessages(groupId, lastId)
        if (!response.success || response.items.isEmpty()) return
        // Key loading failures are swallowed into an empty list or null, so decryption still runs
        // with whatever keys exist and the sync is not aborted.
        val softPrivKeys = runCatching {
            SoftwareE2eRsaKeys.ensureKeyPair(context)
            SoftwareE2eRsaKeys.getPrivateKeys(context)
        }.getOrDefault(emptyList())
        val legacyPriv = runCatching { UserCryptoManager.getPrivateKey(context) }.getOrNull()
        // Upserted without a clear, so older history stays and re-fetched ids are overwritten.
        database.groupMessageDao().upsertAll(response.items.map { item ->
            val (text, fileName) = decryptGroupMessage(item, ownerUserId, softPrivKeys, legacyPriv)
            item.toEntity(ownerUserId, text, fileName)
        })
    }

    override suspend fun syncGroupDetail(ownerUserId: Int, groupId: Int): GroupDetail? {
        if (ownerUserId <= 0 || groupId <= 0) return null
        val response = ApiClient.api.getGroupDetail(groupId)
        // A missing group yields null even when success is true.
        val groupDto = response.group ?: return null
        if (!response.success) return null
        val existingGroup = database.groupDao().get(ownerUserId, groupId)
        val preview = groupDto.toEntity(ownerUserId)
        val members = response.members.map { it.toEntity(ownerUserId, groupId) }
        database.withTransaction {
            // Merges into the stored row, so columns not listed here keep their stored values; a
            // group with no stored row is saved as the preview itself.
            database.groupDao().upsert(
                (existingGroup ?: preview).copy(
                    name = preview.name,
                    ownerId = preview.ownerId,
                    joinCode = preview.joinCode,
                    memberCount = preview.memberCount,
                    lastMessagePreview = preview.lastMessagePreview,
                    lastMessageAt = preview.lastMessageAt
                )
            )
            // Members are replaced wholesale, so anyone absent from the response is removed
            // locally.
            database.groupMemberDao().clearForGroup(ownerUserId, groupId)
            if (members.isNotEmpty()) {
                database.groupMemberDao().upsertAll(members)
            }
        }
        // Built from the server response, not re-read from the database.
        return GroupDetail(
            group = preview.toDomain(),
            members = members.map { it.toDomain() }
        )
    }

    /**
     * Returns null when the server sends no group. The row is upserted first so the group appears
     * at once; detail and list syncs then refresh it and its members.
     */
    override suspend fun createGroup(ownerUserId: Int, name: String): GroupPreview? {
        val response = ApiClient.api.createGroup(CreateGroupRequest(name = name.trim()))
        val groupDto = response.group ?: return null
        val entity = groupDto.toEntity(ownerUserId)
        database.groupDao().upsert(entity)
        syncGroupDetail(ownerUserId, groupDto.id)
        syncGroups(ownerUserId)
        return entity.toDomain()
    }

    /**
     * Same flow as createGroup, with the join code trimmed before sending.
     */
    override suspend fun joinGroupByCode(ownerUserId: Int, code: String): GroupPreview? {
        val response = ApiClient.api.joinGroupByCode(JoinGroupByCodeRequest(code = code.trim()))
        val groupDto = response.group ?: return null
        val entity = groupDto.toEntity(ownerUserId)
        database.groupDao().upsert(entity)
        syncGroupDetail(ownerUserId, groupDto.id)
        syncGroups(ownerUserId)
        return entity.toDomain()
    }

    override suspend fun inviteUser(groupId: Int, userId: Int): Boolean {
        val response = ApiClient.api.inviteUserToGroup(groupId, GroupInviteUserRequest(user_id = userId))
        return response.success
    }

    /**
     * Invites and groups are re-synced whatever the response says, so an accepted invite turns
     * into a group row and the answered invite disappears.
     */
    override suspend fun respondInvite(ownerUserId: Int, inviteId: String, action: String): Boolean {
        val response = ApiClient.api.respondGroupInvite(inviteId, GroupInviteRespondRequest(action = action))
        syncInvites(ownerUserId)
        syncGroups(ownerUserId)
        return response.success
    }

    /**
     * Like the other moderation calls below, this returns only the server flag and changes no
     * local data; a later sync is needed to reflect the change.
     */
    override suspend fun setMuteAll(groupId: Int, muted: Boolean): Boolean {
        val response = ApiClient.api.setGroupMuteAll(groupId, GroupMuteRequest(muted = muted))
        return response.success
    }

    override suspend fun setMemberMuted(groupId: Int, userId: Int, muted: Boolean): Boolean {
        val response = ApiClient.api.setGroupMemberMuted(groupId, userId, GroupMuteRequest(muted = muted))
        return response.success
    }

    override suspend fun banMember(groupId: Int, userId: Int): Boolean {
        val response = ApiClient.api.banGroupMember(groupId, userId)
        return response.success
    }

    override suspend fun deleteGroup(groupId: Int): Boolean {
        val response = ApiClient.api.deleteGroup(groupId)
        return response.success
    }

    /**
     * Sends the trimmed text and returns null when the server echoes no message. The echo is
     * decrypted the same way as synced messages, so the stored row matches what a later sync would
     * write, and syncGroups then refreshes the group list.
     */
    override suspend fun sendGroupMessage(ownerUserId: Int, groupId: Int, text: String): GroupMessage? {
        val response = ApiClient.api.sendGroupMessage(groupId, GroupSendMessageRequest(text = text.trim()))
        val message = response.message ?: return null
        val softPrivKeys = runCatching {
            SoftwareE2eRsaKeys.ensureKeyPair(context)
            SoftwareE2eRsaKeys.getPrivateKeys(context)
        }.getOrDefault(emptyList())
        val legacyPriv = runCatching { UserCryptoManager.getPrivateKey(context) }.getOrNull()
        val (plainText, fileName) = decryptGroupMessage(message, ownerUserId, softPrivKeys, legacyPriv)
        val entity = message.toEntity(ownerUserId, plainText, fileName)
        database.groupMessageDao().upsertAll(listOf(entity))
        syncGroups(ownerUserId)
        return entity.toDomain()
    }
}
