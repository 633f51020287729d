/*
 * Carries one realtime event's identity, type, target entity, actor, schema version and optional
 * raw JSON payload.
 */
package com.example.simplemessenger.domain

data class RealtimeEventEnvelope(
    val eventId: String,
    val eventType: String,
    val entityType: String,
    val entityId: String,
    val occurredAt: String?,
    val actorId: Int?,
    val schemaVersion: Int,
    val payloadJson: String?
)
