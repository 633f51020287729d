// Part of the stand-in stub server (stubs/server): users, contacts and blocks.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST

/** UserDto of [u] as [viewer] sees it (unread mark and last message of their conversation). */
internal fun StubServer.userDto(u: User, viewer: Int): Map<String, Any?> {
    val last = messages.values.lastOrNull { (it.fromId == u.id && it.toId == viewer) || (it.fromId == viewer && it.toId == u.id) }
    return obj(
        "id" to u.id,
        "login" to u.login,
        "name" to u.name,
        "is_online" to isOnline(u),
        "last_seen" to u.lastSeen,
        "has_unread" to messages.values.any { it.fromId == u.id && it.toId == viewer && !it.isRead },
        "avatar_revision" to u.avatarRevision,
        "last_message_preview" to last?.let { placeholder(it.file != null) },
        "last_message_at" to last?.createdAt,
    )
}

internal fun StubServer.contactsRoutes(app: Javalin) {
    // Bare arrays: every user (blocked ones included), and the viewer's contacts.
    app.route(GET, "/api/users") {
        ctx.send(200, users.values.map { userDto(it, me) })
    }

    app.route(GET, "/api/contacts") {
        ctx.send(200, users[me]!!.contacts.mapNotNull { users[it] }.map { userDto(it, me) })
    }

    app.route(POST, "/api/contacts") {
        val peer = userOf(int("peer_id"))
        when {
            peer == null || peer.id == me -> ctx.fail(200, "Пользователь не найден", "not_found")
            me in peer.blocked -> ctx.fail(200, "Пользователь ограничил вам доступ", "blocked_by_peer")
            peer.id in users[me]!!.blocked -> ctx.fail(200, "Вы заблокировали этого пользователя", "you_blocked_peer")
            else -> {
                users[me]!!.contacts.add(peer.id)
                ctx.ok()
            }
        }
    }

    app.route(DELETE, "/api/contacts/{peerId}") {
        users[me]!!.contacts.remove(path("peerId"))
        ctx.ok()
    }

    app.route(POST, "/api/blocks") {
        val peer = userOf(int("blocked_id"))
        if (peer == null || peer.id == me) return@route ctx.fail(200, "Пользователь не найден", "not_found")
        users[me]!!.blocked.add(peer.id)
        users[me]!!.contacts.remove(peer.id)
        ctx.ok()
    }

    app.route(DELETE, "/api/blocks/{peerId}") {
        users[me]!!.blocked.remove(path("peerId"))
        ctx.ok()
    }

    app.route(GET, "/api/blocks") {
        ctx.ok("blocked_ids" to users[me]!!.blocked.toList())
    }
}
