// Part of the stand-in stub server (stubs/server): 1:1 messages, their files and read marks.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST

internal fun messageDto(m: Message): Map<String, Any?> = obj(
    "id" to m.id,
    "from_id" to m.fromId,
    "to_id" to m.toId,
    "text" to m.text,
    "created_at" to m.createdAt,
    "file_name" to m.fileName,
    "file_size" to m.file?.size,
    "has_attachment" to (m.file != null),
    "is_read" to m.isRead,
)

/** `message_deleted` to both users of [m]. */
private fun StubServer.emitDeleted(m: Message, actor: Int) {
    emit(m.fromId, "message_deleted", "message", m.id, actor, m.toId, obj("message_id" to m.id), m.id)
    emit(m.toId, "message_deleted", "message", m.id, actor, m.fromId, obj("message_id" to m.id), m.id)
}

internal fun StubServer.messagesRoutes(app: Javalin) {
    // JSON {from_id, to_id, text} or multipart (from_id, to_id, text + a part with a filename); the sender is the bearer.
    app.route(POST, "/api/messages") {
        val peer = userOf(int("to_id"))
        val text = str("text").orEmpty()
        when {
            peer == null || peer.id == me -> return@route ctx.fail(200, "Получатель не найден", "not_found")
            me in peer.blocked -> return@route ctx.fail(200, "Сообщение не отправлено: пользователь ограничил доступ", "blocked_by_peer")
            peer.id in users[me]!!.blocked -> return@route ctx.fail(200, "Сообщение не отправлено: пользователь заблокирован", "you_blocked_peer")
            text.isEmpty() && file == null -> return@route ctx.fail(400, "Пустое сообщение", "missing_fields")
        }
        val m = Message(newId(), me, peer!!.id, text, now(), if (file != null) fileName else null, file)
        messages[m.id] = m
        // The first message makes both users contacts of each other.
        users[me]!!.contacts.add(peer.id)
        peer.contacts.add(me)
        val payload = obj("message" to messageDto(m))
        emit(peer.id, "message_created", "message", m.id, me, me, payload, m.id)
        emit(me, "message_created", "message", m.id, me, peer.id, payload, m.id)
        ctx.ok("message_id" to m.id, "created_at" to m.createdAt)
    }

    // Both directions, ascending by id; since_id=0 gives the whole conversation.
    app.route(GET, "/api/messages") {
        val a = query("from_id") ?: 0
        val b = query("to_id") ?: 0
        val since = query("since_id") ?: 0
        val list = if (me != a && me != b) emptyList() else messages.values.filter {
            it.id > since && ((it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a))
        }
        ctx.send(200, list.map(::messageDto))
    }

    app.route(DELETE, "/api/messages/peer/{peerId}") {
        val peer = path("peerId") ?: 0
        val gone = messages.values.filter { (it.fromId == me && it.toId == peer) || (it.fromId == peer && it.toId == me) }
        gone.forEach { messages.remove(it.id); emitDeleted(it, me) }
        ctx.ok("cleared" to gone.size, "deleted_message_ids" to gone.map { it.id })
    }

    app.route(POST, "/api/messages/read") {
        val peer = int("peer_id") ?: 0
        val unread = messages.values.filter { it.fromId == peer && it.toId == me && !it.isRead }
        unread.forEach { it.isRead = true }
        if (unread.isNotEmpty()) emit(peer, "message_read", "message", unread.last().id, me, me)
        ctx.ok()
    }

    app.route(GET, "/api/messages/{id}/file") {
        val m = messages[path("id")]?.takeIf { it.fromId == me || it.toId == me }
        val data = m?.file ?: return@route ctx.fail(404, "Файл не найден", "not_found")
        ctx.bytes(data)
    }

    app.route(DELETE, "/api/messages/{id}") {
        val m = messages[path("id")]?.takeIf { it.fromId == me || it.toId == me }
            ?: return@route ctx.fail(404, "Сообщение не найдено", "not_found")
        messages.remove(m.id)
        emitDeleted(m, me)
        ctx.ok()
    }
}
