/*
 * Clears one owner's inbox notifications through a single NotificationsRepository.clear call.
 */
package com.example.simplemessenger.domain

class ClearInboxNotificationsUseCase(
    private val repository: NotificationsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.clear(ownerUserId)
    }
}
