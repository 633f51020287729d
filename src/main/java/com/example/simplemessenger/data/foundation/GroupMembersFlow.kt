/*
 * Turns a flow of group member entity lists into a flow of domain member lists, with the
 * conversion done inside GroupMembersCollector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupMemberEntity
import com.example.simplemessenger.domain.GroupMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `Flow<List<GroupMemberEntity>>`-i domain `List<GroupMember>` axınına
 * çevirən adapter.
 */
class GroupMembersFlow(
    private val upstream: Flow<List<GroupMemberEntity>>,
) : Flow<List<GroupMember>> {

    /**
     * Every call to collect starts its own collection of upstream, using a fresh wrapper around
     * the collector it is given.
     */
    override suspend fun collect(collector: FlowCollector<List<GroupMember>>) {
        upstream.collect(GroupMembersCollector(collector))
    }
}
