// Part of the stand-in stub server (stubs/server): calls — state, signals, ICE servers, history.

package stubs.server

import com.google.gson.JsonObject
import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import java.time.Duration
import java.time.Instant

/** The call as realtime events carry it; the caller's name and key fingerprint let the callee's screen open from it. */
private fun StubServer.callDto(c: Call): Map<String, Any?> = obj(
    "call_id" to c.id,
    "caller_id" to c.callerId,
    "caller_name" to users[c.callerId]?.name,
    "caller_key_fingerprint" to fingerprint(users[c.callerId]?.publicKeyPem),
    "callee_id" to c.calleeId,
    "is_video" to c.isVideo,
    "status" to c.status,
    "accepted_at" to c.acceptedAt,
    "connected_at" to c.connectedAt,
    "ended_at" to c.endedAt,
    "end_reason" to c.endReason,
)

/** `call_state_changed` to both parties, each with the other as `peer_id`. */
private fun StubServer.emitCall(c: Call, actor: Int) {
    emit(c.callerId, "call_state_changed", "call", c.id, actor, c.calleeId, obj("call" to callDto(c)))
    emit(c.calleeId, "call_state_changed", "call", c.id, actor, c.callerId, obj("call" to callDto(c)))
}

private fun StubServer.callHistoryItem(c: Call, viewer: Int): Map<String, Any?> {
    val incoming = c.calleeId == viewer
    val outcome = when {
        c.status == "declined" -> "declined"
        c.acceptedAt != null -> "completed"
        !c.isOver -> c.status
        incoming -> "missed"
        c.endReason == "no_answer" -> "no_answer"
        else -> "cancelled"
    }
    val duration = if (c.connectedAt != null && c.endedAt != null) {
        Duration.between(Instant.parse(c.connectedAt), Instant.parse(c.endedAt)).seconds.toInt()
    } else 0
    return obj(
        "call_id" to c.id,
        "peer_id" to if (incoming) c.callerId else c.calleeId,
        "peer_name" to users[if (incoming) c.callerId else c.calleeId]?.name,
        "direction" to if (incoming) "incoming" else "outgoing",
        "is_video" to c.isVideo,
        "status" to c.status,
        "outcome" to outcome,
        "started_at" to c.startedAt,
        "accepted_at" to c.acceptedAt,
        "connected_at" to c.connectedAt,
        "ended_at" to c.endedAt,
        "duration_seconds" to duration,
        "end_reason" to c.endReason,
    )
}

