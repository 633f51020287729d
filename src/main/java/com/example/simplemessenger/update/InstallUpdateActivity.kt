/*
 * Short-lived activity that passes the pending update APK to openInstall and then finishes at
 * once, so it stays on screen for no longer than that one call.
 */
package com.example.simplemessenger.update

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class InstallUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(AppUpdatePromptHelper.PREFS, Context.MODE_PRIVATE)
        val apk = AppUpdatePromptHelper.pendingApkFile(this, prefs)
        AppUpdatePromptHelper.openInstall(this, apk)
        finish()
    }
}
