/*
 * Reports a failed server request: an HTTP 401 forces a fresh login with a session-expired
 * message, and other exceptions show a connection-error toast.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import retrofit2.HttpException

internal class ConnectionErrorTask(private val activity: ChatActivity, private val e: Exception) {
    fun execute() {
        if (activity.isFinishing) return
        if (e is HttpException && e.code() == 401) {
            activity.forceRelogin("Сессия истекла, войдите снова")
        } else {
            Toast.makeText(activity, "Ошибка подключения к серверу", Toast.LENGTH_SHORT).show()
        }
    }
}
