/*
 * Presents a flow of group message entity lists as a flow of domain message lists by routing
 * upstream emissions through GroupMessagesCollector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupMessageEntity
import com.example.simplemessenger.domain.GroupMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `Flow<List<GroupMessageEntity>>`-i domain `List<GroupMessage>` axınına
 * çevirən adapter.
 */
class GroupMessagesFlow(
    private val upstream: Flow<List<GroupMessageEntity>>,
) : Flow<List<GroupMessage>> {

    /**
     * Each collection of this flow creates a new collector wrapper and collects upstream
     * separately from any other collector.
     */
    override suspend fun collect(collector: FlowCollector<List<GroupMessage>>) {
        upstream.collect(GroupMessagesCollector(collector))
    }
}
