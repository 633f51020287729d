/*
 * Saves a fetched group and its member list to the local database, replacing the stored members
 * and clearing cached messages when the join code changed.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupEntity
import com.example.simplemessenger.data.local.db.GroupMemberEntity

internal suspend fun storeGroupDetail(
    existingGroup: GroupEntity?,
    groupEntity: GroupEntity,
    repository: DefaultGroupsRepository,
    ownerUserId: Int,
    groupId: Int,
    members: List<GroupMemberEntity>
) {
    // A changed join code invalidates the cached thread and member list
    if (existingGroup != null && existingGroup.joinCode != groupEntity.joinCode) {
        repository.database.groupMessageDao().clearThread(ownerUserId, groupId)
        repository.database.groupMemberDao().clearForGroup(ownerUserId, groupId)
    }
    repository.database.groupDao().upsert(groupEntity)
    // Members are replaced as a whole, so anyone absent from members is removed; an empty list
    // leaves the group with no stored members.
    repository.database.groupMemberDao().clearForGroup(ownerUserId, groupId)
    if (members.isNotEmpty()) {
        repository.database.groupMemberDao().upsertAll(members)
    }
}
