/*
 * Keeps a user's local Room contact and conversation rows in step with the server, and exposes the
 * visible conversations as a stream of contact previews. A sync first pushes locally kept contact
 * ids to the server once, then reconciles blocked ids, then fetches and orders the contacts. It
 * records their ids locally and finally rewrites both tables. Each step reads state the previous
 * one leaves behind, so the order in syncContacts matters.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context
import androidx.room.withTransaction
import com.example.simplemessenger.data.AddContactRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.BlockUserRequest
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.ContactPreview
import com.example.simplemessenger.domain.ContactsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import retrofit2.HttpException

class DefaultContactsRepository(
    private val context: Context,
    private val database: MessengerDatabase,
    private val legacy: LegacyFoundationDataSource,
    private val sessionPrefsStore: SessionPrefsStore,
) : ContactsRepository {
    override fun observeContacts(ownerUserId: Int): Flow<List<ContactPreview>> {
        return database.conversationDao()
            .observeVisibleConversations(ownerUserId)
            .map { conversations ->
                conversations.map { row -> row.toDomain() }
            }
    }

    override suspend fun syncContacts(ownerUserId: Int) {
        migrateLocalContactsToServerIfNeeded(ownerUserId)

        // The blocked set is built before any rows, so each contact and conversation entity gets
        // its blocked flag from it.
        val blockedIds = syncBlockedUsersWithServer(ownerUserId)
        val contacts = fetchContactsOrdered(ownerUserId)
        // These saved ids are what the 404 fallback in fetchContactsOrdered filters by on a later
        // sync.
        legacy.saveLegacyContactIds(ownerUserId, contacts.map { it.id })

        // Clearing and refilling inside one transaction replaces the owner's rows wholesale, so
        // contacts gone from the server disappear locally, and a failure here leaves the old rows
        // in place.
        database.withTransaction {
            database.contactDao().clearForOwner(ownerUserId)
            database.conversationDao().clearForOwner(ownerUserId)
            database.contactDao().upsertAll(
                contacts.map { contact ->
                    contact.toContactEntity(ownerUserId, contact.id in blockedIds)
                },
            )
            database.conversationDao().upsertAll(
                contacts.map { contact ->
                    contact.toConversationEntity(ownerUserId, contact.id in blockedIds)
                },
            )
        }
    }

    private suspend fun migrateLocalContactsToServerIfNeeded(ownerUserId: Int) {
        if (sessionPrefsStore.isServerContactsSynced()) return
        legacy.loadLegacyContactIds(ownerUserId).forEach { contactId ->
            if (contactId != ownerUserId) {
                try {
                    ApiClient.api.addContact(AddContactRequest(contactId))
                } catch (e: java.io.IOException) {
                    // A network error stops the sync before it is marked or the local ids are
                    // overwritten, so the contact is pushed again next time.
                    throw e
                } catch (_: Exception) {
                }
            }
        }
        // This is marked even when the server refused individual adds, so the one-time migration
        // never retries those contacts.
        sessionPrefsStore.markServerContactsSynced()
    }

    /**
     * The inner IOException rethrow lands in the outer catch, so no failure here stops the sync:
     * it falls back to the locally stored blocked ids.
     */
    private suspend fun syncBlockedUsersWithServer(ownerUserId: Int): Set<Int> {
        return try {
            val serverBlocked = ApiClient.api.getBlockedIds().blocked_ids.toSet()
            val localBlocked = legacy.loadLegacyBlockedIds(ownerUserId)
            // Only local-only blocks are sent: local {3, 5} and server {5} sends just 3, then the
            // list is fetched again to pick up the server's final state.
            localBlocked.minus(serverBlocked).forEach { blockedId ->
                try {
                    ApiClient.api.blockUser(BlockUserRequest(blockedId))
                } catch (e: java.io.IOException) {
                    // Like any failed server call: the local ids stay, not replaced by the server's.
                    throw e
                } catch (_: Exception) {
                }
            }
            val refreshedBlocked = ApiClient.api.getBlockedIds().blocked_ids.toSet()
            legacy.replaceLegacyBlockedIds(ownerUserId, refreshedBlocked)
            refreshedBlocked
        } catch (_: Exception) {
            legacy.loadLegacyBlockedIds(ownerUserId)
        }
    }

    private suspend fun fetchContactsOrdered(ownerUserId: Int): List<UserDto> {
        // Newest last_message_at first, compared as strings, with a missing value sorting last.
        // Ties go by case-insensitive name, then by id: two contacts without messages named "bob"
        // and "Alice" come out Alice, bob.
        val orderComparator = compareByDescending<UserDto> { it.last_message_at.orEmpty() }
            .thenBy { it.name.lowercase() }
            .thenBy { it.id }

        return try {
            ApiClient.api.getContacts().sortedWith(orderComparator)
        } catch (error: HttpException) {
            // Any other HTTP error propagates and ends syncContacts before the local ids or tables
            // are touched.
            if (error.code() != 404) throw error
            // Without a contacts endpoint, keep only users stored locally as contacts.
            val allUsers = ApiClient.api.getUsers(ownerUserId)
            val legacyContactIds = legacy.loadLegacyContactIds(ownerUserId)
            allUsers.filter { it.id in legacyContactIds }.sortedWith(orderComparator)
        }
    }
}
