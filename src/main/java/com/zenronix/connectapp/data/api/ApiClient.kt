/*
 * Calls the backend's REST endpoints over one shared OkHttp client and turns JSON replies into
 * DTOs or domain objects. Login calls post a JSON body without a token and return only the access
 * token. Authorized calls start from authorized(), which reads the JWT from the token store each
 * time. Every request then goes through execute(), which runs on the IO dispatcher and returns the
 * body only for 2xx replies, and then through decode(). Each failure leaves as an ApiException:
 * code 0 for network or parse errors, and the HTTP code otherwise.
 */
package com.zenronix.connectapp.data.api

import com.zenronix.connectapp.data.auth.TokenRefresher
import com.zenronix.connectapp.data.storage.TokenStore
import com.zenronix.connectapp.domain.ServerInfo
import com.zenronix.connectapp.domain.SubscriptionStatus
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Прямой REST-клиент к backend.
 *
 * Любой не-2xx ответ или сетевой сбой превращается в
 * [ApiException] с понятным русским сообщением.
 *
 * Авторизованные вызовы берут JWT из [TokenStore]. 401 здесь не ретраится.
 */
class ApiClient(private val tokenStore: TokenStore) : TokenRefresher {

    /**
     * Every endpoint shares this one client and its timeouts: 15 seconds to connect and 30 seconds
     * for each read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * With ignoreUnknownKeys, new server fields do not break decoding. A missing required field
     * still throws, and decode() turns that into ApiException(0).
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ── Public endpoints (no JWT) ───────────────────────────────────────

    /** POST /auth/telegram-native → access_token (JWT). */
    suspend fun loginWithTelegram(idToken: String): String {
        val body = json.encodeToString(TelegramLoginRequest.serializer(), TelegramLoginRequest(idToken))
        val request = Request.Builder()
            .url("$BASE_URL/auth/telegram-native")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        // Only the access token is returned; any other TokenResponse fields are dropped.
        return decode(execute(request), TokenResponse.serializer()).accessToken
    }

    /** POST /auth/oauth/{provider} → access_token. */
    suspend fun loginWithOAuth(provider: String, code: String, codeVerifier: String? = null): String {
        val body = json.encodeToString(
            OAuthLoginRequest.serializer(),
            OAuthLoginRequest(code = code, platform = OAUTH_PLATFORM, codeVerifier = codeVerifier),
        )
        val request = Request.Builder()
            .url("$BASE_URL/auth/oauth/$provider")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        return decode(execute(request), TokenResponse.serializer()).accessToken
    }

    /** POST /auth/oauth/apple/exchange → access_token. */
    suspend fun exchangeApple(code: String, codeVerifier: String): String {
        val body = json.encodeToString(
            AppleCodeExchangeRequest.serializer(),
            AppleCodeExchangeRequest(code, codeVerifier),
        )
        val request = Request.Builder()
            .url("$BASE_URL/auth/oauth/apple/exchange")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        return decode(execute(request), TokenResponse.serializer()).accessToken
    }

    /** POST /auth/service → access_token. */
    suspend fun loginService(email: String, password: String): String {
        val body = json.encodeToString(
            ServiceLoginRequest.serializer(), ServiceLoginRequest(email, password),
        )
        val request = Request.Builder()
            .url("$BASE_URL/auth/service")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        return decode(execute(request), TokenResponse.serializer()).accessToken
    }

    /**
     * POST /auth/refresh — JWT-авторизованный, продлевает сессию и возвращает
     * свежий access_token.
     */
    override suspend fun refreshToken(): String {
        // This call uses the JWT currently stored. If none is stored, authorized() throws 401
        // before any network call is made.
        val request = authorized("$BASE_URL/auth/refresh")
            .post(ByteArray(0).toRequestBody())
            .build()
        return decode(execute(request), TokenResponse.serializer()).accessToken
    }

    // ── Authorized endpoints (JWT) ──────────────────────────────────────

    /** GET /me/subscription */
    suspend fun subscription(): SubscriptionStatus {
        val request = authorized("$BASE_URL/me/subscription").build()
        val dto = decode(execute(request), SubscriptionDto.serializer())
        // The DTO is mapped to the domain type by position, so the constructor order of
        // SubscriptionStatus must match.
        return SubscriptionStatus(dto.isActive, dto.status, dto.expiresAt, dto.planName)
    }

    /** GET /vpn/servers */
    suspend fun servers(): List<ServerInfo> {
        val request = authorized("$BASE_URL/vpn/servers").build()
        // An empty JSON array gives an empty list. Each server is copied field by field into the
        // domain type.
        return decode(execute(request), ListSerializer(ServerDto.serializer())).map {
            ServerInfo(
                id = it.id,
                name = it.name,
                country = it.country,
                city = it.city,
                flagEmoji = it.flagEmoji,
                host = it.host,
                port = it.port,
                vlessUri = it.vlessUri,
                status = it.status,
                recommended = it.recommended,
            )
        }
    }

