/*
 * Screen for security settings that reuses the sheet's binding for the shared controls and adds
 * E2E key rotation. The sheet and the toolbar close item both finish the screen. Rotation runs
 * only after a confirm dialog: the key pair is replaced and uploaded on IO. Back on the main
 * thread, the screen shows one of three outcome toasts and refreshes the fingerprint views.
 */
package com.example.simplemessenger.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.PublicKeySync
import com.example.simplemessenger.security.AppLockManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Настройки защиты экраном: то же, что [SecuritySettingsSheet] (PIN, биометрия, доверенные звонки,
 * отпечаток ключа), плюс смена ключа E2E. AppLockManager не блокирует этот экран по его имени.
 */
class SecuritySettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)
        // The sheet's controls are bound inside this layout, and the sheet's close callback
        // finishes the activity.
        SecuritySettingsSheet.bind(this, findViewById(R.id.securitySettingsRoot)) { finish() }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarSecuritySettings)
        toolbar.inflateMenu(R.menu.security_settings_menu)
        // Other menu items return false, so they are not consumed here.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.actionCloseSecuritySettings) {
                finish()
                true
            } else {
                false
            }
        }
        findViewById<MaterialButton>(R.id.btnRotateE2eKey).setOnClickListener { confirmRotateKey() }
    }

    override fun onResume() {
        super.onResume()
        // The lock check is repeated on every resume.
        AppLockManager.ensureUnlocked(this)
    }

    private fun confirmRotateKey() {
        // Rotation starts only from the positive button; Cancel dismisses and does nothing.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.security_rotate_key_title)
            .setMessage(R.string.security_rotate_key_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.security_rotate_key_action) { _, _ -> rotateKey() }
            .show()
    }

    // A new pair first in the device's list, then its public key to the server. When the upload
    // fails the key stays pending: the contacts screen uploads the current key on every resume.
    private fun rotateKey() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The outcome becomes a string id. An upload that returns true gives "done", false
            // gives "pending sync", and an exception from either step gives "failed", even when it
            // comes from the upload after the pair was already rotated.
            val result = try {
                SoftwareE2eRsaKeys.rotateKeyPair(this@SecuritySettingsActivity)
                if (PublicKeySync.uploadMyPublicKey(this@SecuritySettingsActivity)) {
                    R.string.security_rotate_key_done
                } else {
                    R.string.security_rotate_key_done_pending_sync
                }
            } catch (_: Exception) {
                R.string.security_rotate_key_failed
            }
            withContext(Dispatchers.Main) {
                // Nothing is shown if the screen is closing by the time the work ends.
                if (isFinishing) return@withContext
                Toast.makeText(this@SecuritySettingsActivity, result, Toast.LENGTH_LONG).show()
                // Runs after every outcome, failure included, so the short code, fingerprint and
                // QR show whatever key is current.
                SecuritySettingsSheet.refreshFingerprintUi(
                    this@SecuritySettingsActivity,
                    findViewById<TextView>(R.id.tvSecurityShortCode),
                    findViewById<TextView>(R.id.tvSecurityFingerprint),
                    findViewById<ImageView>(R.id.ivSecurityQr),
                )
            }
        }
    }
}
