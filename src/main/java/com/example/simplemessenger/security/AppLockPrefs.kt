/*
 * Stores the app-lock PIN and lock options in EncryptedSharedPreferences, protected by an
 * AES256-GCM master key. A PIN is kept as a random 16-byte salt and a Base64 PBKDF2-HMAC-SHA256
 * hash, plus a scheme tag. The tag lets older salted SHA-256 entries still verify and be rewritten
 * in PBKDF2 form. Each accessor reopens the preferences, and if that fails it returns a fixed
 * answer: no PIN, failed verification, biometrics off, trusted call required. In that case writes
 * are skipped.
 */
package com.example.simplemessenger.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object AppLockPrefs {
	private const val PREFS = "app_lock_secure_v1"
	private const val KEY_PIN_HASH = "pin_hash_b64"
	private const val KEY_PIN_SALT = "pin_salt_b64"
	private const val KEY_PIN_SCHEME = "pin_scheme"
	private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
	private const val KEY_REQUIRE_TRUSTED_CALL = "require_trusted_call"
	private const val PIN_SCHEME_PBKDF2 = "pbkdf2_sha256_v1"
	private const val PIN_SCHEME_LEGACY_SHA256 = "sha256_v1"
	private const val PIN_PBKDF2_ITERATIONS = 120_000
	private const val PIN_PBKDF2_BITS = 256

	/**
	 * Catches Throwable, so any keystore or file error reaches callers as null rather than
	 * propagating.
	 */
	private fun prefsOrNull(context: Context): SharedPreferences? = try {
		val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
		EncryptedSharedPreferences.create(
			PREFS,
			masterKey,
			context.applicationContext,
			EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
			EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		)
	} catch (_: Throwable) {
		null
	}

	fun hasPin(context: Context): Boolean {
		val p = prefsOrNull(context) ?: return false
		// Both salt and hash must be non-blank; a half-written entry counts as no PIN.
		return !p.getString(KEY_PIN_SALT, null).isNullOrBlank() &&
			!p.getString(KEY_PIN_HASH, null).isNullOrBlank()
	}

	fun isValidPin(pin: String): Boolean {
		// Requires 4 to 8 digits: 1234 passes, while 123 and 12a4 fail.
		return pin.matches(Regex("\\d{4,8}"))
	}

	fun savePin(context: Context, pin: String) {
		require(isValidPin(pin)) { "PIN must be 4-8 digits" }
		// A fresh salt on every save, so saving the same PIN again stores a different hash.
		val salt = ByteArray(16).also(SecureRandom()::nextBytes)
		val p = prefsOrNull(context) ?: return
		// Salt, hash and scheme are written in one edit so they are applied together.
		p.edit {
			putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
			putString(KEY_PIN_HASH, hashPinPbkdf2(pin, salt))
			putString(KEY_PIN_SCHEME, PIN_SCHEME_PBKDF2)
		}
	}

	fun verifyPin(context: Context, pin: String): Boolean {
		val p = prefsOrNull(context) ?: return false
		val saltB64 = p.getString(KEY_PIN_SALT, null) ?: return false
		val expectedHashB64 = p.getString(KEY_PIN_HASH, null) ?: return false
		val salt = Base64.decode(saltB64, Base64.NO_WRAP)
		// An entry with no scheme tag is checked with the legacy SHA-256 hash.
		val scheme = p.getString(KEY_PIN_SCHEME, PIN_SCHEME_LEGACY_SHA256)
			?: PIN_SCHEME_LEGACY_SHA256
		val matches = when (scheme) {
			PIN_SCHEME_PBKDF2 -> hashesEqual(expectedHashB64, hashPinPbkdf2(pin, salt))
			else -> hashesEqual(expectedHashB64, hashPinLegacy(pin, salt))
		}
		// Re-store legacy PINs with the PBKDF2 scheme once they are verified.
		if (matches && scheme != PIN_SCHEME_PBKDF2) {
			savePin(context, pin)
		}
		return matches
	}

	/**
	 * The biometric choice is removed with the PIN, but the trusted-call setting is kept.
	 */
	fun clear(context: Context) {
		val p = prefsOrNull(context) ?: return
		p.edit {
			remove(KEY_PIN_SALT)
			remove(KEY_PIN_HASH)
			remove(KEY_PIN_SCHEME)
			remove(KEY_BIOMETRIC_ENABLED)
		}
	}

	fun isBiometricEnabled(context: Context): Boolean {
		val p = prefsOrNull(context) ?: return false
		// Reads as enabled when never set.
		return p.getBoolean(KEY_BIOMETRIC_ENABLED, true)
	}

	fun setBiometricEnabled(context: Context, enabled: Boolean) {
		val p = prefsOrNull(context) ?: return
		p.edit { putBoolean(KEY_BIOMETRIC_ENABLED, enabled) }
	}

	fun isTrustedCallRequired(context: Context): Boolean {
		// Requires a trusted call both when storage cannot be opened and when the flag was never
		// set.
		val p = prefsOrNull(context) ?: return true
		return p.getBoolean(KEY_REQUIRE_TRUSTED_CALL, true)
	}

	fun setTrustedCallRequired(context: Context, required: Boolean) {
		val p = prefsOrNull(context) ?: return
		p.edit { putBoolean(KEY_REQUIRE_TRUSTED_CALL, required) }
	}

	private fun hashPinLegacy(pin: String, salt: ByteArray): String {
		val digest = MessageDigest.getInstance("SHA-256")
		// The legacy hash is SHA-256 over the salt bytes followed by the UTF-8 PIN bytes.
		digest.update(salt)
		digest.update(pin.toByteArray(Charsets.UTF_8))
		return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
	}

	private fun hashPinPbkdf2(pin: String, salt: ByteArray): String {
		val spec = PBEKeySpec(
			pin.toCharArray(),
			salt,
			PIN_PBKDF2_ITERATIONS,
			PIN_PBKDF2_BITS
		)
		return try {
			// A 256-bit key gives 32 bytes, which is 44 Base64 characters with padding.
			val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			Base64.encodeToString(factory.generateSecret(spec).encoded, Base64.NO_WRAP)
		} finally {
			// Wipes the spec's copy of the PIN characters even if key derivation throws.
			spec.clearPassword()
		}
	}

	// Constant-time comparison of the encoded hashes.
	private fun hashesEqual(left: String, right: String): Boolean {
		// Compares the Base64 text as bytes, so both sides must use the NO_WRAP encoding; inputs
		// of different lengths compare unequal.
		return MessageDigest.isEqual(
			left.toByteArray(Charsets.UTF_8),
			right.toByteArray(Charsets.UTF_8)
		)
	}
}