    /** GET /users/me — профиль аккаунта. */
    suspend fun profile(): UserDto {
        val request = authorized("$BASE_URL/users/me").build()
        return decode(execute(request), UserDto.serializer())
    }

    /** GET /me/identities — привязанные к аккаунту способы входа. */
    suspend fun identities(): List<IdentityDto> {
        val request = authorized("$BASE_URL/me/identities").build()
        return decode(
            execute(request),
            ListSerializer(IdentityDto.serializer()),
        )
    }

    /** GET /me/org — организация пользователя либо null. */
    suspend fun organization(): MeOrgDto? {
        val request = authorized("$BASE_URL/me/org").build()
        // The nullable serializer lets a literal JSON null reply decode to null instead of
        // failing.
        return decode(
            execute(request),
            MeOrgDto.serializer().nullable,
        )
    }

    /** GET /me/notifications — настройки каналов уведомлений. */
    suspend fun notificationSettings(): NotificationSettingsDto {
        val request = authorized("$BASE_URL/me/notifications").build()
        return decode(execute(request), NotificationSettingsDto.serializer())
    }

    /** PUT /me/notifications — обновляет канал push. */
    suspend fun updateNotifications(channelPush: Boolean): NotificationSettingsDto {
        val body = json.encodeToString(
            NotificationSettingsUpdate.serializer(),
            NotificationSettingsUpdate(channelPush = channelPush),
        )
        val request = authorized("$BASE_URL/me/notifications")
            .put(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return decode(execute(request), NotificationSettingsDto.serializer())
    }

    /** DELETE /users/me — удаление аккаунта. */
    suspend fun deleteAccount() {
        // The reply body is ignored; any 2xx status counts as success.
        execute(
            authorized("$BASE_URL/users/me")
                .delete()
                .build(),
        )
    }

    // ── plumbing ────────────────────────────────────────────────────────

    private fun <T> decode(body: String, serializer: KSerializer<T>): T {
        return try {
            json.decodeFromString(serializer, body)
        } catch (e: SerializationException) {
            // Code 0 is also what execute() uses for network failures, so callers can tell a bad
            // payload from a lost connection only by the message.
            throw ApiException(0, "Неожиданный ответ сервера: ${e.message ?: "не удалось разобрать"}")
        }
    }

    private fun authorized(url: String): Request.Builder {
        // A missing token is reported as 401, the same code the server sends, so callers can
        // handle "not logged in" and "rejected token" on one path.
        val jwt = tokenStore.jwt
            ?: throw ApiException(401, "Требуется авторизация")
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $jwt")
    }

    /** Выполняет запрос, возвращает тело на 2xx либо кидает [ApiException]. */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        // OkHttp's execute() blocks, so it runs here on the IO dispatcher rather than on the
        // caller's thread.
        try {
            // use() closes the response on every path, including the throw for non-2xx replies.
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // For example, a 403 with body {"detail":"Forbidden"} becomes "HTTP 403:
                    // Forbidden".
                    throw ApiException(response.code, "HTTP ${response.code}: ${errorDetail(body)}")
                }
                body
            }
        } catch (e: IOException) {
            throw ApiException(0, "Сеть недоступна: ${e.message ?: "нет соединения"}")
        }
    }

    /**
     * Извлекает читаемый текст из тела ошибки. `detail` бывает как
     * строкой, так и объектом с полем `message`, поэтому берём поле
     * из JsonPrimitive/JsonObject; иначе — первые 200 символов тела.
     */
    private fun errorDetail(body: String): String {
        // A body that is not JSON, or is a JSON array or a bare value, gives a null root and falls
        // back to the raw text.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
        val detail = root?.get("detail")
        return when {
            // With no detail field, the first 200 characters of the body are used; a body of 500
            // characters is cut to 200.
            detail == null -> body.take(200)
            // A string detail is used as it is, for example {"detail":"Bad code"} gives "Bad
            // code".
            detail is JsonPrimitive && detail.isString -> detail.content
            // {"detail":{"message":"Plan expired"}} gives "Plan expired", while
            // {"detail":{"code":5}} gives the object's JSON text {"code":5}.
            detail is JsonObject -> (detail["message"] as? JsonPrimitive)?.content ?: detail.toString()
            else -> body.take(200)
        }
    }

    private companion object {
        /** The system property `connectapp.api.baseUrl` points the client at another backend. */
        val BASE_URL: String = System.getProperty("connectapp.api.baseUrl") ?: "https://api.backend.example"
        const val OAUTH_PLATFORM = "android"
        /**
         * Every JSON request body is sent with this UTF-8 content type.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
