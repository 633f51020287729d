/*
 * Checks the in-app update flow against the runner's stub server: the offer dialog, the download
 * service, the ready notification and the install prompt, and also when no offer appears.
 * withAppUpdate sets an update on the server for the length of one block and clears it afterwards.
 * Each test creates its Hub inside that block. offer returns the offer dialog only while it is
 * showing. The last test moves a shadowed system clock to check how long Later keeps the offer
 * away.
 */
package com.example.simplemessenger.update

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.ui.Hub
import com.example.simplemessenger.ui.confirmLatestDialog
import com.example.simplemessenger.ui.runnerServer
import com.example.simplemessenger.ui.str
import com.example.simplemessenger.ui.until
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AppTestRunner::class)
class AppUpdateTest {
    /** The runner's stub server offers [versionCode] with the file [apk] during [block]. */
    private fun withAppUpdate(versionCode: Int, apk: ByteArray, block: () -> Unit) {
        val server = runnerServer()
        // The update type is loaded through the server object's class loader and built by
        // reflection. Its constructor takes the version code, version name, file bytes and notes.
        val type = server.javaClass.classLoader.loadClass("stubs.server.StubServer\$AppUpdate")
        val update = type.getConstructor(Int::class.javaPrimitiveType, String::class.java, ByteArray::class.java, String::class.java)
            .newInstance(versionCode, "1.0.$versionCode", apk, "Исправления")
        val set = server.javaClass.getMethod("setAppUpdate", type)
        set.invoke(server, update)
        try {
            block()
        } finally {
            // Cleared in finally, so a failing block leaves no update behind for later tests.
            set.invoke(server, null)
        }
    }

    /**
     * Returns null when the latest dialog is not an AlertDialog or is no longer showing.
     */
    private fun offer(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun hub(name: String) = Hub(runBlocking { newUser(name) }, name)

    @Test
    fun offerIsDownloadedAndItsNotificationOpensTheInstallPrompt() {
        // Seeded, so the 300,000 bytes are the same on each run and can be compared after the
        // download.
        val apk = Random(13).nextBytes(300_000)
        withAppUpdate(74, apk) {
            val hub = hub("Обновление")
            try {
                until("offer") { offer() != null }
                // Accepting the offer requests the download service, and the test captures that
                // start intent.
                confirmLatestDialog()
                val start = shadowOf(appContext as Application).nextStartedService
                assertEquals("com.example.simplemessenger.update.START_APP_DOWNLOAD", start.action)
                // Builds the service from the captured intent and runs create and one start
                // command with start id 1.
                Robolectric.buildService(AppUpdateDownloadService::class.java, start).create().startCommand(0, 1)
                val nm = shadowOf(appContext.getSystemService(NotificationManager::class.java))
                val ready = { nm.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == str(R.string.update_download_ready_title) } }
                // The download counts as done when the ready notification exists and the service
                // reports no download running.
                until("downloaded") { ready() != null && !AppUpdateDownloadService.isDownloading() }
                // The saved file must match the offered bytes exactly.
                assertArrayEquals(apk, File(appContext.cacheDir, "updates/jambo-update.apk").readBytes())

                // Its tap, with installs from this app allowed: the package installer gets the file through the FileProvider.
                shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
                // Replays the notification's content intent into InstallUpdateActivity, which must
                // then start the package installer's view intent.
                val install = Robolectric.buildActivity(InstallUpdateActivity::class.java, shadowOf(ready()!!.contentIntent).savedIntent).setup().get()
                val view = shadowOf(install).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals("application/vnd.android.package-archive", view.type)
                // The content URI uses the app's fileprovider authority and the updates path.
                assertEquals("content://${appContext.packageName}.fileprovider/updates/jambo-update.apk", view.data.toString())
            } finally {
                hub.close()
            }
        }
    }

    @Test
    fun noOfferWhenTheServerVersionIsNotNewer() {
        withAppUpdate(73, ByteArray(1000)) {
            val hub = hub("Без обновления")
            try {
                val prefs = appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)
                // A stored last-check time above 0 shows the check ran; for version 73 the test
                // expects no offer.
                until("update checked") { prefs.getLong("app_update_last_check_ms", 0L) > 0L }
                // A short sleep and an idle give a late offer time to appear before asserting that
                // there is none.
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idle()
                assertNull(offer())
            } finally {
                hub.close()
            }
        }
    }

    /** The prompt helper's classes instrumented, so that their clock is the one the test moves on. */
    @Test
    @Config(instrumentedPackages = ["com.example.simplemessenger.update"])
    fun laterKeepsTheOfferAwayForADay() {
        withAppUpdate(74, ByteArray(1000)) {
            ShadowSystemClock.advanceBy(Duration.ofHours(1)) // that clock starts near 0, within "5 minutes since the last check"
            val hub = hub("Позже")
            try {
                until("offer") { offer() != null }
                // Presses the negative button, Later.
                offer()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                // Past the 5-minute check interval, inside the day: no offer on return.
                hub.controller.pause()
                ShadowSystemClock.advanceBy(Duration.ofHours(1))
                hub.controller.resume()
                shadowOf(Looper.getMainLooper()).idle()
                assertNull(offer())
                hub.controller.pause()
                // With this day added, 25 hours have passed since Later, and the offer must
                // return.
                ShadowSystemClock.advanceBy(Duration.ofHours(24))
                hub.controller.resume()
                until("offer after a day") { offer() != null }
            } finally {
                hub.close()
            }
        }
    }
}
