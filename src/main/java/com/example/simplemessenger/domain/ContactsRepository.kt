/*
 * Contact access is a per-owner stream of previews plus a separate suspend sync.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface ContactsRepository {
    fun observeContacts(ownerUserId: Int): Flow<List<ContactPreview>>
    suspend fun syncContacts(ownerUserId: Int)
}
