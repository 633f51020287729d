/*
 * User A calls B and ends the call as no_answer. After syncing each side's history from the
 * server, A's record keeps the no_answer outcome and A has no missed calls, while B's missed-call
 * count becomes 1.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallEndRequest
import com.example.simplemessenger.data.CallInviteRequest
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.domain.ObserveMissedCallCountUseCase
import com.example.simplemessenger.domain.SyncCallHistoryUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CallHistorySyncTest {

    @Test
    fun unansweredCallCountsAsMissedForTheCalleeOnly() = runBlocking {
        val a = newUser("Анна")
        val b = newUser("Борис")
        a.act()
        val callId = ApiClient.api.callInvite(CallInviteRequest(a.id, b.id)).call_id!!
        // The call is ended while A's token is still the bearer.
        ApiClient.api.callEnd(CallEndRequest(callId, "no_answer"))

        // The repository is built on the same database instance that MessengerDatabase.get hands
        // out to the app.
        val repo = DefaultCallHistoryRepository(MessengerDatabase.get(appContext))
        val sync = SyncCallHistoryUseCase(repo)
        val missed = ObserveMissedCallCountUseCase(repo)
        // The caller's side of the call is "no_answer", not a missed call.
        sync(a.id)
        assertEquals(listOf("no_answer"), repo.list(a.id).map { it.outcome })
        assertEquals(0, missed(a.id).first())
        // B's sync needs B's token, because the shared client sends one bearer at a time.
        b.act()
        sync(b.id)
        assertEquals(1, missed(b.id).first())
    }
}
