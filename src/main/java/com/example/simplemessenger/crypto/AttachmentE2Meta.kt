/*
 * Builds and recognizes the JSON that carries an encrypted attachment's caption and file name
 * inside message text, where e2a set to 1 marks it apart from ordinary text.
 */
package com.example.simplemessenger.crypto

import org.json.JSONObject

object AttachmentE2Meta {
    private const val KEY_E2A = "e2a"
    private const val KEY_N = "n"
    private const val KEY_C = "c"

    fun jsonForUpload(caption: String, originalFileName: String): String =
        JSONObject()
            .put(KEY_E2A, 1)
            .put(KEY_N, originalFileName)
            .put(KEY_C, caption)
            .toString()

    data class Parsed(
        val displayText: String,
        val originalFileName: String?,
        val isE2AttachmentMeta: Boolean
    )

    /**
     * Input that doesn't start with a brace, lacks e2a=1 or fails to parse comes back untrimmed
     * and not marked as meta. For example, {"e2a":1,"n":" a.jpg ","c":"hi"} gives Parsed("hi",
     * "a.jpg", true), and a blank name becomes null.
     */
    fun parseDecryptedText(decrypted: String): Parsed {
        val trimmed = decrypted.trim()
        if (!trimmed.startsWith("{")) {
            return Parsed(decrypted, null, false)
        }
        return try {
            val json = JSONObject(trimmed)
            if (json.optInt(KEY_E2A) != 1) {
                Parsed(decrypted, null, false)
            } else {
                val caption = json.optString(KEY_C, "")
                val name = json.optString(KEY_N, "").trim().ifEmpty { null }
                Parsed(caption, name, true)
            }
        } catch (_: Exception) {
            Parsed(decrypted, null, false)
        }
    }
}
