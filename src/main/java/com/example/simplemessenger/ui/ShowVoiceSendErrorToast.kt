/*
 * Shows a short voice-send error toast from a fixed string, only while the activity is alive.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

internal suspend fun showVoiceSendErrorToast(activity: ChatActivity) {
    if (!activity.isFinishing) {
        Toast.makeText(activity, "Ошибка отправки голоса", Toast.LENGTH_SHORT).show()
    }
}
