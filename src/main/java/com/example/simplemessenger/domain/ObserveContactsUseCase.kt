/*
 * Returns a Flow of the owner's contact previews, taken directly from the contacts repository
 * without change.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

class ObserveContactsUseCase(
    private val repository: ContactsRepository
) {
    operator fun invoke(ownerUserId: Int): Flow<List<ContactPreview>> =
        repository.observeContacts(ownerUserId)
}
