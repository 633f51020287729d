/*
 * Receives group invite entity lists and forwards each one, converted to domain invites, to the
 * wrapped downstream collector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupInviteEntity
import com.example.simplemessenger.domain.GroupInvite
import kotlinx.coroutines.flow.FlowCollector

class InvitesCollector(
    private val downstream: FlowCollector<List<GroupInvite>>,
) : FlowCollector<List<GroupInviteEntity>> {

    /**
     * Element order and count are kept, and an empty list is forwarded rather than dropped.
     */
    override suspend fun emit(value: List<GroupInviteEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
