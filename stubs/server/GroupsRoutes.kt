// Part of the stand-in stub server (stubs/server): groups — members, invites, messages and their files.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST

private fun StubServer.groupPreview(g: Group, viewer: Int): Map<String, Any?> {
    val last = groupMessages.values.lastOrNull { it.groupId == g.id }
    val owner = g.ownerId == viewer
    return obj(
        "id" to g.id,
        "owner_id" to g.ownerId,
        "name" to g.name,
        "join_code" to g.joinCode,
        "member_count" to g.activeIds.size,
        "last_message_preview" to last?.let { placeholder(it.file != null) },
        "last_message_at" to last?.createdAt,
        "my_role" to if (owner) "owner" else "member",
        "can_write" to (owner || (g.allCanWrite && g.members[viewer]?.canWrite == true)),
        "all_can_write" to g.allCanWrite,
    )
}

private fun StubServer.memberDto(g: Group, m: Member): Map<String, Any?> = obj(
    "user_id" to m.userId,
    "name" to users[m.userId]?.name,
    "login" to users[m.userId]?.login,
    "avatar_revision" to (users[m.userId]?.avatarRevision ?: 0),
    "status" to m.status,
    "can_write" to m.canWrite,
    "invited_by" to m.invitedBy,
    "invited_at" to m.invitedAt,
    "responded_at" to m.respondedAt,
    "banned_at" to m.bannedAt,
    "is_owner" to (m.userId == g.ownerId),
)

private fun StubServer.groupMessageDto(m: GroupMessage): Map<String, Any?> = obj(
    "id" to m.id,
    "group_id" to m.groupId,
    "from_id" to m.fromId,
    "from_name" to users[m.fromId]?.name,
    "text" to m.text,
    "file_name" to m.fileName,
    "file_size" to m.file?.size,
    "has_attachment" to (m.file != null),
    "created_at" to m.createdAt,
)

/** A group event ([eventType]) to the active members and [also]; `peer_id` is the actor. */
private fun StubServer.emitGroup(g: Group, eventType: String, actor: Int, vararg also: Int) {
    for (uid in (g.activeIds + also.toList()).distinct()) emit(uid, eventType, "group", g.id, actor, actor, obj("group_id" to g.id))
}

private fun inviteId(groupId: Int, userId: Int) = "${groupId}_$userId"

