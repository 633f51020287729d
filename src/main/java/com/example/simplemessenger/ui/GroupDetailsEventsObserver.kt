package com.example.simplemessenger.ui

import com.example.simplemessenger.SimpleMessengerApp

/**
 * Когда в [ChatRefreshSignals.groupEvents] приходит id группы, который совпадает с [GroupDetailsActivity.groupId],
 * вызывает [GroupDetailsActivity.refreshDetail].
 * Изменяет состояние: делегирует подписке на [ChatRefreshSignals.groupEvents].
 */
internal class GroupDetailsEventsObserver(
    private val activity: GroupDetailsActivity
) {

    /**
     * Подписывается на [ChatRefreshSignals.groupEvents] и вызывает [GroupDetailsActivity.refreshDetail],
     * когда прислали id текущей группы.
     *
     * @see SimpleMessengerApp.chatRefreshSignals
     */ suspend fun execute() {
        // collect suspends while the flow is active, so execute returns only when the flow
        // completes or the coroutine is cancelled; launch it separately.
        SimpleMessengerApp.instance.chatRefreshSignals.groupEvents
            .collect(GroupDetailsEventsCollector(activity))
    }

}
