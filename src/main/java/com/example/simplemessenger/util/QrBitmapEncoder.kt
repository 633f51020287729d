/*
 * Turns text into a square black-on-white QR bitmap. ZXing builds a bit matrix at the requested
 * size, with UTF-8 text and a one-module margin, and each matrix cell is copied into one ARGB
 * pixel.
 */
package com.example.simplemessenger.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrBitmapEncoder {

    /** Квадратный QR-код [sizePx]×[sizePx], чёрный на белом. Бросает исключение, если текст не влезает. */
    fun encodeToBitmap(text: String, sizePx: Int): Bitmap {
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
        )
        // ZXing can return a matrix larger than sizePx when the code needs more modules than fit,
        // so the bitmap takes the matrix's own size.
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Pixels are stored row by row: cell (x, y) goes to index y * w + x.
                pixels[y * w + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
