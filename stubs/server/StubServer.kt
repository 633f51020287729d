// Part of the stand-in stub server (stubs/server): core — state, auth, JSON helpers, realtime hub, main().

package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.http.HttpResponseException
import io.javalin.http.UnauthorizedResponse
import io.javalin.websocket.WsContext
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors

/**
 * Stand-in (stubs/server): a small working replacement of the messenger's backend, in memory, on 127.0.0.1.
 * Only what the app's code calls (shared contract: REST under /api, the realtime WebSocket /ws?token=).
 * Start alone: see README.
 */
class StubServer {
    var baseUrl: String = ""
        private set

    /** What `GET /api/app/update` offers; null = no update (`update_available:false`). */
    @Volatile
    var appUpdate: AppUpdate? = null

    class AppUpdate(val versionCode: Int, val versionName: String, val apk: ByteArray, val changelog: String = "")

    // ——— state (every access under [lock]) ———
    internal val lock = Any()
    internal val users = LinkedHashMap<Int, User>()
    internal val tokens = HashMap<String, Int>()
    internal val messages = LinkedHashMap<Int, Message>()
    internal val calls = LinkedHashMap<Int, Call>()
    internal val signals = ArrayList<Signal>()
    internal val groups = LinkedHashMap<Int, Group>()
    internal val groupMessages = LinkedHashMap<Int, GroupMessage>()
    private var nextId = 0
    internal fun newId(): Int = ++nextId

    private var app: Javalin? = null

    fun start(port: Int): StubServer {
        val javalin = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.http.maxRequestSize = 512L * 1024 * 1024
            cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofDays(1) }
        }
        // Errors as JSON with success (404 included): no 405, no 5xx, no text bodies.
        javalin.exception(HttpResponseException::class.java) { e, ctx ->
            val status = e.status.takeIf { it in 400..499 && it != 405 } ?: 404
            ctx.fail(status, if (status == 401) "unauthorized" else if (status == 404) "not_found" else "bad_request")
        }
        javalin.exception(Exception::class.java) { e, ctx ->
            System.err.println("stub server: ${ctx.method()} ${ctx.path()}: $e")
            ctx.fail(400, "bad_request")
        }
        realtimeRoutes(javalin)
        authRoutes(javalin)
        contactsRoutes(javalin)
        messagesRoutes(javalin)
        callsRoutes(javalin)
        groupsRoutes(javalin)
        appRoutes(javalin)
        gifRoutes(javalin)
        javalin.start("127.0.0.1", port)
        app = javalin
        baseUrl = "http://127.0.0.1:${javalin.port()}/"
        return this
    }

    fun stop() {
        app?.stop()
        app = null
    }

    // ——— routes: the request is read before the lock, the handler runs under it ———

    internal fun Javalin.route(method: HandlerType, path: String, auth: Boolean = true, handler: Req.() -> Unit) {
        addHttpHandler(method, path) { ctx ->
            val req = Req.read(ctx)
            synchronized(lock) {
                if (auth) {
                    val token = ctx.header("Authorization")?.removePrefix("Bearer")?.trim()
                    req.me = tokens[token] ?: return@addHttpHandler ctx.fail(401, "unauthorized")
                }
                req.handler()
            }
        }
    }

    internal fun userOf(id: Int?): User? = id?.let { users[it] }

    internal fun isOnline(u: User): Boolean =
        System.currentTimeMillis() - u.lastPingMs < 30_000 || hub[u.id].orEmpty().isNotEmpty()

    internal fun blockedBetween(a: Int, b: Int): Boolean =
        users[a]?.blocked?.contains(b) == true || users[b]?.blocked?.contains(a) == true

    /** Fingerprint of a stored PEM: SHA-256 over the DER SubjectPublicKeyInfo, upper-case hex, no separators. */
    internal fun fingerprint(pem: String?): String? = runCatching {
        val body = pem!!.lines().filterNot { it.startsWith("-----") }.joinToString("").filterNot { it.isWhitespace() }
        MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(body))
            .joinToString("") { "%02X".format(it) }
    }.getOrNull()

    // ——— realtime hub ———

    private val hub = HashMap<Int, MutableSet<WsContext>>()
    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "stub-ws-sender").apply { isDaemon = true } }
    private var eventSeq = 0L

    private fun realtimeRoutes(javalin: Javalin) {
        javalin.wsBeforeUpgrade("/ws") { ctx ->
            synchronized(lock) { if (tokens[ctx.queryParam("token")] == null) throw UnauthorizedResponse() }
        }
        javalin.ws("/ws") { ws ->
            ws.onConnect { c ->
                synchronized(lock) {
                    val uid = tokens[c.queryParam("token")] ?: return@onConnect c.closeSession(1008, "unauthorized")
                    c.attribute("uid", uid)
                    val wasOnline = isOnline(users[uid]!!)
                    hub.getOrPut(uid) { HashSet() }.add(c)
                    users[uid]?.lastSeen = now()
                    if (!wasOnline) presenceChanged(uid)
                }
            }
            ws.onClose { c ->
                synchronized(lock) {
                    val uid = c.attribute<Int>("uid") ?: return@onClose
                    hub[uid]?.remove(c)
                    users[uid]?.lastSeen = now()
                    if (!isOnline(users[uid]!!)) presenceChanged(uid)
                }
            }
            ws.onMessage { }
        }
    }

    /** Sends one event to every socket of [to]; `payload.peer_id` is the other user from [to]'s view. */
    internal fun emit(
        to: Int, eventType: String, entityType: String, entityId: Any, actor: Int, peerId: Int,
        payload: Map<String, Any?> = emptyMap(), messageId: Int? = null,
    ) {
        val sockets = hub[to]?.toList().orEmpty()
        if (sockets.isEmpty()) return
        val event = obj(
            "schema_version" to 1,
            "event_id" to "ev-${++eventSeq}",
            "event_type" to eventType,
            "entity_type" to entityType,
            "entity_id" to entityId.toString(),
            "occurred_at" to now(),
            "actor_id" to actor,
            "payload" to obj("peer_id" to peerId).apply { putAll(payload.filterValues { it != null }) },
            "type" to eventType,
            "from_id" to actor,
            "message_id" to messageId,
        )
        val text = gson.toJson(event)
        for (s in sockets) sender.execute { runCatching { synchronized(s) { s.send(text) } } }
    }

    /** `presence_changed` to every user who has [uid] as a contact. */
    internal fun presenceChanged(uid: Int) {
        for (u in users.values) if (uid in u.contacts) emit(u.id, "presence_changed", "user", uid, uid, uid)
    }
}

