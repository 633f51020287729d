/*
 * Deletes a message on the server and removes it from the thread on success or on HTTP 404. Every
 * other outcome shows a short toast on the main thread, skipped if the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessageDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

internal suspend fun ChatActivity.confirmDeleteMessage(message: MessageDto) {
    try {
        val response = ApiClient.api.deleteMessage(message.id)
        if (response.success) {
            // applyMessageRemovedFromThread runs in the caller's context, not switched to Main
            // here.
            applyMessageRemovedFromThread(message.id)
        } else {
            // On a server-reported failure the toast shows its error text, or a fixed fallback
            // when error is null.
            withContext(Dispatchers.Main) {
                if (isFinishing) return@withContext
                Toast.makeText(
                    this@confirmDeleteMessage,
                    response.error ?: "Не удалось удалить",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: HttpException) {
        // 404: the message no longer exists on the server, drop it locally as well
        if (e.code() == 404) {
            applyMessageRemovedFromThread(message.id)
        } else {
            withContext(Dispatchers.Main) {
                if (isFinishing) return@withContext
                Toast.makeText(
                    this@confirmDeleteMessage,
                    "Ошибка удаления",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // Any other exception, such as a network failure, gets the same generic toast as a non-404
        // HTTP error.
        withContext(Dispatchers.Main) {
            if (isFinishing) return@withContext
            Toast.makeText(
                this@confirmDeleteMessage,
                "Ошибка удаления",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
