/*
 * Runs the login screen: it checks the entered credentials and calls the login API on the IO
 * dispatcher, then handles the result on the main thread. On success it stores the session in
 * shared preferences and through the app container, sets the API token, connects the websocket,
 * and starts key and push-token setup in the application scope. It then opens ContactsActivity and
 * finishes. A failure becomes a toast, and HTTP errors are mapped from the JSON "error" field of
 * the response body.
 */
package com.example.simplemessenger.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.FcmTokenRequest
import com.example.simplemessenger.data.LoginRequest
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.NetworkErrorMessages
import com.example.simplemessenger.data.PublicKeySync
import com.example.simplemessenger.update.AppUpdatePromptHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // Posting to the decor view defers the pending-install check until the window is laid out,
        // and the isFinishing guard skips it if the activity is already closing.
        window.decorView.post {
            if (!isFinishing) {
                AppUpdatePromptHelper.resumePendingInstallIfNeeded(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any ApiClient.api call below, so requests use the base URL and token
        // restored from preferences.
        ApiClient.initFromPrefs(this)

        val prefs = getSharedPreferences("jambo", MODE_PRIVATE)

        setContentView(R.layout.activity_login)

        // Запрос POST_NOTIFICATIONS и предложение обновления откладываем до отрисовки окна.
        window.decorView.post {
            if (isFinishing) return@post
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
            AppUpdatePromptHelper.maybeOfferUpdate(this)
        }

        val etLogin = findViewById<EditText>(R.id.etLogin)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val btnGoToRegister = findViewById<Button>(R.id.btnGoToRegister)

        btnLogin.setOnClickListener {
            // Only the login is trimmed, so leading or trailing spaces in the password are sent as
            // typed.
            val login = etLogin.text.toString().trim()
            val password = etPassword.text.toString()

            if (login.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Введи логин и пароль", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The network call runs on IO, and every toast, preference write and navigation step
            // is switched back to Main.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = ApiClient.api.login(
                        LoginRequest(
                            login = login,
                            password = password
                        )
                    )

                    withContext(Dispatchers.Main) {
                        // The activity may have finished while the request was in flight, for
                        // example after the register button was tapped, so UI work is skipped
                        // then.
                        if (isFinishing) return@withContext
                        // Both checks are required. A response with success true but a null
                        // user_id falls into the else branch and shows response.error, or the
                        // default text.
                        if (response.success && response.user_id != null) {
                            Toast.makeText(this@LoginActivity, "Вход успешен", Toast.LENGTH_SHORT).show()

                            val userId = response.user_id
                            val userName = response.name ?: ""

                            // The token is stored here exactly as returned, possibly null, and
                            // apply() writes it to disk asynchronously.
                            prefs.edit().apply {
                                putInt("user_id", userId)
                                putString("user_name", userName)
                                putString("access_token", response.access_token)
                                apply()
                            }

                            // The application scope lets the save finish after this activity is
                            // closed. Here a missing login falls back to the typed one, and a null
                            // token becomes an empty string.
                            SimpleMessengerApp.instance.applicationScope.launch {
                                SimpleMessengerApp.instance.appContainer.saveSessionUseCase(
                                    userId = userId,
                                    login = response.login ?: login,
                                    name = userName,
                                    accessToken = response.access_token.orEmpty()
                                )
                            }
                            // The token is set before ensureConnected and before the FCM upload
                            // that follow in this method.
                            ApiClient.accessToken = response.access_token
                            MessengerWebSocket.ensureConnected(this@LoginActivity)

                            // The key pair must exist before its public key is uploaded, so the
                            // two calls run in sequence. Any failure is swallowed so that login
                            // still proceeds.
                            SimpleMessengerApp.instance.applicationScope.launch {
                                try {
                                    SoftwareE2eRsaKeys.ensureKeyPair(this@LoginActivity)
                                    PublicKeySync.uploadMyPublicKey(this@LoginActivity)
                                } catch (_: Exception) {
                                }
                            }

                            // The token arrives asynchronously, possibly after finish(), so the
                            // upload runs in the application scope using the userId captured here.
                            val tokenTask = FirebaseMessaging.getInstance().token
                            tokenTask.addOnSuccessListener { token ->
                                Log.d("FCM", "token received")

                                // отправка на сервер (через coroutine)
                                SimpleMessengerApp.instance.applicationScope.launch {
                                    try {
                                        // A null token makes token!! throw, and the catch below
                                        // only prints that exception.
                                        ApiClient.api.saveFcmToken(FcmTokenRequest(userId, token!!))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }.addOnFailureListener { e ->
                                Log.e("FCM", "token error", e)
                            }
                            // The user id and name are passed as extras, and finish() removes the
                            // login screen from the back stack.
                            val intent = Intent(this@LoginActivity, ContactsActivity::class.java)
                            intent.putExtra("user_id", userId)
                            intent.putExtra("user_name", userName)
                            startActivity(intent)
                            finish()
                        } else {
                            Toast.makeText(
                                this@LoginActivity,
                                response.error ?: "Ошибка входа",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()

                    withContext(Dispatchers.Main) {
                        if (isFinishing) return@withContext
                        // For example, a body of {"error":"invalid_credentials"} gives the
                        // wrong-credentials text, {"error":"rate"} shows "rate", and an empty or
                        // unreadable body gives "HTTP 401" for a 401 response.
                        val msg = if (e is HttpException) {
                            val body = try {
                                e.response()?.errorBody()?.string()
                            } catch (_: Exception) {
                                null
                            }
                            try {
                                val parsed = body?.takeIf { it.isNotBlank() }
                                    ?.let { Gson().fromJson(it, JsonObject::class.java) }
                                // A JSON null or non-string error value makes asString throw,
                                // which the catch below turns into "HTTP <code>".
                                val code = parsed?.get("error")?.asString
                                when (code) {
                                    "invalid_credentials" -> "Неверный логин или пароль"
                                    "unauthorized" -> "Требуется вход в аккаунт"
                                    null -> "HTTP ${e.code()}"
                                    else -> code
                                }
                            } catch (_: Exception) {
                                "HTTP ${e.code()}"
                            }
                        } else {
                            // Non-HTTP failures, such as connection or timeout errors, get their
                            // text from NetworkErrorMessages.
                            NetworkErrorMessages.userMessage(e)
                        }
                        // The base URL is logged so a failure can be matched to the server that
                        // was contacted.
                        Log.e("NET", "login failed base=${ApiClient.currentBaseUrl}", e)
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        btnGoToRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            // Finishing here means that leaving the register screen does not return to this
            // instance.
            finish()
        }
    }
}
