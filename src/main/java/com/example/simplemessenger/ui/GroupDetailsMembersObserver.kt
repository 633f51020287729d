package com.example.simplemessenger.ui

/**
 * Подписывается на участников группы и кормит ими [GroupDetailsActivity.GroupMembersAdapter].
 * Изменяет состояние: подписка; список на экране обновляет [GroupDetailsActivity.GroupMembersAdapter.submit] (DiffUtil).
 */
internal class GroupDetailsMembersObserver(
    private val activity: GroupDetailsActivity
) {

    suspend fun execute() {
        // The member list is requested for both the current user and the group; each emitted list
        // goes to the adapter.
        activity.appContainer.observeGroupMembersUseCase(activity.currentUserId, activity.groupId)
            .collect(GroupDetailsMembersCollector(activity))
    }

}
