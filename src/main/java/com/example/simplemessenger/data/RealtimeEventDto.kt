/*
 * Holds one realtime event read by Gson, each snake_case JSON key mapped to a property by its
 * SerializedName annotation.
 */
package com.example.simplemessenger.data

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable or given a default, so events carrying only the flat type, from_id and
 * message_id keys still decode.
 */
data class RealtimeEventDto(
    @SerializedName("schema_version")
    val schemaVersion: Int = 1,
    @SerializedName("event_id")
    val eventId: String? = null,
    @SerializedName("event_type")
    val eventType: String? = null,
    @SerializedName("entity_type")
    val entityType: String? = null,
    @SerializedName("entity_id")
    val entityId: String? = null,
    @SerializedName("occurred_at")
    val occurredAt: String? = null,
    @SerializedName("actor_id")
    val actorId: Int? = null,
    @SerializedName("payload")
    val payload: JsonObject? = null,
    @SerializedName("type")
    val legacyType: String? = null,
    @SerializedName("from_id")
    val fromId: Int? = null,
    @SerializedName("message_id")
    val messageId: Int? = null
)
