package com.example.simplemessenger.data.local.db

import android.content.Context
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.SimpleMessengerApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class MessengerDatabaseTest {

    /** A new process starts without the cached instance that [MessengerDatabase.get] keeps. */
    private fun forgetInstance() =
        MessengerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    @Test
    fun rowsSurviveReopenAndTablesMatchEntities() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        // The app's start work (session bootstrap) ends first: it uses the same database.
        SimpleMessengerApp.instance.applicationScope.coroutineContext.job.children.forEach { it.join() }
        val group = GroupEntity(7, 42, "Семья", "JOIN42", 7, 3, "Привет", "2025-01-31T12:34:56Z", "owner", true, false)
        val invite = GroupInviteEntity(7, "inv-1", 43, "Работа", 9, 9, "Пётр", "2025-01-31T12:00:00Z")
        val call = CallHistoryEntryEntity(1001, 7, 9, "Пётр", "incoming", false, "missed", 1_000L, null, null, 2_000L, 0)

        // Built as AppContainer builds it: MessengerDatabase.get, file-backed in the app's database dir.
        val db = MessengerDatabase.get(context)
        db.groupDao().upsert(group)
        db.groupInviteDao().upsertAll(listOf(invite))
        db.callHistoryDao().upsert(call)
        // Without room_master_table Room checks every table against its entity (onValidateSchema) on the next open.
        db.openHelper.writableDatabase.execSQL("DROP TABLE room_master_table")
        db.close()
        forgetInstance()

        val reopened = MessengerDatabase.get(context)
        try {
            assertEquals(group, reopened.groupDao().get(7, 42))
            assertEquals(listOf(invite), reopened.groupInviteDao().observeInvites(7).first())
            assertEquals(listOf(call), reopened.callHistoryDao().list(7))
            assertEquals(1, reopened.callHistoryDao().observeMissedCount(7).first())
        } finally {
            reopened.close()
            forgetInstance()
        }
    }
}
