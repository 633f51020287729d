package com.example.simplemessenger.ui

/** Начать прогресс загрузки: без размера, если файл уходит E2E-пейлоадом. */
internal fun ChatActivity.showPreparedProgressStart(len: Long) {
            if (isFinishing) return
            // -1 starts the bar without a known total on the E2E payload path.
            if (canUseE2FilePayload()) {
                showUploadProgressStart(-1L)
            } else {
                showUploadProgressStart(len)
            }
        }
