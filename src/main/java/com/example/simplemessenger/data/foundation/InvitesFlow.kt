/*
 * Exposes a flow of group invite entity lists as a flow of domain invite lists, delegating each
 * emission's conversion to InvitesCollector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupInviteEntity
import com.example.simplemessenger.domain.GroupInvite
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `Flow<List<GroupInviteEntity>>`-i domain `List<GroupInvite>` axınına
 * çevirən adapter.
 */
class InvitesFlow(
    private val upstream: Flow<List<GroupInviteEntity>>,
) : Flow<List<GroupInvite>> {

    /**
     * Every collect call starts its own upstream collection through a fresh InvitesCollector
     * around the given collector.
     */
    override suspend fun collect(collector: FlowCollector<List<GroupInvite>>) {
        upstream.collect(InvitesCollector(collector))
    }
}
