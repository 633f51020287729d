/*
 * Shows the app-lock and key-verification settings, either in a bottom sheet or on a view another
 * host supplies, and ties their controls to AppLockPrefs. show builds the dialog and hands its
 * view to bind, which finds the controls, sets them from prefs through a local refreshState and
 * only then attaches listeners. The PIN dialogs call back into refreshState after a save, so the
 * switch and buttons follow the new PIN state. refreshFingerprintUi builds the key fingerprint,
 * short code and QR bitmap on the IO dispatcher and posts them to the views on the main thread.
 */
package com.example.simplemessenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.lifecycle.lifecycleScope

import com.example.simplemessenger.R
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.security.AppLockPrefs
import com.example.simplemessenger.util.QrBitmapEncoder
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Нижний лист с настройками защиты: PIN, биометрия и отпечаток ключа.
 */
object SecuritySettingsSheet {

    /**
     * Inflates with a null parent because the dialog supplies the container once setContentView
     * runs.
     */
    fun show(activity: AppCompatActivity) {
        val dialog = BottomSheetDialog(activity)
        val inflated = LayoutInflater.from(activity)
            .inflate(R.layout.activity_security_settings, null)
        dialog.setContentView(inflated)
        // The close lambda dismisses this dialog, so the toolbar's navigation button closes the
        // sheet.
        bind(activity, inflated) { dialog.dismiss() }
        dialog.show()
    }

