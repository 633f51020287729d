/*
 * Walks a fresh account through the stub server: register, log in, and read getMe with the
 * returned token. It then checks that a bogus bearer and a wrong password both end in HTTP 401.
 */
package com.example.simplemessenger.data

import com.example.simplemessenger.AppTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import java.util.UUID

/** Register, log in and read the profile through the app's own ApiClient against the stub server. */
@RunWith(AppTestRunner::class)
class ApiClientAuthTest {
    @Test
    fun registerLoginMeAndRejections() = runBlocking {
        // A random 8-character suffix keeps the login unique, because one stub server serves every
        // test in the JVM.
        val login = "auth_" + UUID.randomUUID().toString().take(8)
        // Registration runs with no bearer, clearing any token left by an earlier test.
        ApiClient.setAccessToken(null)
        val reg = ApiClient.api.register(RegisterRequest("Тест", login, "secret1"))
        assertTrue(reg.success && reg.user_id != null)

        val session = ApiClient.api.login(LoginRequest(login, "secret1"))
        assertEquals(reg.user_id, session.user_id)
        ApiClient.setAccessToken(session.access_token)
        val me = ApiClient.api.getMe()
        assertEquals(listOf(reg.user_id, login, "Тест"), listOf(me.id, me.login, me.name))

        // A bad bearer gets 401; login ignores it, and a wrong password fails.
        ApiClient.setAccessToken("not-a-token")
        assertEquals(401, assertThrows(HttpException::class.java) { runBlocking { ApiClient.api.getMe() } }.code())
        // The invalid token is still set here, so this 401 comes from the wrong password alone.
        assertEquals(401, assertThrows(HttpException::class.java) {
            runBlocking { ApiClient.api.login(LoginRequest(login, "wrong")) }
        }.code())
        // Leaves the shared client without a token for later tests.
        ApiClient.setAccessToken(null)
    }
}