internal fun StubServer.groupsRoutes(app: Javalin) {
    /** The group of path `{name}` if the bearer is an active member (and its owner when [ownerOnly]). */
    fun Req.myGroup(name: String = "groupId", ownerOnly: Boolean = false): Group? =
        groups[path(name)]?.takeIf { it.active(me) && (!ownerOnly || it.ownerId == me) }

    fun Req.noGroup() = ctx.fail(200, "Группа не найдена или нет доступа", "not_found")

    app.route(POST, "/api/groups") {
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty()) return@route ctx.fail(400, "Введите название группы", "missing_fields")
        var code: String
        do code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (groups.values.any { it.joinCode == code })
        val g = Group(newId(), me, name, code)
        g.members[me] = Member(me, "active", null, null).apply { respondedAt = now() }
        groups[g.id] = g
        ctx.ok("group" to groupPreview(g, me))
    }

    app.route(GET, "/api/groups") {
        ctx.ok("items" to groups.values.filter { it.active(me) }.map { groupPreview(it, me) })
    }

    // Literal paths before /api/groups/{groupId}.
    app.route(GET, "/api/groups/invites") {
        val items = groups.values.mapNotNull { g ->
            val m = g.members[me]?.takeIf { it.status == "pending" } ?: return@mapNotNull null
            obj(
                "invite_id" to inviteId(g.id, me), "group_id" to g.id, "group_name" to g.name, "owner_id" to g.ownerId,
                "inviter_id" to (m.invitedBy ?: g.ownerId), "inviter_name" to users[m.invitedBy ?: g.ownerId]?.name,
                "created_at" to m.invitedAt,
            )
        }
        ctx.ok("items" to items)
    }

    app.route(POST, "/api/groups/invites/{inviteId}/respond") {
        val parts = ctx.pathParam("inviteId").split("_")
        val g = groups[parts.getOrNull(0)?.toIntOrNull()]
        val m = g?.members?.get(me)?.takeIf { it.status == "pending" && parts.getOrNull(1)?.toIntOrNull() == me }
            ?: return@route ctx.fail(200, "Приглашение не найдено", "not_found")
        if (str("action") == "accept") {
            m.status = "active"
            m.respondedAt = now()
        } else {
            g.members.remove(me)
        }
        emitGroup(g, "group_invite_responded", me, me)
        ctx.ok("group" to if (g.active(me)) groupPreview(g, me) else null)
    }

    app.route(POST, "/api/groups/join") {
        val code = str("code")?.trim().orEmpty()
        val g = groups.values.firstOrNull { code.isNotEmpty() && it.joinCode.equals(code, ignoreCase = true) }
            ?: return@route ctx.fail(200, "Группа с таким кодом не найдена", "not_found")
        val m = g.members[me]
        if (m?.status == "banned") return@route ctx.fail(200, "Вы заблокированы в этой группе", "banned")
        if (m?.status != "active") {
            g.members[me] = (m ?: Member(me, "active", null, null)).apply { status = "active"; respondedAt = now() }
            emitGroup(g, "group_member_updated", me)
        }
        ctx.ok("group" to groupPreview(g, me))
    }

    app.route(GET, "/api/groups/messages/{messageId}/file") {
        val m = groupMessages[path("messageId")]?.takeIf { groups[it.groupId]?.active(me) == true }
        val data = m?.file ?: return@route ctx.fail(404, "Файл не найден", "not_found")
        ctx.bytes(data)
    }

    app.route(GET, "/api/groups/{groupId}") {
        val g = myGroup() ?: return@route noGroup()
        ctx.ok("group" to groupPreview(g, me), "members" to g.members.values.map { memberDto(g, it) })
    }

    app.route(GET, "/api/groups/{groupId}/messages") {
        val g = myGroup() ?: return@route ctx.fail(200, "Группа не найдена или нет доступа", "not_found", "items" to emptyList<Any>())
        val since = query("since_id") ?: 0
        ctx.ok("items" to groupMessages.values.filter { it.groupId == g.id && it.id > since }.map { groupMessageDto(it) })
    }

    // JSON {text} or multipart (text + a part with a filename); the text is stored as sent.
    app.route(POST, "/api/groups/{groupId}/messages") {
        val g = myGroup() ?: return@route noGroup()
        if (g.ownerId != me && !(g.allCanWrite && g.members[me]!!.canWrite)) {
            return@route ctx.fail(200, "Вам запрещено писать в эту группу", "write_forbidden")
        }
        val text = str("text").orEmpty()
        if (text.isEmpty() && file == null) return@route ctx.fail(400, "Пустое сообщение", "missing_fields")
        val m = GroupMessage(newId(), g.id, me, text, now(), if (file != null) fileName else null, file)
        groupMessages[m.id] = m
        val dto = groupMessageDto(m)
        for (uid in g.activeIds) {
            emit(uid, "group_message_created", "group_message", m.id, me, me, obj("group_id" to g.id, "group_name" to g.name, "message" to dto), m.id)
        }
        ctx.ok("message" to dto)
    }

    app.route(POST, "/api/groups/{groupId}/invite") {
        val g = myGroup() ?: return@route noGroup()
        val user = userOf(int("user_id")) ?: return@route ctx.fail(200, "Пользователь не найден", "not_found")
        when (g.members[user.id]?.status) {
            "active" -> return@route ctx.fail(200, "Пользователь уже в группе", "already_member")
            "banned" -> return@route ctx.fail(200, "Пользователь заблокирован в группе", "banned")
            "pending" -> return@route ctx.fail(200, "Приглашение уже отправлено", "already_invited")
        }
        g.members[user.id] = Member(user.id, "pending", me, now())
        emit(
            user.id, "group_invite_received", "group", g.id, me, me,
            obj("group_id" to g.id, "group_name" to g.name, "inviter_id" to me, "inviter_name" to users[me]!!.name),
        )
        ctx.ok()
    }

    app.route(POST, "/api/groups/{groupId}/mute-all") {
        val g = myGroup(ownerOnly = true) ?: return@route noGroup()
        g.allCanWrite = bool("muted") != true
        emitGroup(g, "group_member_updated", me)
        ctx.ok()
    }

    app.route(POST, "/api/groups/{groupId}/members/{userId}/mute") {
        val g = myGroup(ownerOnly = true) ?: return@route noGroup()
        val m = g.members[path("userId")]?.takeIf { it.userId != me } ?: return@route ctx.fail(200, "Участник не найден", "not_found")
        m.canWrite = bool("muted") != true
        emitGroup(g, "group_member_updated", me, m.userId)
        ctx.ok()
    }

    app.route(POST, "/api/groups/{groupId}/members/{userId}/ban") {
        val g = myGroup(ownerOnly = true) ?: return@route noGroup()
        val m = g.members[path("userId")]?.takeIf { it.userId != me } ?: return@route ctx.fail(200, "Участник не найден", "not_found")
        m.status = "banned"
        m.bannedAt = now()
        emitGroup(g, "group_member_updated", me, m.userId)
        ctx.ok()
    }

    app.route(DELETE, "/api/groups/{groupId}") {
        val g = myGroup(ownerOnly = true) ?: return@route noGroup()
        emitGroup(g, "group_deleted", me, *g.members.keys.toIntArray())
        groups.remove(g.id)
        groupMessages.values.removeAll { it.groupId == g.id }
        ctx.ok()
    }
}
