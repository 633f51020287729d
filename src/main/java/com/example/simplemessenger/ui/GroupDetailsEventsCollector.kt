package com.example.simplemessenger.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор Flow: при совпадении id перезагружает детали.
 */
internal class GroupDetailsEventsCollector(
    private val activity: GroupDetailsActivity
) : FlowCollector<Int> {

    /**
     * Вызывает [GroupDetailsActivity.refreshDetail], если событие относится к текущей группе.
     */override suspend fun emit(value: Int) {
        // Events with other group ids are ignored, so only this group's changes trigger a reload.
        if (value == activity.groupId) {
            activity.refreshDetail()
        }
    }

}
