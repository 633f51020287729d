package com.example.simplemessenger.ui

import java.io.File

/** Итог размера зашифрованного файла: сброс старого прогресса и новая фаза. */
internal fun ChatActivity.showUploadSizeProgress(encFile: File) {
            if (isFinishing) return
            // Clears the previous phase first, so the new bar starts from the encrypted file's
            // length.
            hideUploadProgress()
            showUploadProgressStart(encFile.length())
        }
