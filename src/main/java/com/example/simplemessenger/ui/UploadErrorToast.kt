/*
 * Shows a short toast reporting a file upload error, unless the chat activity is already
 * finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class UploadErrorToast(private val activity: ChatActivity) {
    operator fun invoke(s: CoroutineScope) {
        if (!activity.isFinishing) {
            Toast.makeText(activity, "Ошибка загрузки файла", Toast.LENGTH_SHORT).show()
        }
    }
}
