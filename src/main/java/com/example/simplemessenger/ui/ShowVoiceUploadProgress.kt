package com.example.simplemessenger.ui

internal suspend fun showVoiceUploadProgress(activity: ChatActivity, len: Long) {
    if (!activity.isFinishing) {
        val useE2 = activity.canUseE2FilePayload()
        // len is used only when the E2 file payload is off.
        if (useE2) activity.showUploadProgressStart(-1L)
        else activity.showUploadProgressStart(len)
    }
}
