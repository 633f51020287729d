/*
 * Drives the profile drawer of a signed-in user against the stub server and checks each action it
 * offers. Each test makes a fresh user with newUser, wraps it in a Hub, and reaches the screen
 * through the Hub's view, act and controller members. The Hub is closed in finally, so no screen
 * outlives its test. Results that depend on network work are polled with until, which waits on a
 * labelled condition. Immediate effects, such as the clipboard or a started activity, are asserted
 * directly.
 */
package com.example.simplemessenger.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.UserIdFormatter
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
class ProfileDrawerTest {
    @Test
    fun drawerShowsProfileAndRunsItsActions() {
        val me = runBlocking { newUser("Профиль") }
        val hub = Hub(me, "Профиль")
        try {
            hub.view<View>(R.id.btnMenuProfile).performClick()
            // The login is expected to begin with the name given to newUser followed by an
            // underscore, so this text and that name must change together.
            until("profile") { hub.view<TextView>(R.id.tvProfileLogin).text.startsWith("Логин: Профиль_") }
            // Only the shape of the date is checked: a two-digit day and month and a four-digit
            // year. The test therefore passes on whatever day it runs.
            assertTrue(hub.view<TextView>(R.id.tvProfileRegDate).text.matches(Regex("Дата регистрации: \\d\\d\\.\\d\\d\\.\\d{4}")))
            until("update status") { hub.view<TextView>(R.id.tvProfileUpdateStatus).text == str(R.string.profile_update_current) }
            until("share QR") { hub.view<ImageView>(R.id.ivProfileShareQr).drawable is BitmapDrawable }
            until("cache size") { hub.view<TextView>(R.id.tvProfileCacheSize).text.isNotBlank() }

            hub.view<View>(R.id.cardProfileId).performClick()
            // The clipboard is read right after the click with no wait. A null clip fails here
            // with a NullPointerException instead of an assertion message.
            val clip = appContext.getSystemService(ClipboardManager::class.java).primaryClip!!
            // The copied text is the formatted display id, not the raw numeric id.
            assertEquals(UserIdFormatter.formatDisplayId(me.id), clip.getItemAt(0).text.toString())

            // The picker (GetContent) answers with a picture; it is uploaded as the avatar, then removed.
            val picture = File(appContext.cacheDir, "picked.png")
            // Writes a real 64 by 48 PNG filled with red, so whatever decodes the picked file gets
            // a valid image.
            picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            hub.view<View>(R.id.btnProfileChangeAvatar).performClick()
            val pick = shadowOf(hub.act).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Delivers RESULT_OK with the file's Uri to the captured request intent, as the picker
            // would.
            shadowOf(hub.act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            until("uploaded") { ShadowToast.getTextOfLatestToast() == str(R.string.profile_avatar_updated) }
            // A missing avatar_revision counts as 0, so this check needs the server to report a
            // positive revision after the upload.
            assertTrue((runBlocking { ApiClient.api.getMe() }.avatar_revision ?: 0) > 0)
            hub.view<View>(R.id.btnProfileRemoveAvatar).performClick()
            until("removed") { ShadowToast.getTextOfLatestToast() == str(R.string.profile_avatar_removed) }
            assertEquals(0, runBlocking { ApiClient.api.getMe() }.avatar_revision ?: 0)

            // Writes a 20,000-byte file under the attachments cache directory. The wait after
            // clearing needs both the toast and this file's absence.
            val junk = File(appContext.cacheDir, "attachments/e2_x.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(20_000)) }
            hub.view<View>(R.id.btnProfileClearCache).performClick()
            confirmLatestDialog()
            until("cache cleared") { ShadowToast.getTextOfLatestToast() == str(R.string.profile_cache_cleared) && !junk.exists() }
        } finally {
            hub.close()
        }
    }

    @Test
    fun logoutFromTheDrawer() {
        val me = runBlocking { newUser("Выход") }
        val hub = Hub(me, "Выход")
        try {
            hub.view<View>(R.id.btnMenuProfile).performClick()
            hub.view<View>(R.id.btnLogout).performClick()
            // The activity's finishing state and the cleared token are checked with no wait after
            // the click.
            assertTrue(hub.act.isFinishing)
            assertNull(ApiClient.accessTokenOrNull())
            val login = shadowOf(hub.act).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component?.className)
            // Masking with FLAG_ACTIVITY_CLEAR_TASK tests that flag alone, whatever other flags
            // the intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val prefs = appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)
            // The stored session keys are polled, not checked at once, so their removal may land
            // after the click returns.
            until("session cleared") { !prefs.contains("user_id") && !prefs.contains("access_token") }
        } finally {
            hub.close()
        }
    }
}
