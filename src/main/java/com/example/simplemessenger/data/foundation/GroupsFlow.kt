/*
 * Wraps a flow of group entity lists so that collectors receive GroupPreview lists, with
 * conversion handled by GroupsCollector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupEntity
import com.example.simplemessenger.domain.GroupPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `Flow<List<GroupEntity>>`-i domain `List<GroupPreview>` axınına çevirən adapter.
 */
class GroupsFlow(
    private val upstream: Flow<List<GroupEntity>>,
) : Flow<List<GroupPreview>> {

    /**
     * An exception from the conversion or from the downstream collector propagates out of this
     * call and ends the upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<List<GroupPreview>>) {
        upstream.collect(GroupsCollector(collector))
    }
}
