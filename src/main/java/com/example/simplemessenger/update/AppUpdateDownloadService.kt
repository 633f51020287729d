/*
 * Downloads an update APK in a foreground service. onStartCommand accepts only the
 * START_APP_DOWNLOAD action, promotes the service to the foreground with a progress notification,
 * and launches a single download on an IO coroutine, guarded by the process-wide downloading flag.
 * download streams the response body into a .part file, posts progress at most every 500 ms,
 * renames the file to the final APK name and records the pending install in the helper's
 * preferences. finishWith then runs on the main thread, replaces the progress notification with a
 * ready or failed one, and stops the service.
 */
package com.example.simplemessenger.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Загрузка обновления приложения в фоне (START_APP_DOWNLOAD из [AppUpdatePromptHelper]):
 * GET /api/app/download потоком в cacheDir/updates/, ход загрузки в уведомлении, по окончании —
 * отметка «ждёт установки» и уведомление, открывающее [InstallUpdateActivity].
 */
class AppUpdateDownloadService : Service() {

    companion object {
        const val ACTION_START_APP_DOWNLOAD = "com.example.simplemessenger.update.START_APP_DOWNLOAD"
        private const val CHANNEL_ID = "app_update_channel"
        private const val NOTIFICATION_ID_PROGRESS = 7301
        private const val NOTIFICATION_ID_RESULT = 7302
        private const val APK_NAME = "jambo-update.apk"
        private const val PROGRESS_EVERY_MS = 500L

        /**
         * The flag is readable from any thread through isDownloading. It is set before the
         * coroutine starts and cleared in finally, whether download returns or throws.
         */
        @Volatile
        private var downloading = false

        fun isDownloading(): Boolean = downloading
    }

    /**
     * With SupervisorJob, one failed child does not cancel the scope. The scope lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, does no work: the service only asks to stop for this
        // start id.
        if (intent?.action != ACTION_START_APP_DOWNLOAD) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        ensureChannel()
        // startForegroundService requires startForeground soon, also for a repeated start.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID_PROGRESS, progressNotification(0L, -1L),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        // A second start while a download runs resets the foreground notification to the
        // indeterminate state and returns. The running download goes on and replaces that
        // notification at its next progress post.
        if (downloading) return START_NOT_STICKY
        downloading = true
        scope.launch {
            // Any exception from download, whether from the HTTP call or from file IO, becomes ok
            // = false. The flag is cleared before the result notification is posted.
            val ok = try {
                download()
                true
            } catch (_: Exception) {
                false
            } finally {
                downloading = false
            }
            // finishWith changes the service's foreground state and notifications, so it is run on
            // the main thread.
            withContext(Dispatchers.Main) { finishWith(ok) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Bytes go into a .part file first, so a file under the final APK name appears only after the
     * whole stream has been read. On any failure the partial file is deleted and the exception is
     * rethrown to the coroutine in onStartCommand.
     */
    private suspend fun download() {
        val dir = File(cacheDir, "updates").apply { mkdirs() }
        val part = File(dir, "$APK_NAME.part")
        val apk = File(dir, APK_NAME)
        try {
            ApiClient.initFromPrefs(applicationContext)
            val body = ApiClient.api.downloadAppUpdate()
            // contentLength is -1 when the response carries no length, and progressNotification
            // then shows an indeterminate bar.
            val total = body.contentLength()
            var done = 0L
            var shownAt = 0L
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val now = SystemClock.elapsedRealtime()
                        // shownAt starts at 0, so the first chunk always posts. After that, posts
                        // are at least 500 ms apart: with a post at time t, a chunk at t+300 posts
                        // nothing and one at t+600 posts again.
                        if (now - shownAt >= PROGRESS_EVERY_MS) {
                            shownAt = now
                            notificationManager().notify(NOTIFICATION_ID_PROGRESS, progressNotification(done, total))
                        }
                    }
                }
            }
            // A zero-byte body counts as a failure, so nothing is renamed or marked for install.
            if (done == 0L) throw IOException("empty update file")
            // Any APK left by an earlier download is removed before the new file takes its name.
            apk.delete()
            if (!part.renameTo(apk)) throw IOException("cannot move ${part.name}")
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        // This is reached only after the rename succeeded, so the pending-install flag and file
        // name are never written for a partial download.
        getSharedPreferences(AppUpdatePromptHelper.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(AppUpdatePromptHelper.KEY_PENDING_INSTALL, true)
            .putString(AppUpdatePromptHelper.KEY_PENDING_APK_NAME, apk.name)
            .apply()
    }

    /**
     * Removes the ongoing progress notification and posts a separate, dismissible result
     * notification under its own id.
     */
    private fun finishWith(ok: Boolean) {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
        if (ok) {
            // With CLEAR_TOP, if an InstallUpdateActivity is already in the task, the activities
            // above it are cleared instead of another copy being stacked on top.
            val open = Intent(this, InstallUpdateActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            builder.setContentTitle(getString(R.string.update_download_ready_title))
                .setContentText(getString(R.string.update_download_ready_text))
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, NOTIFICATION_ID_RESULT, open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
        } else {
            builder.setContentTitle(getString(R.string.update_download_failed))
                .setContentText(getString(R.string.update_download_failed_hint))
        }
        notificationManager().notify(NOTIFICATION_ID_RESULT, builder.build())
        // Called without a start id, stopSelf stops the service even if further start requests
        // arrived during the download.
        stopSelf()
    }

    private fun progressNotification(done: Long, total: Long): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.update_download_notification_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // For example, 3145728 bytes of 12582912 gives 3145728 * 100 / 12582912 = 25%. The Long
        // arithmetic keeps the multiplication from overflowing, and the clamp holds a body longer
        // than its declared length at 100.
        if (total > 0L) {
            val percent = (done * 100L / total).toInt().coerceIn(0, 100)
            builder.setProgress(100, percent, false)
                .setContentText(
                    getString(
                        R.string.update_download_bytes_fmt,
                        AppUpdatePromptHelper.formatDataSizeRu(done),
                        AppUpdatePromptHelper.formatDataSizeRu(total)
                    )
                )
        } else {
            // An unknown length, as in the initial (0, -1) call, shows an indeterminate bar with
            // plain text.
            builder.setProgress(0, 0, true).setContentText(getString(R.string.update_downloading))
        }
        return builder.build()
    }

    private fun ensureChannel() {
        // Channels exist only from Android O onward. Creating the channel again with the same id
        // adds no second channel, so this runs on every start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.update_download_notification_channel), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.update_download_notification_channel_desc) }
        notificationManager().createNotificationChannel(channel)
    }

    private fun notificationManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
}
