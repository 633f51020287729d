// Part of the stand-in stub server (stubs/server): the GIF search of the chat's extras picker (in Tenor's place)
// over a small catalogue of plain placeholder GIFs that it holds and serves.

package stubs.server

import io.javalin.Javalin
import io.javalin.http.HandlerType.GET
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A solid colour square, found by its name or tags. */
private class PlaceholderGif(val name: String, val rgb: Int, vararg val tags: String) {
    val gif: ByteArray by lazy { solidGif(rgb, 48) }
    val preview: ByteArray by lazy { solidGif(rgb, 16) }
}

private val catalogue = listOf(
    PlaceholderGif("red", 0xE53935, "красный", "огонь", "привет"),
    PlaceholderGif("green", 0x43A047, "зелёный", "ок", "да"),
    PlaceholderGif("blue", 0x1E88E5, "синий", "море", "спокойно"),
    PlaceholderGif("yellow", 0xFDD835, "жёлтый", "солнце", "смех"),
)

private fun solidGif(rgb: Int, side: Int): ByteArray {
    val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until side) for (y in 0 until side) img.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(img, "gif", it) }.toByteArray()
}

internal fun StubServer.gifRoutes(app: Javalin) {
    // `GET /v2/search?q=&key=&limit=` → {"results":[{"gif_url","preview_url"}]}; an empty q lists the catalogue.
    app.route(GET, "/v2/search", auth = false) {
        if (ctx.queryParam("key").isNullOrBlank()) return@route ctx.fail(400, "API key missing", "missing_key")
        val q = ctx.queryParam("q").orEmpty().trim().lowercase()
        val found = catalogue.filter { g -> q.isEmpty() || q in g.name || g.tags.any { q in it } }
        ctx.send(200, obj("results" to found.take(query("limit") ?: 20).map {
            obj("gif_url" to "${baseUrl}gifs/${it.name}.gif", "preview_url" to "${baseUrl}gifs/${it.name}.preview.gif")
        }))
    }

    app.route(GET, "/gifs/{file}", auth = false) {
        val file = ctx.pathParam("file")
        val gif = catalogue.firstOrNull { file.startsWith(it.name + ".") }
            ?: return@route ctx.fail(404, "GIF не найден", "not_found")
        ctx.bytes(if (file.endsWith(".preview.gif")) gif.preview else gif.gif, "image/gif")
    }
}
