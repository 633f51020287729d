/*
 * Forwards an optimistic message id to the activity's removeLocalEchoMessage and returns its
 * result.
 */
package com.example.simplemessenger.ui

internal fun removeLocalEchoAfterUpload(activity: ChatActivity, optimisticId: Int) = activity.removeLocalEchoMessage(optimisticId)
