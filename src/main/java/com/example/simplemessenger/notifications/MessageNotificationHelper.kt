package com.example.simplemessenger.notifications

object MessageNotificationHelper {

    /**
     * One id per sender, so a newer message replaces that sender's notification. Never negative;
     * hashed so it does not fall among the group ids (groupId + 900 000).
     */
    fun notificationIdForSender(senderId: Int): Int = ("peer_message_$senderId").hashCode() and 0x7FFFFFFF
}
