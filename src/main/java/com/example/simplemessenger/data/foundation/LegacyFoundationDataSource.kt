/*
 * Gives the data layer one object for reading and writing older stores: contact ids, blocked ids
 * and cached chat threads, all keyed by ownerUserId, plus an inbox notification list kept as JSON
 * in the "jambo" preferences file. The inbox list is not keyed by user, so all accounts share one
 * list.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context
import androidx.core.content.edit

import com.example.simplemessenger.data.BlockedUsersStore
import com.example.simplemessenger.data.ChatMessagesCache
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.InboxNotificationItem
import com.example.simplemessenger.data.MessageDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LegacyFoundationDataSource(
    private val context: Context,
) {
    /**
     * One Gson instance serves both reading and writing the inbox list.
     */
    private val gson = Gson()

    fun loadLegacyContactIds(ownerUserId: Int): Set<Int> =
        ContactIdsStore.load(context, ownerUserId)

    fun saveLegacyContactIds(ownerUserId: Int, ids: Collection<Int>) {
        ContactIdsStore.save(context, ownerUserId, ids)
    }

    fun loadLegacyBlockedIds(ownerUserId: Int): Set<Int> =
        BlockedUsersStore.load(context, ownerUserId)

    fun replaceLegacyBlockedIds(ownerUserId: Int, ids: Collection<Int>) {
        BlockedUsersStore.replace(context, ownerUserId, ids)
    }

    fun loadLegacyThread(ownerUserId: Int, peerUserId: Int): List<MessageDto> {
        return ChatMessagesCache.load(context, ownerUserId, peerUserId).orEmpty()
    }

    /**
     * An empty list clears the cached thread instead of storing an empty one; loadLegacyThread
     * then returns an empty list either way.
     */
    fun saveLegacyThread(ownerUserId: Int, peerUserId: Int, messages: List<MessageDto>) {
        if (messages.isEmpty()) {
            ChatMessagesCache.clear(context, ownerUserId, peerUserId)
        } else {
            ChatMessagesCache.save(context, ownerUserId, peerUserId, messages)
        }
    }

    fun clearLegacyThread(ownerUserId: Int, peerUserId: Int) {
        ChatMessagesCache.clear(context, ownerUserId, peerUserId)
    }

    /**
     * A missing key gives an empty list.
     */
    fun loadLegacyInboxNotifications(): List<InboxNotificationItem> {
        val raw = context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
            .getString("inbox_notifications_v1", null)
            ?: return emptyList()
        // Malformed stored JSON yields an empty list
        return try {
            val type = object : TypeToken<List<InboxNotificationItem>>() {}.type
            // Gson can return null, for example when the stored text is the JSON literal null;
            // orEmpty turns that into an empty list.
            gson.fromJson<List<InboxNotificationItem>?>(raw, type).orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveLegacyInboxNotifications(items: List<InboxNotificationItem>) {
        context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
            .edit {
                // The whole list is written as one JSON string and replaces the previous value;
                // edit applies the change asynchronously by default.
                putString("inbox_notifications_v1", gson.toJson(items))
            }
    }

    fun clearLegacyInboxNotifications() {
        context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
            .edit {
                remove("inbox_notifications_v1")
            }
    }
}
