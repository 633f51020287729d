/*
 * Hands a contacts sync for one owner directly to the contacts repository.
 */
package com.example.simplemessenger.domain

class RefreshContactsUseCase(
    private val repository: ContactsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.syncContacts(ownerUserId)
    }
}
