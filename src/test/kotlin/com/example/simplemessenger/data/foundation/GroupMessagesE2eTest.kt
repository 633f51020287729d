/*
 * Runs a group messaging round trip against the server. User a creates a group, and b and c each
 * sync and accept their invite. Then a encrypts one text only for the members whose public key the
 * server holds, and sends it. Each member syncs and reads the thread. b gets the plain text
 * because the device's key pair is b's. c uploaded no key, so c gets the no-key warning text.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.crypto.GroupMessageCipher
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.PublicKeyRequest
import com.example.simplemessenger.data.PublicKeySync
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.data.pem
import com.example.simplemessenger.data.rsa
import com.example.simplemessenger.domain.CreateGroupUseCase
import com.example.simplemessenger.domain.InviteUserToGroupUseCase
import com.example.simplemessenger.domain.ObserveGroupInvitesUseCase
import com.example.simplemessenger.domain.ObserveGroupMessagesUseCase
import com.example.simplemessenger.domain.RespondGroupInviteUseCase
import com.example.simplemessenger.domain.SendGroupMessageUseCase
import com.example.simplemessenger.domain.SyncGroupDetailUseCase
import com.example.simplemessenger.domain.SyncGroupInvitesUseCase
import com.example.simplemessenger.domain.SyncGroupMessagesUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class GroupMessagesE2eTest {

    @Test
    fun invitedMembersReadTheEncryptedMessageOrGetNoKeyWarning() = runBlocking {
        val (a, b, c) = listOf(newUser("Анна"), newUser("Борис"), newUser("Вера"))
        // Every use case below shares this one repository over the app's database. Each group of
        // calls comes right after the act() of the user it speaks for.
        val repo = DefaultGroupsRepository(appContext, MessengerDatabase.get(appContext))
        a.act()
        // The !! fails the test at once if creating the group returns null.
        val group = CreateGroupUseCase(repo)(a.id, "Семья")!!
        // The order matters for each invitee: a invites, then the invitee syncs invites before
        // observing them. The flow's first value must hold exactly one invite, or single() throws.
        for (u in listOf(b, c)) {
            a.act()
            assertTrue(InviteUserToGroupUseCase(repo)(group.id, u.id))
            u.act()
            SyncGroupInvitesUseCase(repo)(u.id)
            val invite = ObserveGroupInvitesUseCase(repo)(u.id).first().single()
            assertEquals(group.id, invite.groupId)
            // Accepting is what makes the invitee count as an active member when a later filters
            // the members.
            assertTrue(RespondGroupInviteUseCase(repo)(u.id, invite.inviteId, "accept"))
        }
        // The device's key pair is B's (the app decrypts as B); A's is made here; C uploads none.
        b.act()
        PublicKeySync.uploadMyPublicKey(appContext)
        // A's key pair is made in the test so that its public half can be given to the cipher as
        // the sender key. It is uploaded only after a.act().
        val aKeys = rsa()
        a.act()
        ApiClient.api.setPublicKey(PublicKeyRequest(pem(aKeys.public)))

        // A seals the text for every other active member with a key on the server, then sends it.
        val others = SyncGroupDetailUseCase(repo)(a.id, group.id)!!.members.filter { it.status == "active" && it.userId != a.id }
        assertEquals(setOf(b.id, c.id), others.map { it.userId }.toSet())
        // mapNotNull drops any member whose server reply has no PEM. So c, who uploaded none, is
        // expected to get no sealed copy.
        val keys = others.mapNotNull { m -> ApiClient.api.getPublicKey(m.userId).public_key_pem?.let { m.userId to it } }.toMap()
        // The !! fails the test if the cipher returns null.
        val sealed = GroupMessageCipher.encryptUtf8("Привет всем", keys, a.id, aKeys.public)!!
        SendGroupMessageUseCase(repo)(a.id, group.id, sealed)

        // Syncs the thread as u before reading it. single() requires exactly one message in the
        // first observed list.
        suspend fun textFor(u: TestUser): String {
            u.act()
            SyncGroupMessagesUseCase(repo)(u.id, group.id)
            return ObserveGroupMessagesUseCase(repo)(u.id, group.id).first().single().text
        }
        assertEquals("Привет всем", textFor(b))
        // c's copy has no key entry, so the app shows its warning text in place of the message.
        assertEquals("⚠ Нет ключа для текущего участника", textFor(c))
    }
}
