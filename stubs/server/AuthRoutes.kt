// Part of the stand-in stub server (stubs/server): register, login, profile, presence, push token, avatar, public key.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import java.util.UUID

internal fun StubServer.authRoutes(app: Javalin) {
    // /api/register and /api/login ignore any bearer the client still sends.
    app.route(POST, "/api/register", auth = false) {
        val name = str("name")?.trim().orEmpty()
        val login = str("login")?.trim().orEmpty()
        val password = str("password").orEmpty()
        if (name.isEmpty() || login.isEmpty() || password.isEmpty()) return@route ctx.fail(400, "missing_fields")
        if (users.values.any { it.login.equals(login, ignoreCase = true) }) return@route ctx.fail(409, "login_exists")
        val user = User(newId(), login, name, password, now())
        users[user.id] = user
        ctx.ok("user_id" to user.id)
    }

    app.route(POST, "/api/login", auth = false) {
        val login = str("login")?.trim().orEmpty()
        val user = users.values.firstOrNull { it.login.equals(login, ignoreCase = true) && it.password == str("password") }
            ?: return@route ctx.fail(401, "invalid_credentials")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        ctx.ok("user_id" to user.id, "name" to user.name, "login" to user.login, "access_token" to token)
    }

    app.route(GET, "/api/me") {
        val u = users[me]!!
        ctx.ok("id" to u.id, "login" to u.login, "name" to u.name, "created_at" to u.createdAt, "avatar_revision" to u.avatarRevision)
    }

    app.route(POST, "/api/ping") {
        val u = users[me]!!
        val wasOnline = isOnline(u)
        u.lastPingMs = System.currentTimeMillis()
        u.lastSeen = now()
        if (!wasOnline) presenceChanged(me)
        ctx.ok()
    }

    app.route(POST, "/api/active_chat") {
        val u = users[me]!!
        u.activePeerId = int("peer_id")
        u.activeGroupId = int("group_id")
        ctx.ok()
    }

    // FCM cannot be reached from here: the token is stored only.
    app.route(POST, "/api/fcm_token") {
        users[me]!!.fcmToken = str("fcm_token")
        ctx.ok()
    }

    app.route(POST, "/api/user/avatar") {
        val data = file ?: return@route ctx.fail(400, "Файл не получен", "missing_file")
        val u = users[me]!!
        u.avatar = data
        u.avatarRevision++
        ctx.ok("avatar_revision" to u.avatarRevision)
    }

    app.route(DELETE, "/api/user/avatar") {
        val u = users[me]!!
        u.avatar = null
        u.avatarRevision = 0
        ctx.ok("avatar_revision" to 0)
    }

    // Public: Coil loads avatars without the bearer.
    app.route(GET, "/api/user/avatar/{id}", auth = false) {
        val data = userOf(path("id"))?.avatar ?: return@route ctx.fail(404, "Аватар не найден", "not_found")
        ctx.bytes(data, "image/jpeg")
    }

    app.route(GET, "/api/user/public_key") {
        val pem = userOf(query("user_id"))?.publicKeyPem
        if (pem.isNullOrBlank()) ctx.send(200, obj("success" to false)) else ctx.ok("public_key_pem" to pem)
    }

    app.route(POST, "/api/user/public_key") {
        val pem = (str("public_key_pem") ?: str("public_key"))?.trim()
        if (pem.isNullOrEmpty()) return@route ctx.fail(400, "Ключ не передан", "missing_fields")
        users[me]!!.publicKeyPem = pem
        ctx.ok()
    }
}
