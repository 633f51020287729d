package com.example.simplemessenger

import com.example.simplemessenger.data.ApiClient
import org.robolectric.RobolectricTestRunner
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
}
