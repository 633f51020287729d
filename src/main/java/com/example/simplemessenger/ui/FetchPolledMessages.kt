/*
 * Starts ping, active-chat registration and the message fetch concurrently, and returns the
 * fetched list, or null, once all three finish.
 */
package com.example.simplemessenger.ui

import android.content.Context
import androidx.core.content.edit
import com.example.simplemessenger.data.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun ChatActivity.fetchPolledMessages(scope: CoroutineScope, sinceId: Int): List<MessageDto>? {
    val pingDeferred = scope.async { pingQuietly() }
    val activeDeferred = scope.async { setActiveChatQuietly() }
    val listDeferred = scope.async { fetchListQuietly(sinceId) }
    val list = listDeferred.await()
    pingDeferred.await()
    activeDeferred.await()
    // Records the last poll time even when the fetch returned null.
    getSharedPreferences("jambo", Context.MODE_PRIVATE).edit { putLong("active_at_ms", System.currentTimeMillis()) }
    return list
}
