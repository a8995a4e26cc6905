/*
 * Stand-in for the control-plane server the app talks to (no such server can be had here). A small
 * working replacement on 127.0.0.1, written from the app's own calls and checks: the core (routing,
 * JSON replies and error bodies in the shape ApiErrorParser reads) and the account side (sign-up with
 * hashed passwords, 6-digit codes with expiry and resend cooldown, new-device sign-in, password reset,
 * access and rotating refresh tokens with replay detection, devices, usage, legal documents, the
 * Android release, account deletion). There is no mail: each code is written to the server's log and
 * kept in `mailbox`, where tests read it. Other areas add their routes from their own files
 * (ChatRoutes.kt, SyncRoutes.kt, CompanionRoutes.kt, VoiceRoutes.kt) through `route`.
 * Run on its own: `mvn -q -B test-compile exec:java` (see README).
 */
package stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A failed request: answered as `{code, request_id, retryable}` with [status]. */
class ApiFailure(val status: Int, val code: String, val retryAfter: Long? = null) : RuntimeException(code)

/** One request being answered. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, private val server: ControlPlaneServer) {
    val method: String get() = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bodyBytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun body(): JsonObject = runCatching { Json.parseToJsonElement(bodyBytes.decodeToString()).jsonObject }
        .getOrElse { throw ApiFailure(400, "INVALID_REQUEST") }

    fun string(body: JsonObject, key: String): String =
        (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw ApiFailure(400, "INVALID_REQUEST")

    /** The signed-in session of the Bearer token, or 401 UNAUTHENTICATED. */
    fun session(): ControlPlaneServer.Session = server.sessionOf(header("Authorization"))

    fun account(): ControlPlaneServer.Account = session().account

    fun respond(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) {
        val bytes = body.toString().encodeToByteArray()
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun ok(body: JsonElement) = respond(200, body)

    fun bytes(status: Int, contentType: String, data: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        exchange.responseBody.use { it.write(data) }
    }
}

class ControlPlaneServer(val clock: () -> Instant = { Instant.now() }) {
    class Account(val userId: String, val email: String, var passwordHash: String, val salt: ByteArray) {
        var verified = false
        var deleted = false
        val devices = ConcurrentHashMap<String, Device>() // by installation id
        var usedTokens = 0L
        var usageDay: Long = 0
        val acceptances = mutableListOf<String>()
    }

    class Device(val deviceId: String, val installationId: String, var displayName: String, val createdAt: Instant) {
        var lastSeenAt: Instant = createdAt
        var revokedAt: Instant? = null
    }

    class Session(val sessionId: String, val account: Account, val device: Device) {
        var refreshToken = ""
        val spentRefreshTokens = mutableSetOf<String>()
        var refreshExpiresAt: Instant = Instant.EPOCH
        var revoked = false
    }

