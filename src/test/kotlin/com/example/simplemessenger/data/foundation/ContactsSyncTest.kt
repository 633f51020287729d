/*
 * Builds the contacts repository from the app database, the legacy store and the session prefs,
 * then checks two sync paths. A refresh must list only server contacts that are not blocked. A
 * contact id saved only in the legacy store must survive a refresh that failed with the server
 * down and appear after the next one.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.data.AddContactRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.BlockUserRequest
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.domain.ObserveContactsUseCase
import com.example.simplemessenger.domain.RefreshContactsUseCase
import com.example.simplemessenger.ui.withServerDown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ContactsSyncTest {

    @Test
    fun syncedContactsLeaveTheBlockedOneOut() = runBlocking {
        val (a, b, c) = listOf(newUser("Анна"), newUser("Борис"), newUser("Вера"))
        a.act()
        ApiClient.api.addContact(AddContactRequest(b.id))
        ApiClient.api.addContact(AddContactRequest(c.id))
        // C stays among A's server contacts but is blocked, so the synced list must drop C.
        ApiClient.api.blockUser(BlockUserRequest(c.id))

        // Built as AppContainer builds them.
        val repo = DefaultContactsRepository(
            appContext, MessengerDatabase.get(appContext), LegacyFoundationDataSource(appContext), SessionPrefsStore(appContext),
        )
        RefreshContactsUseCase(repo)(a.id)
        val contacts = ObserveContactsUseCase(repo)(a.id).first()
        // Only B remains, under the name given at registration.
        assertEquals(listOf(b.id to "Борис"), contacts.map { it.id to it.name })
    }

    @Test
    fun aLocalContactThatANetworkErrorLeftUnpushedIsPushedByTheNextSync() = runBlocking {
        val (a, b) = listOf(newUser("Анна"), newUser("Борис"))
        a.act()
        val legacy = LegacyFoundationDataSource(appContext)
        // The contact exists only in the legacy local store, not on the server.
        legacy.saveLegacyContactIds(a.id, listOf(b.id))
        val repo = DefaultContactsRepository(appContext, MessengerDatabase.get(appContext), legacy, SessionPrefsStore(appContext))
        // The first refresh fails inside withServerDown. runCatching swallows that error so the
        // test goes on to the second refresh.
        withServerDown { runCatching { runBlocking { RefreshContactsUseCase(repo)(a.id) } } }
        // This refresh runs with the server reachable again, and must leave B in the observed
        // list.
        RefreshContactsUseCase(repo)(a.id)
        assertEquals(listOf(b.id), ObserveContactsUseCase(repo)(a.id).first().map { it.id })
    }
}
