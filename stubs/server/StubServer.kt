package stubs.server

/**
 * Stand-in (stubs/server): a small working replacement of the messenger's backend, in memory, on 127.0.0.1.
 * Only what the app's code calls (shared contract: REST under /api, the realtime WebSocket /ws?token=).
 * Start alone: see README.
 */
class StubServer {
    var baseUrl: String = ""
        private set

    fun start(port: Int): StubServer = TODO()

    fun stop() {}
}
