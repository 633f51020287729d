package com.example.simplemessenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.security.AppLockManager
import com.example.simplemessenger.security.AppLockPrefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The token [TestUser] holds, read through its own [TestUser.act]. */
fun TestUser.token(): String = act().let { ApiClient.accessTokenOrNull()!! }

/** A call as another user, beside the app's own client (its bearer token stays the signed-in one); the reply's body. */
fun callAs(token: String, method: String, path: String, json: String? = null): String =
    callAsBytes(token, method, path, json).toString(Charsets.UTF_8)

fun callAsBytes(token: String, method: String, path: String, json: String? = null): ByteArray {
    val body = json?.toRequestBody("application/json".toMediaType())
    return OkHttpClient().newCall(
        Request.Builder().url(ApiClient.currentBaseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $token").method(method, body).build(),
    ).execute().use { it.body!!.bytes() }
}

/** The session LoginActivity saves (prefs, token), a network with internet, a PIN set and the app unlocked. */
fun signIn(me: TestUser, name: String) {
    val token = me.token()
    appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE).edit()
        .putInt("user_id", me.id).putString("user_name", name).putString("access_token", token).commit()
    // A network with internet, as on a device.
    val cm = appContext.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    AppLockPrefs.savePin(appContext, "2468")
    AppLockManager.onUnlockSucceeded()
}

/**
 * ContactsActivity started as LoginActivity starts it after a sign-in (session prefs, extras), with a PIN set and
 * the app unlocked through AppLockPrefs / AppLockManager.
 */
class Hub(val me: TestUser, val name: String) {
    val controller: ActivityController<ContactsActivity>
    val act: ContactsActivity get() = controller.get()

    init {
        signIn(me, name)
        controller = Robolectric.buildActivity(
            ContactsActivity::class.java,
            Intent(appContext, ContactsActivity::class.java).putExtra("user_id", me.id).putExtra("user_name", name),
        ).setup()
    }

    fun <T : View> view(id: Int): T = act.findViewById(id)

    /** The contact rows on screen, laid out, as (name, row view). */
    fun rows(rvId: Int = com.example.simplemessenger.R.id.rvContacts, nameId: Int = com.example.simplemessenger.R.id.tvName): List<Pair<String, View>> {
        return view<RecyclerView>(rvId).laidOutRows().map { it.findViewById<TextView>(nameId).text.toString() to it }
    }

    /** Opens the profile drawer, taps its item [buttonId] and starts the screen it asks for, as the system would. */
    inline fun <reified T : Activity> openFromDrawer(buttonId: Int): ActivityController<T> {
        view<View>(com.example.simplemessenger.R.id.btnMenuProfile).performClick()
        view<View>(buttonId).performClick()
        until("${T::class.simpleName} started") { shadowOf(act).peekNextStartedActivity() != null }
        val intent = shadowOf(act).nextStartedActivity
        check(intent.component?.className == T::class.java.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    fun close() {
        if (!act.isDestroyed) controller.pause().stop().destroy()
        MessengerWebSocket.shutdown()
    }
}

/** The rows of a list, laid out on a 1080×4000 screen. */
fun RecyclerView.laidOutRows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }
}

/** The runner's stub server, reached through its class outside the sandbox (a sandbox copy would start a second one). */
fun runnerServer(): Any {
    val runner = ClassLoader.getSystemClassLoader().loadClass("com.example.simplemessenger.AppTestRunner")
    val companion = runner.getField("Companion").get(null)
    return companion.javaClass.getMethod("getServer").invoke(companion)
}

/** The runner's stub server stopped for [block], then restarted on its port, state kept. */
fun withServerDown(block: (port: Int) -> Unit) {
    val server = runnerServer()
    val port = java.net.URI(ApiClient.currentBaseUrl).port
    server.javaClass.getMethod("stop").invoke(server)
    try {
        block(port)
    } finally {
        server.javaClass.getMethod("start", Int::class.javaPrimitiveType).invoke(server, port)
    }
}

/** Runs the main looper (its clock moving on) until [cond] holds, at most [timeoutMs] of real time. */
fun until(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (runCatching(cond).getOrDefault(false)) return
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(50)
    }
}

/** Presses the positive button of the latest (MaterialAlertDialogBuilder) dialog. */
fun confirmLatestDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun str(id: Int): String = appContext.getString(id)
