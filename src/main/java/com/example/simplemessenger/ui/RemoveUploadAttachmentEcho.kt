package com.example.simplemessenger.ui

/** Снять пузырь optimistic-эха вложения. */
internal fun ChatActivity.removeUploadAttachmentEcho(optimisticId: Int) {
            // Runs even while the activity is finishing, unlike the toast helpers.
            removeLocalEchoMessage(optimisticId)
        }
