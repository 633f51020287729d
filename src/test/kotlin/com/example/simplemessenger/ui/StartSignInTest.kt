/*
 * Starts the app through SplashActivity and drives sign-in, registration, realtime delivery and
 * the app lock, with every activity built through a Robolectric controller. open records each
 * controller in opened, so tearDown can destroy them newest first. next reads the intents a screen
 * started and skips those outside the app's package; launch, waitNext and unlockFrom are built on
 * these two. Session state lives in the jambo shared preferences and in ApiClient's access token;
 * some tests write these directly and others check them after the UI writes them. idleUntil pumps
 * the main looper while work on other threads completes.
 */
package com.example.simplemessenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.LoginRequest
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.RegisterRequest
import com.example.simplemessenger.data.SendMessageRequest
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.security.AppLockManager
import com.example.simplemessenger.security.AppLockPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** S, A1, A2, R1, A4: the app from its launcher, driven as a user would, against the stub server. */
@RunWith(AppTestRunner::class)
class StartSignInTest {
    /**
     * Holds every controller that open built, in creation order, and tearDown walks it in reverse.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    /**
     * A getter, so each use fetches the preferences again.
     */
    private val prefs get() = appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)

    @After fun tearDown() {
        // Destroyed, so no screen's poll outlives its test (the main looper is shared).
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Closes the realtime socket and clears the in-memory token, so the next test starts
        // signed out.
        MessengerWebSocket.shutdown()
        ApiClient.setAccessToken(null)
    }

    @Test fun startOpensLoginWithoutSessionAndLockedContactsWithOne() {
        // With no saved session, the splash leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
        val (login, id) = registered("start")
        val session = runBlocking { ApiClient.api.login(LoginRequest(login, "secret1")) }
        // commit writes the session synchronously, so the next launch sees it.
        prefs.edit().putInt("user_id", id).putString("user_name", "Старт").putString("access_token", session.access_token).commit()
        val contacts = launch()
        assertEquals(ContactsActivity::class.java.name, contacts.component!!.className)
        // The saved id and name reach the contacts screen as extras, with -1 as the fallback for a
        // missing id.
        assertEquals(listOf(id, "Старт"), listOf(contacts.getIntExtra("user_id", -1), contacts.getStringExtra("user_name")))
        // With a saved session, the contacts screen must open the app lock screen.
        unlockFrom(open(contacts))
    }

    @Test fun registerThenLoginTakenIsRefused() {
        // A random eight-character suffix keeps the login distinct from logins registered by
        // earlier runs on the same server.
        val login = "reg_" + UUID.randomUUID().toString().take(8)
        val loginScreen = open(launch())
        loginScreen.findViewById<Button>(R.id.btnGoToRegister).performClick()
        val register = open(next(loginScreen)!!)
        fillRegister(register, login)
        // A successful registration returns to the login screen and shows a toast.
        assertEquals(LoginActivity::class.java.name, waitNext(register).component!!.className)
        assertEquals("Регистрация успешна, войди в аккаунт", ShadowToast.getTextOfLatestToast())
        // The second register screen is opened directly, not through the login screen.
        val again = open(Intent(appContext, RegisterActivity::class.java))
        fillRegister(again, login)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Логин уже занят" })
        // A refused registration keeps the register screen open.
        assertFalse(again.isFinishing)
    }

    @Test fun wrongPasswordStaysThenLoginOpensContacts() {
        val (login, id) = registered("login")
        val screen = open(launch())
        logIn(screen, login, "wrong-pass")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Неверный логин или пароль" })
        assertFalse(screen.isFinishing)
        // A failed login starts no screen in the app's package.
        assertEquals(null, next(screen))

        logIn(screen, login, "secret1")
        val contacts = waitNext(screen)
        assertEquals(listOf(ContactsActivity::class.java.name, id), listOf(contacts.component!!.className, contacts.getIntExtra("user_id", -1)))
        assertEquals(id, prefs.getInt("user_id", -1))
        // The saved token and ApiClient's in-memory token must be the same value.
        assertEquals(prefs.getString("access_token", null), ApiClient.accessToken)
        val account = SimpleMessengerApp.instance.appContainer.getDatabase().accountDao()
        // The account row, the uploaded public key and the FCM log entry each appear after login
        // through work on other threads, so each one is polled.
        assertTrue(idleUntil { runBlocking { account.getCurrentAccount() }?.userId == id })
        assertTrue(idleUntil { runBlocking { ApiClient.api.getPublicKey(id) }.public_key_pem?.contains("PUBLIC KEY") == true })
        assertTrue(idleUntil { ShadowLog.getLogsForTag("FCM").isNotEmpty() })
    }

    /**
     * runBlocking lets the test body call suspend functions and start async directly.
     */
    @Test fun realtimeMessageReachesTheApp() = runBlocking {
        val (login, id) = registered("rt")
        val screen = open(launch())
        logIn(screen, login, "secret1")
        waitNext(screen)
        assertTrue(idleUntil { runBlocking { ApiClient.api.getPublicKey(id) }.success })
        val peer = newUser("peer")
        peer.act()
        // The socket is open once the server counts the user online (no ping was sent).
        assertTrue(idleUntil { runBlocking { ApiClient.api.getUsers(peer.id) }.first { it.id == id }.is_online })
        // Waits on an IO thread for the first peer id on the incoming-from-peer signal, while the
        // test sends the message.
        val signal = async(Dispatchers.IO) { SimpleMessengerApp.instance.chatRefreshSignals.incomingFromPeer.first() }
        ApiClient.api.sendMessage(SendMessageRequest(peer.id, id, "привет"))
        // The signal must carry the sender's id, and the 10-second timeout ends the wait if it
        // never fires.
        assertEquals(peer.id, withTimeout(10_000) { signal.await() })
        val messages = SimpleMessengerApp.instance.appContainer.getDatabase().messageDao()
        assertTrue(idleUntil { runBlocking { messages.countInThread(id, peer.id) } > 0 })
        // A message whose text is a JSON null (an attachment alone) is merged as well.
        val bare = Int.MAX_VALUE - id
        // The raw JSON goes straight to the dispatcher's handle, not through the socket, so the
        // event has exactly the shape written here.
        SimpleMessengerApp.instance.appContainer.realtimeEventDispatcher.handle(
            """{"event_type":"message_created","payload":{"peer_id":${peer.id},"message":{"id":$bare,"from_id":${peer.id},""" +
                """"to_id":$id,"text":null,"created_at":"2026-01-01T10:00:00Z","has_attachment":true}}}""",
        )
        // The JSON null text is stored as an empty string.
        assertEquals("", messages.getThread(id, peer.id).single { it.messageId == bare }.text)
    }

    @Test fun appLockSetupBackgroundWrongPinAndReset() {
        val (login, id) = registered("lock")
        val session = runBlocking { ApiClient.api.login(LoginRequest(login, "secret1")) }
        // Unlike the start test, no user_name is saved here.
        prefs.edit().putInt("user_id", id).putString("access_token", session.access_token).commit()
        val contacts = open(launch())
        // With no PIN yet, the lock screen works as setup: the first entry asks for confirmation
        // and the second stores the PIN.
        val setup = unlockFrom(contacts)
        enterPin(setup, "1234")
        assertEquals(setup.getString(R.string.app_lock_pin_confirm_title), setup.findViewById<TextView>(R.id.tvUnlockTitle).text)
        enterPin(setup, "1234")
        assertTrue(setup.isFinishing && AppLockPrefs.hasPin(appContext))

        // To the background: every screen stops (the finished setup screen is gone), then back to the contacts.
        opened.reversed().forEach { it.pause().stop() }
        // opened holds the splash, contacts and setup screens in that order. The last one, the
        // finished setup screen, is destroyed, so only the contacts screen comes back.
        opened.last().destroy()
        // Moves the main looper's clock on by a second, so delayed work runs while every screen is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // No screen is started while the app is in the background.
        assertEquals(null, next(contacts))
        // Finds the contacts controller by identity and brings it back to the foreground, which
        // must open the unlock screen.
        opened.first { it.get() === contacts }.start().resume()
        val unlock = unlockFrom(contacts)
        enterPin(unlock, "9999")
        // A wrong PIN shows the toast and leaves the lock screen open.
        assertEquals(unlock.getString(R.string.app_lock_pin_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(unlock.isFinishing)
        enterPin(unlock, "1234")
        assertTrue(unlock.isFinishing)

        // forceLock followed by ensureUnlocked brings the lock screen up again without a trip to
        // the background.
        AppLockManager.forceLock()
        AppLockManager.ensureUnlocked(contacts)
        val reset = unlockFrom(contacts)
        reset.findViewById<Button>(R.id.btnUnlockResetSession).performClick()
        assertEquals(LoginActivity::class.java.name, next(reset)!!.component!!.className)
        // Reset returns to login and leaves the jambo preferences empty and no PIN stored.
        assertTrue(prefs.all.isEmpty() && !AppLockPrefs.hasPin(appContext))
    }

    /**
     * Registers a fresh user with the password secret1 and returns its login and server id.
     * user_id!! fails the test if the server returns no id.
     */
    private fun registered(name: String): Pair<String, Int> {
        val login = name + "_" + UUID.randomUUID().toString().take(8)
        return login to runBlocking { ApiClient.api.register(RegisterRequest(name, login, "secret1")) }.user_id!!
    }

    /** Starts the launcher and returns the screen it opened (the splash finishes itself). */
    private fun launch(): Intent {
        val splash = open(Intent(appContext, SplashActivity::class.java))
        // The splash must finish itself.
        assertTrue(splash.isFinishing)
        return next(splash)!!
    }

    /**
     * Takes the activity class from the intent's component. The controller is recorded before
     * setup, so tearDown reaches it even if setup throws.
     */
    private fun open(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent,
    ).also { opened += it }.setup().get()

    /** The next screen [a] started; LoginActivity's notification permission request is not one. */
    private fun next(a: Activity): Intent? =
        generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.packageName == appContext.packageName }

    /** The app lock screen that [contacts] opened on resume. */
    private fun unlockFrom(contacts: Activity): Activity {
        val intent = next(contacts)
        // If no screen was started, this fails with the expected class name against null.
        assertEquals(AppUnlockActivity::class.java.name, intent?.component?.className)
        return open(intent!!)
    }

    private fun waitNext(a: Activity): Intent {
        var intent: Intent? = null
        // Polls next until a screen starts. intent keeps the first one found, because next
        // consumes it.
        assertTrue(idleUntil { next(a)?.also { intent = it } != null })
        return intent!!
    }

    private fun fillRegister(a: Activity, login: String) {
        a.findViewById<EditText>(R.id.etName).setText("Новый")
        a.findViewById<EditText>(R.id.etLogin).setText(login)
        a.findViewById<EditText>(R.id.etPassword).setText("secret1")
        a.findViewById<Button>(R.id.btnRegister).performClick()
    }

    private fun logIn(a: Activity, login: String, password: String) {
        a.findViewById<EditText>(R.id.etLogin).setText(login)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        a.findViewById<Button>(R.id.btnLogin).performClick()
    }

    private fun enterPin(a: Activity, pin: String) {
        a.findViewById<EditText>(R.id.etUnlockPin).setText(pin)
        a.findViewById<Button>(R.id.btnUnlockSubmit).performClick()
        // Idles the main looper so the result of entering the PIN is on screen before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [cond] holds or 15 s pass (IO work finishes on other threads). */
fun idleUntil(timeoutMs: Long = 15_000, cond: () -> Boolean): Boolean {
    // Checks cond after each idle and then sleeps 50 ms, so 15 s allows about 300 rounds, fewer
    // when idling takes time. It returns false on timeout instead of throwing, so callers wrap it
    // in assertTrue.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(50)
    }
    return false
}