internal fun StubServer.callsRoutes(app: Javalin) {
    /** The call of the request's `call_id`, if the bearer is one of its parties. */
    fun Req.myCall(id: Int?): Call? = calls[id]?.takeIf { it.callerId == me || it.calleeId == me }

    app.route(POST, "/api/call/invite") {
        val callee = userOf(int("callee_id"))
        when {
            callee == null || callee.id == me -> return@route ctx.fail(200, "Пользователь не найден", "not_found")
            blockedBetween(me, callee.id) -> return@route ctx.fail(200, "Звонок недоступен: пользователь заблокирован", "blocked")
        }
        val c = Call(newId(), me, callee!!.id, bool("video") == true, now())
        calls[c.id] = c
        emitCall(c, me)
        ctx.ok(
            "call_id" to c.id, "status" to c.status,
            "caller_key_fingerprint" to fingerprint(users[me]!!.publicKeyPem),
            "callee_key_fingerprint" to fingerprint(callee.publicKeyPem),
            "is_video" to c.isVideo,
        )
    }

    app.route(POST, "/api/call/answer") {
        val c = myCall(int("call_id"))?.takeIf { it.calleeId == me } ?: return@route ctx.fail(200, "Звонок не найден", "not_found")
        if (c.status != "ringing") return@route ctx.fail(200, "Звонок уже завершён", "call_over")
        if (str("action") == "accept") {
            c.status = "accepted"
            c.acceptedAt = now()
        } else {
            c.status = "declined"
            c.endedAt = now()
            c.endReason = "declined"
        }
        emitCall(c, me)
        ctx.ok()
    }

    app.route(POST, "/api/call/progress") {
        val c = myCall(int("call_id")) ?: return@route ctx.fail(200, "Звонок не найден", "not_found")
        if (c.isOver) return@route ctx.fail(200, "Звонок уже завершён", "call_over")
        val status = str("status").orEmpty()
        if (status != "connecting" && status != "connected") return@route ctx.fail(400, "Неизвестный статус", "bad_status")
        // Both sides report; a late "connecting" does not take a connected call back.
        if (status == "connecting" && c.status == "connected") return@route ctx.ok()
        c.status = status
        if (status == "connected" && c.connectedAt == null) c.connectedAt = now()
        emitCall(c, me)
        ctx.ok()
    }

    // {call_id, reason?} (CallEndRequest) or positional CallStopRequest {call_id, user_id, reason}.
    app.route(POST, "/api/call/end") {
        val c = myCall(int("call_id")) ?: return@route ctx.fail(200, "Звонок не найден", "not_found")
        if (!c.isOver) {
            val reason = str("reason")?.takeIf { it.isNotBlank() } ?: "ended"
            c.status = "ended"
            c.endedAt = now()
            c.endReason = reason
            signals.add(Signal(newId(), c.id, me, "end", JsonObject().apply { addProperty("reason", reason) }, c.endedAt!!))
            emitCall(c, me)
        }
        ctx.ok()
    }

    app.route(GET, "/api/call/status") {
        val c = myCall(query("call_id")) ?: return@route ctx.fail(200, "Звонок не найден", "not_found")
        ctx.ok(
            "call_id" to c.id, "status" to c.status, "caller_id" to c.callerId, "callee_id" to c.calleeId,
            "caller_key_fingerprint" to fingerprint(users[c.callerId]?.publicKeyPem),
            "callee_key_fingerprint" to fingerprint(users[c.calleeId]?.publicKeyPem),
            "is_video" to c.isVideo,
        )
    }

    app.route(POST, "/api/call/signal") {
        val c = myCall(int("call_id")) ?: return@route ctx.fail(200, "Звонок не найден", "not_found")
        val type = str("type")?.takeIf { it.isNotBlank() } ?: return@route ctx.fail(400, "Нет типа сигнала", "missing_fields")
        val payload = fields.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        signals.add(Signal(newId(), c.id, me, type, payload, now()))
        ctx.ok()
    }

    app.route(GET, "/api/call/signals") {
        val c = myCall(query("call_id")) ?: return@route ctx.fail(200, "Звонок не найден", "not_found", "signals" to emptyList<Any>())
        val since = query("since_id") ?: 0
        val list = signals.filter { it.callId == c.id && it.id > since }.map {
            obj(
                "id" to it.id, "call_id" to it.callId, "sender_id" to it.senderId,
                "sender_key_fingerprint" to fingerprint(users[it.senderId]?.publicKeyPem),
                "type" to it.type, "payload" to it.payload, "created_at" to it.createdAt,
            )
        }
        ctx.ok("signals" to list)
    }

    // Local runs need no STUN/TURN.
    app.route(GET, "/api/call/ice") {
        ctx.ok("ice_servers" to emptyList<Any>())
    }

    app.route(GET, "/api/call/history") {
        val limit = (query("limit") ?: 100).coerceIn(1, 200)
        val items = calls.values.reversed().filter { (it.callerId == me || it.calleeId == me) && me !in it.hiddenFor }
            .take(limit).map { callHistoryItem(it, me) }
        ctx.ok("items" to items)
    }

    app.route(DELETE, "/api/call/history") {
        calls.values.forEach { if (it.callerId == me || it.calleeId == me) it.hiddenFor.add(me) }
        ctx.ok()
    }
}
