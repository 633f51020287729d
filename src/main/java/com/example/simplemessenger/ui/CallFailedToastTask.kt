/*
 * Shows a short call-failed toast on the chat screen unless it is already finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

internal class CallFailedToastTask(private val activity: ChatActivity) {
    fun execute() {
        if (activity.isFinishing) return
        Toast.makeText(activity, "Не удалось начать звонок", Toast.LENGTH_SHORT).show()
    }
}
