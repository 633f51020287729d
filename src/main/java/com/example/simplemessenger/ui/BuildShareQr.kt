/*
 * Encodes the server base URL as a QR bitmap, then binds it on the main thread.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.util.QrBitmapEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ContactsActivity.buildShareQr(sizePx: Int) {
    // Trimming and then appending gives exactly one trailing slash, so host// becomes host/.
    val base = ApiClient.currentBaseUrl.trimEnd('/')
    val shareUrl = "$base/"
    val bmp = try {
        QrBitmapEncoder.encodeToBitmap(shareUrl, sizePx)
    } catch (_: Exception) {
        null
    }
    withContext(Dispatchers.Main) { bindShareQr(bmp) }
}
