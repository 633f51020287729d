package com.example.simplemessenger.ui

import com.example.simplemessenger.domain.GroupMember

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Исключает участника из группы и обновляет детали.
 * Изменяет состояние: серверное состояние участников группы; затем перезагружает UI.
 */
internal class BanGroupMemberJob(
    private val activity: GroupDetailsActivity,
    private val member: GroupMember
) {

    /**
     * Вызывает бан, затем на главном потоке показывает ошибку (если нужно) и перезагружает детали.
     */ suspend fun execute() {
        // A thrown exception counts as false, so the main-thread step still runs and shows the
        // failure toast.
        val ok = runCatching { activity.appContainer.banGroupMemberUseCase(activity.groupId, member.userId) }.getOrDefault(false)
        // The toast and the refresh are UI work, so they run on Main.
        withContext(Dispatchers.Main) { ShowBanGroupMemberResult(ok, activity).run() }
    }

}
