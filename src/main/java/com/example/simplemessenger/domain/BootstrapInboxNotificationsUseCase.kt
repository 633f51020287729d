/*
 * Asks the notifications repository to bootstrap the owner's inbox from legacy data.
 */
package com.example.simplemessenger.domain

class BootstrapInboxNotificationsUseCase(
    private val repository: NotificationsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.bootstrapFromLegacy(ownerUserId)
    }
}
