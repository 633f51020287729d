/*
 * Reports the installed app's version name and code by reading the package's own PackageInfo. It
 * falls back to the BuildConfig values when the lookup throws, and to the BuildConfig name alone
 * when the name is null.
 */
package com.example.simplemessenger.util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.example.simplemessenger.BuildConfig

data class AppVersionSnapshot(
    val versionName: String,
    val versionCode: Int,
)

object AppVersionInfo {

    /** Установленная версия из PackageManager; если её не прочитать — из BuildConfig. */
    fun current(context: Context): AppVersionSnapshot = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        AppVersionSnapshot(
            versionName = info.versionName ?: BuildConfig.VERSION_NAME,
            versionCode = PackageInfoCompat.getLongVersionCode(info).toInt(),
        )
    } catch (_: Exception) {
        AppVersionSnapshot(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }
}
