// Part of the stand-in stub server (stubs/server): app update info and download, health check.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.GET

internal fun StubServer.appRoutes(app: Javalin) {
    app.route(GET, "/api/app/update", auth = false) {
        val update = appUpdate ?: return@route ctx.ok("update_available" to false)
        ctx.ok(
            "update_available" to true,
            "version_code" to update.versionCode,
            "version_name" to update.versionName,
            "size_bytes" to update.apk.size.toLong(),
            "changelog" to update.changelog,
        )
    }

    app.route(GET, "/api/app/download", auth = false) {
        val update = appUpdate ?: return@route ctx.fail(404, "Обновление не найдено", "not_found")
        ctx.bytes(update.apk)
    }

    app.route(GET, "/api/health", auth = false) {
        ctx.ok()
    }
}
