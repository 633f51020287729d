package com.example.simplemessenger.ui

import com.example.simplemessenger.domain.GroupMember

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор [Flow]: отправляет список участников в [GroupDetailsActivity.GroupMembersAdapter].
 */
internal class GroupDetailsMembersCollector(
    private val activity: GroupDetailsActivity
) : FlowCollector<List<GroupMember>> {

    /**
     * Обновляет список участников в адаптере вместе с флагом «владелец» из текущих деталей группы.
     */override suspend fun emit(value: List<GroupMember>) {
        // Before details load, currentDetail is null and owner is false; it is re-read only on the
        // next member emission.
        val owner = activity.currentDetail?.group?.myRole == "owner"
        activity.adapter.submit(value, owner)
    }

}
