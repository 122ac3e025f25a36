// Stand-in for the app's backend (the REST API that ApiClient calls), for tests and the start
// command. It serves ApiClient's endpoints on 127.0.0.1 from in-memory state; VPN servers and
// service accounts come from /backend-data.json on the class path. Tokens are HS256 JWTs signed
// with a random key made per server instance.
package com.zenronix.connectapp.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.*

class BackendServer {
    private val lock = Any()
    private val data = Json.parseToJsonElement(
        checkNotNull(BackendServer::class.java.getResourceAsStream("/backend-data.json")) {
            "/backend-data.json is not on the class path"
        }.use { it.readBytes().toString(Charsets.UTF_8) },
    ).jsonObject
    private val servers = data.getValue("servers").jsonArray
    private val serviceAccounts = data.getValue("service_accounts").jsonArray.map { it.jsonObject }
    private val signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

    private val users = linkedMapOf<Int, User>()
    private val identityOwner = mutableMapOf<Pair<String, String>, Int>()
    private val orgIds = mutableMapOf<String, Int>()
    /** Queued by [replyNext]; the null key matches any path. */
    private val queued = mutableMapOf<String?, Reply>()
    private var nextUserId = 1
    private var http: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(http) { "server not started" }.address.port}"

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** Makes the user's subscription run until [expiresAt] (a past moment makes it expired). */
    fun activateSubscription(userId: Int, expiresAt: Instant) =
        update(userId) { it.copy(subscriptionExpiresAt = expiresAt) }

    /** Puts the user in organisation [orgName] with [role] ("owner" or "member"); null removes it. */
    fun setOrg(userId: Int, orgName: String?, role: String = "member") = update(userId) {
        if (orgName == null) it.copy(org = null, orgRole = null)
        else it.copy(org = Org(orgIds.getOrPut(orgName) { orgIds.size + 1 }, orgName), orgRole = role)
    }

    fun users(): List<User> = synchronized(lock) { users.values.toList() }

    fun user(id: Int): User? = synchronized(lock) { users[id] }

    /** The user this identity signs in to now, deleted or not. */
    fun userByIdentity(provider: String, providerUserId: String): User? =
        synchronized(lock) { identityOwner[provider to providerUserId]?.let { users[it] } }

    /** The next request to [path] (any path when null) gets [status] with [body] (e.g. a 2xx that doesn't decode). */
    fun replyNext(path: String?, status: Int, body: JsonElement) {
        synchronized(lock) { queued[path] = Reply(status, body) }
    }

    /** The next request to [path] (any path when null) gets [status] with `{"detail": detail}`. */
    fun failNext(path: String?, status: Int, detail: JsonElement) =
        replyNext(path, status, buildJsonObject { put("detail", detail) })

    fun failNext(path: String?, status: Int, detail: String) = failNext(path, status, JsonPrimitive(detail))

    private fun update(userId: Int, change: (User) -> User) {
        synchronized(lock) {
            users[userId] = change(requireNotNull(users[userId]) { "no user $userId" })
        }
    }

    private class HttpError(val status: Int, val detail: JsonElement) : Exception() {
        constructor(status: Int, detail: String) : this(status, JsonPrimitive(detail))
    }

    /** body is a JsonElement, PNG bytes, or null for no body. */
    private class Reply(val status: Int, val body: Any?)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(lock) {
                val path = ex.requestURI.path
                queued.remove(path) ?: queued.remove(null) ?: route(ex.requestMethod, path, ex)
            }
        } catch (e: HttpError) {
            Reply(e.status, buildJsonObject { put("detail", e.detail) })
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("detail", e.toString()) })
        }
        val bytes = when (val body = reply.body) {
            is JsonElement -> body.toString().toByteArray()
            is ByteArray -> body
            else -> null
        }
        val type = if (reply.body is ByteArray) "image/png" else "application/json; charset=utf-8"
        ex.responseHeaders.set("Content-Type", type)
        if (bytes == null) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun route(method: String, path: String, ex: HttpExchange): Reply {
        when ("$method $path") {
            "POST /auth/telegram-native" -> return loginTelegram(body(ex))
            "POST /auth/oauth/apple/exchange" -> {
                val body = body(ex)
                val code = body.text("code") ?: throw HttpError(400, "Не указан code")
                body.text("code_verifier") ?: throw HttpError(400, "Не указан code_verifier")
                return signIn(Identity("apple", providerUserId(code)), null, null, false)
            }
            "POST /auth/service" -> return loginService(body(ex))
            "POST /auth/refresh" -> return tokenReply(authUser(ex).id)
            "GET /me/subscription" -> return Reply(200, subscriptionJson(authUser(ex)))
            "GET /vpn/servers" -> {
                if (!isActive(authUser(ex))) throw HttpError(403, "Нет активной подписки")
                return Reply(200, servers)
            }
            "GET /users/me" -> return Reply(200, profileJson(authUser(ex)))
            "GET /me/identities" -> return Reply(200, JsonArray(authUser(ex).identities.map(::identityJson)))
            "GET /me/org" -> {
                val user = authUser(ex)
                val org = user.org ?: return Reply(200, JsonNull)
                return Reply(200, buildJsonObject {
                    putJsonObject("org") { put("id", org.id); put("name", org.name) }
                    put("role", user.orgRole)
                })
            }
            "GET /me/notifications" -> return Reply(200, notificationsJson(authUser(ex)))
            "PUT /me/notifications" -> {
                val user = authUser(ex)
                val push = (body(ex)["channel_push"] as? JsonPrimitive)?.booleanOrNull
                    ?: throw HttpError(422, "Поле channel_push должно быть true или false")
                val updated = user.copy(channelPush = push)
                users[user.id] = updated
                return Reply(200, notificationsJson(updated))
            }
            "DELETE /users/me" -> {
                val user = authUser(ex)
                if (user.orgRole == "owner") {
                    throw HttpError(409, "Сначала передайте или удалите организацию «${user.org?.name}»")
                }
                users[user.id] = user.copy(deleted = true)
                return Reply(204, null)
            }
        }
        val oauth = Regex("/auth/oauth/([^/]+)").matchEntire(path)
        if (method == "POST" && oauth != null) return loginOAuth(oauth.groupValues[1], body(ex))
        val photo = Regex("/photos/(\\d+)").matchEntire(path)
        if (method == "GET" && photo != null) {
            val user = users[photo.groupValues[1].toInt()]
            if (user == null || user.deleted || !user.hasPhoto) throw HttpError(404, "Фото не найдено")
            return Reply(200, png(user.id))
        }
        throw HttpError(404, "Not Found")
    }

    /** Signs in the live user owning [identity], or makes a new user for it. */
    private fun signIn(identity: Identity, firstName: String?, lastName: String?, hasPhoto: Boolean): Reply {
        val key = identity.provider to identity.providerUserId
        val user = identityOwner[key]?.let { users[it] }?.takeIf { !it.deleted }
            ?: User(nextUserId++, firstName, lastName, hasPhoto, listOf(identity)).also {
                users[it.id] = it
                identityOwner[key] = it.id
            }
        return tokenReply(user.id)
    }

    private fun loginTelegram(body: JsonObject): Reply {
        val claims = runCatching {
            val parts = body.text("id_token")!!.split('.')
            require(parts.size == 3)
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: throw HttpError(401, "Недействительный id_token Telegram")
        val sub = claims.text("sub") ?: throw HttpError(401, "В id_token Telegram нет sub")
        val name = claims.text("name")
        val first = claims.text("first_name") ?: name?.substringBefore(' ')
        val last = claims.text("last_name") ?: name?.substringAfter(' ', "")?.ifBlank { null }
        val display = name ?: listOfNotNull(first, last).joinToString(" ").ifBlank { null }
        val identity = Identity("telegram", sub, displayName = display)
        return signIn(identity, first, last, claims.text("picture") != null)
    }

    private fun loginOAuth(provider: String, body: JsonObject): Reply {
        if (provider != "google" && provider != "yandex") throw HttpError(404, "Неизвестный провайдер: $provider")
        val code = body.text("code") ?: throw HttpError(400, "Не указан code")
        if (provider == "yandex" && body.text("code_verifier") == null) {
            throw HttpError(400, "Для входа через Яндекс нужен code_verifier")
        }
        return signIn(Identity(provider, providerUserId(code)), null, null, false)
    }

    private fun loginService(body: JsonObject): Reply {
        val email = body.text("email")?.trim()?.lowercase()
        val password = body.text("password") ?: ""
        val account = serviceAccounts.firstOrNull { it.text("email")?.lowercase() == email }
            ?.takeIf {
                val salted = HexFormat.of().parseHex(it.text("salt")!!) + password.toByteArray()
                MessageDigest.isEqual(sha256Hex(salted).toByteArray(), it.text("hash")!!.lowercase().toByteArray())
            } ?: throw HttpError(401, "Неверный e-mail или пароль")
        val first = account.text("first_name")
        val last = account.text("last_name")
        val display = listOfNotNull(first, last).joinToString(" ").ifBlank { null }
        return signIn(Identity("service", email!!, email = email, displayName = display), first, last, false)
    }

    /** There is no OAuth provider here: the provider's user id is derived from the code. */
    private fun providerUserId(code: String) = sha256Hex(code.toByteArray()).take(16)

    private fun tokenReply(userId: Int) = Reply(200, buildJsonObject { put("access_token", token(userId)) })

    /** A signed token for [userId] issued at [issuedAt] (a test's own call, e.g. for an old token). */
    fun token(userId: Int, issuedAt: Instant = Instant.now()): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject { put("sub", userId.toString()); put("iat", issuedAt.epochSecond) }
        val payload = b64(claims.toString().toByteArray())
        return "$header.$payload.${b64(hmac("$header.$payload"))}"
    }

    private fun authUser(ex: HttpExchange): User {
        val auth = ex.requestHeaders.getFirst("Authorization")
        if (auth == null || !auth.startsWith("Bearer ")) throw HttpError(401, "Требуется авторизация")
        val parts = auth.removePrefix("Bearer ").trim().split('.')
        val signed = parts.size == 3 &&
            MessageDigest.isEqual(b64(hmac("${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray())
        if (!signed) throw HttpError(401, "Недействительный токен")
        val id = runCatching {
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8))
                .jsonObject.text("sub")!!.toInt()
        }.getOrNull()
        val user = id?.let { users[it] }
        if (user == null || user.deleted) throw HttpError(401, "Пользователь не найден")
        return user
    }

    private fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        .doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sha256Hex(bytes: ByteArray) =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun body(ex: HttpExchange): JsonObject = runCatching {
        Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
    }.getOrElse { throw HttpError(400, "Тело запроса должно быть JSON-объектом") }

    /** A non-blank string or number field, else null. */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.ifBlank { null }

    private fun isActive(user: User) = user.subscriptionExpiresAt?.isAfter(Instant.now()) == true

    private fun subscriptionJson(user: User) = buildJsonObject {
        val active = isActive(user)
        put("is_active", active)
        put("status", if (active) "active" else "inactive")
        put("expires_at", user.subscriptionExpiresAt?.toString())
        put("plan_name", if (user.subscriptionExpiresAt != null) PLAN_NAME else null)
    }

    private fun profileJson(user: User) = buildJsonObject {
        put("id", user.id)
        user.firstName?.let { put("first_name", it) }
        user.lastName?.let { put("last_name", it) }
        if (user.hasPhoto) put("photo_url", "$baseUrl/photos/${user.id}")
    }

    private fun identityJson(identity: Identity) = buildJsonObject {
        put("provider", identity.provider)
        put("provider_user_id", identity.providerUserId)
        identity.email?.let { put("email", it) }
        identity.displayName?.let { put("display_name", it) }
    }

    private fun notificationsJson(user: User) = buildJsonObject {
        put("subscription_expiring", true)
        put("payment", true)
        put("news", false)
        put("channel_telegram", true)
        put("channel_push", user.channelPush)
        put("channel_email", false)
    }

    /** A 64×64 PNG of one colour picked from the user id. */
    private fun png(userId: Int): ByteArray {
        val rgb = java.awt.Color.HSBtoRGB((userId * 0.17f) % 1f, 0.5f, 0.85f)
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { rgb }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private companion object {
        const val PLAN_NAME = "Premium"
    }
}
