package com.example.simplemessenger.ui

/**
 * Подписывается на участников группы и кормит ими [GroupDetailsActivity.GroupMembersAdapter].
 * Изменяет состояние: подписка; список на экране обновляет [GroupDetailsActivity.GroupMembersAdapter.submit] (DiffUtil).
 */
internal class GroupDetailsActivityObserveMembers11(
    private val inner: GroupDetailsActivity
) {

    suspend fun execute() {
        // The member list is requested for both the current user and the group; each emitted list
        // goes to the adapter.
        val flow = inner.appContainer.observeGroupMembersUseCase(inner.currentUserId, inner.groupId)
        flow.collect(GroupDetailsActivityObserveMembers111(inner))
    }

}
