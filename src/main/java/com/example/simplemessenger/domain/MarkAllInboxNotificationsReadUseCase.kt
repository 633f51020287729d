/*
 * Hands marking the owner's whole inbox as read to the notifications repository.
 */
package com.example.simplemessenger.domain

class MarkAllInboxNotificationsReadUseCase(
    private val repository: NotificationsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) = repository.markAllRead(ownerUserId)
}
