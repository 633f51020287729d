/*
 * Exposes the owner's inbox notifications as a Flow of lists, forwarded unchanged from the
 * notifications repository.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

class ObserveInboxNotificationsUseCase(
    private val repository: NotificationsRepository
) {
    operator fun invoke(ownerUserId: Int): Flow<List<InboxNotificationEntry>> =
        repository.observeInbox(ownerUserId)
}
