/*
 * Locks the app behind a locally stored PIN, with an optional biometric shortcut. With no PIN
 * saved, the submit button runs a two-step setup: the first valid entry is held in pendingPinSetup
 * and the second must match it before AppLockPrefs.savePin. Once a PIN exists, each entry is
 * checked with AppLockPrefs.verifyPin. A PIN or biometric success sets unlockSucceeded and calls
 * AppLockManager.onUnlockSucceeded before finishing; other exits report a dismissal instead. The
 * reset button wipes the lock settings, stored session, token and socket, then starts
 * LoginActivity in a fresh task.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.security.AppLockManager
import com.example.simplemessenger.security.AppLockPrefs
import java.util.concurrent.Executor

/** Экран разблокировки по локальному PIN (и биометрии, если включена). */
class AppUnlockActivity : AppCompatActivity() {

    /**
     * Main-thread executor, so biometric callbacks can touch views and call finish directly; it is
     * assigned in onCreate before maybePromptBiometric can use it.
     */
    private lateinit var executor: Executor
    /**
     * Keeps the biometric prompt to at most one showing per activity instance.
     */
    private var promptShown = false
    /**
     * Set only on a successful unlock; onDestroy reads it to decide whether to report a dismissal.
     */
    private var unlockSucceeded = false
    /**
     * First PIN typed during setup: null means the next valid entry starts setup, and non-null
     * means the next entry is the confirmation.
     */
    private var pendingPinSetup: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks this screen in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_app_unlock)
        executor = ContextCompat.getMainExecutor(this)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back never reveals the locked content: it reports the dismissal and sends
                    // the whole task to the background.
                    AppLockManager.onUnlockScreenDismissed()
                    moveTaskToBack(true)
                }
            },
        )

        val title = findViewById<TextView>(R.id.tvUnlockTitle)
        val subtitle = findViewById<TextView>(R.id.tvUnlockSubtitle)
        val pinInput = findViewById<EditText>(R.id.etUnlockPin)
        val btnSubmit = findViewById<Button>(R.id.btnUnlockSubmit)
        val btnForget = findViewById<Button>(R.id.btnUnlockResetSession)

        if (!AppLockPrefs.hasPin(this)) {
            bindSetupStep(title, subtitle, btnSubmit)
        } else {
            title.text = getString(R.string.app_lock_unlock_title)
            subtitle.text = getString(R.string.app_lock_unlock_subtitle)
            btnSubmit.text = getString(R.string.app_lock_unlock_action)
        }

        btnSubmit.setOnClickListener {
            val pin = pinInput.text?.toString()?.trim().orEmpty()
            when {
                // Setup branch: an invalid PIN is rejected at either step without changing
                // pendingPinSetup.
                !AppLockPrefs.hasPin(this) -> {
                    if (!AppLockPrefs.isValidPin(pin)) {
                        Toast.makeText(this, R.string.app_lock_pin_invalid, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val firstAttempt = pendingPinSetup
                    if (firstAttempt == null) {
                        pendingPinSetup = pin
                        pinInput.text?.clear()
                        bindSetupStep(title, subtitle, btnSubmit)
                        return@setOnClickListener
                    }
                    // Entering 1234 and then 1243 clears pendingPinSetup, so the user restarts
                    // from the first step rather than retrying only the confirmation.
                    if (pin != firstAttempt) {
                        pendingPinSetup = null
                        pinInput.text?.clear()
                        bindSetupStep(title, subtitle, btnSubmit)
                        Toast.makeText(this, R.string.app_lock_pin_mismatch, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    AppLockPrefs.savePin(this, pin)
                    enterUnlockedState()
                }
                AppLockPrefs.verifyPin(this, pin) -> enterUnlockedState()
                else -> {
                    // A wrong PIN only clears the field; this screen keeps no attempt counter.
                    pinInput.text?.clear()
                    Toast.makeText(this, R.string.app_lock_pin_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnForget.setOnClickListener {
            AppLockPrefs.clear(this)
            AppLockManager.clearSessionLock()
            // Clears every entry in the "jambo" preferences, not only the lock settings removed
            // above.
            getSharedPreferences("jambo", MODE_PRIVATE).edit().clear().apply()
            ApiClient.accessToken = null
            MessengerWebSocket.shutdown()
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back from
            // login cannot return here or to locked screens.
            startActivity(
                Intent(this, LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
            )
            finish()
        }

        if (AppLockPrefs.hasPin(this) && AppLockPrefs.isBiometricEnabled(this)) {
            maybePromptBiometric()
        }
    }

    /**
     * Shared by both PIN paths; the flag is set before finish so that onDestroy does not report a
     * dismissal.
     */
    private fun enterUnlockedState() {
        unlockSucceeded = true
        AppLockManager.onUnlockSucceeded()
        finish()
    }

    private fun bindSetupStep(
        title: TextView,
        subtitle: TextView,
        btnSubmit: Button,
    ) {
        // Labels come from pendingPinSetup, so callers must update that field before calling this.
        val confirmStep = pendingPinSetup != null
        title.text = getString(
            if (confirmStep) R.string.app_lock_pin_confirm_title else R.string.app_lock_pin_setup_title,
        )
        subtitle.text = getString(
            if (confirmStep) R.string.app_lock_pin_confirm_subtitle else R.string.app_lock_pin_setup_subtitle,
        )
        btnSubmit.text = getString(
            if (confirmStep) R.string.app_lock_pin_confirm_action else R.string.app_lock_pin_setup_action,
        )
    }

    private fun maybePromptBiometric() {
        if (promptShown) return
        val bm = BiometricManager.from(this)
        // If weak biometrics are unavailable or not enrolled, this returns without setting
        // promptShown, and PIN entry stays the only way in.
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            return
        }
        promptShown = true
        val prompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    unlockSucceeded = true
                    AppLockManager.onUnlockSucceeded()
                    finish()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancelling or tapping the "use PIN" button closes the prompt silently. Other
                    // errors show a toast, and the PIN field stays usable.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) {
                        return
                    }
                    Toast.makeText(
                        this@AppUnlockActivity,
                        R.string.app_lock_biometric_failed,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_lock_biometric_title))
            .setSubtitle(getString(R.string.app_lock_biometric_subtitle))
            .setNegativeButtonText(getString(R.string.app_lock_use_pin))
            .build()
        prompt.authenticate(info)
    }

    override fun onDestroy() {
        // Covers an exit that was neither an unlock nor a Back press, such as the system
        // destroying the screen.
        if (!unlockSucceeded) {
            AppLockManager.onUnlockScreenDismissed()
        }
        super.onDestroy()
    }
}
