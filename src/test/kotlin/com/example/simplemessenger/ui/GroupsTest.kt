/*
 * Drives the hub's groups page, the group chat and the group details screens under Robolectric,
 * while the other users act through direct HTTP calls (callAs) to the runner's stub server. Each
 * test signs in the first user through Hub and waits on the main looper with until for each UI
 * change. Screens the app starts are rebuilt from their recorded intents by start. start also
 * keeps each controller in opened, so that close can destroy those screens before the hub.
 * answerDialog and confirmLatestDialog fill and confirm the latest AlertDialog.
 */
package com.example.simplemessenger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.crypto.GroupAttachmentCipher
import com.example.simplemessenger.crypto.GroupMessageCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.UserIdFormatter
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.data.pem
import com.example.simplemessenger.data.rsa
import com.example.simplemessenger.security.AppLockManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyPair

/** Groups: the hub's groups page, the group chat and the group details, against the stub server. */
@RunWith(AppTestRunner::class)
class GroupsTest {
    /**
     * Controllers built by start, in start order. close tears them down. The details test reads
     * opened.last() as the details screen, because that screen is the last one started.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Throws JSONException when a reply body is not a JSON object, which fails the test at that
     * call.
     */
    private fun json(s: String) = JSONObject(s)

    /** Creates a group as [token]'s user: (id, join code). */
    private fun createAs(token: String, name: String): Pair<Int, String> =
        json(callAs(token, "POST", "/api/groups", JSONObject().put("name", name).toString())).getJSONObject("group")
            .let { it.getInt("id") to it.getString("join_code") }

    /**
     * The code is put straight into the JSON body. Callers pass either a code returned by createAs
     * or a literal test string.
     */
    private fun joinAs(token: String, code: String) = callAs(token, "POST", "/api/groups/join", """{"code":"$code"}""")

    /**
     * Both return (name text, row view) pairs from the laid-out list through Hub.rows, each
     * reading the name from its own TextView id.
     */
    private fun groupRows(hub: Hub) = hub.rows(R.id.rvGroups, R.id.tvGroupName)
    private fun inviteRows(hub: Hub) = hub.rows(R.id.rvGroupInvites, R.id.tvInviteTitle)

