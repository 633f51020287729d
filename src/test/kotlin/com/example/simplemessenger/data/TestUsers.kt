package com.example.simplemessenger.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.util.Base64
import java.util.UUID

/** A user registered on the stub server under a fresh login; [act] makes their token the bearer of the next calls. */
class TestUser(val id: Int, private val token: String) {
    fun act() = ApiClient.setAccessToken(token)
}

suspend fun newUser(name: String): TestUser {
    val login = name + "_" + UUID.randomUUID().toString().take(8)
    ApiClient.setAccessToken(null)
    ApiClient.api.register(RegisterRequest(name, login, "secret1"))
    val session = ApiClient.api.login(LoginRequest(login, "secret1"))
    return TestUser(session.user_id!!, session.access_token!!)
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

fun pem(key: PublicKey) =
    "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.encoded) + "\n-----END PUBLIC KEY-----"
