/*
 * Builds one shared OkHttp client and Retrofit ApiService that send every request to the API base
 * that last answered properly, and fall over to the other bases in order when one fails. A
 * failover interceptor rewrites each request's scheme, host and port for each candidate. It asks
 * shouldRetryWithNextBase whether the reply looks like some other server, then stores the base
 * that succeeded in baseUrlRef, which later requests and webSocketUrlOrNull read. An inner
 * interceptor adds the Bearer token from accessToken, which initFromPrefs or setAccessToken must
 * set before authenticated calls. Retrofit and the service are created lazily under a lock on the
 * object.
 */
package com.example.simplemessenger.data

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "SimpleMessengerNet"

    /** Системное свойство с базой API (например, локальный сервер); заменяет список баз ниже. */
    const val BASE_URL_PROPERTY = "simplemessenger.api_base_url"

    /** Базы API в порядке предпочтения; первая используется по умолчанию. */
    private fun defaultBaseUrlCandidates(): List<String> =
        System.getProperty(BASE_URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { listOf(it.trimEnd('/') + "/") } ?: listOf(
            "https://chat.example/",
            "https://chat-backup.example/"
        )

    /**
     * Starts at the first default candidate; the failover interceptor replaces it with the base
     * that last gave a usable response, so it may differ from the Retrofit base URL.
     */
    private val baseUrlRef = AtomicReference(
        defaultBaseUrlCandidates().first().toHttpUrl()
    )

    /** Текущая «рабочая» база (используется и для URL WebSocket). */
    val currentBaseUrl: String
        get() = baseUrlRef.get().toString()

    /**
     * Volatile so a token set on one thread is seen by the network threads that read it in the
     * auth interceptor and in webSocketUrlOrNull.
     */
    @Volatile
    internal var accessToken: String? = null

    /** Тот же access token, что в заголовке Bearer (для URL WebSocket `?token=`). */
    fun accessTokenOrNull(): String? = accessToken

    fun setAccessToken(token: String?) {
        accessToken = token
    }

    /** Полный URL `ws://` / `wss://` для мессенджер-сокета или null без токена. */
    fun webSocketUrlOrNull(): String? {
        // A null, empty or blank token yields null, so no socket URL is built without credentials.
        val token = accessToken?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val origin = currentBaseUrl.trimEnd('/')
        val host = origin.removePrefix("https://").removePrefix("http://")
            .removePrefix("HTTPS://").removePrefix("HTTP://").trimStart('/')
        val scheme = if (origin.startsWith("https", ignoreCase = true)) "wss://" else "ws://"
        // URL-encodes the token so characters such as + or / survive the query string.
        val enc = URLEncoder.encode(token, Charsets.UTF_8.name())
        return "$scheme$host/ws?token=$enc"
    }

    fun initFromPrefs(context: Context) {
        // Only the token is restored; the base URL is not stored and restarts from the defaults.
        val prefs = context.getSharedPreferences("jambo", Context.MODE_PRIVATE)
        accessToken = prefs.getString("access_token", null)
    }

    /**
     * Current base first, then the defaults, with duplicates removed, so a current base equal to a
     * default appears once, at the front.
     */
    internal fun baseUrlCandidates(): List<String> =
        (listOf(baseUrlRef.get().toString()) + defaultBaseUrlCandidates()).distinct()

    /** Ответ похож на JSON нашего API: объект с полем success. */
    private fun responseLooksLikeOurApiJson(response: Response): Boolean = try {
        // A missing or non-JSON content type, or a failed peek, counts as not ours; peekBody
        // copies at most 4096 bytes without consuming the body, so the caller can still return or
        // close the response.
        val ct = response.header("Content-Type") ?: ""
        if (!ct.contains("json", ignoreCase = true)) return false
        val body = response.peekBody(4096).string().trim()
        // Only a leading brace and the quoted key success somewhere in that prefix are checked,
        // not a full parse.
        body.startsWith("{") && body.contains("\"success\"")
    } catch (_: Exception) {
        false
    }

    /**
     * Решает, стоит ли повторить запрос на следующей базе: 405, 5xx, 404 не от нашего API
     * (кроме путей `/file` и `/api/messages/{id}`), а также 200 с HTML или чужим JSON на POST.
     */
    internal fun shouldRetryWithNextBase(response: Response): Boolean {
        val code = response.code
        if (code == 405) return true
        if (code == 404) {
            val path = response.request.url.encodedPath
            // A 404 on a path ending in /file is treated as a real missing resource and returned
            // to the caller.
            if (path.endsWith("/file")) return false
            // 404 на GET /api/messages/{id} не считается поводом сменить базу
            if (Regex("^/api/messages/\\d+$").matches(path)) return false
            // Other 404s fail over unless the body looks like this API's JSON; e.g. a proxy's 404
            // HTML page goes to the next base, while {"success":false} is returned.
            return !responseLooksLikeOurApiJson(response)
        }
        // All 5xx codes fail over; other 4xx codes such as 400 or 401 reach the caller as they
        // are.
        if (code >= 500) return true
        if (code == 200) {
            val ct = response.header("Content-Type") ?: ""
            if (ct.contains("text/html", ignoreCase = true)) return true
            if (ct.contains("text/plain", ignoreCase = true)) {
                return try {
                    // For text/plain only the first 64 bytes are peeked, enough to spot the
                    // leading < of an HTML page.
                    val body = response.peekBody(64).string().trimStart()
                    body.startsWith("<") || body.startsWith("<!DOCTYPE", ignoreCase = true)
                } catch (_: Exception) {
                    false
                }
            }
            // POST + успешный статус, но тело не наш JSON — пробуем другую базу
            if (ct.contains("json", ignoreCase = true) && response.request.method == "POST") {
                return try {
                    val body = response.peekBody(4096).string().trim()
                    // A JSON object without success in its first 4096 bytes fails over; JSON that
                    // is not an object, such as an array, does not.
                    body.startsWith("{") && !body.contains("\"success\"")
                } catch (_: Exception) {
                    false
                }
            }
        }
        // Any other response, including 200 bodies that pass these checks, is accepted.
        return false
    }

    /**
     * Клиент с перебором баз при сбое (см. [shouldRetryWithNextBase]) и заголовком авторизации.
     */
    private fun buildHttpClient(): OkHttpClient {
        val failover = Interceptor { chain ->
            val original = chain.request()
            val preferred = baseUrlRef.get()
            val candidates = baseUrlCandidates().map { it.toHttpUrl() }
            // The preferred base is matched on scheme, host and port only; if none matches, the
            // first candidate leads.
            val firstBase = candidates.firstOrNull { it.scheme == preferred.scheme && it.host == preferred.host && it.port == preferred.port } ?: candidates.first()
            // The working base is tried first, and the rest keep their order from
            // baseUrlCandidates.
            val orderedCandidates = buildList {
                add(firstBase)
                addAll(candidates.filterNot { it == firstBase })
            }.distinct()
            var last: IOException? = null
            var notFoundCount = 0
            for (targetBase in orderedCandidates) {
                // Only scheme, host and port are replaced; the path, query, method and body stay
                // as Retrofit built them.
                val newReq = original.newBuilder().url(rewriteUrl(original, targetBase)).build()
                try {
                    // An application interceptor may call proceed again after a rejected attempt,
                    // and the auth interceptor runs on each attempt.
                    val response = chain.proceed(newReq)
                    if (shouldRetryWithNextBase(response)) {
                        if (response.code == 404) notFoundCount++
                        response.close()
                        Log.w(
                            TAG,
                            "failover: HTTP ${response.code} ${response.request.method} ${response.request.url} → next base"
                        )
                        last = IOException(
                            "failover: HTTP ${response.code} not our API on ${targetBase.host}:${targetBase.port}"
                        )
                        continue
                    }
                    // Storing the winner makes later requests and the WebSocket URL start from
                    // this base.
                    baseUrlRef.set(targetBase)
                    Log.i(TAG, "using base ${targetBase.scheme}://${targetBase.host}:${targetBase.port}")
                    return@Interceptor response
                } catch (e: IOException) {
                    // Network errors also move on to the next base; if no base works, the last
                    // failure, HTTP or I/O, is thrown.
                    last = e
                    Log.w(TAG, "failover: ${e.javaClass.simpleName} ${targetBase.host}:${targetBase.port}${e.message}")
                    continue
                }
            }
            // Two or more 404 failovers, e.g. every base answering with a 404 HTML page, throw a
            // dedicated ALL_BASES_404 message instead of the last error.
            if (notFoundCount >= 2) {
                throw IOException(
                    "ALL_BASES_404: прод-домен мессенджера отвечает 404 для API. " +
                        "На VPS проверьте nginx для chat.example: location /api/ и /ws должны проксировать на http://127.0.0.1:5051 без лишнего слэша."
                )
            }
            throw last ?: IOException("Network error")
        }

        val authInterceptor = Interceptor { chain ->
            val req = chain.request()
            val token = accessToken
            // Added after failover, so each rewritten attempt gets the header; a null or blank
            // token leaves the request unauthenticated.
            val newReq = if (token != null && token.isNotBlank()) {
                req.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else req
            chain.proceed(newReq)
        }

        // Allows up to 64 requests in flight in total and 10 to one host.
        val dispatcher = Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 10
        }
        // Keeps up to 8 idle connections, each for up to 5 minutes.
        val pool = ConnectionPool(8, 5, TimeUnit.MINUTES)
        // The long write timeout gives slow uploads of large bodies time; OkHttp retries
        // connection failures itself before failover sees an IOException.
        return OkHttpClient.Builder()
            .addInterceptor(failover)
            .addInterceptor(authInterceptor)
            .dispatcher(dispatcher)
            .connectionPool(pool)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(25, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Lazy, so the client with its pool and dispatcher is built only once, on first use.
     */
    private val httpClient: OkHttpClient by lazy { buildHttpClient() }

    private fun rewriteUrl(original: Request, target: HttpUrl): HttpUrl =
        original.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()

    /**
     * Retrofit и [ApiService] создаются лениво при первом обращении к [api].
     */
    @Volatile
    private var retrofit: Retrofit? = null

    @Volatile
    private var apiService: ApiService? = null

    private fun getOrCreateRetrofit(): Retrofit {
        // The volatile read skips the lock once Retrofit is built.
        retrofit?.let { return it }
        // The lock on ApiClient stops two threads from building separate instances.
        synchronized(ApiClient) {
            // The Retrofit base is the first default; the interceptor still reroutes each call to
            // the current base.
            return retrofit ?: Retrofit.Builder()
                .baseUrl(defaultBaseUrlCandidates().first())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .also { retrofit = it }
        }
    }

    val api: ApiService
        get() {
            apiService?.let { return it }
            synchronized(ApiClient) {
                // Checked again inside the lock, because another thread may have created the
                // service while this one waited.
                apiService?.let { return it }
                val created = getOrCreateRetrofit().create(ApiService::class.java)
                apiService = created
                return created
            }
        }
}
