/*
 * Keeps at most one OkHttp WebSocket open to the URL ApiClient gives, and replaces it when that
 * URL changes. Each text frame goes to the app's realtime event dispatcher. Every read and write
 * of socket and socketUrl happens inside synchronized methods. The close and failure callbacks
 * clear that state only when it still refers to their own socket.
 */
package com.example.simplemessenger.data

import android.content.Context
import android.util.Log
import com.example.simplemessenger.SimpleMessengerApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime-сокет мессенджера: одно соединение с [ApiClient.webSocketUrlOrNull];
 * каждый текстовый кадр передаётся в RealtimeEventDispatcher приложения (по порядку).
 */
object MessengerWebSocket {
    private const val TAG = "MessengerWebSocket"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    }

    private var socket: WebSocket? = null
    private var socketUrl: String? = null

    /** Подключается, если сокета нет или сменился токен; без токена ничего не делает. */
    @Synchronized
    fun ensureConnected(context: Context) {
        val url = ApiClient.webSocketUrlOrNull() ?: return
        if (socket != null && socketUrl == url) return
        socket?.cancel()
        val app = context.applicationContext as SimpleMessengerApp
        socketUrl = url
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // runBlocking holds OkHttp's reader thread until the handler returns, so frames
                // are handled one at a time in arrival order; a handler error is only logged.
                runBlocking {
                    runCatching { app.appContainer.realtimeEventDispatcher.handle(text) }
                        .onFailure { Log.w(TAG, "event: ${it.message}") }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "failure: ${t.message}")
                forget(webSocket)
            }
        })
    }

    @Synchronized
    private fun forget(webSocket: WebSocket) {
        // A late callback from a socket already replaced must not clear its successor.
        if (socket === webSocket) {
            socket = null
            socketUrl = null
        }
    }

    @Synchronized
    fun shutdown() {
        // The reference is dropped at once, so the next ensureConnected opens a fresh socket.
        socket?.close(1000, null)
        socket = null
        socketUrl = null
    }
}
