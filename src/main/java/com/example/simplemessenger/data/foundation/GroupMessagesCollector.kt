/*
 * Receives group message entity lists and passes each one, converted to domain messages, to the
 * wrapped downstream collector.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.GroupMessageEntity
import com.example.simplemessenger.domain.GroupMessage
import kotlinx.coroutines.flow.FlowCollector

class GroupMessagesCollector(
    private val downstream: FlowCollector<List<GroupMessage>>,
) : FlowCollector<List<GroupMessageEntity>> {

    /**
     * Mapping keeps message order and count, and an empty list is still emitted downstream.
     */
    override suspend fun emit(value: List<GroupMessageEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
