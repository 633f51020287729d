package com.example.simplemessenger.update

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Загрузка обновления приложения в фоне (START_APP_DOWNLOAD из [AppUpdatePromptHelper]).
 * Пока только то, что вызывает помощник; сама загрузка — отдельная задача.
 */
class AppUpdateDownloadService : Service() {

    companion object {
        @Volatile
        private var downloading = false

        fun isDownloading(): Boolean = downloading
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
