/*
 * Converts each group entity list received from upstream into a list of GroupPreview and emits it
 * to the downstream collector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupEntity
import com.example.simplemessenger.domain.GroupPreview
import kotlinx.coroutines.flow.FlowCollector

class GroupsCollector(
    private val downstream: FlowCollector<List<GroupPreview>>,
) : FlowCollector<List<GroupEntity>> {

    /**
     * Order and size of the list are kept, and empty lists are forwarded too.
     */
    override suspend fun emit(value: List<GroupEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
