package com.example.simplemessenger

import android.app.Activity
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app from its launcher on the Robolectric host, against the in-process stub server
 * (`mvn -B -o test -Dtest=AppLauncher`), and prints the screen it reached.
 */
@RunWith(AppTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
        println("App started against ${ApiClient.currentBaseUrl}: SplashActivity -> ${screen.javaClass.simpleName}")
    }
}
