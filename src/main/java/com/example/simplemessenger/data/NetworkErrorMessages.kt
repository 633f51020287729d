/*
 * Turns any Throwable from a network call into a Russian message for the user. It first walks the
 * cause chain for a known TLS, timeout, DNS, connection or JSON parse exception and returns that
 * type's fixed text. Otherwise it reads the top-level exception's message if it is an IOException,
 * or returns a generic hint.
 */
package com.example.simplemessenger.data

import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Человекочитаемые сообщения для сбоев сети, TLS и парсинга.
 */
object NetworkErrorMessages {

    fun userMessage(e: Throwable): String {
        // Walk the cause chain: at most 8 levels, stopping on a cycle.
        val seen = HashSet<Throwable>()
        var c: Throwable? = e
        var i = 0
        // The outermost matching exception decides the text; for example, a ConnectException
        // wrapping an SSLException yields the connection message, not the SSL/TLS one.
        while (c != null && i < 8 && seen.add(c)) {
            when (c) {
                is SSLException ->
                    return "SSL/TLS: не удалось установить защищённое соединение. Отключите VPN или попробуйте другую сеть."
                is SocketTimeoutException ->
                    return "Таймаут: сервер не ответил вовремя. Отключите VPN или проверьте, что сервер запущен."
                is UnknownHostException ->
                    return "DNS: имя сервера не разрешилось. Часто так бывает с VPN — отключите его или смените сеть."
                is ConnectException ->
                    return "Подключение отклонено. Проверьте HTTPS-домен мессенджера и отключите VPN, если он режет 443."
                is JsonSyntaxException ->
                    return "Сервер ответил не в формате API. Проверьте, что на VPS запущен мессенджер-бэкенд."
            }
            c = c.cause
            i++
        }
        // Only the original exception is checked here, not its causes.
        return when (e) {
            is IOException -> {
                val raw = e.message.orEmpty()
                when {
                    // A message starting with ALL_BASES_404: already carries the user text,
                    // returned with the prefix removed and trimmed.
                    raw.startsWith("ALL_BASES_404:") ->
                        raw.removePrefix("ALL_BASES_404:").trim()
                    raw.contains("failover: HTTP 404") ->
                        "Сервер отвечает 404 — маршрут /api не найден. Откройте на ПК: https://messenger.example/api/health. " +
                            "Если 404 — исправьте nginx для домена мессенджера."
                    else -> {
                        // Caps the raw message at 160 characters; a null or blank message gives
                        // the plain "Ошибка сети" text instead.
                        val short = raw.trim().take(160)
                        (if (short.isNotEmpty()) "Сеть: $short" else "Ошибка сети") +
                            ". Попробуйте без VPN или через другую Wi\u2011Fi/мобильный интернет."
                    }
                }
            }
            else ->
                "Не удаётся связаться с сервером. Попробуйте отключить VPN или сменить сеть."
        }
    }
}
