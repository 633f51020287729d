/*
 * Two suspend loops that run until their coroutine is cancelled. One resyncs messages when a
 * refresh signal names this group, and the other pushes member avatar revisions to the adapter.
 */
package com.example.simplemessenger.ui

import androidx.lifecycle.lifecycleScope

import com.example.simplemessenger.SimpleMessengerApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun GroupChatActivity.observeGroupEventsLoop() {
    SimpleMessengerApp.instance.chatRefreshSignals.groupEvents.collect { gid ->
        if (gid == groupId) {
            // The sync runs in its own IO job, so later signals are collected without waiting for
            // it.
            lifecycleScope.launch(Dispatchers.IO) {
                appContainer.syncGroupMessagesUseCase.invoke(currentUserId, groupId)
                refreshGroupState()
            }
        }
    }
}

suspend fun GroupChatActivity.observeMembersLoop() {
    appContainer.observeGroupMembersUseCase.invoke(currentUserId, groupId).collect { members ->
        adapter.submitMemberAvatars(members.associate { it.userId to it.avatarRevision })
    }
}
