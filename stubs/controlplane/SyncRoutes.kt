/*
 * Stand-in for the control plane's sync and pairing endpoints (no such server can be had here),
 * written from the app's calls and checks: an append-only op log per account with server-assigned
 * seq, idempotent re-push by (device, client_op_id), a per-device acknowledged position, and the
 * pairing records of the QR ceremony (open → claimed → key_ready, or rejected). The server never sees
 * plaintext: ciphertexts are opaque to it. The desktop side of pairing is DesktopPeer.kt, one per
 * account, reached through `desktop(account)`.
 */
package stubs.controlplane

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SyncRoutes(private val server: ControlPlaneServer) {
    class Op(val seq: Long, val deviceId: String, val clientOpId: String, val ciphertext: String, val createdAt: Instant)

    /** One account's log. Every access holds the log's lock. */
    class OpLog {
        val ops = mutableListOf<Op>()
        val seqByClientOp = HashMap<Pair<String, String>, Long>() // (device, client_op_id) → seq
        val ackedSeq = HashMap<String, Long>() // by device
        val latestSeq: Long get() = ops.lastOrNull()?.seq ?: 0
    }

    class Pairing(
        val pairingId: String, val userId: String, val claimToken: String, val expiresAt: Instant,
        val desktopPublicKey: String,
    ) {
        var state = "open"
        var claimerUserId: String? = null
        var claimerDeviceId: String? = null
        var phonePublicKey: String? = null
        var phoneProof: String? = null
        var wrappedKey: String? = null
        var wrapNonce: String? = null
    }

    private val logs = ConcurrentHashMap<String, OpLog>() // by user id
    val pairings = ConcurrentHashMap<String, Pairing>()
    private val desktops = ConcurrentHashMap<String, DesktopPeer>() // by user id

    /** Most pairings an account may have open at once (PAIRING_TOO_MANY beyond). */
    @Volatile var maxOpenPairings = 5

    fun log(userId: String): OpLog = logs.getOrPut(userId) { OpLog() }

    /** The account's desktop stand-in, made on first use. */
    fun desktop(account: ControlPlaneServer.Account): DesktopPeer = desktops.getOrPut(account.userId) { DesktopPeer(this, account.userId) }

    fun now(): Instant = server.clock()

    /** Appends one op unless (device, client_op_id) is already in the log; returns its seq either way. */
    fun append(userId: String, deviceId: String, clientOpId: String, ciphertext: String): Long {
        val log = log(userId)
        synchronized(log) {
            log.seqByClientOp[deviceId to clientOpId]?.let { return it }
            val op = Op(log.latestSeq + 1, deviceId, clientOpId, ciphertext, now())
            log.ops += op
            log.seqByClientOp[deviceId to clientOpId] = op.seq
            return op.seq
        }
    }

    /** Others' ops after [after], oldest first, at most [limit], and whether more are left. */
    fun pull(userId: String, deviceId: String, after: Long, limit: Int): Pair<List<Op>, Boolean> {
        val log = log(userId)
        synchronized(log) {
            val others = log.ops.filter { it.seq > after && it.deviceId != deviceId }
            return others.take(limit) to (others.size > limit)
        }
    }

    fun ack(userId: String, deviceId: String, seq: Long): Long {
        val log = log(userId)
        synchronized(log) {
            val acked = maxOf(log.ackedSeq[deviceId] ?: 0, seq.coerceAtMost(log.latestSeq))
            log.ackedSeq[deviceId] = acked
            return acked
        }
    }

    /** Called by the desktop: records a new open pairing. */
    fun openPairing(pairing: Pairing) {
        val open = pairings.values.count { it.userId == pairing.userId && it.state == "open" && now().isBefore(it.expiresAt) }
        if (open >= maxOpenPairings) throw ApiFailure(429, "PAIRING_TOO_MANY")
        pairings[pairing.pairingId] = pairing
    }

    private fun pairingOf(call: Call): Pairing {
        val pairing = pairings[call.params["pairingId"]]
        if (pairing == null || pairing.userId != call.account().userId) throw ApiFailure(404, "PAIRING_NOT_FOUND")
        return pairing
    }

    private fun isStdBase64(value: String, size: Int? = null): Boolean =
        runCatching { Base64.getDecoder().decode(value) }.getOrNull()?.let { it.isNotEmpty() && (size == null || it.size == size) } == true

    init {
        server.route("POST", "/v1/sync/push") { call ->
            val session = call.session()
            val ops = (call.body()["ops"] as? JsonArray) ?: throw ApiFailure(400, "SYNC_OP_INVALID")
            if (ops.size > MAX_PUSH) throw ApiFailure(413, "SYNC_PUSH_TOO_LARGE")
            val accepted = ops.mapNotNull { element ->
                val op = element as? JsonObject ?: return@mapNotNull null
                val clientOpId = (op["client_op_id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val ciphertext = (op["ciphertext"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // A bad op is left out of accepted rather than put in the log, where no peer could
                // ever decrypt it.
                if (clientOpId.isNullOrBlank() || ciphertext == null || !isStdBase64(ciphertext)) return@mapNotNull null
                val seq = append(session.account.userId, session.device.deviceId, clientOpId, ciphertext)
                buildJsonObject { put("client_op_id", clientOpId); put("seq", seq) }
            }
            val log = log(session.account.userId)
            call.ok(buildJsonObject {
                put("accepted", JsonArray(accepted))
                synchronized(log) {
                    put("latest_seq", log.latestSeq)
                    put("acked_seq", log.ackedSeq[session.device.deviceId] ?: 0)
                }
            })
        }

        server.route("GET", "/v1/sync/pull") { call ->
            val session = call.session()
            val after = call.query["after"]?.toLongOrNull() ?: 0
            val limit = (call.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, MAX_PULL)
            val (ops, hasMore) = pull(session.account.userId, session.device.deviceId, after, limit)
            val log = log(session.account.userId)
            call.ok(buildJsonObject {
                put("ops", JsonArray(ops.map { op ->
                    buildJsonObject {
                        put("seq", op.seq)
                        put("device_id", op.deviceId)
                        put("created_at", op.createdAt.toString())
                        put("ciphertext", op.ciphertext)
                    }
                }))
                synchronized(log) {
                    put("latest_seq", log.latestSeq)
                    put("acked_seq", log.ackedSeq[session.device.deviceId] ?: 0)
                }
                put("has_more", hasMore)
            })
        }

        server.route("POST", "/v1/sync/ack") { call ->
            val session = call.session()
            val seq = (call.body()["seq"] as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { it >= 0 }
                ?: throw ApiFailure(400, "INVALID_REQUEST")
            val acked = ack(session.account.userId, session.device.deviceId, seq)
            call.ok(buildJsonObject { put("acked_seq", acked); put("latest_seq", log(session.account.userId).let { synchronized(it) { it.latestSeq } }) })
        }

        server.route("GET", "/v1/sync/state") { call ->
            val session = call.session()
            val log = log(session.account.userId)
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                synchronized(log) {
                    put("acked_seq", log.ackedSeq[session.device.deviceId] ?: 0)
                    put("latest_seq", log.latestSeq)
                }
                put("active_devices", session.account.devices.values.count { it.revokedAt == null })
            })
        }

        server.route("POST", "/v1/sync/pairings/{pairingId}/claim") { call ->
            val session = call.session()
            val pairing = pairingOf(call)
            val body = call.body()
            val claimToken = (body["claim_token"] as? JsonPrimitive)?.content
            val phoneKey = (body["phone_public_key"] as? JsonPrimitive)?.content
            val proof = (body["phone_proof"] as? JsonPrimitive)?.content
            if (claimToken == null || phoneKey == null || proof == null || !isStdBase64(phoneKey, 32) || !isStdBase64(proof, 32)) {
                throw ApiFailure(400, "PAIRING_REQUEST_INVALID")
            }
            synchronized(pairing) {
                if (!now().isBefore(pairing.expiresAt)) throw ApiFailure(410, "PAIRING_EXPIRED")
                if (claimToken != pairing.claimToken) throw ApiFailure(403, "PAIRING_CLAIM_INVALID")
                if (pairing.state != "open") {
                    // The same device claiming again is answered as before; anyone else is refused.
                    if (pairing.claimerDeviceId != session.device.deviceId || pairing.phonePublicKey != phoneKey) {
                        throw ApiFailure(409, "PAIRING_CONFLICT")
                    }
                } else {
                    pairing.state = "claimed"
                    pairing.claimerUserId = session.account.userId
                    pairing.claimerDeviceId = session.device.deviceId
                    pairing.phonePublicKey = phoneKey
                    pairing.phoneProof = proof
                }
            }
            desktop(session.account).onClaimed(pairing.pairingId)
            call.ok(buildJsonObject { put("status", "claimed"); put("pairing_id", pairing.pairingId) })
        }

        server.route("GET", "/v1/sync/pairings/{pairingId}/key") { call ->
            val session = call.session()
            val pairing = pairingOf(call)
            val reply = synchronized(pairing) {
                if (pairing.state != "open" && pairing.claimerDeviceId != session.device.deviceId) throw ApiFailure(409, "PAIRING_CONFLICT")
                when (pairing.state) {
                    "key_ready" -> buildJsonObject {
                        put("status", "key_ready")
                        put("wrapped_key", pairing.wrappedKey)
                        put("wrap_nonce", pairing.wrapNonce)
                        put("desktop_public_key", pairing.desktopPublicKey)
                    }
                    "rejected" -> throw ApiFailure(403, "PAIRING_CLAIM_INVALID")
                    else -> {
                        if (!now().isBefore(pairing.expiresAt)) throw ApiFailure(410, "PAIRING_EXPIRED")
                        throw ApiFailure(409, "PAIRING_NOT_READY")
                    }
                }
            }
            call.ok(reply)
        }
    }

    companion object {
        const val MAX_PUSH = 100
        const val MAX_PULL = 500
        val PAIRING_LIFETIME: Duration = Duration.ofMinutes(5)
    }
}

private val syncAreas: MutableMap<ControlPlaneServer, SyncRoutes> = Collections.synchronizedMap(WeakHashMap())

/** The server's sync area; its routes are registered on first use. */
val ControlPlaneServer.sync: SyncRoutes get() = syncAreas.getOrPut(this) { SyncRoutes(this) }

fun ControlPlaneServer.installSyncRoutes() {
    sync
}
