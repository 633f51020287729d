/*
 * Table test for ApiClient.shouldRetryWithNextBase: each case pairs a hand-built OkHttp response
 * with whether the client should try the next base URL. Per the expected values, HTML bodies, 405
 * and 502 answers, and a POST to /api/messages whose JSON lacks the success shape all count as
 * retry cases. JSON API errors, plain non-HTML text, and HTML 404s on message paths do not.
 */
package com.example.simplemessenger.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiClientFailoverTest {
    private fun response(code: Int, path: String, contentType: String, body: String, post: Boolean = false): Response {
        // Nothing is sent. Each response wraps a request that carries only the path and, when post
        // is true, a POST with an empty JSON object.
        val request = Request.Builder().url("https://chat.example$path")
            .apply { if (post) post("{}".toRequestBody("application/json".toMediaType())) }
            .build()
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("x")
            .header("Content-Type", contentType)
            .body(body.toResponseBody(contentType.toMediaType()))
            .build()
    }

    @Test
    fun retriesOnlyWhereTheResponseIsNotOurApi() {
        val json = "application/json"
        // For example, an HTML 404 triggers a retry on /api/me but not on /api/messages/7 or its
        // /file. A 200 text/plain reply retries only when its body starts like HTML.
        val cases = listOf(
            response(405, "/api/me", json, "{}") to true,
            response(502, "/api/me", "text/html", "<html>") to true,
            response(404, "/api/me", "text/html", "<html>not found</html>") to true,
            response(404, "/api/me", json, """{"success":false,"error":"x"}""") to false,
            response(404, "/api/messages/7/file", "text/html", "<html>") to false,
            response(404, "/api/messages/7", "text/html", "<html>") to false,
            response(200, "/api/me", "text/html; charset=utf-8", "<!DOCTYPE html>") to true,
            response(200, "/api/me", "text/plain", "<html>") to true,
            response(200, "/api/me", "text/plain", "ok") to false,
            response(200, "/api/messages", json, """{"id":1}""", post = true) to true,
            response(200, "/api/messages", json, """{"success":true,"message_id":1}""", post = true) to false,
            response(200, "/api/contacts", json, "[]") to false
        )
        // The assertion message names the code, method and URL, so a failing case can be
        // identified.
        cases.forEach { (resp, expected) ->
            assertEquals("${resp.code} ${resp.request.method} ${resp.request.url}", expected, ApiClient.shouldRetryWithNextBase(resp))
        }
    }
}
