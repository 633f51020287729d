package com.example.simplemessenger.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.simplemessenger.R
import com.example.simplemessenger.security.AppLockManager

/**
 * Launcher: with a stored session opens the contacts hub (its onResume asks for the app lock),
 * otherwise the login screen; then finishes, so Back never returns here.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ProgressBar>(R.id.pbSplash).progress = 100
        findViewById<TextView>(R.id.tvSplashStatus).text = getString(R.string.splash_loading_fmt, 100)

        // The same test the app lock uses: a positive user id and a non-blank access token.
        val intent = if (AppLockManager.hasProtectedSession(this)) {
            val prefs = getSharedPreferences("jambo", MODE_PRIVATE)
            Intent(this, ContactsActivity::class.java)
                .putExtra("user_id", prefs.getInt("user_id", -1))
                .putExtra("user_name", prefs.getString("user_name", "") ?: "")
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
