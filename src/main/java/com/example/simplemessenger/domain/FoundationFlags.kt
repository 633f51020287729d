/*
 * Collects the feature flag key strings in one object so callers share identical names.
 */
package com.example.simplemessenger.domain

object FoundationFlags {
    const val NEW_REALTIME_ENABLED = "new_realtime_enabled"
    const val ROOM_CHAT_ENABLED = "room_chat_enabled"
    const val GROUPS_ENABLED = "groups_enabled"
    const val DRAFTS_ENABLED = "drafts_enabled"
    const val MEDIA_QUEUE_ENABLED = "media_queue_enabled"
}
