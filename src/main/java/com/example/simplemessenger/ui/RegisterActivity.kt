/*
 * Registration screen that checks three text fields, sends a register request off the main thread,
 * and then returns to the main thread to show the result. Only a successful response that carries
 * a user_id leads to the login screen and closes this activity. Every other result keeps the user
 * here and shows a toast. HTTP errors are turned into messages from the server's JSON "error"
 * field and the status code, and other exceptions go through NetworkErrorMessages.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.NetworkErrorMessages
import com.example.simplemessenger.data.RegisterRequest
import com.example.simplemessenger.update.AppUpdatePromptHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class RegisterActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // Posting waits until the view's message queue runs, and isFinishing skips the prompt if
        // the activity closed in the meantime.
        window.decorView.post {
            if (!isFinishing) AppUpdatePromptHelper.resumePendingInstallIfNeeded(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // This runs in onCreate, so it comes before any button click can use ApiClient.api.
        ApiClient.initFromPrefs(this)

        window.decorView.post {
            if (!isFinishing) AppUpdatePromptHelper.maybeOfferUpdate(this)
        }

        val etName = findViewById<EditText>(R.id.etName)
        val etLogin = findViewById<EditText>(R.id.etLogin)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val btnGoToLogin = findViewById<Button>(R.id.btnGoToLogin)

        btnRegister.setOnClickListener {
            // Name and login are trimmed, but the password is kept exactly as typed, so its spaces
            // count.
            val name = etName.text.toString().trim()
            val login = etLogin.text.toString().trim()
            val password = etPassword.text.toString()

            // A name or login made only of spaces is empty after trimming and is rejected here
            // without any request.
            if (name.isEmpty() || login.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Заполни все поля", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val resp = ApiClient.api.register(RegisterRequest(name, login, password))

                    withContext(Dispatchers.Main) {
                        // The activity may have been finished while the request ran, so there is
                        // then no toast and no navigation.
                        if (isFinishing) return@withContext
                        if (resp.success && resp.user_id != null) {
                            Toast.makeText(
                                this@RegisterActivity,
                                "Регистрация успешна, войди в аккаунт",
                                Toast.LENGTH_SHORT
                            ).show()

                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            // A response with success true but no user_id is still treated as a
                            // failure and shown longer, and a response with success false and a
                            // null error gets the generic text.
                            val msg = if (resp.success)
                                "Сервер ответил без user_id — проверьте бэкенд"
                            else
                                resp.error ?: "Ошибка регистрации"

                            val duration = if (resp.success) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                            Toast.makeText(this@RegisterActivity, msg, duration).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        if (isFinishing) return@withContext
                        val friendly = try {
                            if (e is HttpException) {
                                val raw = try {
                                    // Reading the error body can throw, which leaves raw null, so
                                    // code is null and the message falls back to the HTTP status.
                                    e.response()?.errorBody()?.string()
                                } catch (ignored: Exception) {
                                    null
                                }

                                // Error code from the server's JSON body, if any
                                val code = try {
                                    if (raw.isNullOrBlank()) null
                                    else Gson().fromJson(raw, JsonObject::class.java).get("error")?.asString
                                } catch (ignored: Exception) {
                                    null
                                }

                                when {
                                    code == "missing_fields" -> "Заполни все поля"
                                    code == "login_exists" -> "Логин уже занят"
                                    // Order matters: known codes win over 404, so a 404 carrying
                                    // "login_exists" still says the login is taken. A 500 with no
                                    // body gives "Ошибка регистрации (HTTP 500)".
                                    e.code() == 404 ->
                                        "HTTP 404: API не найден. Проверьте nginx и путь /api на сервере."
                                    code == null -> "Ошибка регистрации (HTTP ${e.code()})"
                                    else -> "Сервер: $code"
                                }
                            } else {
                                NetworkErrorMessages.userMessage(e)
                            }
                        } catch (mapErr: Exception) {
                            // If building the message throws, the generic network message is used
                            // instead.
                            Log.e("NET", "register error mapping failed", mapErr)
                            NetworkErrorMessages.userMessage(e)
                        }

                        // The base URL is logged to show which server the failed request went to.
                        Log.e("NET", "register failed base=${ApiClient.currentBaseUrl}", e)
                        Toast.makeText(this@RegisterActivity, friendly, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        btnGoToLogin.setOnClickListener {
            // Finishing this activity means Back from the login screen does not return here.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}