    class Challenge(
        val id: String, val kind: String, val account: Account, val code: String, val expiresAt: Instant,
        val installationId: String? = null, val deviceName: String? = null,
    ) {
        var used = false
    }

    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Unit)

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private val random = SecureRandom()

    val accounts = ConcurrentHashMap<String, Account>() // by lower-case email
    val sessions = ConcurrentHashMap<String, Session>() // by session id
    private val accessTokens = ConcurrentHashMap<String, Pair<Session, Instant>>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    val challenges = ConcurrentHashMap<String, Challenge>()
    private val lastSent = ConcurrentHashMap<String, Instant>() // by kind + email

    /** The codes "mailed" so far, newest last, by email. */
    val mailbox = ConcurrentHashMap<String, MutableList<String>>()

    // Settings a test or the README command may change.
    @Volatile var registrationEnabled = true
    @Volatile var accessExpiresInSeconds = 900
    @Volatile var refreshLifetime: Duration = Duration.ofDays(30)
    @Volatile var codeLifetime: Duration = Duration.ofMinutes(10)
    @Volatile var resendCooldownSeconds = 60L
    @Volatile var dailyTokenLimit = 200_000L
    @Volatile var legalVersion = "2026-01"
    @Volatile var release: Release? = null
    /** How long each request waits before it is answered (a slow server). */
    @Volatile var answerDelay: Duration = Duration.ZERO

    class Release(val versionName: String, val versionCode: Int, val bytes: ByteArray, val notes: String = "", val url: String? = null)

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}/"

    fun route(method: String, path: String, handler: (Call) -> Unit) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        synchronized(routes) { routes += Route(method, pattern, names, handler) }
    }

    fun start(port: Int = 0): ControlPlaneServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "control-plane").apply { isDaemon = true } }
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val requestId = "req-" + UUID.randomUUID()
        exchange.responseHeaders.set("X-Request-ID", requestId)
        Thread.sleep(answerDelay.toMillis())
        try {
            val candidates = synchronized(routes) { routes.filter { it.pattern.matches(path) } }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: throw ApiFailure(if (candidates.isEmpty()) 404 else 405, if (candidates.isEmpty()) "NOT_FOUND" else "METHOD_NOT_ALLOWED")
            val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            route.handler(Call(exchange, route.names.zip(values).toMap(), this))
        } catch (failure: ApiFailure) {
            val body = buildJsonObject {
                put("code", failure.code)
                put("request_id", requestId)
                put("retryable", failure.status == 429 || failure.status >= 500)
            }
            val headers = failure.retryAfter?.let { mapOf("Retry-After" to it.toString()) } ?: emptyMap()
            runCatching { Call(exchange, emptyMap(), this).respond(failure.status, body, headers) }
        } catch (error: Exception) {
            log("request $path failed: $error")
            runCatching { Call(exchange, emptyMap(), this).respond(500, buildJsonObject { put("code", "INTERNAL_ERROR") }) }
        } finally {
            exchange.close()
        }
    }

    fun log(line: String) = println("[control-plane] $line")

    // --- tokens and sessions ---

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    fun sessionOf(authorization: String?): Session {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { authorization.startsWith("Bearer ") }
        val (session, expiresAt) = token?.let { accessTokens[it] } ?: throw ApiFailure(401, "UNAUTHENTICATED")
        if (session.revoked || session.device.revokedAt != null || session.account.deleted || !clock().isBefore(expiresAt)) {
            throw ApiFailure(401, "UNAUTHENTICATED")
        }
        session.device.lastSeenAt = clock()
        return session
    }

    /** Makes every access token of the account stale at once (a test's way to force a refresh). */
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, (session, _) -> session to clock().minusSeconds(1) }
    }

    private fun issueTokens(session: Session): JsonObject {
        session.refreshToken.takeIf { it.isNotEmpty() }?.let { session.spentRefreshTokens += it; refreshTokens.remove(it) }
        val access = token()
        val refresh = token()
        session.refreshToken = refresh
        session.refreshExpiresAt = clock().plus(refreshLifetime)
        refreshTokens[refresh] = session
        accessTokens[access] = session to clock().plusSeconds(accessExpiresInSeconds.toLong())
        return buildJsonObject {
            put("token_type", "Bearer")
            put("access_token", access)
            put("access_expires_in", accessExpiresInSeconds)
            put("refresh_token", refresh)
            put("refresh_expires_at", session.refreshExpiresAt.toString())
            put("session_id", session.sessionId)
            put("user_id", session.account.userId)
            put("device_id", session.device.deviceId)
        }
    }

    private fun newSession(account: Account, device: Device): JsonObject {
        val session = Session(UUID.randomUUID().toString(), account, device)
        sessions[session.sessionId] = session
        return issueTokens(session)
    }

    private fun revoke(session: Session) {
        session.revoked = true
        refreshTokens.remove(session.refreshToken)
        accessTokens.entries.removeIf { it.value.first === session }
    }

    // --- accounts and codes ---

    private fun hash(password: String, salt: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(salt + password.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    private fun accountOf(email: String): Account? = accounts[email.trim().lowercase()]?.takeIf { !it.deleted }

    /** Sends a new code for [kind], or refuses with OTP_RESEND_COOLDOWN while the last one is fresh. */
    private fun sendCode(kind: String, account: Account, installationId: String? = null, deviceName: String? = null): Challenge {
        val key = "$kind:${account.email}"
        val last = lastSent[key]
        if (last != null) {
            val wait = Duration.between(clock(), last.plusSeconds(resendCooldownSeconds)).seconds
            if (wait > 0) throw ApiFailure(429, "OTP_RESEND_COOLDOWN", wait)
        }
        lastSent[key] = clock()
        val code = "%06d".format(random.nextInt(1_000_000))
        val challenge = Challenge(UUID.randomUUID().toString(), kind, account, code, clock().plus(codeLifetime), installationId, deviceName)
        challenges[challenge.id] = challenge
        mailbox.getOrPut(account.email) { mutableListOf() } += code
        log("code for ${account.email} ($kind): $code")
        return challenge
    }

    private fun challengeReply(status: String, challenge: Challenge): JsonObject = buildJsonObject {
        put("status", status)
        put("challenge_id", challenge.id)
        put("expires_in", codeLifetime.seconds.coerceIn(1, 600))
    }

    /** Uses up the challenge when [code] is right; wrong, expired or used → CHALLENGE_INVALID. */
    private fun redeem(id: String, code: String, kind: String): Challenge {
        val challenge = challenges[id]
        if (challenge == null || challenge.kind != kind || challenge.used || !clock().isBefore(challenge.expiresAt) || challenge.code != code) {
            throw ApiFailure(400, "CHALLENGE_INVALID")
        }
        challenge.used = true
        return challenge
    }

    private fun deviceFor(account: Account, installationId: String, name: String): Device =
        account.devices.getOrPut(installationId) { Device(UUID.randomUUID().toString(), installationId, name, clock()) }
            .also { it.displayName = name }

    private fun deviceJson(device: Device) = buildJsonObject {
        put("device_id", device.deviceId)
        put("display_name", device.displayName)
        put("created_at", device.createdAt.toString())
        put("last_seen_at", device.lastSeenAt.toString())
        device.revokedAt?.let { put("revoked_at", it.toString()) }
    }

    /** Usage of today: tokens counted by the routes that do model work, reset each UTC day. */
    fun chargeUsage(account: Account, tokens: Long) = synchronized(account) {
        rollUsageDay(account)
        account.usedTokens += tokens
    }

    /** Refuses with QUOTA_EXCEEDED when the account has used up today's tokens. */
    fun requireQuota(account: Account) = synchronized(account) {
        rollUsageDay(account)
        if (account.usedTokens >= dailyTokenLimit) throw ApiFailure(429, "QUOTA_EXCEEDED", secondsToReset())
    }

    private fun rollUsageDay(account: Account) {
        val day = clock().epochSecond / 86_400
        if (account.usageDay != day) {
            account.usageDay = day
            account.usedTokens = 0
        }
    }

    private fun secondsToReset(): Long = 86_400 - clock().epochSecond % 86_400

    /** The 6-digit code last mailed to [email]. */
    fun lastCode(email: String): String = mailbox[email.trim().lowercase()]?.lastOrNull() ?: error("no code for $email")

    init {
        route("GET", "/v1/public/registration") { it.ok(buildJsonObject { put("registration_enabled", registrationEnabled) }) }

        route("POST", "/v1/auth/register") { call ->
            if (!registrationEnabled) throw ApiFailure(403, "REGISTRATION_DISABLED")
            val body = call.body()
            val email = call.string(body, "email").trim().lowercase()
            val password = call.string(body, "password")
            val installationId = call.string(body, "installation_id")
            if (!email.contains('@') || password.length < 8) throw ApiFailure(400, "INVALID_REQUEST")
            val existing = accounts[email]
            val account = if (existing != null && !existing.deleted) {
                if (existing.verified) throw ApiFailure(409, "INVALID_REQUEST")
                existing
            } else {
                val salt = ByteArray(16).also(random::nextBytes)
                Account(UUID.randomUUID().toString(), email, hash(password, salt), salt).also { accounts[email] = it }
            }
            // The installation that registered is trusted once the email is verified.
            account.devices.getOrPut(installationId) { Device(UUID.randomUUID().toString(), installationId, "Android", clock()) }
            call.ok(challengeReply("verification_sent", sendCode("email", account)))
        }

        route("POST", "/v1/auth/email/verify") { call ->
            val body = call.body()
            redeem(call.string(body, "challenge_id"), call.string(body, "code"), "email").account.verified = true
            call.ok(buildJsonObject { put("status", "verified") })
        }

        route("POST", "/v1/auth/email/verification/resend") { call ->
            val account = accountOf(call.string(call.body(), "email")) ?: throw ApiFailure(400, "INVALID_REQUEST")
            if (account.verified) throw ApiFailure(409, "INVALID_REQUEST")
            call.ok(challengeReply("verification_sent", sendCode("email", account)))
        }

        route("POST", "/v1/auth/login") { call ->
            val body = call.body()
            val account = accountOf(call.string(body, "email"))
            if (account == null || hash(call.string(body, "password"), account.salt) != account.passwordHash) {
                throw ApiFailure(401, "INVALID_CREDENTIALS")
            }
            if (!account.verified) throw ApiFailure(403, "EMAIL_NOT_VERIFIED")
            val installationId = call.string(body, "installation_id")
            val deviceName = (body["device_name"] as? JsonPrimitive)?.content ?: "Android"
            val device = account.devices[installationId]?.takeIf { it.revokedAt == null }
            if (device == null) {
                call.ok(challengeReply("verification_required", sendCode("device", account, installationId, deviceName)))
            } else {
                device.displayName = deviceName
                call.ok(newSession(account, device))
            }
        }

        route("POST", "/v1/auth/login/verify-device") { call ->
            val body = call.body()
            val challenge = redeem(call.string(body, "challenge_id"), call.string(body, "code"), "device")
            val installationId = challenge.installationId!!
            challenge.account.devices[installationId]?.takeIf { it.revokedAt != null }?.let { challenge.account.devices.remove(installationId) }
            call.ok(newSession(challenge.account, deviceFor(challenge.account, installationId, challenge.deviceName ?: "Android")))
        }

        route("POST", "/v1/auth/refresh") { call ->
            val presented = call.string(call.body(), "refresh_token")
            val session = refreshTokens[presented]
            if (session == null) {
                // A spent refresh token presented again means it leaked: the whole session ends.
                val replayed = sessions.values.firstOrNull { presented in it.spentRefreshTokens }
                if (replayed != null) {
                    revoke(replayed)
                    throw ApiFailure(401, "REFRESH_REPLAY")
                }
                throw ApiFailure(401, "REFRESH_INVALID")
            }
            if (session.revoked || session.device.revokedAt != null || session.account.deleted || !clock().isBefore(session.refreshExpiresAt)) {
                throw ApiFailure(401, "REFRESH_INVALID")
            }
            session.device.lastSeenAt = clock()
            call.ok(issueTokens(session))
        }

        route("POST", "/v1/auth/password/reset/request") { call ->
            val account = accountOf(call.string(call.body(), "email")) ?: throw ApiFailure(400, "INVALID_REQUEST")
            call.ok(challengeReply("recovery_sent", sendCode("reset", account)))
        }

        route("POST", "/v1/auth/password/reset/complete") { call ->
            val body = call.body()
            val password = call.string(body, "new_password")
            if (password.length < 8) throw ApiFailure(400, "INVALID_REQUEST")
            val account = redeem(call.string(body, "challenge_id"), call.string(body, "code"), "reset").account
            account.passwordHash = hash(password, account.salt)
            account.verified = true
            sessions.values.filter { it.account === account }.forEach(::revoke)
            call.ok(buildJsonObject { put("status", "password_reset") })
        }

        route("POST", "/v1/auth/logout") { call ->
            revoke(call.session())
            call.ok(buildJsonObject { put("status", "revoked") })
        }

        route("POST", "/v1/auth/logout-all") { call ->
            val account = call.account()
            sessions.values.filter { it.account === account }.forEach(::revoke)
            call.ok(buildJsonObject { put("status", "revoked") })
        }

        route("GET", "/v1/devices") { call ->
            val account = call.account()
            call.ok(buildJsonObject {
                put("devices", JsonArray(account.devices.values.sortedBy { it.createdAt }.map(::deviceJson)))
            })
        }

        route("DELETE", "/v1/devices/{deviceId}") { call ->
            val account = call.account()
            val device = account.devices.values.firstOrNull { it.deviceId == call.params["deviceId"] && it.revokedAt == null }
                ?: throw ApiFailure(404, "DEVICE_NOT_FOUND")
            device.revokedAt = clock()
            sessions.values.filter { it.device === device }.forEach(::revoke)
            call.ok(buildJsonObject { put("status", "revoked") })
        }

        route("GET", "/v1/usage/today") { call ->
            val account = call.account()
            val used = synchronized(account) { rollUsageDay(account); account.usedTokens }
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("limit", dailyTokenLimit)
                put("used", used)
                put("remaining", (dailyTokenLimit - used).coerceAtLeast(0))
                put("reset_in_seconds", secondsToReset())
            })
        }

        route("GET", "/v1/public/legal") { call ->
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("version", legalVersion)
                put("effective_at", "2026-01-01T00:00:00Z")
                put("privacy_zh_cn", PRIVACY)
                put("terms_zh_cn", TERMS)
            })
        }

        route("POST", "/v1/legal/acceptances") { call ->
            val account = call.account()
            val body = call.body()
            val version = call.string(body, "version")
            if (version != legalVersion || call.string(body, "platform").isBlank()) throw ApiFailure(400, "INVALID_REQUEST")
            synchronized(account) { account.acceptances += version }
            call.ok(buildJsonObject {
                put("status", "accepted")
                put("version", version)
                put("accepted_at", clock().toString())
            })
        }

        route("GET", "/v1/public/android-release") { call ->
            val current = release
            call.ok(buildJsonObject {
                put("available", current != null)
                if (current != null) {
                    put("version", current.versionName)
                    put("version_code", current.versionCode)
                    put("url", current.url ?: "${baseUrl}downloads/update-${current.versionCode}.apk")
                    put("sha256", MessageDigest.getInstance("SHA-256").digest(current.bytes).joinToString("") { "%02x".format(it) })
                    put("notes", current.notes)
                    put("size_bytes", current.bytes.size.toLong())
                }
            })
        }

        route("GET", "/downloads/update-{code}.apk") { call ->
            val current = release?.takeIf { it.versionCode.toString() == call.params["code"] } ?: throw ApiFailure(404, "NOT_FOUND")
            call.bytes(200, "application/vnd.android.package-archive", current.bytes)
        }

        route("POST", "/v1/account/deletion/request") { call ->
            call.ok(challengeReply("verification_sent", sendCode("deletion", call.account())))
        }

        route("DELETE", "/v1/account") { call ->
            val account = call.account()
            val body = call.body()
            val challenge = redeem(call.string(body, "challenge_id"), call.string(body, "code"), "deletion")
            if (challenge.account !== account) throw ApiFailure(400, "CHALLENGE_INVALID")
            account.deleted = true
            sessions.values.filter { it.account === account }.forEach(::revoke)
            call.ok(buildJsonObject { put("status", "deleted") })
        }
    }

    companion object {
        val PRIVACY = """
            # 隐私政策

            我们只保存提供服务所需的数据。你的角色与对话**保存在你的设备上**，并以加密方式存储。

            ## 你的权利

            你可以随时删除账号。详见[用户协议](https://legal.example/terms)。
        """.trimIndent()

        val TERMS = """
            # 用户协议

            使用本服务即表示你同意**遵守本协议**。

            ## 账号

            每个账号只供本人使用。隐私相关内容见[隐私政策](https://legal.example/privacy)。
        """.trimIndent()

        /** Starts the server on its own: `mvn -q -B test-compile exec:java [-Dport=N]` (port 8787 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ControlPlaneServer()
            // Each area's routes register themselves when their installer exists in the build.
            installAreas(server)
            server.start(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8787)
            server.log("listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

/** Other areas' route files hook in here (e.g. `server.installChatRoutes()`), so tests and main share one setup. */
fun installAreas(server: ControlPlaneServer) {
    server.installChatRoutes()
    server.installSyncRoutes()
    server.installCompanionRoutes()
    server.installVoiceRoutes()
}
