package com.example.simplemessenger

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.LifecycleDispatcher
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.media.TenorGifSearch
import com.example.simplemessenger.security.AppLockManager
import com.google.firebase.FirebaseApp
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancelChildren
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StubServer

/**
 * Robolectric with the host's parts that the device would have: the software AndroidKeyStore, and the stub
 * server on 127.0.0.1 (one per JVM, started outside the sandbox) that [ApiClient] and [TenorGifSearch] are pointed at.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        val server: StubServer by lazy {
            StubServer().start(0).also {
                System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl)
                System.setProperty(TenorGifSearch.BASE_URL_PROPERTY, it.baseUrl)
            }
        }
    }

    init {
        AndroidKeyStoreStandIn.install()
        server
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppProcessEnd::class.java
}

/**
 * The app's process as a device runs it: at its start the content providers that the manifest declares are created
 * (FirebaseInitProvider, androidx.startup's InitializationProvider); after each test, what the end of the process
 * takes with it: its scope's work, the socket, the database and the in-memory state of the process-wide singletons,
 * so that the next test begins as a fresh process.
 */
class AppProcessEnd : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
        declared.orEmpty().sortedByDescending { it.initOrder }.forEach { info ->
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider::class.java)).create(info)
        }
    }

    override fun afterTest(method: Method) {
        runCatching { SimpleMessengerApp.instance.applicationScope.coroutineContext.cancelChildren() }
        MessengerWebSocket.shutdown()
        val cached = MessengerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (cached.get(null) as MessengerDatabase?)?.close()
        cached.set(null, null)
        FirebaseApp.clearInstancesForTest()
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (LifecycleDispatcher::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val owner = ProcessLifecycleOwner.get()
        fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("registry").set(owner, LifecycleRegistry(owner))
        field("startedCounter").setInt(owner, 0)
        field("resumedCounter").setInt(owner, 0)
        field("pauseSent").setBoolean(owner, true)
        field("stopSent").setBoolean(owner, true)
        field("handler").set(owner, null)
        // The app lock's memory: its flags and times all start at false and 0.
        AppLockManager::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) }.forEach { f ->
            f.isAccessible = true
            when (val v = f.get(null)) {
                is AtomicBoolean -> v.set(false)
                is Boolean -> f.setBoolean(null, false)
                is Long -> f.setLong(null, 0L)
            }
        }
        super.afterTest(method)
    }
}
