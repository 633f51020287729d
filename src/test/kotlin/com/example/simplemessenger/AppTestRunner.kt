package com.example.simplemessenger

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.local.db.MessengerDatabase
import java.lang.reflect.Method
import kotlinx.coroutines.cancelChildren
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StubServer

/**
 * Robolectric with the host's parts that the device would have: the software AndroidKeyStore, and the stub
 * server on 127.0.0.1 (one per JVM, started outside the sandbox) that [ApiClient] is pointed at.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        val server: StubServer by lazy {
            StubServer().start(0).also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl) }
        }
    }

    init {
        AndroidKeyStoreStandIn.install()
        server
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppProcessEnd::class.java
}

/** After each test, what the end of the app's process would take with it: its scope's work, the socket, the database. */
class AppProcessEnd : DefaultTestLifecycle() {
    override fun afterTest(method: Method) {
        runCatching { SimpleMessengerApp.instance.applicationScope.coroutineContext.cancelChildren() }
        MessengerWebSocket.shutdown()
        val cached = MessengerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (cached.get(null) as MessengerDatabase?)?.close()
        cached.set(null, null)
        super.afterTest(method)
    }
}
