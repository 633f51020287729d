/*
 * Shows a built QR bitmap, and a null bitmap leaves the previous image in place.
 */
package com.example.simplemessenger.ui

import android.graphics.Bitmap

internal fun ContactsActivity.bindShareQr(bmp: Bitmap?) {
    if (isFinishing || bmp == null) return
    ivProfileShareQr?.setImageBitmap(bmp)
}
