/*
 * Opens the security settings screen from the profile drawer of a fresh user and checks the PIN,
 * the unlock switches and the device's end-to-end key. The security helper returns both the Hub
 * and the opened SecuritySettingsActivity. Each test acts on the screen's views, then reads the
 * results back from AppLockPrefs, the clipboard or the stub server. pinDialog fills the latest PIN
 * dialog, and serverFingerprint reads the key the server holds so the screen's fingerprint text
 * can be compared with it. Each test closes its Hub in finally.
 */
package com.example.simplemessenger.ui

import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.security.AppLockPrefs
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SecuritySettingsTest {
    /**
     * Creates the user and its Hub, then opens the security screen through the drawer's security
     * button. get() on the returned controller yields the activity.
     */
    private fun security(name: String): Pair<Hub, SecuritySettingsActivity> {
        val hub = Hub(runBlocking { newUser(name) }, name)
        return hub to hub.openFromDrawer<SecuritySettingsActivity>(R.id.btnProfileSecurity).get()
    }

    /** Fills the open PIN dialog (dialog_change_pin) and presses save. */
    private fun pinDialog(old: String?, new: String) {
        // Takes whichever dialog opened last, so call it right after the click that shows the PIN
        // dialog. If some other dialog came up instead, the cast fails.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun field(id: Int) = dialog.findViewById<EditText>(id)!!
        // The old-PIN field is hidden exactly when there is no PIN yet. Passing null asserts that
        // the field is GONE, and passing a value asserts that it is shown.
        assertEquals(old == null, field(R.id.etPinOld).visibility == View.GONE)
        old?.let { field(R.id.etPinOld).setText(it) }
        field(R.id.etPinNew).setText(new)
        // The confirm field always gets the new PIN, so this helper never produces a mismatch.
        field(R.id.etPinConfirm).setText(new)
        confirmLatestDialog()
    }

    /**
     * Fetches the user's public key from the server and fingerprints its PEM. It returns null when
     * the server holds no key, and null never equals the screen's text.
     */
    private fun serverFingerprint(id: Int) = runBlocking { ApiClient.api.getPublicKey(id) }.public_key_pem?.let { KeyFingerprint.fromPem(it) }

    @Test
    fun pinIsChangedOnlyWithTheCurrentPinRemovedAndSetAgain() {
        val (hub, screen) = security("Пин")
        try {
            val setOrChange = screen.findViewById<MaterialButton>(R.id.btnSetupOrChangePin)
            // The user starts with a PIN, so the button reads as change, not set.
            assertEquals(str(R.string.security_change_pin_action), setOrChange.text.toString())
            setOrChange.performClick()
            // 1111 is not the current PIN, so the change is refused with the wrong-PIN toast and
            // the starting PIN 2468 still verifies.
            pinDialog(old = "1111", new = "1357")
            assertEquals(str(R.string.app_lock_pin_wrong), ShadowToast.getTextOfLatestToast())
            assertTrue(AppLockPrefs.verifyPin(appContext, "2468"))
            setOrChange.performClick()
            // With the right old PIN, 2468, the new PIN 1357 replaces it.
            pinDialog(old = "2468", new = "1357")
            assertTrue(AppLockPrefs.verifyPin(appContext, "1357"))

            screen.findViewById<View>(R.id.btnRemovePin).performClick()
            confirmLatestDialog()
            // After removal the button label flips back to set, so the next dialog must hide the
            // old-PIN field.
            assertFalse(AppLockPrefs.hasPin(appContext))
            assertEquals(str(R.string.security_set_pin_action), setOrChange.text.toString())
            setOrChange.performClick()
            pinDialog(old = null, new = "8642")
            assertTrue(AppLockPrefs.verifyPin(appContext, "8642"))

            // Closes through the toolbar's menu item, which must finish the screen.
            screen.findViewById<MaterialToolbar>(R.id.toolbarSecuritySettings).menu.performIdentifierAction(R.id.actionCloseSecuritySettings, 0)
            assertTrue(screen.isFinishing)
        } finally {
            hub.close()
        }
    }

    @Test
    fun switchesAndTheOwnKeyIdentityWithItsCopies() {
        // Set before the screen opens, because the first assertion needs the biometric switch
        // enabled.
        Shadow.extract<ShadowBiometricManager>(appContext.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val (hub, screen) = security("Ключ")
        try {
            val biometric = screen.findViewById<MaterialSwitch>(R.id.switchBiometricUnlock)
            val trusted = screen.findViewById<MaterialSwitch>(R.id.switchTrustedCallRequired)
            // Both switches start checked, and the biometric one starts enabled.
            assertEquals(listOf(true, true, true), listOf(biometric.isEnabled, biometric.isChecked, trusted.isChecked))
            biometric.performClick()
            trusted.performClick()
            // Each click turns its preference off, so both must read false.
            assertFalse(AppLockPrefs.isBiometricEnabled(appContext) || AppLockPrefs.isTrustedCallRequired(appContext))
            // On again, then the PIN removed: the switch goes off with it, with no toast asking for a PIN.
            biometric.performClick()
            screen.findViewById<View>(R.id.btnRemovePin).performClick()
            confirmLatestDialog()
            assertEquals(listOf(false, false), listOf(biometric.isEnabled, biometric.isChecked))
            assertNotEquals(str(R.string.security_pin_needed_for_biometric), ShadowToast.getTextOfLatestToast())
            // Nothing is stored with it: the flag cleared with the PIN counts as on for the next PIN.
            assertTrue(AppLockPrefs.isBiometricEnabled(appContext))

            // The device's key as the server holds it: fingerprint, its short code and QR.
            val code = screen.findViewById<TextView>(R.id.tvSecurityShortCode)
            val fingerprint = screen.findViewById<TextView>(R.id.tvSecurityFingerprint)
            // The identity counts as loaded once the short code is six digits and the QR is drawn
            // as a bitmap.
            until("identity") { code.text.matches(Regex("\\d{6}")) && screen.findViewById<ImageView>(R.id.ivSecurityQr).drawable is BitmapDrawable }
            // Waits until the fingerprint of the server's key matches the one shown, which means
            // this device's key has been uploaded.
            until("key uploaded") { serverFingerprint(hub.me.id) == fingerprint.text.toString() }
            // The short code shown must be the one KeyFingerprint.shortCode derives from the
            // fingerprint shown.
            assertEquals(KeyFingerprint.shortCode(fingerprint.text.toString()), code.text.toString())
            val clipboard = appContext.getSystemService(ClipboardManager::class.java)
            screen.findViewById<View>(R.id.btnCopyShortCode).performClick()
            // Each copy button puts exactly the shown text on the clipboard, and the second copy
            // replaces the first.
            assertEquals(code.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
            screen.findViewById<View>(R.id.btnCopyFingerprint).performClick()
            assertEquals(fingerprint.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        } finally {
            hub.close()
        }
    }

    @Test
    fun rotatedKeyIsUploadedOrLeftPendingWhenTheUploadFails() {
        val (hub, screen) = security("Смена")
        try {
            val fingerprint = screen.findViewById<TextView>(R.id.tvSecurityFingerprint)
            // Waits until the fingerprint text is 64 characters and matches the server's, so the
            // first rotation starts from a key the server already holds.
            until("key uploaded") { fingerprint.text.length == 64 && serverFingerprint(hub.me.id) == fingerprint.text.toString() }
            val first = fingerprint.text.toString()
            screen.findViewById<View>(R.id.btnRotateE2eKey).performClick()
            confirmLatestDialog()
            // The rotation counts as done once the success toast shows and the fingerprint differs
            // from the first one.
            until("rotated") { ShadowToast.getTextOfLatestToast() == str(R.string.security_rotate_key_done) && fingerprint.text.toString() != first }
            val second = fingerprint.text.toString()
            // With the server up, the new key is on the server as soon as the rotation finishes.
            assertEquals(second, serverFingerprint(hub.me.id))

            // With the server down, the rotation still completes locally, but it shows the
            // pending-sync toast.
            withServerDown {
                screen.findViewById<View>(R.id.btnRotateE2eKey).performClick()
                confirmLatestDialog()
                until("rotated, upload pending") {
                    ShadowToast.getTextOfLatestToast() == str(R.string.security_rotate_key_done_pending_sync) && fingerprint.text.toString() != second
                }
            }
            val third = fingerprint.text.toString()
            // The pending key goes up when the contacts screen comes back.
            hub.controller.pause().resume()
            until("pending key synced") { serverFingerprint(hub.me.id) == third }
            // The older keys stay, to read what was sent to them.
            assertEquals(3, SoftwareE2eRsaKeys.getPrivateKeys(appContext).size)
        } finally {
            hub.close()
        }
    }
}
