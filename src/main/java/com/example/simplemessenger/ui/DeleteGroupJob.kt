package com.example.simplemessenger.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Удаляет группу; затем на главном потоке завершает Activity с результатом или показывает тост.
 * Изменяет состояние: удаляет серверные данные группы; после успеха вызывает `finish()` на главном потоке.
 */
internal class DeleteGroupJob(
    private val activity: GroupDetailsActivity
) {

    suspend fun execute() {
        // Any exception becomes false, so the user gets a toast instead of a crash, and the
        // activity is not closed.
        val ok = runCatching { activity.appContainer.deleteGroupUseCase(activity.groupId) }.getOrDefault(false)
        withContext(Dispatchers.Main) { ShowDeleteGroupResult(ok, activity).run() }
    }

}
