/*
 * Wraps the retrying message fetch so that network and HTTP failures yield null instead of
 * throwing.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.MessageDto
import java.io.IOException
import retrofit2.HttpException

internal suspend fun ChatActivity.fetchListQuietly(sinceId: Int): List<MessageDto>? {
    // Negative ids are rejected without a request.
    if (sinceId < 0) return null
    return try {
        fetchMessagesWithRetry(sinceId)
    } catch (e: IOException) {
        null
    } catch (e: HttpException) {
        null
    }
}
