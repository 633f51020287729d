/*
 * Hands the optimistic id unchanged to ChatActivity.removeLocalEchoMessage and returns that call's
 * result.
 */
package com.example.simplemessenger.ui

internal fun removeLocalEchoAfterUploadCheck(activity: ChatActivity, optimisticId: Int) = activity.removeLocalEchoMessage(optimisticId)
