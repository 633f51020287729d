/*
 * Receives group member entity lists and forwards each one, converted to domain members, to the
 * wrapped downstream collector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupMemberEntity
import com.example.simplemessenger.domain.GroupMember
import kotlinx.coroutines.flow.FlowCollector

class GroupMembersCollector(
    private val downstream: FlowCollector<List<GroupMember>>,
) : FlowCollector<List<GroupMemberEntity>> {

    /**
     * The list is mapped element by element, so order and size are kept and an empty list is still
     * forwarded rather than skipped.
     */
    override suspend fun emit(value: List<GroupMemberEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
