/*
 * Decides when to cover the app with AppUnlockActivity. A process-wide lifecycle observer marks
 * the app as locked whenever it goes to the background. Activities call ensureUnlocked to open the
 * unlock screen, but only when a logged-in session exists. The unlock screen reports back through
 * onUnlockSucceeded or onUnlockScreenDismissed, which clear the flag that stops a second screen
 * from starting. suppressLockTemporarily opens a short window in which backgrounding and checks do
 * not lock.
 */
package com.example.simplemessenger.security

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.simplemessenger.ui.AppUnlockActivity
import java.util.concurrent.atomic.AtomicBoolean

object AppLockManager : DefaultLifecycleObserver {
	private const val SESSION_PREFS = "jambo"

	private val installed = AtomicBoolean(false)
	/**
	 * Set while an unlock launch is pending, so repeated or concurrent ensureUnlocked calls start
	 * at most one screen.
	 */
	private val unlockVisible = AtomicBoolean(false)
	@Volatile
	private var processStarted = false
	@Volatile
	private var requiresUnlock = false
	@Volatile
	private var lastBackgroundAtMs = 0L
	@Volatile
	private var suppressLockUntilElapsedMs = 0L

	fun install(application: Application) {
		if (installed.compareAndSet(false, true)) {
			ProcessLifecycleOwner.get().lifecycle.addObserver(this)
			if (hasProtectedSession(application)) {
				// Locks at cold start whenever a stored session exists.
				requiresUnlock = true
			}
		}
	}

	override fun onStart(owner: LifecycleOwner) {
		processStarted = true
		// Relocks on return only if onStop recorded a background time outside a suppression window
		// since the last unlock.
		if (!isLockSuppressed() && lastBackgroundAtMs > 0L) {
			requiresUnlock = true
		}
	}

	override fun onStop(owner: LifecycleOwner) {
		if (isLockSuppressed()) return
		lastBackgroundAtMs = SystemClock.elapsedRealtime()
		requiresUnlock = true
	}

	fun ensureUnlocked(
		activity: Activity,
		allowOnTopOfIncomingCall: Boolean = false
	) {
		if (!processStarted) processStarted = true
		if (isLockSuppressed()) return
		if (!hasProtectedSession(activity)) return
		if (activity is AppUnlockActivity) return
		if (activity.javaClass.simpleName == "SecuritySettingsActivity") return
		if (!allowOnTopOfIncomingCall && activity.javaClass.simpleName == "IncomingCallActivity") return
		// Without a PIN the unlock screen is shown anyway so one can be set up.
		if (!requiresUnlock && AppLockPrefs.hasPin(activity)) return
		// Only the caller that flips the flag launches; later callers return until a callback
		// resets it.
		if (!unlockVisible.compareAndSet(false, true)) return

		val intent = Intent(activity, AppUnlockActivity::class.java).apply {
			addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP or
					Intent.FLAG_ACTIVITY_NO_ANIMATION
			)
		}
		activity.startActivity(intent)
	}

	fun onUnlockSucceeded() {
		requiresUnlock = false
		unlockVisible.set(false)
		lastBackgroundAtMs = 0L
	}

	fun onUnlockScreenDismissed() {
		unlockVisible.set(false)
	}

	fun forceLock() {
		requiresUnlock = true
	}

	fun clearSessionLock() {
		requiresUnlock = false
		unlockVisible.set(false)
		lastBackgroundAtMs = 0L
	}

	fun suppressLockTemporarily(durationMs: Long = 3_000L) {
		// Example: at elapsed time 10000 with the default 3000 ms, locking is skipped until 13000.
		// A negative duration becomes 0 and ends at once.
		suppressLockUntilElapsedMs =
			SystemClock.elapsedRealtime() + durationMs.coerceAtLeast(0L)
		requiresUnlock = false
		unlockVisible.set(false)
	}

	private fun isLockSuppressed(): Boolean {
		val suppressUntil = suppressLockUntilElapsedMs
		if (suppressUntil <= 0L) return false
		val active = SystemClock.elapsedRealtime() < suppressUntil
		if (!active) {
			// Clears the expired deadline so later checks take the early return.
			suppressLockUntilElapsedMs = 0L
		}
		return active
	}

	internal fun hasProtectedSession(context: Context): Boolean {
		val prefs = context.applicationContext
			.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
		val userId = prefs.getInt("user_id", -1)
		val accessToken = prefs.getString("access_token", null)
		// Counts only with a positive user id and a non-blank access token.
		return userId > 0 && !accessToken.isNullOrBlank()
	}
}