    /** The sheet's jobs on [inflated], the sheet's view or SecuritySettingsActivity's; [close] closes their host. */
    internal fun bind(activity: AppCompatActivity, inflated: View, close: () -> Unit) {
        // Safe calls: when the view has no toolbar with this id, the title and navigation setup
        // are skipped. The later lookups have no safe calls, so those views must be in the layout.
        inflated.findViewById<MaterialToolbar>(R.id.toolbarSecuritySettings)
            ?.title = activity.getString(R.string.security_settings_title)
        inflated.findViewById<MaterialToolbar>(R.id.toolbarSecuritySettings)
            ?.setNavigationOnClickListener { close() }

        val switchBiometric = inflated.findViewById<MaterialSwitch>(R.id.switchBiometricUnlock)
        val switchTrusted = inflated.findViewById<MaterialSwitch>(R.id.switchTrustedCallRequired)
        val btnSetupPin = inflated.findViewById<MaterialButton>(R.id.btnSetupOrChangePin)
        val btnRemovePin = inflated.findViewById<MaterialButton>(R.id.btnRemovePin)
        val tvShortCode = inflated.findViewById<TextView>(R.id.tvSecurityShortCode)
        val tvFingerprint = inflated.findViewById<TextView>(R.id.tvSecurityFingerprint)
        val ivQr = inflated.findViewById<ImageView>(R.id.ivSecurityQr)
        val btnCopyCode = inflated.findViewById<MaterialButton>(R.id.btnCopyShortCode)
        val btnCopyFp = inflated.findViewById<MaterialButton>(R.id.btnCopyFingerprint)

        // Read once per bind and not rechecked later. An exception from BiometricManager counts as
        // unavailable.
        val biometricAvailable = runCatching {
            BiometricManager.from(activity)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)

        // The biometric switch is on only when a PIN exists, the pref is set and hardware is
        // available. For example, with hasPin true, pref true and availability false, the switch
        // ends up unchecked and disabled. Any pref read that throws counts as false.
        fun refreshState() {
            val hasPin = runCatching { AppLockPrefs.hasPin(activity) }.getOrDefault(false)
            switchBiometric.isEnabled = hasPin && biometricAvailable
            switchBiometric.isChecked = hasPin &&
                (runCatching { AppLockPrefs.isBiometricEnabled(activity) }.getOrDefault(false))
                && biometricAvailable
            // The trusted-call switch is read without regard to the PIN state.
            switchTrusted.isChecked = runCatching { AppLockPrefs.isTrustedCallRequired(activity) }
                .getOrDefault(false)
            btnSetupPin.text = activity.getString(
                if (hasPin) R.string.security_change_pin_action else R.string.security_set_pin_action
            )
            btnRemovePin.visibility = if (hasPin) View.VISIBLE else View.GONE
        }

        refreshState()

        // Runs asynchronously, so the three views keep their layout content until the coroutine
        // posts results.
        refreshFingerprintUi(activity, tvShortCode, tvFingerprint, ivQr)

        // Attached after the first refreshState, so the initial isChecked values are not written
        // back to prefs.
        // Without a PIN only turning it on asks for one: refreshState turns it off itself once the
        // PIN is removed, and that stores nothing.
        switchBiometric.setOnCheckedChangeListener { _, enabled ->
            if (!AppLockPrefs.hasPin(activity)) {
                if (enabled) {
                    // Resetting isChecked fires this listener again with false. That pass takes
                    // the no-PIN branch and returns without storing anything.
                    switchBiometric.isChecked = false
                    Toast.makeText(activity, R.string.security_pin_needed_for_biometric, Toast.LENGTH_SHORT).show()
                }
                return@setOnCheckedChangeListener
            }
            if (!biometricAvailable) {
                // Resets to off and returns, so the stored biometric preference is left as it was.
                switchBiometric.isChecked = false
                Toast.makeText(activity, R.string.app_lock_biometric_failed, Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            // Reached only with a PIN set and biometrics available.
            AppLockPrefs.setBiometricEnabled(activity, enabled)
        }

        // Written straight to prefs with no PIN requirement.
        switchTrusted.setOnCheckedChangeListener { _, enabled ->
            AppLockPrefs.setTrustedCallRequired(activity, enabled)
        }

        // The branch is chosen from prefs at click time, not from the button's current label.
        btnSetupPin.setOnClickListener {
            if (AppLockPrefs.hasPin(activity)) {
                showChangePinDialog(activity) {
                    refreshState()
                }
            } else {
                showSetPinDialog(activity) {
                    refreshState()
                }
            }
        }

        btnRemovePin.setOnClickListener {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.security_remove_pin_title)
                .setMessage(R.string.security_remove_pin_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.security_remove_pin_action) { _, _ ->
                    AppLockPrefs.clear(activity)
                    // After clear, refreshState sees no PIN, hides this button, relabels the setup
                    // button and turns the biometric switch off. Per the listener comment, that
                    // uncheck stores nothing.
                    refreshState()
                }
                .show()
        }

        btnCopyCode.setOnClickListener {
            // Blank text is ignored by copyToClipboard. Placeholder text such as "------" is not
            // blank and is copied as shown.
            copyToClipboard(activity, tvShortCode.text?.toString().orEmpty(),
                R.string.security_short_code_copied)
        }
        btnCopyFp.setOnClickListener {
            copyToClipboard(activity, tvFingerprint.text?.toString().orEmpty(),
                R.string.security_fingerprint_copied)
        }
    }

    /**
     * Reuses the change-PIN layout with the old-PIN field hidden. The positive button closes the
     * dialog whatever the outcome, so after an error toast the user must reopen it.
     */
    private fun showSetPinDialog(activity: AppCompatActivity, onDone: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_pin, null)
        val etOld = view.findViewById<EditText>(R.id.etPinOld)
        val etNew = view.findViewById<EditText>(R.id.etPinNew)
        val etConfirm = view.findViewById<EditText>(R.id.etPinConfirm)
        etOld.visibility = View.GONE
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.security_set_pin_title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.security_save_pin_action) { _, _ ->
                val newPin = etNew.text?.toString()?.trim().orEmpty()
                // Both entries are trimmed, so " 1234 " is checked and saved as "1234".
                val confirmPin = etConfirm.text?.toString()?.trim().orEmpty()
                when {
                    // Validity is checked before matching, so an invalid PIN reports invalid even
                    // when the two entries also differ.
                    !AppLockPrefs.isValidPin(newPin) -> {
                        Toast.makeText(activity, R.string.app_lock_pin_invalid, Toast.LENGTH_SHORT).show()
                    }
                    newPin != confirmPin -> {
                        Toast.makeText(activity, R.string.app_lock_pin_mismatch, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        AppLockPrefs.savePin(activity, newPin)
                        // Runs refreshState before the toast, so the sheet shows the new PIN state
                        // right away.
                        onDone()
                        Toast.makeText(activity, R.string.security_pin_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun showChangePinDialog(activity: AppCompatActivity, onDone: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_pin, null)
        val etOld = view.findViewById<EditText>(R.id.etPinOld)
        val etNew = view.findViewById<EditText>(R.id.etPinNew)
        val etConfirm = view.findViewById<EditText>(R.id.etPinConfirm)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.security_change_pin_title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.security_save_pin_action) { _, _ ->
                val oldPin = etOld.text?.toString()?.trim().orEmpty()
                val newPin = etNew.text?.toString()?.trim().orEmpty()
                val confirmPin = etConfirm.text?.toString()?.trim().orEmpty()
                when {
                    // The old PIN is checked first, so a wrong old PIN is the only error reported
                    // even if the new entries are also bad.
                    !AppLockPrefs.verifyPin(activity, oldPin) ->
                        Toast.makeText(activity, R.string.app_lock_pin_wrong, Toast.LENGTH_SHORT).show()
                    !AppLockPrefs.isValidPin(newPin) ->
                        Toast.makeText(activity, R.string.app_lock_pin_invalid, Toast.LENGTH_SHORT).show()
                    newPin != confirmPin ->
                        Toast.makeText(activity, R.string.app_lock_pin_mismatch, Toast.LENGTH_SHORT).show()
                    else -> {
                        AppLockPrefs.savePin(activity, newPin)
                        onDone()
                        Toast.makeText(activity, R.string.security_pin_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun copyToClipboard(activity: AppCompatActivity, value: String, toastRes: Int) {
        // Blank values leave the clipboard untouched and show no toast.
        if (value.isBlank()) return
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("jambo-security", value))
        Toast.makeText(activity, toastRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Internal so the other host can fill its own views. It needs the activity's lifecycleScope
     * and resources.
     */
    internal fun refreshFingerprintUi(
        activity: AppCompatActivity,
        tvShortCode: TextView,
        tvFingerprint: TextView,
        ivQr: ImageView
    ) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // A missing or non-positive user id returns early and leaves the views with their
            // layout content.
            val myId = activity.getSharedPreferences("jambo", Context.MODE_PRIVATE)
                .getInt("user_id", -1)
            if (myId <= 0) return@launch
            // Key creation and the PEM read share one runCatching. Any failure gives null, and
            // then the fingerprint becomes an empty string.
            val publicPem = runCatching {
                SoftwareE2eRsaKeys.ensureKeyPair(activity)
                SoftwareE2eRsaKeys.publicKeyPem(activity)
            }.getOrNull()
            val fingerprint = publicPem?.let { KeyFingerprint.fromPem(it) }.orEmpty()
            val shortCode = KeyFingerprint.shortCode(fingerprint)
            val payload = JSONObject()
                .put("type", "jambo-fingerprint")
                .put("user_id", myId)
                .put("short_code", shortCode)
                .put("fingerprint", fingerprint)
                .toString()
            // 180 dp converted to pixels and clamped. For example, density 1.0 gives 180, raised
            // to 220. Density 2.0 gives 360. Density 3.5 gives 630, capped at 520.
            val sizePx = (180f * activity.resources.displayMetrics.density).toInt().coerceIn(220, 520)
            // If encoding throws, qr is null and the image view keeps whatever it showed before.
            val qr = runCatching { QrBitmapEncoder.encodeToBitmap(payload, sizePx) }.getOrNull()
            // View updates must run on the main thread, while the work above stays on IO.
            withContext(Dispatchers.Main) {
                // Blank results show fixed placeholders instead of empty text.
                tvShortCode.text = if (shortCode.isBlank()) "------" else shortCode
                tvFingerprint.text = if (fingerprint.isBlank()) "—" else fingerprint
                if (qr != null) ivQr.setImageBitmap(qr)
            }
        }
    }
}