/**
 * Starts the stub server alone (port from args[0], default 5051) and blocks. With args[1], the path of an update
 * file, it offers that file as the app update, version code args[2] (default 74, above the app's 73).
 */
fun main(args: Array<String>) {
    val server = StubServer().start(args.getOrNull(0)?.toIntOrNull() ?: 5051)
    args.getOrNull(1)?.let { path ->
        val code = args.getOrNull(2)?.toIntOrNull() ?: 74
        server.appUpdate = StubServer.AppUpdate(code, "1.0.$code", java.io.File(path).readBytes())
    }
    println("Stub server: ${server.baseUrl}")
    Thread.currentThread().join()
}

// ——— model ———

internal class User(val id: Int, val login: String, val name: String, val password: String, val createdAt: String) {
    var avatar: ByteArray? = null
    var avatarRevision = 0
    var publicKeyPem: String? = null
    var lastPingMs = 0L
    var lastSeen: String? = null
    var fcmToken: String? = null
    var activePeerId: Int? = null
    var activeGroupId: Int? = null
    val contacts = LinkedHashSet<Int>()
    val blocked = LinkedHashSet<Int>()
}

internal class Message(
    val id: Int, val fromId: Int, val toId: Int, val text: String, val createdAt: String,
    val fileName: String?, val file: ByteArray?,
) {
    var isRead = false
}

internal class Call(val id: Int, val callerId: Int, val calleeId: Int, val isVideo: Boolean, val startedAt: String) {
    var status = "ringing"
    var acceptedAt: String? = null
    var connectedAt: String? = null
    var endedAt: String? = null
    var endReason: String? = null
    val hiddenFor = HashSet<Int>()
    val isOver get() = status == "ended" || status == "declined"
}

internal class Signal(val id: Int, val callId: Int, val senderId: Int, val type: String, val payload: JsonObject, val createdAt: String)

internal class Group(val id: Int, val ownerId: Int, var name: String, val joinCode: String) {
    var allCanWrite = true
    val members = LinkedHashMap<Int, Member>()
    fun active(uid: Int) = members[uid]?.status == "active"
    val activeIds get() = members.values.filter { it.status == "active" }.map { it.userId }
}

internal class Member(val userId: Int, var status: String, val invitedBy: Int?, val invitedAt: String?) {
    var canWrite = true
    var respondedAt: String? = null
    var bannedAt: String? = null
}

internal class GroupMessage(
    val id: Int, val groupId: Int, val fromId: Int, val text: String, val createdAt: String,
    val fileName: String?, val file: ByteArray?,
)

// ——— request and JSON helpers ———

/** One request, read before the lock: JSON body or multipart fields, plus the first part that has a filename. */
internal class Req(val ctx: Context, val fields: JsonObject, val fileName: String?, val file: ByteArray?) {
    var me = 0

    fun str(name: String): String? = fields.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun int(name: String): Int? = str(name)?.trim()?.toDoubleOrNull()?.toInt()
    fun bool(name: String): Boolean? = fields.get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
        if (it.isBoolean) it.asBoolean else it.asString.let { s -> s == "1" || s.equals("true", true) }
    }
    fun path(name: String): Int? = ctx.pathParam(name).toIntOrNull()
    fun query(name: String): Int? = ctx.queryParam(name)?.toIntOrNull()

    companion object {
        fun read(ctx: Context): Req {
            if (ctx.isMultipartFormData()) {
                val fields = JsonObject()
                ctx.formParamMap().forEach { (k, v) -> v.firstOrNull()?.let { fields.add(k, JsonPrimitive(it)) } }
                val part = ctx.uploadedFiles().firstOrNull()
                return Req(ctx, fields, part?.filename(), part?.contentAndClose { it.readBytes() })
            }
            val body = if (ctx.method() == HandlerType.GET) "" else ctx.body()
            val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
            return Req(ctx, json, null, null)
        }
    }
}

internal val gson = GsonBuilder().disableHtmlEscaping().create()

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** A JSON object in insertion order, null values left out. */
internal fun obj(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> =
    LinkedHashMap<String, Any?>().apply { for ((k, v) in pairs) if (v != null) put(k, v) }

internal fun Context.send(status: Int, body: Any) {
    status(status).contentType("application/json; charset=utf-8").result(gson.toJson(body))
}

/** `{"success":true, ...}`: success is always the first key. */
internal fun Context.ok(vararg pairs: Pair<String, Any?>) = send(200, obj("success" to true, *pairs))

internal fun Context.fail(status: Int, error: String, errorCode: String? = null, vararg extra: Pair<String, Any?>) =
    send(status, obj("success" to false, "error" to error, "error_code" to errorCode, *extra))

internal fun Context.bytes(data: ByteArray, type: String = "application/octet-stream") {
    contentType(type).result(data)
}

internal fun placeholder(hasFile: Boolean) = if (hasFile) "📎 Файл" else "🔒 Сообщение"
