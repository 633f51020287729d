/*
 * Decides when to offer an app update, shows the offer dialog, starts a background download
 * service and hands a downloaded APK to the system installer. maybeOfferUpdate limits server
 * checks with a stored check time and a snooze deadline. It queries the server on the IO
 * dispatcher and switches to the main thread to show the dialog only when the server's version
 * code is newer. When install permission is missing on Android O and later, openInstall saves a
 * pending flag and the APK file name, then opens the unknown-sources settings.
 * resumePendingInstallIfNeeded retries the install once that permission is granted. pendingApkFile
 * and clearPendingInstallState read and reset this pending state for every caller,
 * InstallUpdateActivity included.
 */
package com.example.simplemessenger.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.util.AppVersionInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdatePromptHelper {

    /**
     * Preferences file name shared by every method here and by InstallUpdateActivity.
     */
    internal const val PREFS = "jambo"
    private const val KEY_LAST_CHECK_MS = "app_update_last_check_ms"
    private const val KEY_SNOOZE_UNTIL_MS = "app_update_snooze_until_ms"
    internal const val KEY_PENDING_INSTALL = "app_update_pending_install_apk"
    internal const val KEY_PENDING_APK_NAME = "app_update_pending_apk_name"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val SNOOZE_MS = 24L * 60L * 60L * 1000L

    /**
     * Five minutes, 300,000 ms, is the least gap allowed between two server checks.
     */
    private val minCheckIntervalMs: Long get() = 5L * 60L * 1000L

    /**
     * Does nothing unless the pending flag is set, so it can be called often.
     */
    fun resumePendingInstallIfNeeded(activity: AppCompatActivity) {
        if (activity.isFinishing) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_PENDING_INSTALL, false)) return
        val apk = pendingApkFile(activity, prefs)
        // A missing or empty file means there is nothing left to install, so the stale state is
        // dropped instead of being retried each time.
        if (!apk.exists() || apk.length() == 0L) {
            clearPendingInstallState(prefs)
            return
        }
        // If permission is still denied, it returns without a message and keeps the pending state,
        // so the settings screen is not reopened in a loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            return
        }
        openInstall(activity, apk)
    }

    fun maybeOfferUpdate(activity: AppCompatActivity) {
        if (activity.isFinishing) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // While a usable pending APK exists, no new offer is shown; a missing or empty file clears
        // the state so checks can resume.
        if (prefs.getBoolean(KEY_PENDING_INSTALL, false)) {
            val apk = pendingApkFile(activity, prefs)
            if (apk.exists() && apk.length() > 0L) return
            clearPendingInstallState(prefs)
        }
        val now = System.currentTimeMillis()
        if (now < prefs.getLong(KEY_SNOOZE_UNTIL_MS, 0L)) return
        // Example: last check at 1,000,000 and now at 1,200,000 gives a gap of 200,000, which is
        // below 300,000, so the check is skipped.
        if (now - prefs.getLong(KEY_LAST_CHECK_MS, 0L) < minCheckIntervalMs) return

        activity.lifecycleScope.launch(Dispatchers.IO) {
            val versionInfo = AppVersionInfo.current(activity)
            val body = try {
                ApiClient.api.getAppUpdateInfo()
            } catch (_: Exception) {
                null
            }
            // The time is stored even when the request failed, so failures are also limited to one
            // every five minutes.
            prefs.edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
            // body is null after any exception, and that case fails this check too.
            if (body?.success != true || body.updateAvailable != true) return@launch
            val serverVc = body.versionCode ?: return@launch
            if (serverVc <= versionInfo.versionCode) return@launch

            withContext(Dispatchers.Main) {
                // The activity may have finished while the request was running.
                if (activity.isFinishing) return@withContext
                showOfferDialog(activity, prefs, body.versionName, body.changelog, serverVc)
            }
        }
    }

    private fun showOfferDialog(
        activity: AppCompatActivity,
        prefs: SharedPreferences,
        versionName: String?,
        changelog: String?,
        serverVc: Int
    ) {
        // A null or blank name falls back to "build <code>", for example "build 42".
        val verShow = versionName?.trim().orEmpty().ifBlank { "build $serverVc" }
        val msg = buildString {
            append(activity.getString(R.string.update_available_message, verShow))
            val log = changelog?.trim().orEmpty()
            if (log.isNotEmpty()) {
                append("\n\n")
                append(activity.getString(R.string.update_changelog_prefix, log))
            }
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(msg)
            .setNegativeButton(R.string.update_later) { _, _ ->
                prefs.edit().putLong(KEY_SNOOZE_UNTIL_MS, System.currentTimeMillis() + SNOOZE_MS).apply()
            }
            .setPositiveButton(R.string.update_download) { _, _ -> startDownload(activity) }
            .show()
    }

    private fun startDownload(activity: AppCompatActivity) {
        // Stops a second download from starting while one is already running.
        if (AppUpdateDownloadService.isDownloading()) {
            Toast.makeText(activity, R.string.update_download_already, Toast.LENGTH_SHORT).show()
            return
        }
        val appCtx = activity.applicationContext
        // Uses the application context because the service outlives this activity.
        ApiClient.initFromPrefs(appCtx)
        val intent = Intent(appCtx, AppUpdateDownloadService::class.java).apply {
            action = AppUpdateDownloadService.ACTION_START_APP_DOWNLOAD
        }
        try {
            // Any exception here, such as a refused start of a foreground service, ends with a
            // failure toast.
            ContextCompat.startForegroundService(appCtx, intent)
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(activity, R.string.update_download_background_hint, Toast.LENGTH_LONG).show()
    }

    internal fun openInstall(activity: AppCompatActivity, apk: File) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!apk.exists() || apk.length() == 0L) {
            // Only the flag is reset here; the stored name is left in place.
            prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).apply()
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(activity, R.string.update_allow_install_hint, Toast.LENGTH_LONG).show()
            // The name is saved so that pendingApkFile finds the same APK after the user comes
            // back from settings.
            prefs.edit()
                .putBoolean(KEY_PENDING_INSTALL, true)
                .putString(KEY_PENDING_APK_NAME, apk.name)
                .apply()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return
        }
        // The state is cleared before the installer opens, so a later resume does not open it
        // again.
        clearPendingInstallState(prefs)
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // A content URI with a read grant lets the installer read a file in this app's private
            // cache.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(view)
    }

    fun clearPendingInstallFlagAfterCacheCleared(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        clearPendingInstallState(prefs)
    }

    internal fun pendingApkFile(context: Context, prefs: SharedPreferences): File {
        // A blank stored name counts as absent.
        val raw = prefs.getString(KEY_PENDING_APK_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }
        val name = raw ?: "jambo-update.apk"
        return File(File(context.cacheDir, "updates"), name)
    }

    internal fun clearPendingInstallState(prefs: SharedPreferences) {
        prefs.edit()
            .putBoolean(KEY_PENDING_INSTALL, false)
            .remove(KEY_PENDING_APK_NAME)
            .apply()
    }

    fun formatDataSizeRu(bytes: Long): String {
        // Negative sizes are shown as zero bytes.
        if (bytes < 0) return "0 Б"
        if (bytes < 1024) return "$bytes Б"
        val kb = bytes / 1024.0
        // Example: 1536 bytes gives 1.5 with one decimal; 1,572,864 bytes gives 1536 KB, so it
        // goes on to show 1.50 with two decimals.
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1f КБ", kb)
        val mb = kb / 1024.0
        return String.format(Locale.getDefault(), "%.2f МБ", mb)
    }
}
