/*
 * Declares the group data contract used through coroutines: observe functions return Flows of
 * lists keyed by ownerUserId, plus groupId for messages and members, while every other function
 * suspends and returns Unit, a nullable result or a Boolean.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface GroupsRepository {
    fun observeGroups(ownerUserId: Int): Flow<List<GroupPreview>>
    fun observeInvites(ownerUserId: Int): Flow<List<GroupInvite>>
    fun observeGroupMessages(ownerUserId: Int, groupId: Int): Flow<List<GroupMessage>>
    fun observeGroupMembers(ownerUserId: Int, groupId: Int): Flow<List<GroupMember>>

    suspend fun syncGroups(ownerUserId: Int)
    suspend fun syncInvites(ownerUserId: Int)
    suspend fun syncGroupDetail(ownerUserId: Int, groupId: Int): GroupDetail?
    suspend fun syncGroupMessages(ownerUserId: Int, groupId: Int, sinceId: Int = 0)

    suspend fun createGroup(ownerUserId: Int, name: String): GroupPreview?
    suspend fun joinGroupByCode(ownerUserId: Int, code: String): GroupPreview?

    suspend fun sendGroupMessage(ownerUserId: Int, groupId: Int, text: String): GroupMessage?

    suspend fun inviteUser(groupId: Int, userId: Int): Boolean
    suspend fun respondInvite(ownerUserId: Int, inviteId: String, action: String): Boolean
    /**
     * setMuteAll through deleteGroup take no ownerUserId, unlike respondInvite above.
     */
    suspend fun setMuteAll(groupId: Int, muted: Boolean): Boolean
    suspend fun setMemberMuted(groupId: Int, userId: Int, muted: Boolean): Boolean
    suspend fun banMember(groupId: Int, userId: Int): Boolean
    suspend fun deleteGroup(groupId: Int): Boolean
}