    /** Types [text] into the latest dialog's field and confirms it. */
    private fun answerDialog(text: String) {
        // Depth-first search for the first EditText under v. It returns null only when the whole
        // tree has none, and the !! below then fails the test.
        fun find(v: View): EditText? =
            v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The cast requires the latest dialog to be an androidx AlertDialog; any other dialog type
        // throws ClassCastException.
        find((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!.setText(text)
        confirmLatestDialog()
    }

    /**
     * Looks only at the latest toast, so an earlier toast that has since been replaced no longer
     * matches.
     */
    private fun toastIs(id: Int) = ShadowToast.getTextOfLatestToast() == str(id)

    /**
     * Two overloads because list rows are Views and screens are Activities. performClick runs the
     * click listener synchronously.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Starts the activity [intent] names, as the app started it. */
    private inline fun <reified A : Activity> start(intent: Intent): A {
        // Fails fast when the app started a different screen than the caller expects. For example,
        // a tap that started ChatActivity instead of GroupChatActivity stops here instead of
        // failing later inside setup.
        assertEquals(A::class.java.name, intent.component?.className)
        // setup() drives the activity through create, start and resume until it is visible. The
        // controller is recorded before it is returned.
        return Robolectric.buildActivity(A::class.java, intent).setup().also { opened += it }.get()
    }

    /** The groups page (hub page 1), a tap on [name]: the group chat the tap starts. */
    private fun openChat(hub: Hub, name: String): GroupChatActivity {
        // The same button the first test presses to reach the groups page.
        hub.act.click(R.id.btnMenuWip)
        // Loops the main looper until the server's group list reaches the page.
        until("$name listed") { groupRows(hub).any { it.first == name } }
        groupRows(hub).first { it.first == name }.second.performClick()
        // Takes the intent the row tap recorded on the hub, which consumes it from the
        // started-activity queue.
        return start(shadowOf(hub.act).nextStartedActivity)
    }

    private fun close(hub: Hub) {
        // Activities already destroyed are skipped. Child screens go down before the hub, which
        // also shuts the WebSocket.
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        hub.close()
    }

    @Test
    fun groupsPageCreatesJoinsAnswersInvitesAndOpensTheChat() {
        // newUser is called inside runBlocking. Three accounts: the hub's own user, the owner of a
        // second group, and an inviter.
        val (me, b, c) = runBlocking { listOf(newUser("Ася"), newUser("Борис"), newUser("Вера")) }
        val (bt, ct) = b.token() to c.token()
        // The second user creates this group before the hub opens, so the first user can enter it
        // only by its join code.
        val (_, code) = createAs(bt, "Клуб Бориса")
        val hub = Hub(me, "Ася")
        try {
            hub.act.click(R.id.btnMenuWip)
            // Both empty-state views visible means the first user starts with no groups and no
            // invites.
            until("empty page") { hub.view<View>(R.id.tvGroupsEmpty).isVisible && hub.view<View>(R.id.tvInvitesEmpty).isVisible }

            // Create: a blank name is refused; a name makes the group, Ася its owner.
            hub.act.click(R.id.btnCreateGroup)
            // A whitespace-only name. The refusal toast is checked right after the dialog closes,
            // with no until wait.
            answerDialog("   ")
            assertTrue(toastIs(R.string.groups_create_name_invalid))
            hub.act.click(R.id.btnCreateGroup)
            answerDialog("Мой клуб")
            // Exact list equality, so the page shows exactly one group.
            until("created") { groupRows(hub).map { it.first } == listOf("Мой клуб") }
            assertTrue(groupRows(hub)[0].second.findViewById<TextView>(R.id.tvGroupMeta).text.contains(str(R.string.groups_owner_label)))

            // Join by code: the server refuses an unknown code, Борис's code joins his group.
            hub.act.click(R.id.btnJoinGroup)
            answerDialog("NOSUCH99")
            // Waits with until here, unlike the blank name, because this refusal comes back from
            // the server.
            until("unknown code") { toastIs(R.string.groups_join_code_invalid) }
            hub.act.click(R.id.btnJoinGroup)
            answerDialog(code)
            // Compared as sets, since the test does not fix the order of rows.
            until("joined") { groupRows(hub).map { it.first }.toSet() == setOf("Мой клуб", "Клуб Бориса") }

            // Вера invites Асю to two groups (realtime): one accepted, one declined.
            for (name in listOf("Вера 1", "Вера 2")) {
                // Both calls run as the inviter. createAs(...).first is the new group's id, and
                // the first user's id goes into user_id.
                callAs(ct, "POST", "/api/groups/${createAs(ct, name).first}/invite", """{"user_id":${me.id}}""")
            }
            // The hub reloads nothing here; the two invites have to reach the open page on their
            // own.
            until("two invites") { inviteRows(hub).size == 2 }
            // Row 0's body is the invite text formatted with the inviter's name.
            assertEquals(appContext.getString(R.string.groups_invite_body_fmt, "Вера"), inviteRows(hub)[0].second.findViewById<TextView>(R.id.tvInviteBody).text)
            inviteRows(hub).first { it.first == "Вера 1" }.second.click(R.id.btnInviteAccept)
            // Accepting must both remove that invite and add its group to the group rows.
            until("accepted") { inviteRows(hub).map { it.first } == listOf("Вера 2") && groupRows(hub).any { it.first == "Вера 1" } }
            inviteRows(hub)[0].second.click(R.id.btnInviteDecline)
            until("declined") { hub.view<View>(R.id.tvInvitesEmpty).isVisible }

            // A tap opens the group chat with the group's id and name.
            val intent = openChat(hub, "Мой клуб").intent
            val items = json(callAs(me.token(), "GET", "/api/groups")).getJSONArray("items")
            // single fails if the server lists zero groups, or more than one group, with this
            // name.
            val mine = (0 until items.length()).map { items.getJSONObject(it) }.single { it.getString("name") == "Мой клуб" }
            // The extras must carry the server's id for the group and its name.
            assertEquals(mine.getInt("id") to "Мой клуб", intent.getIntExtra("group_id", -1) to intent.getStringExtra("group_name"))
        } finally {
            close(hub)
        }
    }

    @Test
    fun groupChatSyncsLiveSendsEncryptedTextAndFilesOpensThemAndObeysMute() {
        val (me, b, c) = runBlocking { listOf(newUser("Ася"), newUser("Борис"), newUser("Вера")) }
        val (bt, ct) = b.token() to c.token()
        // Key pairs for the two other members. Their public keys are uploaded so the app can
        // encrypt for them.
        val (bKey, cKey) = rsa() to rsa()
        for ((t, k) in listOf(bt to bKey, ct to cKey)) {
            callAs(t, "POST", "/api/user/public_key", JSONObject().put("public_key_pem", pem(k.public)).toString())
        }
        // Creates the app's own key pair if needed. myPem is its public key, which sendAs uses
        // when another user writes.
        SoftwareE2eRsaKeys.ensureKeyPair(appContext)
        val myPem = SoftwareE2eRsaKeys.publicKeyPem(appContext)!!
        val (gid, code) = createAs(bt, "Семья")
        joinAs(me.token(), code)
        joinAs(ct, code)
        fun sendAs(token: String, from: Int, key: KeyPair, text: String) {
            // Recipients are every member except the sender. For example, when the inviter sends,
            // the map holds only the first and second users' keys.
            val others = mapOf(me.id to myPem, b.id to pem(bKey.public), c.id to pem(cKey.public)) - from
            val enc = GroupMessageCipher.encryptUtf8(text, others, from, key.public)
            callAs(token, "POST", "/api/groups/$gid/messages", JSONObject().put("text", enc).toString())
        }
        // Reads the last item of the history as the newest message; an empty history throws here.
        fun lastOnServer() = json(callAs(bt, "GET", "/api/groups/$gid/messages")).getJSONArray("items").let { it.getJSONObject(it.length() - 1) }
        sendAs(bt, b.id, bKey, "привет всем")

        val hub = Hub(me, "Ася")
        try {
            val chat = openChat(hub, "Семья")
            val rv = chat.findViewById<RecyclerView>(R.id.rvGroupMessages)
            // Each row has either the own-message or the other-message text view, and texts reads
            // whichever one exists.
            fun texts() = rv.laidOutRows().map {
                (it.findViewById<TextView>(R.id.tvGroupMessageTextMe) ?: it.findViewById(R.id.tvGroupMessageTextOther)).text.toString()
            }
            // History synced from the server and decrypted, with its sender; then Вера's message arrives live.
            until("history") { texts() == listOf("привет всем") }
            // The decrypted history row must name its sender.
            assertEquals("Борис", rv.laidOutRows()[0].findViewById<TextView>(R.id.tvGroupMessageSenderOther).text.toString())
            // Sent while the chat is open, so it has to arrive without reopening the screen.
            sendAs(ct, c.id, cKey, "и я тут")
            until("live") { texts() == listOf("привет всем", "и я тут") }

            // Text goes encrypted to every member and to Ася herself.
            chat.etMessage.setText("Ася на связи")
            chat.click(R.id.btnSendGroupMessage)
            // Waits for both the new row and the cleared composer.
            until("sent") { texts().last() == "Ася на связи" && chat.etMessage.text.isEmpty() }
            val sent = lastOnServer().getString("text")
            // Only the prefix is checked here; the loop below proves the content.
            assertTrue(sent.startsWith("GE2:"))
            for ((uid, k) in listOf(b.id to bKey, c.id to cKey)) {
                // Each other member must recover the plain text with nothing but their own private
                // key.
                assertEquals("Ася на связи", GroupMessageCipher.decryptIfNeeded(sent, uid, listOf(k.private)))
            }

            // A file goes encrypted (GE2F1); its name travels in the encrypted text.
            val plain = File(appContext.cacheDir, "note.txt").apply { writeText("секретный файл") }
            chat.click(R.id.btnAttachGroupMessage)
            // Answers the file picker the attach button started, handing back a file URI as the
            // result.
            shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(plain)))
            // The file's row shows a paperclip followed by the file name.
            until("file sent") { texts().last().startsWith("📎 note.txt") }
            val file = lastOnServer()
            // The third member downloads the stored blob by the message id.
            val blob = File(appContext.cacheDir, "blob").apply { writeBytes(callAsBytes(ct, "GET", "/api/groups/messages/${file.getInt("id")}/file")) }
            val out = File(appContext.cacheDir, "out")
            // The decryption returns a success flag; its last argument is passed as null here.
            assertTrue(GroupAttachmentCipher.decryptFileToPlainFile(blob, out, c.id, listOf(cKey.private), null))
            assertEquals("секретный файл", out.readText())

            // Tapping it downloads, decrypts and opens it through the FileProvider.
            rv.laidOutRows().last().performClick()
            // peek leaves the intent queued, so the next line can still take it.
            until("viewer") { shadowOf(chat).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val view = shadowOf(chat).nextStartedActivity
            assertEquals("${appContext.packageName}.fileprovider", view.data?.authority)
            // The plain copy is named after the message id and the file name, inside
            // group_attachments_plain.
            assertEquals("секретный файл", File(appContext.cacheDir, "group_attachments_plain/${file.getInt("id")}_note.txt").readText())

            // Борис (owner) mutes Асю: the composer closes live.
            callAs(bt, "POST", "/api/groups/$gid/members/${me.id}/mute", """{"muted":true}""")
            until("write disabled") { !chat.etMessage.isEnabled && chat.etMessage.hint == str(R.string.groups_write_disabled) }
        } finally {
            close(hub)
        }
    }

    @Test
    fun groupDetailsInviteMuteBanAndDelete() {
        val (me, b, c) = runBlocking { listOf(newUser("Ася"), newUser("Борис"), newUser("Вера")) }
        val (bt, ct) = b.token() to c.token()
        // Here the first user owns the group, so the details screen shows owner actions.
        val (gid, code) = createAs(me.token(), "Совет")
        joinAs(bt, code)
        val hub = Hub(me, "Ася")
        try {
            val chat = openChat(hub, "Совет")
            chat.click(R.id.toolbarGroupChat)
            // Kept so the result of the details screen can be delivered back to the chat at the
            // end.
            val detailsIntent = shadowOf(chat).nextStartedActivityForResult.intent
            val details = start<GroupDetailsActivity>(detailsIntent)
            // Back from the background, the details screen asks for the app lock like the app's other screens.
            AppLockManager.forceLock()
            // opened.last() is the details controller. Pausing and resuming it while locked must
            // start AppUnlockActivity.
            opened.last().pause().resume()
            // Drains the started intents until the queue returns null; any stops at the first
            // match.
            assertTrue(generateSequence { shadowOf(details).nextStartedActivity }.any { it.component?.className == AppUnlockActivity::class.java.name })
            // Unlocks again so that later taps are not blocked by the lock.
            AppLockManager.onUnlockSucceeded()
            fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
            fun members() = details.findViewById<RecyclerView>(R.id.rvGroupMembers).laidOutRows()
                .associateBy { it.findViewById<TextView>(R.id.tvGroupMemberName).text.toString() }
            // When no member row has the name, ?.text is null and toString() gives "null", so
            // startsWith fails and until keeps waiting.
            fun meta(name: String) = members()[name]?.findViewById<TextView>(R.id.tvGroupMemberMeta)?.text.toString()
            until("detail") { text(R.id.tvGroupDetailsName) == "Совет" && members().keys == setOf("Ася", "Борис") }
            assertEquals(appContext.getString(R.string.groups_code_fmt, code), text(R.id.tvGroupDetailsCode))
            assertEquals(str(R.string.groups_all_can_write), text(R.id.tvGroupDetailsMode))

            // Invite Веру by id; the server refuses a second invite, which the user is told.
            details.click(R.id.btnInviteGroupMember)
            // The formatted display id is accepted as input. The retry below passes the raw number
            // and is refused because the invite already exists.
            answerDialog(UserIdFormatter.formatDisplayId(c.id))
            until("invited") { toastIs(R.string.groups_invite_sent) && meta("Вера").startsWith(str(R.string.groups_member_pending)) }
            details.click(R.id.btnInviteGroupMember)
            answerDialog(c.id.toString())
            until("refused") { toastIs(R.string.groups_action_failed) }
            // The invited user reads their first and only invite and accepts it on the server.
            val invite = json(callAs(ct, "GET", "/api/groups/invites")).getJSONArray("items").getJSONObject(0).getString("invite_id")
            callAs(ct, "POST", "/api/groups/invites/$invite/respond", """{"action":"accept"}""")
            until("Вера active") { meta("Вера").startsWith(str(R.string.groups_member_active)) }

            // Mute all and back.
            val muteAll = details.findViewById<TextView>(R.id.btnGroupMuteAll)
            muteAll.performClick()
            // Muting everyone must change both the mode text and the button label.
            until("muted all") { text(R.id.tvGroupDetailsMode) == str(R.string.groups_owner_only_write) && muteAll.text == str(R.string.groups_unmute_all) }
            muteAll.performClick()
            until("unmuted all") { text(R.id.tvGroupDetailsMode) == str(R.string.groups_all_can_write) }

            // Mute Бориса and back.
            fun muteBoris() = members().getValue("Борис").findViewById<TextView>(R.id.btnToggleGroupMemberMute)
            muteBoris().performClick()
            until("Борис muted") { meta("Борис").endsWith(str(R.string.groups_cannot_write)) && muteBoris().text == str(R.string.groups_member_unmute) }
            muteBoris().performClick()
            until("Борис unmuted") { meta("Борис").endsWith(str(R.string.groups_can_write)) }

            // Ban Веру, confirmed.
            members().getValue("Вера").click(R.id.btnBanGroupMember)
            confirmLatestDialog()
            // A banned member's row must also hide its action buttons.
            until("Вера banned") { meta("Вера").startsWith(str(R.string.groups_member_banned)) && !members().getValue("Вера").findViewById<View>(R.id.groupMemberActions).isVisible }

            // Delete, confirmed: result 7101 with the id, the chat closes, the group leaves the groups page.
            details.click(R.id.btnDeleteGroup)
            confirmLatestDialog()
            until("deleted") { details.isFinishing }
            // The result code and the deleted id are what the chat receives.
            assertEquals(7101, shadowOf(details).resultCode)
            assertEquals(gid, shadowOf(details).resultIntent.getIntExtra("group_deleted_id", -1))
            // Hands the details result to the chat through the same request intent; the chat must
            // finish on it.
            shadowOf(chat).receiveResult(detailsIntent, 7101, shadowOf(details).resultIntent)
            assertTrue(chat.isFinishing)
            // The deleted group must also disappear from the hub's groups page.
            until("left the page") { groupRows(hub).isEmpty() && hub.view<View>(R.id.tvGroupsEmpty).isVisible }
        } finally {
            close(hub)
        }
    }
}
